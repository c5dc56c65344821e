package App;

final class TimeAwardAction implements MenuAction {
   private final ItemShopScreen owner;

   TimeAwardAction(ItemShopScreen owner) {
      this.owner = owner;
   }

   /**
    * Writes slot 0 plus seconds into score slot 5, then shows text 303 in a one-button dialog.
    */
   public final void apply(int seconds) {
      int score = this.owner.screen.game.gameRenderer.scores.get(0);
      this.owner.screen.game.gameRenderer.scores.set(5, score + seconds);
      ChoiceDialog dialog = new ChoiceDialog(this.owner.screen.game.textTable.getText(303), new String[]{this.owner.screen.game.textTable.getText(3)}, 0, true, 1, 0, -1, true);
      dialog.show(null, null);
      dialog.open();
   }
}
