/*
 * Adds the given points to stat 0, calls context.update, then shows and closes a one-button dialog
 * whose text 2013 has "(v)" replaced by the points.
 */
package App;

final class ScoreAwardAction implements MenuAction {
   private final ItemShopScreen owner;

   ScoreAwardAction(ItemShopScreen owner) {
      this.owner = owner;
   }

   public final void apply(int points) {
      int before = this.owner.context.game.gameRenderer.stats.getStat(0);
      this.owner.context.game.gameRenderer.stats.setStat(0, before + points);
      this.owner.context.update();
      String result = GameCanvas.replace(this.owner.context.game.textTable.getText(2013), "(v)", "" + points);
      ChoiceDialog dialog = new ChoiceDialog(result, new String[]{this.owner.context.game.textTable.getText(3)}, 0, true, 1, 0, -1, true);
      dialog.show(null, null);
      dialog.close();
   }
}
