package App;

import javax.microedition.lcdui.Image;

/**
 * Paints one shop row: an optional prefix glyph, the label, and, for rows with an item index, the
 * owned count right-aligned with its icon to its left.
 */
final class RowPainter implements ItemRenderer {
   private final ItemShopScreen owner;

   RowPainter(ItemShopScreen owner) {
      this.owner = owner;
   }

   public final void drawRow(int index, String label, String prefix, Image icon, int x, int y, int width, int color) {
      int textX = x;
      int textWidth = width;
      // A prefix takes one character cell, so the label starts one charWidth further right and
      // loses that much width.
      if (prefix != null) {
         this.owner.owner3.game.textRenderer.drawString(this.owner.owner3.graphics, x, y, prefix, -1, -1);
         textX = x + this.owner.menu.charWidth;
         textWidth = width - this.owner.menu.charWidth;
      }

      // If the prefix uses up the whole row, the label is skipped rather than drawn at zero or
      // negative width.
      if (textWidth > 0) {
         this.owner.owner3.game.textRenderer.drawTextBox(this.owner.owner3.graphics, textX, y, textX, y, textWidth, color, label, -1, -1, true);
      }

      // A negative index marks a row with no item count.
      if (index >= 0) {
         String valueText = Integer.toString(MainApp.main.gameRenderer.itemCounts[index]);
         int valueWidth = this.owner.owner3.game.fontRenderer.stringWidth(valueText, -1, -1);
         this.owner.owner3.game.fontRenderer.drawString(this.owner.owner3.graphics, x + width - valueWidth, y, valueText, -1, -1);
         // The icon sits bulletWidth plus a 2-pixel gap left of the count; e.g. x 10, width 100,
         // count width 12, bulletWidth 8 gives clipX 78.
         int clipX = x + width - valueWidth - this.owner.owner3.game.bulletWidth - 2;
         int clipY = y + this.owner.topOffset;
         // The clip limits drawing to one bullet-sized cell of the icon image and stays set after
         // this method returns.
         this.owner.owner3.graphics.setClip(clipX, clipY, this.owner.owner3.game.bulletWidth, this.owner.owner3.game.bulletHeight);
         this.owner.owner3.graphics.drawImage(this.owner.owner3.game.iconsImage, clipX, clipY, 0);
      }
   }
}
