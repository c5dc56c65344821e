package App;

import javax.microedition.lcdui.Graphics;
import unnamed.BitmapFont;

/**
 * The between-level hub: four panels (0 research, 1 shop, 2 tank, 3 briefing), the flags that
 * make each one reachable, the current panel and the soft-key bar, whose left and right keys
 * report true and false to its ResultCallback. LEFT and RIGHT step through the flagged panels.
 */
public final class ScreenContext {
    /**
     * Indexed by panel number; every index that setCurrent or step can reach must be registered.
     */
    Screen[] items = new Screen[4];
    GameCanvas game;
    Graphics graphics;
    int stateCode;
    private boolean[] flags = new boolean[4];
    private String leftLabel;
    private String rightLabel;
    private ResultCallback callback;
    private BitmapFont font;
    private int barHeight;
    private int lastKeys;

    public ScreenContext(String left, String right, ResultCallback callback) {
        this.game = GameCanvas.instance;
        this.graphics = this.game.graphics;
        this.font = this.game.scrollTextRenderer;
        // The header and the soft-key bar are button high, as in the shop's amount picker.
        this.barHeight = 16 + this.font.lineHeight();
        addMenu(left, right, callback);
    }

    final void register(Screen screen, int index) {
        this.items[index] = screen;
    }

    final Screen getScreen(int index) {
        return this.items[index];
    }

    final void setFlag(int index, boolean on) {
        this.flags[index] = on;
    }

    final void addMenu(String left, String right, ResultCallback callback) {
        this.leftLabel = left;
        this.rightLabel = right;
        this.callback = callback;
    }

    /**
     * Lays out panel index between the header and the soft-key bar; panels rebuild their lists
     * here, so calling it with the current index refreshes the panel.
     */
    final void setCurrent(int index) {
        this.stateCode = index;
        // The screen is taken as 240 by 320; with barHeight 30 the panel gets 320 - 30 - 30 = 260
        // pixels.
        this.items[index].setBounds(0, this.barHeight, 240, 320 - this.barHeight - this.barHeight);
    }

    // The next flagged panel in direction step (-1 or 1), or the current one if none.
    private void step(int step) {
        // Adding 4 keeps the index non-negative: left from 0 gives (0 - 1 + 4) % 4 = 3. The loop
        // ends back at the current panel, so with no other flag nothing changes.
        for (int i = (this.stateCode + step + 4) % 4; i != this.stateCode; i = (i + step + 4) % 4) {
            if (this.flags[i]) {
                setCurrent(i);
                // Tutorial steps that wait for a panel: the shop moves 6 and 108 on, the tank
                // panel 104. The hub loop shows the messages of 7 and 105.
                if (i == 1 && (GameCanvas.gameMode == 6 || GameCanvas.gameMode == 108)
                        || i == 2 && GameCanvas.gameMode == 104) {
                    GameCanvas.gameMode++;
                    if (GameCanvas.gameMode == 109) {
                        // Only the step into mode 109 shows its text from here.
                        this.game.setScrollText(GameCanvas.gameMode);
                    }
                }
                return;
            }
        }
    }

    /**
     * Called every tick with the key state. Soft keys and LEFT/RIGHT act on the press; the keys
     * always go on to the current panel, and a tap in its area to its pointer handler.
     */
    final void handleKey(int keys) {
        boolean tapped = this.game.isPointerPressed();
        int x = this.game.pointerX;
        int y = this.game.pointerY;
        if (this.game.isTouchReleased() && y >= 320 - this.barHeight) {
            // A release on the soft-key bar acts as a soft key: the left half as 0x2000, the right
            // as 0x4000.
            keys |= x < 120 ? 0x2000 : 0x4000;
        }
        if (tapped && y < this.barHeight) {
            // A tap on the header acts as LEFT (4) on its left half and RIGHT (32) on its right.
            keys |= x < 120 ? 4 : 32;
        }
        // Only keys not held on the previous tick count as presses, so a held key steps panels
        // once.
        int pressed = keys & ~this.lastKeys;
        this.lastKeys = keys;
        // A soft key ends the tick: the panel gets no keys, and the key state is reset.
        if ((pressed & 0x6000) != 0 && this.callback != null) {
            this.callback.onResult(this, (pressed & 0x2000) != 0);
            this.game.resetKeys();
            return;
        }
        if ((pressed & 4) != 0) {
            step(-1);
        } else if ((pressed & 32) != 0) {
            step(1);
        }
        // A tap inside the panel area goes to handlePointer instead of setState, so on that tick
        // the panel gets no keys.
        if (tapped && y >= this.barHeight && y < 320 - this.barHeight) {
            this.items[this.stateCode].handlePointer(x, y);
        } else {
            this.items[this.stateCode].setState(keys);
        }
    }

    /**
     * Paints the background, the header with the panel label (arrows when LEFT/RIGHT lead
     * somewhere), the current panel, the soft-key bar and, in the hub's tutorial modes, the hint.
     */
    final void draw() {
        GameCanvas game = this.game;
        Graphics g = this.graphics;
        Screen screen = this.items[this.stateCode];
        game.drawTiledBackground();
        g.setClip(0, 0, 240, 320);
        ChoiceDialog.drawButton(game, g, 0, 0, 240, this.barHeight, this.font, screen.label);
        int others = 0;
        for (int i = 0; i < 4; i++) {
            if (this.flags[i] && i != this.stateCode) {
                others++;
            }
        }
        // The arrows appear only when another panel is flagged, so LEFT or RIGHT would change
        // panels.
        if (others > 0) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(game.menuImage, 4, (this.barHeight - game.menuImage.getHeight()) / 2, 0);
            g.drawImage(game.cursorImage, 236 - game.cursorWidth, (this.barHeight - game.cursorImage.getHeight()) / 2, 0);
        }
        // True when the mode's last two digits are 1 to 49: 107 shows the hint, 150 and 200 do
        // not.
        boolean hint = GameCanvas.gameMode % 100 > 0 && GameCanvas.gameMode % 100 < 50;
        // The hint wraps its text into the font the briefing draws from, so the briefing wraps
        // its own text again first.
        if (hint && this.stateCode == 3) {
            ((ScrollTextScreen) screen).setText(null);
        }
        screen.paint(g, 0, this.barHeight, 240, 320 - this.barHeight - this.barHeight);
        g.setClip(0, 0, 240, 320);
        ChoiceDialog.drawButton(game, g, 0, 320 - this.barHeight, 120, this.barHeight, this.font, this.leftLabel);
        ChoiceDialog.drawButton(game, g, 120, 320 - this.barHeight, 120, this.barHeight, this.font, this.rightLabel);
        if (hint) {
            g.setClip(0, 0, 240, 320);
            game.drawScrollText(game.pointerHeld, true);
        }
        // One flush for the whole frame, after the hint.
        game.flushGraphics();
    }

    // Repaints with the values just changed, before a dialog opens over the panel.
    final void update() {
        draw();
    }
}
