/*
 * Shows a block of text wrapped to the frame width and lets the keys scroll it one line at a time.
 * setText stores and wraps the text, setBounds sizes the frame and re-wraps, and paint draws the
 * visible lines from the font's wrapped state.
 */
package App;

import javax.microedition.lcdui.Graphics;
import unnamed.BitmapFont;

public final class ScrollTextScreen extends Screen {

    private GameCanvas canvas;

    private BitmapFont font;

    private int visibleLines;

    /**
     * -1 until setBounds runs; setText does not wrap before then.
     */
    private int frameWidth = -1;

    private int frameHeight;

    private int lineHeight;

    private String text;

    private int lineCount;

    private int frameY;

    private int frameX;

    private int scrollLine;

    /**
     * -1 so that the first key state is always handled.
     */
    private int lastKeys = -1;

    public ScrollTextScreen(ScreenContext gameContext, GameWorld gameScreen) {
        super(gameContext);
        this.canvas = gameContext.game;
        this.label = MainApp.main.textTable.getText(114);
        this.font = gameContext.game.scrollTextRenderer;
        this.lineHeight = this.font.lineHeight();
        this.text = "";
        gameContext.register(this, 3);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.frameX = 0;
        this.frameY = y;
        this.frameWidth = 240;
        this.frameHeight = height;
        // 12 px margins top and bottom: a 280 px frame with 12 px lines shows (280-24)/12 = 21
        // lines.
        this.visibleLines = (this.frameHeight - 12 - 12) / this.lineHeight;
        setText(null);
    }

    // A null argument re-wraps the current text without resetting the scroll position.
    final void setText(String str) {
        if (str != null) {
            this.text = str;
        }
        if (this.text != null && this.frameWidth >= 0) {
            // Wraps to the frame width minus 20 px on each side, 200 px for the 240 px frame.
            this.font.wrap(this.text, -1, -1, this.frameWidth - 20 - 20, true);
            this.lineCount = this.font.lineCount;
            if (str != null) {
                this.scrollLine = 0;
            }
        }
    }

    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        ListMenu.drawFrame(this.canvas, graphics, this.frameX, this.frameY, this.frameWidth, this.frameHeight);
        int lineY = this.frameY + 12;
        for (int line = 0; line < this.visibleLines && this.scrollLine + line < this.font.lineCount; line++) {
            this.font.drawLine(graphics, this.frameX + 20, lineY, this.scrollLine + line);
            lineY += this.lineHeight;
        }
    }

    // Scrolls by one line only when the key state changes.
    public final void setState(int keys) {
        if (this.lastKeys == keys) {
            return;
        }
        if ((keys & 2) != 0) {
            if (this.scrollLine > 0) {
                this.scrollLine--;
            }
        } else if ((keys & 64) != 0 && this.scrollLine < this.lineCount - this.visibleLines) {
            this.scrollLine++;
        }
        this.lastKeys = keys;
    }
}
