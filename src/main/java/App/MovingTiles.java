/*
 * Runs platforms that shuttle along one axis between a start cell and an end cell and can carry
 * the player. load reads each platform's cell, its two end positions and five trigger bytes.
 * handleEvent activates waiting platforms (status 1) and marks both end cells with sprite state
 * 11. For each active platform, update runs a state machine: 0 moves toward the start, 2 toward
 * the end, and 1 and 3 wait at an end before reversing. A waitTimers value of 1 marks the platform
 * as carrying the player, whose tile and pixel offset then follow the platform.
 */
package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MovingTiles extends Actor {

    private int type;
    private int[] cols;
    private int[] rows;
    private Image sprite;
    private int[] endCols;
    private int[] endRows;
    private int[] offsets;
    private byte[] states;
    private int[] startCols;
    private int[] startRows;
    private byte[] waitTimers;
    private int spriteHeight;
    private int offsetX;
    private int offsetY;
    private int spriteWidth;

    public MovingTiles(GameWorld gameWorld, boolean vertical) {
        super(gameWorld);
        // A vertical platform gets type 13 and a horizontal one type 12. Throughout, type 12 moves
        // along columns and type 13 along rows.
        type = vertical ? 13 : 12;
        typeId = type;
        priorityA = 0;
        if (vertical) {
            sprite = gameWorld.game.iceImage;
            spriteWidth = gameWorld.game.iceWidth;
            spriteHeight = gameWorld.game.iceHeight;
            offsetX = 0;
            // These pixel offsets from the cell origin are shared by render, getPixelX and
            // getPixelY.
            offsetY = -6;
        } else {
            sprite = gameWorld.game.fireImage;
            spriteWidth = gameWorld.game.fireWidth;
            spriteHeight = gameWorld.game.fireHeight;
            offsetX = -6;
            offsetY = -2;
        }
        width = spriteWidth;
        height = spriteHeight;
    }

    public final boolean load(DataInputStream dis) {
        boolean ret = true;
        if (!(ret = super.load(dis)) || count <= 0) {
            return ret;
        }
        xs = cols = new int[count];
        ys = rows = new int[count];
        status = new byte[count];
        triggers = new byte[count * 5];
        offsets = new int[count];
        startCols = new int[count];
        startRows = new int[count];
        endCols = new int[count];
        endRows = new int[count];
        states = new byte[count];
        waitTimers = new byte[count];
        int i = 0;
        int j = 0;
        try {
            for (; j < count; j++) {
                cols[j] = dis.readUnsignedByte();
                rows[j] = dis.readUnsignedByte();
                // Horizontal platforms read their start and end columns and keep their row.
                // Vertical ones read rows and keep their column, so both read four bytes before
                // the triggers.
                if (type == 12) {
                    startCols[j] = dis.readUnsignedByte();
                    endCols[j] = dis.readUnsignedByte();
                    startRows[j] = rows[j];
                    endRows[j] = rows[j];
                } else {
                    startCols[j] = cols[j];
                    endCols[j] = cols[j];
                    startRows[j] = dis.readUnsignedByte();
                    endRows[j] = dis.readUnsignedByte();
                }
                status[j] = 1;
                for (int k = 0; k < 5; k++) {
                    triggers[i++] = dis.readByte();
                }
                // Every platform starts in state 0 at offset 0, heading toward its start.
                offsets[j] = 0;
                states[j] = 0;
                waitTimers[j] = 0;
            }
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }

    public final void reset() {
        super.reset();
        startCols = null;
        startRows = null;
        endCols = null;
        endRows = null;
        offsets = null;
        states = null;
        waitTimers = null;
    }

    public final void unload() {
        super.unload();
        sprite = null;
    }

    public final void handleEvent(byte[] event) {
        int base = 0;
        for (int i = 0; i < count; i++) {
            if (status[i] == 1) {
                if (isTriggered(event, base)) {
                    int tileIdx;

                    // Both end cells get sprite state 11 before activate(i); negative indices are
                    // skipped.
                    tileIdx = world.tileIndex(startCols[i], startRows[i], -1);
                    if (tileIdx >= 0) {
                        GameCanvas.spriteState[tileIdx] = 11;
                    }
                    tileIdx = world.tileIndex(endCols[i], endRows[i], -1);
                    if (tileIdx >= 0) {
                        GameCanvas.spriteState[tileIdx] = 11;
                    }
                    activate(i);
                }
            }
            base += 5;
        }
    }

    /**
     * Copies the platform's cell and sub-cell offset along its axis into the player. The player's
     * other axis is left unchanged.
     */
    private void syncPlayerPos(int i) {
        if (type == 12) {
            world.player.tileX = cols[i];
            world.player.offsetX = offsets[i];
        } else {
            world.player.tileY = rows[i];
            world.player.offsetY = offsets[i];
        }
    }

    /**
     * Called on each update while a platform waits at an end. waitTimers counts up to
     * GameCanvas.instance.maxPoints. At that point, if the player stands still on the platform's
     * cell, the player starts riding, the player's tile code is cleared from the map, and
     * waitTimers becomes 1 to flag carrying; otherwise it becomes 0. The platform then enters the
     * given movement state at offset 0.
     */
    private void setState(int i, byte barrier) {
        if (++waitTimers[i] >= GameCanvas.instance.maxPoints) {
            Player player = world.player;
            if (player.tileX == cols[i] && player.tileY == rows[i] && player.moveState == 0) {
                player.riding = true;
                waitTimers[i] = 1;
                world.clearSprite(player.tileCode);
            } else {
                waitTimers[i] = 0;
            }
            states[i] = barrier;
            offsets[i] = 0;
        }
    }

    public final int getPixelX(int i) {
        if (i >= 0 && i < count && status[i] == 2) {
            // This is col * 24 + offsetX + half the width, masked to 16 bits, plus the moving
            // offset for horizontal platforms. For example, column 5, offsetX -6, width 30 and
            // offset -10 give 120 - 6 + 15 - 10 = 119.
            int x = (cols[i] * 24 + offsetX + (width >> 1)) & 0xffff;
            if (type == 12) {
                x += offsets[i];
            }
            return x;
        }
        return -1;
    }

    public final int getPixelY(int i) {
        if (i < 0 || i >= count || status[i] != 2) {
            return -1;
        }
        int y = (rows[i] * 24 + offsetY + (height >> 1)) & 0xffff;
        if (type == 13) {
            y += offsets[i];
        }
        return y;
    }

    public final void update() {
        boolean carrying;
        int blocker;
        for (int i = 0; i < count; i++) {
            if (status[i] == 2) {
                if (states[i] == 0) {
                    // The carry flag is read before moving, because arriving at an end resets
                    // waitTimers to 0.
                    carrying = waitTimers[i] == 1;
                    blocker = 0;
                    // The blocker is the neighbour cell on the start side (column - 1 or row - 1).
                    // A negative index for a cell outside the map counts as a clear path.
                    if (type == 12) {
                        blocker = world.tileIndex(cols[i] - 1, rows[i], -1);
                    }
                    if (type == 13) {
                        blocker = world.tileIndex(cols[i], rows[i] - 1, -1);
                    }
                    // A non-empty cell holding anything other than the player's tile code reverses
                    // the platform to state 2 instead of moving it this frame.
                    if (blocker >= 0 && GameCanvas.spriteType[blocker] != 0
                            && GameCanvas.spriteType[blocker] != world.player.tileCode) {
                        states[i] = 2;
                    } else {
                        offsets[i]--;
                    }
                    // The offset runs from 0 down to -23 within a cell. At -24 the platform steps
                    // one cell back and the offset wraps; for example, offset -24 at column 7
                    // becomes offset 0 at column 6.
                    if (offsets[i] <= -24) {
                        offsets[i] += 24;
                        if (type == 12) {
                            cols[i]--;
                            // Reaching the start pins the platform there and enters wait state 1.
                            // A carried player is dropped and written back into the map at that
                            // cell.
                            if (cols[i] <= startCols[i]) {
                                cols[i] = startCols[i];
                                offsets[i] = 0;
                                states[i] = 1;
                                waitTimers[i] = 0;
                                if (carrying) {
                                    world.player.riding = false;
                                    GameCanvas.spriteType[world.tileIndex(cols[i], rows[i], -1)] =
                                            world.player.tileCode;
                                }
                            }
                        }
                        if (type == 13) {
                            rows[i]--;
                            if (rows[i] <= startRows[i]) {
                                rows[i] = startRows[i];
                                offsets[i] = 0;
                                states[i] = 1;
                                waitTimers[i] = 0;
                                if (carrying) {
                                    world.player.riding = false;
                                    GameCanvas.spriteType[world.tileIndex(cols[i], rows[i], -1)] =
                                            world.player.tileCode;
                                }
                            }
                        }
                    }
                    // This runs after any arrival, so a carried player ends on the end cell with
                    // offset 0.
                    if (carrying) {
                        syncPlayerPos(i);
                    }
                } else if (states[i] == 2) {
                    carrying = waitTimers[i] == 1;
                    blocker = 0;
                    if (type == 12) {
                        blocker = world.tileIndex(cols[i] + 1, rows[i], -1);
                    }
                    if (type == 13) {
                        blocker = world.tileIndex(cols[i], rows[i] + 1, -1);
                    }
                    // The same blocking rule, checked on the end side, reverses the platform to
                    // state 0.
                    if (blocker >= 0 && GameCanvas.spriteType[blocker] != 0
                            && GameCanvas.spriteType[blocker] != world.player.tileCode) {
                        states[i] = 0;
                    } else {
                        offsets[i]++;
                    }
                    // Moving forward, the offset climbs from 0 to 23 and each full 24 steps one
                    // cell on. Reaching endCols or endRows stops the platform in wait state 3.
                    if (offsets[i] >= 24) {
                        offsets[i] -= 24;
                        if (type == 12 && ++cols[i] >= endCols[i]) {
                            cols[i] = endCols[i];
                            offsets[i] = 0;
                            states[i] = 3;
                            waitTimers[i] = 0;
                            if (carrying) {
                                world.player.riding = false;
                                GameCanvas.spriteType[world.tileIndex(cols[i], rows[i], -1)] =
                                        world.player.tileCode;
                            }
                        }
                        if (type == 13 && ++rows[i] >= endRows[i]) {
                            rows[i] = endRows[i];
                            offsets[i] = 0;
                            states[i] = 3;
                            waitTimers[i] = 0;
                            if (carrying) {
                                world.player.riding = false;
                                GameCanvas.spriteType[world.tileIndex(cols[i], rows[i], -1)] =
                                        world.player.tileCode;
                            }
                        }
                    }
                    if (carrying) {
                        syncPlayerPos(i);
                    }
                } else if (states[i] == 1) {
                    // State 1 waits at the start and then heads toward the end (2). State 3 waits
                    // at the end and then heads back (0).
                    setState(i, (byte) 2);
                } else if (states[i] == 3) {
                    setState(i, (byte) 0);
                }
            }
        }
    }

    public final void render() {
        // The clip is reset to the full view because BombTiles.render leaves a per-block clip set.
        world.graphics.setClip(0, 0, world.viewWidth, world.viewHeight);
        int i = 0;
        while (i < count) {
            if (status[i] == 2) {
                int drawX = cols[i] * 24 + offsetX - world.cameraX;
                int drawY = rows[i] * 24 + offsetY - world.cameraY;
                if (type == 12) {
                    drawX += offsets[i];
                } else {
                    drawY += offsets[i];
                }

                // Draw only when the sprite rectangle overlaps the view.
                if (drawX + spriteWidth > 0 && world.viewWidth > drawX && drawY + spriteHeight > 0 && world.viewHeight > drawY) {
                    world.graphics.drawImage(sprite, drawX, drawY, 0);
                }
            }
            i++;
        }
    }
}
