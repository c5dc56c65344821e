/*
 * Holds the state and strings of a buy/sell panel for one item, where a negative quantity means
 * selling and a positive one buying. The constructor reads the item's stock, capacity and the
 * player's money from the shared game, sets the quantity bounds and layout coordinates, and then
 * builds the display strings. Every string refreshTexts builds is derived from quantity, so it has
 * to run again after quantity changes. setMessage sets the description line, and armRepeat sets a
 * flash counter for a pressed button.
 */
package App;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;

public final class ItemInfoPanel {
    GameCanvas game;
    Graphics graphics;
    BitmapFont font;
    String itemName;
    String priceText;
    String quantityText;
    String totalText;
    String valueText;
    String statusText;
    String[] labels;
    int itemIndex;
    public int quantity;
    int panelX;
    int panelY;
    int panelWidth;
    private int contentHeight;
    int iconX;
    int titleY;
    int contentWidth;
    int boxHeight;
    int buttonWidth;
    int lineHeight;
    int textX;
    int textY;
    int scroll;
    int rightEdge;
    int descX;
    int descRight;
    String message;
    int maxQuantity;
    int minQuantity;
    int target;
    boolean unlimited;
    int pendingIndex;
    int flashFrames;

    public ItemInfoPanel(int itemIndex) {
        this.scroll = 0;
        this.pendingIndex = -1;
        this.flashFrames = 0;
        this.game = MainApp.main;
        this.graphics = this.game.graphics;
        this.font = this.game.scrollTextRenderer;
        // Row height is the font's line height plus 16 pixels of spacing.
        this.lineHeight = 16 + this.font.lineHeight();

        // Any exception here, such as one from an out-of-range item index, is swallowed, and the
        // fields not yet set keep their defaults.
        try {
            this.itemIndex = itemIndex;
            // target becomes how many more of the item fit, for example capacity 10 with 4 owned
            // gives 6. Integer.MIN_VALUE is kept unchanged as the marker for no capacity.
            this.target = this.game.gameRenderer.store.capacityOf(itemIndex);
            this.unlimited = this.game.gameRenderer.store.isSlotEmpty(itemIndex);
            if (this.target != Integer.MIN_VALUE) {
                this.target -= this.game.gameRenderer.counts[itemIndex];
            }

            this.itemName = this.game.levelData.getName(itemIndex);
            // Buying is bounded by affordable units and selling by units owned. For example, 250
            // money at price 60 gives maxQuantity 4 through integer division, and owning 3 gives
            // minQuantity -3.
            this.maxQuantity = this.game.gameRenderer.stats.getStat(0) / LevelData.prices[itemIndex];
            this.minQuantity = -this.game.gameRenderer.counts[itemIndex];
            // In modes 8, 102/103, 109 and 110 selling is disabled and buying is capped so the
            // owned count reaches at most 3, 1, 10 or 5. This replaces the money bound.
            if (GameCanvas.gameMode == 8) {
                this.minQuantity = 0;
                this.maxQuantity = 3 - this.game.gameRenderer.counts[itemIndex];
            }

            if (GameCanvas.gameMode == 102 || GameCanvas.gameMode == 103) {
                this.minQuantity = 0;
                this.maxQuantity = 1 - this.game.gameRenderer.counts[itemIndex];
            }

            if (GameCanvas.gameMode == 109) {
                this.minQuantity = 0;
                this.maxQuantity = 10 - this.game.gameRenderer.counts[itemIndex];
            }

            if (GameCanvas.gameMode == 110) {
                this.minQuantity = 0;
                this.maxQuantity = 5 - this.game.gameRenderer.counts[itemIndex];
            }

            this.labels = new String[3];

            for(int i = 0; i < 3; ++i) {
                this.labels[i] = this.game.textTable.getText(i + 206);
            }

            this.quantity = 0;
            this.panelWidth = 190;
            // Seven text lines, plus one for the status line when unlimited is set or a capacity
            // applies.
            int lines = 7;
            if (this.unlimited || this.target != Integer.MIN_VALUE) {
                ++lines;
            }

            this.contentHeight = lines * this.font.lineHeight() + 10;
            // The panel is centred on a 240×320 screen, with 15 pixels reserved above for the
            // title. A width of 190 gives x 25; 7 lines of a 12-pixel font give contentHeight 94
            // and y (320-94-15)/2 = 105.
            this.panelX = (240 - this.panelWidth) / 2;
            this.panelY = (320 - this.contentHeight - 15) / 2;
            this.iconX = this.panelX - 20;
            this.titleY = this.panelY - 15;
            this.contentWidth = this.panelWidth + 40;
            this.boxHeight = this.contentHeight + 30;
            this.buttonWidth = 120;
            this.textX = this.panelX + this.panelWidth - 5 - 24;
            this.textY = this.panelY + 5;
            // setMessage reads panelX and rightEdge, so the layout has to be computed before it is
            // called.
            this.rightEdge = this.textX + this.game.headOffsetX - this.panelX - 5;
            this.refreshTexts();
            this.setMessage(this.game.levelData.getDescription(itemIndex));
        } catch (Exception e) {
        }

    }

    final void refreshTexts() {
        // Shows "-" when quantity is zero; otherwise text 202 when selling and text 203 when
        // buying.
        this.priceText = this.quantity == 0 ? "-" : this.game.textTable.getText(this.quantity < 0 ? 202 : 203);
        // selling returns half the price
        int unitPrice = this.quantity < 0 ? LevelData.prices[this.itemIndex] / 2 : LevelData.prices[this.itemIndex];
        // The quantity is shown as its absolute value, so selling 3 and buying 3 print the same
        // count.
        this.quantityText = this.game.textTable.getText(204) + unitPrice + " " + this.game.textTable.getText(205) + " " + (this.quantity < 0 ? -this.quantity : this.quantity);
        // When selling, the halved price is used: price 15 sells at 7, so quantity -3 totals 21.
        int total = this.quantity == 0 ? 0 : (this.quantity < 0 ? unitPrice * -this.quantity : unitPrice * this.quantity);
        this.totalText = this.game.textTable.getText(206) + total;
        this.valueText = this.game.textTable.getText(200) + ": $" + this.game.gameRenderer.stats.getStat(0);
        String label;
        // With unlimited set, text 416 is shown. With a capacity, remaining is target minus
        // quantity: a positive value shows text 215 with the count, a negative one shows text 216
        // with its magnitude, and zero shows text 217 alone. If neither case applies, statusText
        // keeps its previous value.
        if (this.unlimited) {
            label = this.game.textTable.getText(416);
            this.statusText = label;
        } else if (this.target != Integer.MIN_VALUE) {
            int remaining = this.target - this.quantity;
            this.statusText = this.game.textTable.getText(217);
            if (remaining > 0) {
                label = this.game.textTable.getText(215);
                this.statusText = label + " "+ remaining;
            } else if (remaining < 0) {
                label = this.game.textTable.getText(216);
                this.statusText = label + " "+ -remaining;
            }
        }

    }

    /**
     * An empty message becomes null. descX and descRight are recomputed only for a non-empty
     * message, so otherwise they keep their old values.
     */
    final void setMessage(String message) {
        this.message = message;
        if (this.message != null && this.message.length() > 0) {
            this.descX = this.panelX + this.rightEdge;
            this.descRight = this.rightEdge + this.font.stringWidth(this.message, -1, -1);
        } else {
            this.message = null;
        }

    }

    /**
     * Button 0 is ignored. A button other than pendingIndex flashes for 6 frames and the pending
     * one for 1; pendingIndex itself is left unchanged.
     */
    final void armRepeat(int buttonIndex) {
        if (buttonIndex != 0) {
            if (this.pendingIndex != buttonIndex) {
                this.flashFrames = 6;
            } else {
                this.flashFrames = 1;
            }
        }

    }
}
