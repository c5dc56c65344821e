package App;

import javax.microedition.lcdui.Image;

/**
 * Draws one ListMenu row: the row's id (negative for rows that are not items), its label, the
 * text shown before it, its icon, and the row's box.
 */
interface ItemRenderer {
    /**
     * Implementations must check id before using it as an item index, since non-item rows pass
     * negatives.
     */
    void drawRow(int id, String label, String prefix, Image icon, int x, int y, int width, int height);
}
