/*
 * Draws a fixed 240 by 134 equipment panel with a scrolling ListMenu below it, and changes the
 * player's equipment through choice dialogs. setBounds sets the menu area and calls
 * populateEntries, which builds one header row (id -1) per category that has something available,
 * plus entry rows with ids 2000 to 2011. Pointer and key input go through the menu into
 * activateItem. It dispatches on the row id to a chooser that moves one unit of stock between
 * gameRenderer.counts entries, updates the PlayerInventory field, and patches the menu row in
 * place. paint overlays an image for each equipped item and makes the highlighted row's image
 * blink, driven by frameCounter, which setState advances.
 */
package App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.BitmapFont;
import unnamed.StringTable;

public final class CharacterPanel extends Screen {

    /**
     * Panel size in pixels. setBounds places the menu HEIGHT pixels below the given top and
     * shortens it by the same amount, so the menu never covers the panel.
     */
    private static final int WIDTH = 240;
    private static final int HEIGHT = 134;

    /**
     * Stays null when populateEntries finds no rows at all, so paint, handlePointer and setState
     * each check it before use.
     */
    private ListMenu menu = null;
    private BitmapFont font;
    /**
     * Static, so every instance shares these tables, and each constructor overwrites them with the
     * images of its own context.
     */
    private static Image[] slotImages;
    /**
     * Index 0 of leftImages and rightImages is null and stands for selection value 0;
     * drawIfVisible skips a null image, so nothing is drawn for an empty slot.
     */
    private static Image[] leftImages;
    private static Image[] rightImages;
    private int selectedIndex;
    /**
     * offsetY and panelY hold the menu's top and height as computed in setBounds; panelWidth is
     * always WIDTH.
     */
    private int offsetY;
    private int panelWidth;
    private int panelY;
    /**
     * Cycles 0..15 through setState. While it is 0..7, paint hides the images of the highlighted
     * row, so that row blinks over a 16-step cycle.
     */
    private int frameCounter;

    public CharacterPanel(ScreenContext context) {
        super(context);
        label = MainApp.main.textTable.getText(111);

        font = context.game.scrollTextRenderer;
        // Gets the panel's title from text entry 111 and registers this screen with the context
        // before the image tables are filled.
        context.register(this, 2);

        // slotImages[i] matches column i of PlayerInventory.SLOT_UNITS, which paint uses to decide
        // which of the four slot images are drawn.
        slotImages = new Image[4];
        slotImages[0] = context.game.rangeImage;
        slotImages[1] = context.game.dialImage;
        slotImages[2] = context.game.gaugeImage;
        slotImages[3] = context.game.meterImage;

        leftImages = new Image[3];
        leftImages[0] = null;
        leftImages[1] = context.game.glowImage;
        leftImages[2] = context.game.dotImage;

        rightImages = new Image[4];
        rightImages[0] = null;
        rightImages[1] = context.game.overlayImage;
        rightImages[2] = context.game.radarImage;
        rightImages[3] = context.game.compassImage;
    }

    /**
     * Draws image with its top-left corner at (x, y), since anchor 0 means TOP|LEFT in MIDP. It
     * draws nothing if image is null or visible is false. It also draws nothing in the first half
     * of the blink cycle when this item's id is the highlighted one. Example: id 2001 with state
     * 2001 stays hidden at frame 3 and is drawn at frame 9. With state 2004 it is drawn at every
     * frame.
     */
    private static void drawIfVisible(Graphics graphics, Image image, int x, int y, int id, int state, boolean visible, int frame) {
        if (image == null) {
            return;
        }

        boolean show;
        // The highlight only hides the image. An image with visible false stays hidden whatever
        // the frame.
        if (id != state || frame > 7) {
            show = visible;
        } else {
            show = false;
        }

        if (show) {
            graphics.drawImage(image, x, y, 0);
        }
    }

    /**
     * Draws the frame, the optional star border, the background and the equipped-item layers, then
     * the menu on top. The panel parts are drawn at clipY; the menu paints itself inside its own
     * area.
     */
    public final void paint(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight) {
        PlayerInventory player = MainApp.main.gameRenderer.store;
        int highlightId;
        if (menu != null) {
            // The id of the row under the cursor decides which image blinks. With no menu the
            // value -1 matches no item id, so nothing blinks.
            highlightId = menu.states[menu.cursor];
        } else {
            highlightId = -1;
        }

        ScreenContext renderer = context;
        int frame = frameCounter;

        ListMenu.drawFrame(renderer.game, graphics, 0, clipY, WIDTH, HEIGHT);

        int drawX = 12;
        int drawY = clipY + 12;

        // The star border appears only when the player is not active and grade is 1. Each loop
        // steps by the tile's width or height until the 176-pixel span (or 56 for the vertical
        // strips) is covered, and setClip trims the last tile that runs over the edge.
        if (!player.active && player.grade == 1) {
            int w;
            int x;
            int y;
            w = renderer.game.starFrames[2].getWidth();
            x = 0;
            graphics.setClip(drawX + 28, 0, 176, 320);
            while (x < 176) {
                // rowCostC gives the y offsets of the two horizontal strips; rowCostD further down
                // gives the x offsets of the two vertical strips.
                graphics.drawImage(renderer.game.starFrames[2], drawX + 28 + x, drawY + GameTables.rowCostC[0], 0);
                graphics.drawImage(renderer.game.starFrames[0], drawX + 28 + x, drawY + GameTables.rowCostC[1], 0);
                x += w;
            }
            // y is reused here to hold the vertical tile's height, which is the loop step.
            y = renderer.game.starFrames[1].getHeight();
            x = 0;
            graphics.setClip(0, drawY + 27, WIDTH, 56);
            while (x < 56) {
                graphics.drawImage(renderer.game.starFrames[1], drawX + GameTables.rowCostD[0], drawY + 27 + x, 0);
                graphics.drawImage(renderer.game.starFrames[3], drawX + GameTables.rowCostD[1], drawY + 27 + x, 0);
                x += y;
            }
        }
        
        // Resets the clip to the whole panel strip, because the tiling above left a narrower clip
        // in place.
        graphics.setClip(0, clipY, WIDTH, clipHeight);
        graphics.drawImage(MainApp.main.panelBgImage, drawX, drawY, 0);

        // The item layers are drawn only when the player is not active, the same condition used
        // for the menu at the end.
        if (!player.active) {
            int i;
            int classId = player.loadout;

            // For the current loadout, each slot whose SLOT_UNITS count is positive gets its
            // image. While the loadout row (2000) is highlighted and hidden, the unit count is
            // drawn in place of the image, offset by 2 pixels.
            for (i = 0; i < 4; i++) {
                if (PlayerInventory.SLOT_UNITS[classId][i] > 0) {
                    drawIfVisible(graphics, slotImages[i], drawX + GameTables.rowCostA[i], drawY + GameTables.rowCostB[i], 2000, highlightId, true, frame);
                    if (highlightId == 2000 && frame <= 7) {
                        renderer.game.drawNumber(drawX + GameTables.rowCostA[i] + 2, drawY + GameTables.rowCostB[i] + 2, PlayerInventory.SLOT_UNITS[classId][i], false);
                        // Widens the clip back to the full 240 by 320 area after each number so
                        // that the next slot image is not trimmed.
                        graphics.setClip(0, 0, WIDTH, 320);
                    }
                }
            }
            // player.selection[0] and slots[1] index the left and right image tables, so they must
            // stay in 0..2 and 0..3.
            drawIfVisible(graphics, leftImages[player.selection[0]], drawX + 41, drawY + 87, 2001, highlightId, true, frame);
            // rightImages is indexed by selection[1], so values 1..3 give the overlay, radar and
            // compass images.
            drawIfVisible(graphics, rightImages[player.selection[1]], drawX + 41, drawY + 4, 2002, highlightId, true, frame);
            // The map image shows only when selection[2] is 1, and the wave image only when grade
            // is 1. Neither has a slot in the image tables.
            drawIfVisible(graphics, renderer.game.mapImage, drawX + 157, drawY + 87, 2003, highlightId, player.selection[2] == 1, frame);
            drawIfVisible(graphics, renderer.game.waveImage, drawX + 157, drawY + 8, 2005, highlightId, player.grade == 1, frame);
            // rank picks the mine frame and its own x and y offsets from rowCostE and rowCostF, so
            // rank must be a valid index into all three.
            drawIfVisible(graphics, renderer.game.mineFrames[player.rank], drawX + GameTables.rowCostE[player.rank], drawY + GameTables.rowCostF[player.rank], 2011, highlightId, true, frame);
        }
        if (!player.active && menu != null) {
            menu.paint();
            // pointerHeld becomes true whenever the menu's selectedY lies outside 0..159.
            GameCanvas.instance.pointerHeld = menu.selectedY < 0 || menu.selectedY >= 160;
        }
    }

    /**
     * The x argument is ignored; the menu always starts at x 0 with width WIDTH. Example: y 0 and
     * h 320 give a menu with top 134 and height 186. The menu is rebuilt from the current
     * inventory each time, and the blink restarts at frame 0.
     */
    public final void setBounds(int x, int y, int w, int h) {
        frameCounter = 0;
        menu = null;
        selectedIndex = 0;
        offsetY = y;
        panelWidth = WIDTH;
        panelY = h;
        offsetY += HEIGHT;
        panelY -= HEIGHT;
        populateEntries(0, offsetY, panelWidth, panelY);
    }

    // Builds the menu rows: a heading row followed by the entries of each category that has something available
    private void populateEntries(int x, int y, int w, int h) {
        GameCanvas main = MainApp.main;
        LevelData levelData = main.levelData;
        int count = 0;

        // An item counts as available when its level type is 3 and its stock, plus one if it is
        // the one equipped, is positive. So the equipped item counts even with zero stock:
        // counts[i] 0 and loadout i gives 0 + 1 > 0.
        int classCount = 0;
        for (int i = 0; i <= 11; i++) {
            if (levelData.types[i] == 3 && main.gameRenderer.counts[i] + (main.gameRenderer.store.loadout == i ? 1 : 0) > 0) {
                classCount++;
            }
        }
        // The class category takes exactly two rows, a header and one row showing the current
        // loadout, however many classes are available.
        if (classCount > 0) {
            count += 2;
        }

        // Part groups are ids 12-13 (selection[0] 1..2), 14-16 (selection[1] 1..3) and 17
        // (selection[2] equal to 1). A selection value v stands for id base + v - 1.
        boolean hasFirstA = levelData.types[12] == 3 && main.gameRenderer.counts[12] + (main.gameRenderer.store.selection[0] == 1 ? 1 : 0) > 0;
        boolean hasFirstB = levelData.types[13] == 3 && main.gameRenderer.counts[13] + (main.gameRenderer.store.selection[0] == 2 ? 1 : 0) > 0;
        boolean hasSecondA = levelData.types[14] == 3 && main.gameRenderer.counts[14] + (main.gameRenderer.store.selection[1] == 1 ? 1 : 0) > 0;
        boolean hasSecondB = levelData.types[15] == 3 && main.gameRenderer.counts[15] + (main.gameRenderer.store.selection[1] == 2 ? 1 : 0) > 0;
        boolean hasSecondC = levelData.types[16] == 3 && main.gameRenderer.counts[16] + (main.gameRenderer.store.selection[1] == 3 ? 1 : 0) > 0;
        boolean hasThird = levelData.types[17] == 3 && main.gameRenderer.counts[17] + (main.gameRenderer.store.selection[2] == 1 ? 1 : 0) > 0;
        // One row per part group that has anything, plus a header if any do. Example: only
        // hasFirstA and hasThird give 2 + 1 = 3 rows.
        int slotRows = 0;
        if (hasFirstA || hasFirstB) {
            slotRows++;
        }
        if (hasSecondA || hasSecondB || hasSecondC) {
            slotRows++;
        }
        if (hasThird) {
            slotRows++;
        }
        if (slotRows > 0) {
            slotRows++;
        }
        count += slotRows;

        // Tiers are ids 30..32 with tier 0..2 equipped, and stances below are ids 33..34 with
        // grade 0..1. Each shows as a header plus the current value.
        int tierCount = 0;
        for (int i = 0; i < 3; i++) {
            if (levelData.types[i + 30] == 3 && main.gameRenderer.counts[i + 30] + (main.gameRenderer.store.tier == i ? 1 : 0) > 0) {
                tierCount++;
            }
        }
        if (tierCount > 0) {
            count += 2;
        }

        boolean hasStance0 = levelData.types[33] == 3 && main.gameRenderer.counts[33] + (main.gameRenderer.store.grade == 0 ? 1 : 0) > 0;
        boolean hasStance1 = levelData.types[34] == 3 && main.gameRenderer.counts[34] + (main.gameRenderer.store.grade == 1 ? 1 : 0) > 0;
        if (hasStance0 || hasStance1) {
            count += 2;
        }

        // Flags 35, 36 and 37 each get their own row, plus one header when any are present.
        int flagRows = 0;
        boolean hasHelmEntry = levelData.types[35] == 3 && main.gameRenderer.counts[35] + (main.gameRenderer.store.alarmed ? 1 : 0) > 0;
        if (hasHelmEntry) {
            flagRows++;
        }
        boolean hasBootsEntry = levelData.types[36] == 3 && main.gameRenderer.counts[36] + (main.gameRenderer.store.warned ? 1 : 0) > 0;
        if (hasBootsEntry) {
            flagRows++;
        }
        boolean hasRingEntry = levelData.types[37] == 3 && main.gameRenderer.counts[37] + (main.gameRenderer.store.locked ? 1 : 0) > 0;
        if (hasRingEntry) {
            flagRows++;
        }
        if (flagRows > 0) {
            flagRows++;
        }
        count += flagRows;

        int extraRows = 0;
        boolean hasCapeEntry = levelData.types[38] == 3 && main.gameRenderer.counts[38] + (main.gameRenderer.store.ready ? 1 : 0) > 0;
        if (hasCapeEntry) {
            extraRows++;
        }
        // kind is added as a number, not as a 0 or 1 test. activateItem's 2010 case only ever
        // stores 0 or 1 in it.
        boolean hasVariantEntry = levelData.types[39] == 3 && main.gameRenderer.counts[39] + main.gameRenderer.store.kind > 0;
        if (hasVariantEntry) {
            extraRows++;
        }
        if (extraRows > 0) {
            extraRows++;
        }
        count += extraRows;

        // Ranks are ids 40..42 with rank 0..2 equipped, shown as a header plus the current rank.
        int rankCount = 0;
        for (int i = 0; i < 3; i++) {
            if (levelData.types[i + 40] == 3 && main.gameRenderer.counts[i + 40] + (main.gameRenderer.store.rank == i ? 1 : 0) > 0) {
                rankCount++;
            }
        }
        if (rankCount > 0) {
            count += 2;
        }

        // The four arrays run in parallel and are sized to exactly count. The filling code below
        // must produce the same rows under the same conditions, or it would index past the end or
        // leave rows null.
        String[] labels = new String[count];
        int[] ids = new int[count];
        Image[] icons = new Image[count];
        String[] subtitles = new String[count];
        // Header rows and entries without extras keep a null icon and an empty subtitle.
        for (int i = 0; i < count; i++) {
            icons[i] = null;
            subtitles[i] = "";
        }

        int row = 0;
        PlayerInventory player = main.gameRenderer.store;
        if (classCount > 0) {
            labels[0] = levelData.categoryTitles[0];
            // Header rows get id -1. activateItem matches no branch for -1, so selecting a header
            // does nothing.
            ids[0] = -1;
            row++;
            ids[1] = 2000;
            labels[1] = levelData.names[0 + player.loadout];
            // Completion over the four lanes: counts[18..21] each capped at laneSpeeds[kind][j],
            // summed only where the loadout's SLOT_UNITS entry is positive. Example: caps
            // {10,10,8,5}, counts {4,12,3,5}, units {1,1,0,1} give sumCur 4+10+5=19 and sumMax 25,
            // so the subtitle is "[76%]".
            int sumMax = 0;
            int sumCur = 0;
            byte[] classStats = PlayerInventory.SLOT_UNITS[player.loadout];
            for (int j = 0; j < 4; j++) {
                int cur = main.gameRenderer.counts[j + 18];
                if (cur > main.laneSpeeds[player.kind][j]) {
                    cur = main.laneSpeeds[player.kind][j];
                }
                if (classStats[j] > 0) {
                    sumMax += main.laneSpeeds[player.kind][j];
                    sumCur += cur;
                }
            }
            // If no slot counts, sumMax is 0 and the division throws ArithmeticException. The
            // catch leaves the subtitle as "".
            try {
                subtitles[1] = "[" + (sumCur * 100 / sumMax) + "%]";
            } catch (Exception ex) {
                // ignore
            }
            row++;
        }
        if (slotRows > 0) {
            labels[row] = levelData.categoryTitles[1];
            ids[row] = -1;
            row++;
            if (hasFirstA || hasFirstB) {
                ids[row] = 2001;
                String text = main.textTable.getText(214);
                // With selection 0 the row shows text entry 214. Otherwise it shows the part's
                // name and its stock as a percentage of weightTable[kind][0]. Example: used 3 and
                // limit 12 give "[25%]". A zero limit leaves the subtitle empty through the catch.
                if (player.selection[0] > 0) {
                    text = levelData.names[12 + player.selection[0] - 1];
                    byte limit = main.weightTable[player.kind][0];
                    int used = 0;
                    // used is the stock of the equipped part.
                    if (player.selection[0] == 1) {
                        used = main.gameRenderer.counts[22];
                    }
                    if (player.selection[0] == 2) {
                        used = main.gameRenderer.counts[23];
                    }
                    try {
                        subtitles[row] = "[" + (used * 100 / limit) + "%]";
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                labels[row] = text;
                row++;
            }
            if (hasSecondA || hasSecondB || hasSecondC) {
                ids[row] = 2002;
                String text = main.textTable.getText(214);
                if (player.selection[1] > 0) {
                    // Same as above for the second group: names 14..16, stock counts[24..26], and
                    // limit weightTable[kind][1].
                    text = levelData.names[14 + player.selection[1] - 1];
                    byte limit = main.weightTable[player.kind][1];
                    int used = 0;
                    if (player.selection[1] == 1) {
                        used = main.gameRenderer.counts[24];
                    }
                    if (player.selection[1] == 2) {
                        used = main.gameRenderer.counts[25];
                    }
                    if (player.selection[1] == 3) {
                        used = main.gameRenderer.counts[26];
                    }
                    try {
                        subtitles[row] = "[" + (used * 100 / limit) + "%]";
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                labels[row] = text;
                row++;
            }
            if (hasThird) {
                ids[row] = 2003;
                // This row always shows names[17]. When it is equipped it gets the trophy icon and
                // a percentage of counts[27] against weightTable[kind][2].
                labels[row] = levelData.names[17];
                if (player.selection[2] > 0) {
                    icons[row] = main.trophyImage;
                    byte limit = main.weightTable[player.kind][2];
                    int used = main.gameRenderer.counts[27];
                    try {
                        subtitles[row] = "[" + (used * 100 / limit) + "%]";
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                row++;
            }
        }
        if (tierCount > 0) {
            labels[row] = levelData.categoryTitles[3];
            ids[row] = -1;
            row++;
            ids[row] = 2004;
            labels[row] = levelData.names[30 + player.tier];
            row++;
        }
        if (hasStance0 || hasStance1) {
            labels[row] = levelData.categoryTitles[4];
            ids[row] = -1;
            row++;
            ids[row] = 2005;
            labels[row] = levelData.names[33 + player.grade];
            row++;
        }
        if (flagRows > 0) {
            labels[row] = levelData.categoryTitles[5];
            ids[row] = -1;
            row++;
            if (hasHelmEntry) {
                ids[row] = 2006;
                labels[row] = levelData.names[35];
                // Each flag row shows the trophy icon while its flag is set. toggleFlag later sets
                // and clears the same icon.
                if (player.alarmed) {
                    icons[row] = main.trophyImage;
                }
                row++;
            }
            if (hasBootsEntry) {
                ids[row] = 2007;
                labels[row] = levelData.names[36];
                if (player.warned) {
                    icons[row] = main.trophyImage;
                }
                row++;
            }
            if (hasRingEntry) {
                ids[row] = 2008;
                labels[row] = levelData.names[37];
                if (player.locked) {
                    icons[row] = main.trophyImage;
                }
                row++;
            }
        }
        if (extraRows > 0) {
            labels[row] = levelData.categoryTitles[6];
            ids[row] = -1;
            row++;
            if (hasCapeEntry) {
                ids[row] = 2009;
                labels[row] = levelData.names[38];
                if (player.ready) {
                    icons[row] = main.trophyImage;
                }
                row++;
            }
            if (hasVariantEntry) {
                ids[row] = 2010;
                labels[row] = levelData.names[39];
                if (player.kind == 1) {
                    icons[row] = main.trophyImage;
                }
                row++;
            }
        }
        if (rankCount > 0) {
            labels[row] = levelData.categoryTitles[7];
            ids[row] = -1;
            row++;
            ids[row] = 2011;
            // The last row needs no row++ because nothing follows it.
            labels[row] = levelData.names[40 + player.rank];
        }

        if (count > 0) {
            // x is taken from setBounds, which always passes 0 here.
            menu = new ListMenu(x, y, w, h, labels, subtitles, ids, icons, null);
        } else {
            menu = null;
        }
        System.gc();
    }

    private static void showMessage(String msg) {
        StringTable textTable = MainApp.main.textTable;
        // Shows msg with a single option labelled by text entry 3, then closes the dialog after
        // show returns.
        ChoiceDialog dialog = new ChoiceDialog(msg, new String[] {
            textTable.getText(3)
        }, 0, true, 1, -1, -1, true);
        dialog.show(null, null);
        dialog.close();
    }

    /**
     * screenY is the menu row index of the 2001 row, used to relabel it. The dialog lists text 214
     * first as the "none" choice (id -1), then each available part 12..13, with the equipped one
     * preselected.
     */
    private void chooseFirstGroup(int screenY) {
        GameCanvas main = MainApp.main;
        PlayerInventory player = main.gameRenderer.store;
        LevelData levelData = main.levelData;
        int count = 0;

        int i;
        for (i = 12; i <= 13; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.selection[0] == i - 12 + 1 ? 1 : 0)) > 0) {
                count++;
            }
        }

        // One extra slot holds the "none" entry at index 0.
        String[] labels = new String[count + 1];
        int[] ids = new int[count + 1];
        labels[0] = main.textTable.getText(214);
        ids[0] = -1;

        int idx = 1;
        int selectedIdx = 0;
        for (i = 12; i <= 13; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.selection[0] == i - 12 + 1 ? 1 : 0)) > 0) {
                labels[idx] = levelData.names[i];
                ids[idx] = i;
                if (player.selection[0] == i - 12 + 1) {
                    selectedIdx = idx;
                }
                idx++;
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(main.textTable.getText(213), labels, selectedIdx, true, -1, -1, -1, true);
        int result = dialog.show(null, null);

        // On a change, one unit of the old part goes back to stock and one unit of the new part is
        // taken. Example: selection 2 (id 13) switched to id 12 gives counts[13]++, counts[12]--
        // and selection[0] 1. Choosing "none" only returns stock and sets 0.
        if (result != selectedIdx) {
            if (ids[selectedIdx] >= 0) {
                main.gameRenderer.counts[ids[selectedIdx]] += 1;
            }
            if (ids[result] >= 0) {
                main.gameRenderer.counts[ids[result]] -= 1;
            }
            if (ids[result] >= 0) {
                player.selection[0] = (byte) (ids[result] - 12 + 1);
            } else {
                player.selection[0] = 0;
            }
            menu.labels[screenY] = labels[result];
        }
        dialog.close();
        System.gc();
    }

    /**
     * Same flow as chooseFirstGroup for ids 14..16 and selection[1] 1..3, also with a "none" entry
     * at index 0.
     */
    private void chooseSecondGroup(int screenY) {
        GameCanvas main = MainApp.main;
        PlayerInventory player = main.gameRenderer.store;
        LevelData levelData = main.levelData;
        int count = 0;

        int i;
        for (i = 14; i <= 16; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.selection[1] == i - 14 + 1 ? 1 : 0)) > 0) {
                count++;
            }
        }

        String[] labels = new String[count + 1];
        int[] ids = new int[count + 1];
        labels[0] = main.textTable.getText(214);
        ids[0] = -1;

        int idx = 1;
        int selectedIdx = 0;
        for (i = 14; i <= 16; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.selection[1] == i - 14 + 1 ? 1 : 0)) > 0) {
                labels[idx] = levelData.names[i];
                ids[idx] = i;
                if (player.selection[1] == i - 14 + 1) {
                    selectedIdx = idx;
                }
                idx++;
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(main.textTable.getText(213), labels, selectedIdx, true, -1, -1, -1, true);
        int result = dialog.show(null, null);

        if (result != selectedIdx) {
            if (ids[selectedIdx] >= 0) {
                main.gameRenderer.counts[ids[selectedIdx]] += 1;
            }
            if (ids[result] >= 0) {
                main.gameRenderer.counts[ids[result]] -= 1;
            }
            if (ids[result] >= 0) {
                player.selection[1] = (byte) (ids[result] - 14 + 1);
            } else {
                player.selection[1] = 0;
            }
            menu.labels[screenY] = labels[result];
        }
        dialog.close();
        System.gc();
    }

    /**
     * Chooses the tier from ids 30..32. There is no "none" entry, and it returns without a dialog
     * when nothing is available.
     */
    private void chooseThirdGroup(int screenY) {
        GameCanvas main = MainApp.main;
        PlayerInventory player = main.gameRenderer.store;
        LevelData levelData = main.levelData;
        int count = 0;

        int i;
        for (i = 30; i <= 32; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.tier == i - 30 ? 1 : 0)) > 0) {
                count++;
            }
        }

        if (count <= 0) {
            return;
        }

        String[] labels = new String[count];
        int[] ids = new int[count];

        int idx = 0;
        int selectedIdx = 0;
        for (i = 30; i <= 32; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.tier == i - 30 ? 1 : 0)) > 0) {
                labels[idx] = levelData.names[i];
                ids[idx] = i;
                if (player.tier == i - 30) {
                    selectedIdx = idx;
                }
                idx++;
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(main.textTable.getText(213), labels, selectedIdx, true, -1, -1, -1, true);
        int result = dialog.show(null, null);

        if (result != selectedIdx) {
            int targetId = ids[result];
            int errorCode = 0;
            // Tier 1 (id 31) needs rank at least 1 and tier 2 (id 32) needs rank 2. Example: rank
            // 1 choosing id 32 gets text 600 plus text 602, and nothing changes.
            if (targetId == 31 && player.rank <= 0) {
                errorCode = 601;
            }
            if (targetId == 32 && player.rank < 2) {
                errorCode = 602;
            }

            if (errorCode != 0) {
                showMessage(main.textTable.getText(600) + " " + main.textTable.getText(errorCode));
            } else {
                // The swap runs only when no error was found, so counts, tier and the row label
                // stay consistent.
                main.gameRenderer.counts[ids[selectedIdx]] += 1;
                main.gameRenderer.counts[ids[result]] -= 1;
                player.tier = (byte) (ids[result] - 30);
                menu.labels[screenY] = levelData.names[ids[result]];
            }
        }
        dialog.close();
        System.gc();
    }

    /**
     * Chooses the grade (stance) from ids 33..34, with no "none" entry. Grade 1 (id 34) needs rank
     * at least 1, otherwise text 601 is shown and nothing changes.
     */
    private void chooseFourthGroup(int screenY) {
        GameCanvas main = MainApp.main;
        PlayerInventory player = main.gameRenderer.store;
        LevelData levelData = main.levelData;
        int count = 0;

        int i;
        for (i = 33; i <= 34; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.grade == i - 33 ? 1 : 0)) > 0) {
                count++;
            }
        }

        if (count <= 0) {
            return;
        }

        String[] labels = new String[count];
        int[] ids = new int[count];

        int idx = 0;
        int selectedIdx = 0;
        for (i = 33; i <= 34; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.grade == i - 33 ? 1 : 0)) > 0) {
                labels[idx] = levelData.names[i];
                ids[idx] = i;
                if (player.grade == i - 33) {
                    selectedIdx = idx;
                }
                idx++;
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(main.textTable.getText(213), labels, selectedIdx, true, -1, -1, -1, true);
        int result = dialog.show(null, null);

        if (result != selectedIdx) {
            if (ids[result] >= 34 && player.rank <= 0) {
                showMessage(main.textTable.getText(600) + " " + main.textTable.getText(601));
            } else {
                main.gameRenderer.counts[ids[selectedIdx]] += 1;
                main.gameRenderer.counts[ids[result]] -= 1;
                player.grade = (byte) (ids[result] - 33);
                menu.labels[screenY] = levelData.names[ids[result]];
            }
        }
        dialog.close();
        System.gc();
    }

    /**
     * Returns the flag's new value. If the item is neither in stock nor equipped, it returns
     * equipped unchanged and skips the busy and key reset. Unequipping returns one unit to stock
     * and clears the row icon. Equipping needs condition to be true; then it takes one unit and
     * sets the trophy icon. Otherwise it shows errorMsg and keeps the old value.
     */
    private boolean toggleFlag(boolean equipped, int id, boolean condition, String errorMsg, int screenY) {
        GameCanvas main = MainApp.main;
        LevelData levelData = main.levelData;

        boolean owned = levelData.types[id] == 3 && (main.gameRenderer.counts[id] + (equipped ? 1 : 0)) > 0;
        if (!owned) {
            return equipped;
        }

        boolean newState = !equipped;
        if (equipped) {
            main.gameRenderer.counts[id]++;
            menu.icons[screenY] = null;
        } else if (condition) {
            main.gameRenderer.counts[id]--;
            menu.icons[screenY] = main.trophyImage;
        } else {
            showMessage(errorMsg);
            newState = equipped;
        }

        main.setBusy(false);
        main.resetKeys();
        return newState;
    }

    /**
     * Chooses the rank from ids 40..42. Picking the current rank does nothing and shows no
     * message.
     */
    private void chooseFifthGroup(int screenY) {
        GameCanvas main = MainApp.main;
        PlayerInventory player = main.gameRenderer.store;
        LevelData levelData = main.levelData;
        int count = 0;

        int i;
        for (i = 40; i <= 42; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.rank == i - 40 ? 1 : 0)) > 0) {
                count++;
            }
        }

        if (count <= 0) {
            return;
        }

        String[] labels = new String[count];
        int[] ids = new int[count];

        int idx = 0;
        int selectedIdx = 0;
        for (i = 40; i <= 42; i++) {
            if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.rank == i - 40 ? 1 : 0)) > 0) {
                labels[idx] = levelData.names[i];
                ids[idx] = i;
                if (player.rank == i - 40) {
                    selectedIdx = idx;
                }
                idx++;
            }
        }

        ChoiceDialog dialog = new ChoiceDialog(main.textTable.getText(213), labels, selectedIdx, true, -1, -1, -1, true);
        int result = dialog.show(null, null);

        boolean canUpgrade;
        if (ids[result] == player.rank + 40) {
            canUpgrade = false; // already at this rank
        } else {
            canUpgrade = true;
        }

        // A rank cannot drop below what equipped items need. Rank 0 is refused when grade is 1,
        // any of the rank-1 flags is set, kind is 1, tier is above 0, or loadout is 8 or 9. Ranks
        // below 2 are refused for selection[2] 1, tier 2, or loadout 10 or 11. Example: rank 2
        // with tier 2 choosing id 41 gets text 603.
        if (canUpgrade) {
            if (ids[result] < 41 && player.grade == 1) {
                canUpgrade = false;
            }
            if (ids[result] < 41 && (player.alarmed || player.warned || player.ready || player.kind == 1 || player.tier > 0 || player.loadout == 8 || player.loadout == 9)) {
                canUpgrade = false;
            }
            if (ids[result] < 42 && (player.selection[2] == 1 || player.tier > 1 || player.loadout == 10 || player.loadout == 11)) {
                canUpgrade = false;
            }
            if (canUpgrade) {
                main.gameRenderer.counts[ids[selectedIdx]] += 1;
                main.gameRenderer.counts[ids[result]] -= 1;
                player.rank = (byte) (ids[result] - 40);
                menu.labels[screenY] = levelData.names[ids[result]];
            } else {
                showMessage(main.textTable.getText(603));
            }
        }
        dialog.close();
        System.gc();
    }

    /**
     * menu.handlePointer returns the row to act on, or a negative value, which activateItem
     * ignores.
     */
    public final void handlePointer(int x, int y) {
        if (menu != null) {
            activateItem(menu.handlePointer(x, y));
        }
    }

    /**
     * Each call passes the key state to the menu, acts on any row it returns, and advances the
     * blink counter, which wraps from 15 back to 0.
     */
    public final void setState(int state) {
        if (menu != null) {
            int idx = menu.handleKey(state);
            activateItem(idx);
            frameCounter++;
            if (frameCounter >= 16) {
                frameCounter = 0;
            }
        }
    }

    private void activateItem(int idx) {
        StringTable textTable = MainApp.main.textTable;
        // Modes 106, 107 and 108 restrict input: 106 allows only the 2001 row, 107 only the 2003
        // row, and 108 allows none. Any other mode allows every row.
        if (GameCanvas.gameMode == 106 && idx >= 0 && menu.states[idx] != 2001) {
            idx = -1;
        }
        if (GameCanvas.gameMode == 107 && idx >= 0 && menu.states[idx] != 2003) {
            idx = -1;
        }
        if (GameCanvas.gameMode == 108) {
            idx = -1;
        }
        if (idx < 0) {
            return;
        }

        int labelId = menu.states[idx];

        if (labelId == 2000) {
            int selectedIdx = idx;
            GameCanvas main = MainApp.main;
            PlayerInventory player = main.gameRenderer.store;
            LevelData levelData = main.levelData;
            // oldRank is read before the dialog and is the rank checked for the class limits
            // below.
            byte oldRank = player.rank;
            int count = 0;

            int i;
            // Builds the class list from ids 0..11 using the same availability test as
            // populateEntries, with the current loadout preselected.
            for (i = 0; i <= 11; i++) {
                if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.loadout == i ? 1 : 0)) > 0) {
                    count++;
                }
            }

            if (count > 0) {
                String[] labels = new String[count];
                int[] ids = new int[count];

                int tableIdx = 0;
                int selectedTableIdx = 0;
                for (i = 0; i <= 11; i++) {
                    if (levelData.types[i] == 3 && (main.gameRenderer.counts[i] + (player.loadout == i ? 1 : 0)) > 0) {
                        labels[tableIdx] = levelData.names[i];
                        ids[tableIdx] = i;
                        if (player.loadout == i) {
                            selectedTableIdx = tableIdx;
                        }
                        tableIdx++;
                    }
                }

                ChoiceDialog dialog = new ChoiceDialog(main.textTable.getText(213), labels, selectedTableIdx, true, -1, -1, -1, true);
                int result = dialog.show(null, null);

                if (result != selectedTableIdx) {
                    int newClassId = ids[result];
                    int errorCode = 0;
                    // Loadouts 8 and 9 need rank at least 1 and loadouts 10 and 11 need rank 2,
                    // the same limits chooseFifthGroup enforces when lowering the rank.
                    if (oldRank <= 0 && (newClassId == 8 || newClassId == 9)) {
                        errorCode = 601;
                    }
                    if (oldRank < 2 && (newClassId == 10 || newClassId == 11)) {
                        errorCode = 602;
                    }

                    if (errorCode != 0) {
                        showMessage(main.textTable.getText(600) + " " + main.textTable.getText(errorCode));
                    } else {
                        main.gameRenderer.counts[ids[selectedTableIdx]] += 1;
                        main.gameRenderer.counts[ids[result]] -= 1;
                        main.gameRenderer.store.loadout = (byte) ids[result];
                        menu.labels[selectedIdx] = levelData.names[ids[result]];

                        // Recalculate completion percentage
                        int sumMax = 0;
                        int sumCur = 0;
                        player = context.game.gameRenderer.store;
                        byte[] classStats = PlayerInventory.SLOT_UNITS[player.loadout];
                        int weaponType = player.kind;

                        int j;
                        for (j = 0; j < 4; j++) {
                            int cur = main.gameRenderer.counts[j + 18];
                            if (cur > main.laneSpeeds[weaponType][j]) {
                                cur = main.laneSpeeds[weaponType][j];
                            }
                            if (classStats[j] > 0) {
                                sumMax += main.laneSpeeds[weaponType][j];
                                sumCur += cur;
                            }
                        }

                        try {
                            menu.subtitles[selectedIdx] = "[" + (sumCur * 100 / sumMax) + "%]";
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
                dialog.close();
                System.gc();
            }
            return;
        }

        if (labelId == 2001) {
            chooseFirstGroup(idx);
            // In mode 106, equipping the first part of group one (selection 1) moves the mode to
            // 108, which blocks all further rows, and updates the scroll text.
            if (GameCanvas.gameMode == 106 && context.game.gameRenderer.store.selection[0] == 1) {
                GameCanvas.gameMode += 2;
                GameCanvas.instance.setScrollText(GameCanvas.gameMode);
                return;
            }
        } else if (labelId == 2002) {
            chooseSecondGroup(idx);
        } else if (labelId == 2003) {
            int selectedIdx = idx;
            GameCanvas main = MainApp.main;
            PlayerInventory player = main.gameRenderer.store;
            LevelData levelData = main.levelData;

            // The 2003 row toggles directly, with no dialog. Unequipping returns stock and clears
            // the icon. Equipping is refused with text 602 only in mode 0 when rank is 1 or lower;
            // in other modes the rank is not checked.
            if (levelData.types[17] == 3 && (main.gameRenderer.counts[17] + (player.selection[2] == 1 ? 1 : 0)) > 0) {
                if (player.selection[2] == 1) {
                    main.gameRenderer.counts[17]++;
                    player.selection[2] = 0;
                    menu.icons[selectedIdx] = null;
                } else if (player.rank <= 1 && GameCanvas.gameMode == 0) {
                    showMessage(main.textTable.getText(600) + " " + main.textTable.getText(602));
                } else {
                    main.gameRenderer.counts[17]--;
                    player.selection[2] = 1;
                    menu.icons[selectedIdx] = main.trophyImage;
                }
                main.setBusy(false);
                main.resetKeys();
            }

            // In mode 107, once the third part is equipped the mode moves to 108 and the scroll
            // text follows.
            if (GameCanvas.gameMode == 107 && context.game.gameRenderer.store.selection[2] == 1) {
                GameCanvas.gameMode++;
                GameCanvas.instance.setScrollText(GameCanvas.gameMode);
                return;
            }
        } else if (labelId == 2004) {
            chooseThirdGroup(idx);
        } else if (labelId == 2005) {
            chooseFourthGroup(idx);
        } else if (labelId == 2006) {
            // Flags 35, 36 and 38 need rank above 0 to be switched on. Switching off is always
            // allowed when the item is owned.
            MainApp.main.gameRenderer.store.alarmed = toggleFlag(MainApp.main.gameRenderer.store.alarmed, 35, MainApp.main.gameRenderer.store.rank > 0,
                    textTable.getText(600) + " " + textTable.getText(601), idx);
        } else if (labelId == 2007) {
            MainApp.main.gameRenderer.store.warned = toggleFlag(MainApp.main.gameRenderer.store.warned, 36, MainApp.main.gameRenderer.store.rank > 0,
                    textTable.getText(600) + " " + textTable.getText(601), idx);
        } else if (labelId == 2008) {
            // The 37 flag has no condition, so its empty message is never shown.
            MainApp.main.gameRenderer.store.locked = toggleFlag(MainApp.main.gameRenderer.store.locked, 37, true, "", idx);
        } else if (labelId == 2009) {
            MainApp.main.gameRenderer.store.ready = toggleFlag(MainApp.main.gameRenderer.store.ready, 38, MainApp.main.gameRenderer.store.rank > 0,
                    textTable.getText(600) + " " + textTable.getText(601), idx);
        } else if (labelId == 2010) {
            PlayerInventory player = MainApp.main.gameRenderer.store;
            // kind is stored as 1 or 0 from toggleFlag's result, which keeps populateEntries' kind
            // test at 0 or 1.
            player.kind = toggleFlag(player.kind == 1, 39, player.rank > 0,
                    textTable.getText(600) + " " + textTable.getText(601), idx) ? (byte) 1 : (byte) 0;
        } else if (labelId == 2011) {
            chooseFifthGroup(idx);
        }
    }
}
