/*
 * Scrollable, framed menu of text rows drawn on the shared GameCanvas. The constructor measures
 * the layout and puts the cursor on the first enabled row. paint draws the frame, a window of
 * visibleRows rows starting at scrollTop, and the top and bottom marker images. handleKey turns
 * key bits into cursor and scroll changes and steps every row's highlight animation; it returns
 * the cursor index on select and -1 otherwise. handlePointer maps a touch to the same key bits and
 * always ends in handleKey, so touch and keys share one repeat filter and one animation clock.
 */
package App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
    GameCanvas theme;
    Graphics graphics;
    /**
     * Index of the highlighted row, or -1 when the constructor finds no row whose state differs
     * from -1.
     */
    int cursor;
    String[] labels;
    String[] subtitles;
    Image[] icons;
    /**
     * Per-row state passed to the renderer; -1 marks a disabled row that gets the banner backdrop
     * and is skipped by cursor moves and taps.
     */
    int[] states;
    /**
     * Per-row highlight animation value, -1 when idle; handleKey steps it and paint reads it.
     */
    private int[] timers;
    private int textX;
    private int textY;
    private int textWidth;
    private int rowHeight;
    private int visibleRows;
    private int itemCount;
    /**
     * Index of the first row drawn; the window covers scrollTop to scrollTop + visibleRows - 1.
     */
    int scrollTop;
    public int left;
    public int top;
    public int width;
    public int height;
    public int labelWidth;
    private int iconX;
    private int iconSteps;
    private ItemRenderer[] renderers;
    /**
     * Used for any row whose renderers entry is null, and for every row when the renderers array
     * was rejected.
     */
    private ItemRenderer defaultRenderer = new DefaultItemRenderer(this);
    /**
     * Y of the last drawn row with a running animation; stays -1 until paint finds one.
     */
    public int selectedY = -1;
    private int holdDelay = 10;
    private int repeatDelay = 1;
    private int lastKey;
    private int repeatCount;

    public ListMenu(int left, int top, int width, int height, String[] labels, String[] subtitles, int[] states, Image[] icons, ItemRenderer[] renderers) {
        this.theme = GameCanvas.instance;
        this.graphics = this.theme.graphics;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.labels = labels;
        this.subtitles = subtitles;
        // Subtitles are kept only when there are at least as many as labels; otherwise all of them
        // are dropped.
        if (this.labels != null && this.subtitles != null && this.labels.length > this.subtitles.length) {
            this.subtitles = null;
        }
        this.labelWidth = 0;
        if (this.subtitles != null) {
            for (int i = 0; i < this.subtitles.length; ++i) {
                int subtitleWidth;
                // labelWidth ends as the widest subtitle, plus the width of three spaces as a gap
                // when that width is above zero.
                if ((subtitleWidth = this.theme.scrollTextRenderer.stringWidth(this.subtitles[i], -1, -1)) <= this.labelWidth) continue;
                this.labelWidth = subtitleWidth;
            }
            if (this.labelWidth > 0) {
                this.labelWidth += this.theme.scrollTextRenderer.stringWidth("   ", -1, -1);
            }
        }
        this.icons = icons;
        this.states = states;
        this.itemCount = this.labels.length;
        this.textX = left + 20;
        this.textY = top + 12;
        this.rowHeight = this.theme.scrollTextRenderer.lineHeight();
        this.textWidth = width - 20 - 20;
        this.timers = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; ++i) {
            this.timers[i] = -1;
        }
        // Rows fit between 12-pixel top and bottom margins, so a height of 120 with a row height
        // of 16 gives (120 - 24) / 16 = 6 rows.
        this.visibleRows = (height - 12 - 12) / this.rowHeight;
        this.iconX = left + (width - this.theme.shotCellWidth) / 2;
        // Counts how many shot-cell widths fit from the centred cell to one edge, plus one; width
        // 200 with a cell width of 20 gives 1 + 90 / 20 = 5. This value also sets how long the
        // highlight animations in handleKey run.
        this.iconSteps = 1 + (width - this.theme.shotCellWidth) / 2 / this.theme.shotCellWidth;
        this.scrollTop = 0;
        this.cursor = 0;
        // Moves the cursor to the first row whose state is not -1; running past the end sets it to
        // -1.
        while (this.states[this.cursor] == -1) {
            if (++this.cursor < this.itemCount) continue;
            this.cursor = -1;
            break;
        }
        // Per-row renderers are kept only when there is exactly one per label.
        this.renderers = renderers != null && renderers.length == this.labels.length ? renderers : null;
    }

    /**
     * Draws a border from four corner images and four tiled edges, then fills the inside. Each
     * edge is tiled under a clip that spans from the end of one corner to the start of the next,
     * so a last partial tile is cut off instead of covering a corner. The clip is left at the full
     * 240 by 320 area.
     */
    public static final void drawFrame(GameCanvas arena, Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(arena.heartImage, x, y, 0);
        graphics.drawImage(arena.bootImage, x + w - arena.bootWidth, y, 0);
        graphics.drawImage(arena.timerImage, x, y + h - arena.timerHeight, 0);
        graphics.drawImage(arena.keyImage, x + w - arena.keyWidth, y + h - arena.keyHeight, 0);
        int topX = x + arena.heartWidth;
        int topW = w - arena.heartWidth - arena.bootWidth;
        graphics.setClip(topX, y, topW, h);
        int topEnd = topX + topW;
        for (int i = topX; i < topEnd; i += arena.hatWidth) {
            graphics.drawImage(arena.hatImage, i, y, 0);
        }
        int bottomX = x + arena.timerWidth;
        int bottomW = w - arena.timerWidth - arena.keyWidth;
        graphics.setClip(bottomX, y, bottomW, h);
        int bottomEnd = bottomX + bottomW;
        for (int i = bottomX; i < bottomEnd; i += arena.buttonWidth) {
            graphics.drawImage(arena.buttonImage, i, y + h - arena.buttonHeight, 0);
        }
        int leftY = y + arena.heartHeight;
        int leftH = h - arena.heartHeight - arena.timerHeight;
        graphics.setClip(x, leftY, w, leftH);
        int leftEnd = leftY + leftH;
        for (int i = leftY; i < leftEnd; i += arena.scoreHeight) {
            graphics.drawImage(arena.scoreImage, x, i, 0);
        }
        int rightY = y + arena.bootHeight;
        int rightEnd = rightY + (h - arena.bootHeight - arena.keyHeight);
        for (int i = rightY; i < rightEnd; i += arena.coinsHeight) {
            graphics.drawImage(arena.coinsImage, x + w - arena.coinsWidth, i, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        // The fill starts inside the left and top edges and stops before the right and bottom
        // ones.
        graphics.setColor(3674136);
        graphics.fillRect(x + arena.scoreWidth, y + arena.heartHeight, w - arena.scoreWidth - arena.coinsWidth, h - arena.heartHeight - arena.timerHeight);
    }

    public final void paint() {
        ListMenu.drawFrame(this.theme, this.graphics, this.left, this.top, this.width, this.height);
        if (this.labels == null || this.itemCount <= 0) {
            return;
        }
        int row = this.scrollTop;
        int rowY = this.textY;
        int arrowX = this.left + (this.width - this.theme.logoWidth) / 2;
        // The top image is drawn only when the cursor is past the first row, and the bottom image
        // only when the cursor is before the last row.
        if (this.cursor > 0) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.drawImage(this.theme.logoImage, arrowX, this.top, 0);
        }
        for (int i = 0; i < this.visibleRows; ++i) {
            if (this.states[row] == -1) {
                int bandX = this.left + 12;
                int bandEnd = bandX + this.width - 12 - 12;
                this.graphics.setClip(bandX, rowY, this.width - 12 - 12, this.rowHeight);
                for (int j = bandX; j < bandEnd; j += this.theme.bannerWidth) {
                    this.graphics.drawImage(this.theme.bannerImage, j, rowY, 0);
                }
            }
            // A row with a running animation gets the scrolling highlight drawn before its text,
            // with the timer value as the frame.
            if (this.timers[row] >= 0) {
                this.selectedY = rowY;
                this.theme.drawScrollingRow(this.left + 12, rowY, this.width - 12 - 12, this.rowHeight, this.iconX, this.iconSteps, this.timers[row]);
            }
            Image image = this.icons != null && this.icons.length > row ? this.icons[row] : null;
            String string = this.subtitles != null && this.subtitles.length > row ? this.subtitles[row] : null;
            ItemRenderer itemRenderer = this.renderers != null && this.renderers.length > row && this.renderers[row] != null ? this.renderers[row] : this.defaultRenderer;
            itemRenderer.drawRow(this.states[row], this.labels[row], string, image, this.textX, rowY, this.textWidth, this.rowHeight);
            ++row;
            // Stops early when the list ends before the window is full.
            if (row >= this.itemCount) break;
            rowY += this.rowHeight;
        }
        if (this.cursor < this.itemCount - 1) {
            this.graphics.setClip(0, 0, 240, 320);
            this.graphics.drawImage(this.theme.titleImage, arrowX, this.top + this.height - this.theme.logoHeight, 0);
        }
    }

    public final int handleKey(int key) {
        int result = -1;
        ListMenu listMenu = this;
        boolean accepted = false;
        // Key repeat: a new key acts at once, a held one after holdDelay and then every repeatDelay calls.
        if (listMenu.repeatCount > 0) {
            if (listMenu.lastKey == key) {
                --listMenu.repeatCount;
            } else {
                listMenu.repeatCount = 0;
            }
        }
        // With holdDelay 10 and repeatDelay 1, a held key acts on the first call, is ignored for
        // the next nine calls, acts on the eleventh and then on every call. A different key,
        // including 0 for no key, clears the count so that it acts at once.
        if (listMenu.repeatCount <= 0) {
            accepted = true;
            if (listMenu.lastKey == key) {
                listMenu.repeatCount = listMenu.repeatDelay;
            } else {
                listMenu.repeatCount = listMenu.holdDelay;
            }
            listMenu.lastKey = key;
        }
        if (accepted) {
            boolean scroll;
            // Bit 0x100 selects and returns the cursor; otherwise bit 2 moves up and bit 0x40
            // moves down, and at most one of these is handled per call.
            if ((key & 0x100) != 0) {
                result = this.cursor;
            } else if ((key & 2) != 0) {
                scroll = false;
                if (this.cursor >= this.scrollTop && this.cursor > 0) {
                    // Searches upward past rows with state -1. The cursor may land at most one row
                    // above the window, which then scrolls one row to show it. An enabled row
                    // further up only scrolls the window, so repeated presses bring it in.
                    // Example: with scrollTop 3, cursor 3, row 2 disabled and row 1 enabled, the
                    // first press only sets scrollTop to 2, and the second moves the cursor to 1
                    // and scrollTop to 1.
                    int idx = this.cursor - 1;
                    while (this.states[idx] == -1) {
                        if (--idx >= 0) continue;
                        scroll = true;
                        break;
                    }
                    if (idx >= 0) {
                        if (idx >= this.scrollTop - 1) {
                            this.cursor = idx;
                        } else {
                            scroll = true;
                        }
                        if (idx < this.scrollTop) {
                            scroll = true;
                        }
                    }
                } else {
                    // When the cursor is on row 0 or above the window, only the window scrolls up.
                    scroll = true;
                }
                if (scroll && this.scrollTop > 0) {
                    --this.scrollTop;
                }
            } else if ((key & 0x40) != 0) {
                scroll = false;
                if (this.cursor < this.scrollTop + this.visibleRows && this.cursor < this.itemCount - 1) {
                    // Mirrors the upward search: the cursor may reach the row just below the
                    // window, which then scrolls one row, and scrolling stops once the last row is
                    // visible.
                    int idx = this.cursor + 1;
                    while (this.states[idx] == -1) {
                        if (++idx < this.itemCount) continue;
                        scroll = true;
                        break;
                    }
                    if (idx < this.itemCount) {
                        if (idx <= this.scrollTop + this.visibleRows) {
                            this.cursor = idx;
                        } else {
                            scroll = true;
                        }
                        if (idx == this.scrollTop + this.visibleRows) {
                            scroll = true;
                        }
                    }
                } else {
                    scroll = true;
                }
                if (scroll && this.scrollTop + this.visibleRows < this.itemCount) {
                    ++this.scrollTop;
                }
            }
        }
        // Advances each row's highlight animation: 200 holds the cursor row, 100+ fades out, 0+ fades in.
        ListMenu menu = this;
        // Runs on every call, even when the key was filtered out, so animations advance once per
        // call. With iconSteps 3, a fade-in goes 0, 2, 4, 6, 8 and then holds at 200, and a
        // fade-out goes from 100 to 109 and then ends at -1. A row that is still fading out when
        // it gets the cursor back restarts from 0 only after it reaches -1.
        for (int i = 0; i < menu.itemCount; ++i) {
            if (menu.timers[i] == 200) {
                if (i == menu.cursor) continue;
                menu.timers[i] = 100;
                continue;
            }
            if (menu.timers[i] >= 100) {
                menu.timers[i] = menu.timers[i] + 1;
                if (menu.timers[i] <= 105 + menu.iconSteps + 1) continue;
                menu.timers[i] = -1;
                continue;
            }
            if (menu.timers[i] >= 0) {
                menu.timers[i] = menu.timers[i] + 2;
                if (menu.timers[i] <= 5 + menu.iconSteps + 1) continue;
                menu.timers[i] = 200;
                continue;
            }
            if (i != menu.cursor) continue;
            menu.timers[i] = 0;
        }
        return result;
    }

    public final int handlePointer(int x, int y) {
        // Key 0 matches no bit, so it only runs the repeat filter and the animation step.
        int key = 0;
        if (labels == null || itemCount <= 0) {
            return handleKey(key);
        }
        int row = scrollTop;
        int rowY = textY;
        if (x < left || x >= left + width) {
            return handleKey(key);
        }
        boolean handled = false;
        for (int i = 0; i < visibleRows; ++i) {
            // A tap on an enabled row moves the cursor there, and a tap on the row already under
            // the cursor sends 256, the select bit. A tap on a disabled row falls through to the
            // strip test below.
            if (y >= rowY && y < rowY + rowHeight && states[row] != -1) {
                handled = true;
                if (cursor != row) {
                    cursor = row;
                } else {
                    key = 256;
                }
                break;
            }
            row++;
            if (row >= itemCount) {
                break;
            }
            rowY += rowHeight;
        }

        if (!handled) {
            // A tap that hits no enabled row but lands in the top or bottom logoHeight strip of
            // the menu acts as up (2) or down (64).
            if (y >= top && y < top + theme.logoHeight) {
                key = 2;
            } else if (y >= top + height - theme.logoHeight && y < top + height) {
                key = 64;
            }
        }
        return handleKey(key);
    }
}
