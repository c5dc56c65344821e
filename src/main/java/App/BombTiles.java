/*
 * Runs a set of two-by-two tile blocks that animate through five frames after they are hit and
 * then clear their cells. load reads each block's column and row and writes the block's cell code
 * into the four covered cells of GameCanvas.spriteType. applyHit arms a block, update advances its
 * frame once every three calls, and render picks the panel, bar or icons image for its state.
 * bombStates also indexes spriteWidths and spriteHeights, so it must stay within 0..6.
 */
package App;

import java.io.DataInputStream;

public final class BombTiles extends Actor {

    private int[] cols;
    private int[] rows;
    private byte[] bombStates;
    private byte[] bombTimers;
    private int tickCounter = 0;
    private int[] spriteWidths;
    private int[] spriteHeights;

    public BombTiles(GameWorld gameWorld) {
        super(gameWorld);
        typeId = 1;
        priorityA = 100;
        priorityB = 100;
        // There are seven size slots, indexed by block state: 0 is the idle panel image, 1 to 5
        // are frames of the icons strip, and 6 is the bar image.
        spriteWidths = new int[7];
        spriteHeights = new int[7];
        spriteWidths[0] = gameWorld.game.panelWidth;
        spriteHeights[0] = gameWorld.game.panelHeight;
        for (int i = 1; i < 6; i++) {
            spriteWidths[i] = gameWorld.game.iconsCellWidth;
            spriteHeights[i] = gameWorld.game.iconsHeight;
        }
        spriteWidths[6] = gameWorld.game.barWidth;
        spriteHeights[6] = gameWorld.game.barHeight;
        width = gameWorld.game.panelWidth;
        height = gameWorld.game.panelHeight;
    }

    public final boolean load(DataInputStream dis) {
        boolean ret = true;
        // A failed base load is returned as it is. A count of zero or less leaves the arrays
        // unallocated and returns true.
        if (!(ret = super.load(dis)) || count <= 0) {
            return ret;
        }
        // xs and ys are the same arrays as cols and rows, so the base class sees the coordinates
        // without a copy.
        xs = cols = new int[count];
        ys = rows = new int[count];
        bombStates = new byte[count];
        bombTimers = new byte[count];

        int i = 0;
        try {
            for (; i < count; i++) {
                short spriteValue = cellCode(i);
                cols[i] = dis.readUnsignedByte();
                rows[i] = dis.readUnsignedByte();
                bombStates[i] = 0;
                bombTimers[i] = 0;

                // x steps rows and y steps columns, covering (c,r), (c+1,r), (c,r+1) and
                // (c+1,r+1). A cell for which tileIndex returns a negative value is skipped.
                for (int x = 0; x < 2; x++) {
                    for (int y = 0; y < 2; y++) {
                       int index = world.tileIndex(cols[i] + y, rows[i] + x, -1);
                       if (index < 0) {
                          continue;
                       }
                        GameCanvas.spriteType[index] = spriteValue;
                    }
                }
            }
        } catch (Exception ex) {
            // A read error ends the loop early, and blocks already read keep their stamped cells.
            ret = false;
        }
        return ret;
    }

    public final void reset() {
        super.reset();
        bombStates = null;
        bombTimers = null;
    }

    public final boolean isFree(int index) {
        // Free means not yet hit. An out-of-range index counts as not free.
        return index >= 0 && index < count ? bombStates[index] == 0 : false;
    }

    public final void unload() {
        super.unload();
        spriteWidths = null;
        spriteHeights = null;
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            // tickCounter cycles 0, 1, 2, so states 1 to 5 advance only on every third call. Once
            // a block reaches state 6 and stays there, it is no longer updated.
            if (bombStates[i] > 0 && bombStates[i] < 6 && tickCounter == 0) {
                bombStates[i]++;
                if (bombStates[i] > 5) {
                    // applyHit sets the timer to 10, so frames 2 to 5 repeat. Each arrival at
                    // state 6 decrements the timer: nine times it resets the state to 2, and on
                    // the tenth the timer hits 0 and the block stays at state 6.
                    if (--bombTimers[i] > 0) {
                        bombStates[i] = 2;
                    } else {
                        GameCanvas.spriteState[world.tileIndex(cols[i], rows[i], 0)] = 10;
                        GameCanvas.spriteState[world.tileIndex(cols[i] + 1, rows[i], 0)] = 10;
                        GameCanvas.spriteState[world.tileIndex(cols[i], rows[i] + 1, 0)] = 10;
                        GameCanvas.spriteState[world.tileIndex(cols[i] + 1, rows[i] + 1, 0)] = 10;

                        short spriteValue = cellCode(i);
                        world.clearSprite(spriteValue);
                        // Event 6 carries this actor's typeId and the block index.
                        world.sendEvent((byte) 6, typeId, i, 0, 0);
                    }
                }
            }
        }

        if (++tickCounter > 2) {
            tickCounter = 0;
        }
    }

    public final int getPixelX(int index) {
        // This is the block's centre in pixels, masked to 16 bits. For example, column 2 with a
        // width of 30 gives 48 - 3 + 15 = 60.
        return index >= 0 && index < count ? (cols[index] * 24 - 3 + (width >> 1)) & 0xffff : -1;
    }

    public final int getPixelY(int index) {
        return index >= 0 && index < count ? (rows[index] * 24 - 5 + (height >> 1)) & 0xffff : -1;
    }

    public final int applyHit(int row, int col, int entityId, int entityType) {
        // The row parameter is used as the block index. An out-of-range index returns -1.
        if (row < 0 || row >= count) {
            return -1;
        }

        // Only an idle block is armed. Hitting an active or finished block still returns 1 without
        // restarting it.
        if (bombStates[row] == 0) {
            bombStates[row] = 1;
            bombTimers[row] = 10;
        }
        return 1;
    }

    public final void render() {
        int drawX, drawY;
        for (int i = 0; i < count; i++) {
            drawX = cols[i] * 24;
            drawY = rows[i] * 24;

            // Animation frames 1 to 5 are drawn 1 pixel left and 23 pixels up from the cell
            // origin. Idle and finished blocks use the -3, -5 offset that getPixelX and getPixelY
            // also assume.
            if (bombStates[i] != 6 && bombStates[i] != 0) {
                drawX--;
                drawY = drawY - 23;
            } else {
                drawX = drawX - 3;
                drawY = drawY - 5;
            }

            // Skip blocks whose box, sized for the current state, does not overlap the camera
            // view.
            if (world.cameraX + world.viewWidth <= drawX || drawX + spriteWidths[bombStates[i]] <= world.cameraX
                    || world.cameraY + world.viewHeight <= drawY || drawY + spriteHeights[bombStates[i]] <= world.cameraY) {
                continue;
            }
            world.graphics.setClip(drawX - world.cameraX, drawY - world.cameraY, spriteWidths[bombStates[i]], spriteHeights[bombStates[i]]);
            if (bombStates[i] == 0) {
                world.graphics.drawImage(world.game.panelImage, drawX - world.cameraX, drawY - world.cameraY, 0);
            } else if (bombStates[i] == 6) {
                world.graphics.drawImage(world.game.barImage, drawX - world.cameraX, drawY - world.cameraY, 0);
            } else if (bombStates[i] > 0 && bombStates[i] < 6) {
                // The icons image is a horizontal strip. Shifting it left by (state - 1) cell
                // widths while clipping to one cell shows that frame; for example, state 3 shifts
                // by two cell widths.
                world.graphics.drawImage(world.game.iconsImage, (drawX - world.cameraX) - ((bombStates[i] - 1) * world.game.iconsCellWidth), drawY - world.cameraY, 0);
            }
        }
    }
}
