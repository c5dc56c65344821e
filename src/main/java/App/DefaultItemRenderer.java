/*
 * Draws one row of a ListMenu using the menu's graphics and theme fonts. An optional label goes at
 * the left and shifts the text right by labelWidth. The text fills the remaining width, and an
 * optional icon is right-aligned in the row.
 */
package App;

import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;

final class DefaultItemRenderer implements ItemRenderer {
    private final ListMenu target;

    DefaultItemRenderer(ListMenu menu) {
        this.target = menu;
    }


    public final void drawRow(int itemIdOrMinusOne, String displayText, String previousLabelOrNull, Image iconOrNull, int xLeft, int y, int rowWidth, int color) {
        int xStart = xLeft;
        int writableWidth = rowWidth;
        int yOffset;
        if (previousLabelOrNull != null) {
            this.target.theme.scrollTextRenderer.drawString(this.target.graphics, xLeft, y, previousLabelOrNull, -1, -1);
            xStart = xLeft + this.target.labelWidth;
            writableWidth = rowWidth - this.target.labelWidth;
        }

        if (writableWidth > 0) {
            // Rows with an item id use the scroll font at y; an id of -1 switches to the menu font
            // drawn one pixel higher.
            BitmapFont textRenderer = itemIdOrMinusOne != -1 ? this.target.theme.scrollTextRenderer : this.target.theme.menuTextRenderer;
            yOffset = itemIdOrMinusOne != -1 ? 0 : -1;
            textRenderer.drawText(this.target.graphics, xStart, y + yOffset, xStart, y + yOffset, writableWidth, color, displayText, -1, -1, true);
        }

        if (iconOrNull != null) {
            // The clip is reset to the full 240×320 area so the icon at the row's right edge is
            // drawn whatever clip was set earlier.
            this.target.graphics.setClip(0, 0, 240, 320);
            this.target.graphics.drawImage(iconOrNull, xLeft + rowWidth - iconOrNull.getWidth(), y, 0);
        }

    }
}
