/*
 * Stores stat 0 plus the given value as stat 5, then shows and closes a one-button dialog with
 * text 303.
 */
package App;

final class TimeAwardAction implements MenuAction {
   private final ItemShopScreen owner;

   TimeAwardAction(ItemShopScreen owner) {
      this.owner = owner;
   }

   public final void apply(int seconds) {
      int score = this.owner.context.game.gameRenderer.stats.getStat(0);
      this.owner.context.game.gameRenderer.stats.setStat(5, score + seconds);
      ChoiceDialog dialog = new ChoiceDialog(this.owner.context.game.textTable.getText(303), new String[]{this.owner.context.game.textTable.getText(3)}, 0, true, 1, 0, -1, true);
      dialog.show(null, null);
      dialog.close();
   }
}
