package App;

/**
 * Dialog background that draws the owner's world, without flushing, behind the dialog.
 */
final class DismissHandler implements Callback {
   private final GameWorld owner;

   DismissHandler(GameWorld owner) {
      this.owner = owner;
   }

   public final void paintBackground(ChoiceDialog dialog) {
      this.owner.render(false);
   }
}
