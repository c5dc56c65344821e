/*
 * Draws one row of the item shop. An optional label goes at the left, and the text is drawn in the
 * remaining width with the scroll font. When the id is non-negative, the item's current count from
 * gameRenderer is drawn right-aligned in the menu font.
 */
package App;

import javax.microedition.lcdui.Image;

final class RowValuePainter implements ItemRenderer {
    private final ItemShopScreen host;

    RowValuePainter(ItemShopScreen shop) {
        this.host = shop;
    }


    public final void drawRow(int itemIdOrZero, String displayText, String previousLabelOrNull, Image iconOrNull, int xLeft, int y, int rowWidth, int color) {
        int xStart = xLeft;
        int writable = rowWidth;
        if (previousLabelOrNull != null) {
            this.host.context.game.scrollTextRenderer.drawString(this.host.context.graphics, xLeft, y, previousLabelOrNull, -1, -1);
            // The label width is taken from the shop's menu, so the text starts right after the
            // label.
            xStart = xLeft + this.host.menu.labelWidth;
            writable = rowWidth - this.host.menu.labelWidth;
        }

        if (writable > 0) {
            this.host.context.game.scrollTextRenderer.drawText(this.host.context.graphics, xStart, y, xStart, y, writable, color, displayText, -1, -1, true);
        }

        // show the current stock of the item at the right edge of the row
        if (itemIdOrZero >= 0) {
            String count = Integer.toString(MainApp.main.gameRenderer.counts[itemIdOrZero]);
            int width = this.host.context.game.menuTextRenderer.stringWidth(count, -1, -1);
            this.host.context.game.menuTextRenderer.drawString(this.host.context.graphics, xLeft + rowWidth - width, y, count, -1, -1);
        }

    }
}
