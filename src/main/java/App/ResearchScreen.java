/*
 * Shows a list of research items with prices and two fixed entries on top (a blank entry and an
 * item-shop entry), above an info panel with a scrolling description, the cost of the entry under
 * the cursor, the player's money and an item icon. setBounds builds the menu and the first panel
 * text; paint and the input methods do nothing until it has produced a menu. Pointer and key input
 * go to the menu first, then handleSelection runs buy or cancel dialogs that change money stat 0
 * and item types, and refreshes the panel whenever the cursor moves. setState also moves the
 * ticker one step per call.
 */
package App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.BitmapFont;

public final class ResearchScreen extends Screen {

    private BitmapFont font;

    /**
     * Top of the bottom info panel, set in setBounds so the panel ends at the bottom of the
     * screen's bounds.
     */
    private int panelY;

    /**
     * Three text rows plus 24 px of padding; with a 12 px line height this is 60, and bounds y=20,
     * height=280 give panelY=240.
     */
    private int panelHeight;

    /**
     * Stays null until setBounds runs, and again if the name and id lists disagree; callers check
     * it before use.
     */
    private ListMenu menu = null;

    private String moneyText;

    private String costText;

    /**
     * Left edge of the ticker text; setState lowers it by one per call once the delay has run out.
     */
    private int tickerX;

    private int tickerDelay;

    /**
     * Steps left until the text's right end reaches x 0; when it hits zero the ticker restarts.
     */
    private int tickerDistance;

    private String tickerText;

    public ResearchScreen(ScreenContext gameContext) {
        super(gameContext);
        this.label = MainApp.main.textTable.getText(112);
        this.font = gameContext.game.scrollTextRenderer;
        gameContext.register(this, 0);
    }

    /**
     * Rebuilds the money line from stat 0 and the cost line from the cost of the item under the
     * cursor. Entries with a negative state (the fixed entries) and any exception, such as a call
     * while menu is still null, leave the cost line empty.
     */
    private void updateInfoText() {
        this.moneyText = new StringBuffer().append(MainApp.main.textTable.getText(200)).append(": $").append(MainApp.main.gameRenderer.stats.getStat(0)).toString();
        try {
            if (this.menu.states[this.menu.cursor] >= 0) {
                this.costText = new StringBuffer().append(MainApp.main.textTable.getText(210)).append(" ").append(LevelData.costs[this.menu.states[this.menu.cursor]]).toString();
            } else {
                this.costText = "";
            }
        } catch (Exception e) {
            this.costText = "";
        }
    }

    // Starts the scrolling description; the first pass begins at the left after a short delay, later passes enter from the right.
    private void setTicker(String text, boolean initial) {
        this.tickerText = text;
        if (this.tickerText != null && this.tickerText.length() > 0) {
            this.tickerX = initial ? 20 : 220;
            // The start x plus the text width: a 100 px text started at 20 moves for 120 steps
            // after its 20-call delay, then re-enters at 220 with no delay.
            this.tickerDistance = this.tickerX + this.font.stringWidth(this.tickerText, -1, -1);
            this.tickerDelay = initial ? 20 : 0;
            return;
        }
        // Null or empty text turns the ticker off, so paint and setState skip it.
        this.tickerText = null;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.panelHeight = (this.font.lineHeight() * 3) + 24;
        this.panelY = (y + height) - this.panelHeight;
        int menuHeight = height - this.panelHeight;
        int menuWidth = 240;
        int menuY = y;
        int menuX = 0;
        ResearchScreen screen = this;
        LevelData levelData = MainApp.main.levelData;
        // Both lists use the same filter arguments so that index i of labels and states describes
        // the same item; a length mismatch leaves menu null.
        String[] labels = levelData.listNames(null, false, (byte) 1, (byte) 2, 2);
        int[] states = levelData.listIds((int[]) null, (byte) 1, (byte) 2, 2);
        // State -1 marks an entry with no item: it gets no price, no icon and no ticker text.
        states[0] = -1;
        labels[0] = screen.context.game.textTable.getText(2005);
        // -456 marks the entry that opens the item shop
        states[1] = -456;
        labels[1] = screen.context.game.textTable.getText(2006);
        if (labels == null || labels.length <= 0 || states == null || states.length <= 0 || labels.length != states.length) {
            screen.menu = null;
        } else {
            String[] prices = new String[labels.length];
            Image[] icons = new Image[labels.length];
            for (int index = 0; index < labels.length; index++) {
                icons[index] = null;
                // Real items show "$" plus their cost; type 2 items, which handleSelection offers
                // to cancel, get the trophy icon that a started research also sets.
                if (states[index] >= 0) {
                    prices[index] = new StringBuffer().append("$").append(LevelData.costs[states[index]]).toString();
                    if (MainApp.main.levelData.types[states[index]] == 2) {
                        icons[index] = MainApp.main.trophyImage;
                    }
                } else {
                    prices[index] = "";
                }
            }
            screen.menu = new ListMenu(menuX, menuY, menuWidth, menuHeight, labels, prices, states, icons, null);
        }
        // Fills the panel for the initial cursor entry; any exception here only leaves the ticker
        // unset.
        screen.updateInfoText();
        try {
            if (screen.menu != null) {
                if (screen.menu.states[screen.menu.cursor] >= 0) {
                    screen.setTicker(MainApp.main.levelData.descriptions[screen.menu.states[screen.menu.cursor]], true);
                } else if (screen.menu.states[screen.menu.cursor] == -456) {
                    screen.setTicker(MainApp.main.textTable.getText(302), true);
                }
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        int held;
        if (this.menu != null) {
            this.menu.paint();
            ListMenu.drawFrame(this.context.game, graphics, 0, this.panelY, 240, this.panelHeight);
            int textY = this.panelY + 12;
            // Text stops short of the head image drawn at x 196, so its width shrinks as the head
            // gets wider.
            int textWidth = (200 - this.context.game.headWidth) - 5;
            if (this.tickerText != null) {
                // The ticker is clipped between x 20 and the text width, so it scrolls inside the
                // panel instead of over the head image.
                this.font.drawText(graphics, this.tickerX, textY, 20, textY, textWidth, this.font.lineHeight(), this.tickerText, -1, -1, false);
            }
            int maxHeight = textY + this.font.lineHeight();
            this.font.drawText(graphics, 20, maxHeight, 20, maxHeight, textWidth, this.font.lineHeight(), this.costText, -1, -1, true);
            int maxHeight2 = maxHeight + this.font.lineHeight();
            this.font.drawText(graphics, 20, maxHeight2, 20, maxHeight2, textWidth, this.font.lineHeight(), this.moneyText, -1, -1, true);
        }
        if (this.menu != null) {
            // The shop entry borrows icon 100; the blank entry (-1) shows no head or icon.
            int item = this.menu.states[this.menu.cursor];
            if (item == -456) {
                item = 100;
            }
            if (item >= 0) {
                // Centres the head image vertically in the panel, then clips to its rectangle
                // before drawing the head and the item icon at the same spot.
                int iconY = this.panelY + ((this.panelHeight - this.context.game.headHeight) / 2);
                graphics.setClip(this.context.game.headOffsetX + 196, this.context.game.headOffsetY + iconY, this.context.game.headWidth, this.context.game.headHeight);
                graphics.drawImage(this.context.game.headImage, this.context.game.headOffsetX + 196, iconY + this.context.game.headOffsetY, 0);
                this.context.game.levelData.drawIcon(graphics, 196, iconY, item);
            }
            // The canvas's pointerHeld flag is set only while the menu's selectedY lies outside 0
            // to 159.
            if (this.menu.selectedY < 0 || this.menu.selectedY >= 160) {
                held = 1;
            } else {
                held = 0;
            }
            GameCanvas.instance.pointerHeld = held != 0;
        }
    }

    public final void handlePointer(int x, int y) {
        if (this.menu != null) {
            // The cursor is read before the menu handles the event, so handleSelection can tell
            // whether it moved.
            handleSelection(this.menu.cursor, this.menu.handlePointer(x, y));
        }
    }

    /**
     * Called with the key state; besides menu input it advances the ticker, which therefore moves
     * once per call.
     */
    public final void setState(int keys) {
        if (this.menu != null) {
            handleSelection(this.menu.cursor, this.menu.handleKey(keys));
        }
        ResearchScreen screen = this;
        if (screen.tickerText != null) {
            if (screen.tickerDelay > 0) {
                screen.tickerDelay--;
                return;
            }
            screen.tickerX--;
            screen.tickerDistance--;
            if (screen.tickerDistance <= 0) {
                screen.setTicker(screen.tickerText, false);
            }
        }
    }

    /**
     * selected is the menu index chosen by this event, or negative when nothing was chosen.
     */
    private void handleSelection(int previousCursor, int selected) {
        // In game mode 4 only item 28 may be chosen
        if (App.GameCanvas.gameMode == 4 && selected >= 0 && this.menu.states[selected] != 28) {
            selected = -1;
        }
        if (selected >= 0) {
            if (this.menu.states[selected] >= 0) {
                LevelData levelData = MainApp.main.levelData;
                // Type 1 is a researchable item: blocked when three or more items are in
                // research, refused when the wallet is short, otherwise confirmed with a dialog.
                if (levelData.types[this.menu.states[selected]] == 1) {
                    int[] researching = levelData.getResearching();
                    if (researching != null && researching.length >= 3) {
                        ChoiceDialog dialog = new ChoiceDialog(MainApp.main.textTable.getText(223), new String[]{MainApp.main.textTable.getText(3)}, 0, true, -1, 0, 1, true);
                        dialog.show(null, null);
                        dialog.close();
                    } else if (LevelData.costs[this.menu.states[selected]] > MainApp.main.gameRenderer.stats.getStat(0)) {
                        ChoiceDialog dialog = new ChoiceDialog(MainApp.main.textTable.getText(300), new String[]{MainApp.main.textTable.getText(208)}, 0, true, -1, -1, 0, true);
                        dialog.show(null, null);
                        dialog.close();
                    } else {
                        // The tech id of the chosen item replaces "(tech)" in the confirmation
                        // text.
                        String message = GameCanvas.replace(MainApp.main.textTable.getText(211), "(tech)", MainApp.main.levelData.techIds[this.menu.states[selected]]);
                        ChoiceDialog buyDialog = new ChoiceDialog(message, new String[]{MainApp.main.textTable.getText(212), MainApp.main.textTable.getText(208)}, 0, true, -1, 0, 1, true);
                        int choice = buyDialog.show(null, null);
                        buyDialog.close();
                        // Option 0 confirms: research starts, the entry gets the trophy icon, and
                        // the cost is taken from stat 0.
                        if (choice == 0) {
                            MainApp.main.levelData.startResearch(this.menu.states[selected]);
                            this.menu.icons[selected] = MainApp.main.trophyImage;
                            MainApp.main.gameRenderer.stats.setStat(0, MainApp.main.gameRenderer.stats.getStat(0) - LevelData.costs[this.menu.states[selected]]);
                            updateInfoText();
                            // Mode 4 moves to 5 once item 28 is type 2, and mode 5 moves to 6 once
                            // items 22 and 29 both are; both checks run in turn, so one purchase
                            // can advance two modes.
                            if (App.GameCanvas.gameMode == 4 && MainApp.main.levelData.types[28] == 2) {
                                App.GameCanvas.gameMode++;
                                GameCanvas.instance.setScrollText(App.GameCanvas.gameMode);
                            }
                            if (App.GameCanvas.gameMode == 5 && MainApp.main.levelData.types[22] == 2 && MainApp.main.levelData.types[29] == 2) {
                                App.GameCanvas.gameMode++;
                                GameCanvas.instance.setScrollText(App.GameCanvas.gameMode);
                            }
                        }
                    }
                } else if (MainApp.main.levelData.types[this.menu.states[selected]] == 2) {
                    ChoiceDialog sellDialog = new ChoiceDialog(GameCanvas.replace(MainApp.main.textTable.getText(224), "(tech)", MainApp.main.levelData.techIds[this.menu.states[selected]]), new String[]{MainApp.main.textTable.getText(225), MainApp.main.textTable.getText(226)}, 0, true, -1, 0, 1, true);
                    int choice = sellDialog.show(null, null);
                    sellDialog.close();
                    // The refund is the full item cost, paid only if cancelResearch reports success.
                    if (choice == 0 && MainApp.main.levelData.cancelResearch(this.menu.states[selected])) {
                        this.menu.icons[selected] = null;
                        MainApp.main.gameRenderer.stats.setStat(0, MainApp.main.gameRenderer.stats.getStat(0) + LevelData.costs[this.menu.states[selected]]);
                        updateInfoText();
                    }
                }
            } else if (this.menu.states[selected] == -456) {
                ((ItemShopScreen) this.context.getScreen(1)).showItemList();
                System.gc();
                updateInfoText();
                MainApp.main.resetKeys();
            }
        }
        // On a cursor move the cost line is rebuilt and the ticker restarts from the left with its
        // delay; landing on the blank entry leaves the previous ticker running.
        if (this.menu.cursor != previousCursor) {
            updateInfoText();
            if (this.menu.states[this.menu.cursor] >= 0) {
                setTicker(MainApp.main.levelData.descriptions[this.menu.states[this.menu.cursor]], true);
            } else if (this.menu.states[this.menu.cursor] == -456) {
                setTicker(MainApp.main.textTable.getText(302), true);
            }
        }
    }
}
