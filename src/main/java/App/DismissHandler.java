package App;

/**
 * Dialog callback that deactivates its owner screen when the dialog is dismissed.
 */
final class DismissHandler implements Callback {
   private final GameWorld owner;

   DismissHandler(GameWorld owner) {
      this.owner = owner;
   }

   public final void onDismissed(ChoiceDialog dialog) {
      this.owner.setActive(false);
   }
}
