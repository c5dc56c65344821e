/*
 * Draws one row for the owning screen's menu: an optional prefix, then the label clipped to the
 * remaining width, and for a non-negative index a number from gameRenderer.counts right-aligned
 * with a bolt image just left of it.
 */
package App;

import javax.microedition.lcdui.Image;

final class RowPainter implements ItemRenderer {
   private final ItemShopScreen owner;

   RowPainter(ItemShopScreen owner) {
      this.owner = owner;
   }

   public final void drawRow(int index, String label, String prefix, Image icon, int x, int y, int width, int color) {
      int textX = x;
      int textWidth = width;
      // A prefix takes the first menu.labelWidth pixels, so the label starts after it and loses
      // that width; with no prefix the label gets the whole row.
      if (prefix != null) {
         this.owner.context.game.scrollTextRenderer.drawString(this.owner.context.graphics, x, y, prefix, -1, -1);
         textX = x + this.owner.menu.labelWidth;
         textWidth = width - this.owner.menu.labelWidth;
      }

      // When the prefix fills the row or overflows it, the label is skipped.
      if (textWidth > 0) {
         this.owner.context.game.scrollTextRenderer.drawText(this.owner.context.graphics, textX, y, textX, y, textWidth, color, label, -1, -1, true);
      }

      // A negative index marks a row with no number and no bolt.
      if (index >= 0) {
         String valueText = Integer.toString(MainApp.main.gameRenderer.counts[index]);
         int valueWidth = this.owner.context.game.menuTextRenderer.stringWidth(valueText, -1, -1);
         this.owner.context.game.menuTextRenderer.drawString(this.owner.context.graphics, x + width - valueWidth, y, valueText, -1, -1);
         // The bolt sits boltWidth plus a 2-pixel gap left of the count; e.g. x 10, width 100,
         // count width 12, boltWidth 8 gives clipX 88.
         int clipX = x + width - valueWidth - this.owner.context.game.boltWidth - 2;
         int clipY = y + this.owner.topOffset;
         // The clip exposes only the first boltWidth by boltHeight pixels of boltImage, drawn
         // topOffset below the row's y.
         this.owner.context.graphics.setClip(clipX, clipY, this.owner.context.game.boltWidth, this.owner.context.game.boltHeight);
         this.owner.context.graphics.drawImage(this.owner.context.game.boltImage, clipX, clipY, 0);
      }
   }
}
