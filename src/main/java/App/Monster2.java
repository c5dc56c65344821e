/*
 * Runs a group of grid-bound enemies whose data sits in parallel per-slot arrays. load reads each
 * slot's home tile, lives and a five-byte trigger pattern, and handleEvent activates matching
 * slots. update then drives each unit through spawning, turning, tile-by-tile walking, attacks on
 * the player and a hit countdown that ends in a respawn or removal. Positions are a tile on a
 * 24-pixel grid plus a pixel offset. Units reserve tiles by writing codes into the shared
 * GameCanvas.spriteType grid: gridValue(i) is unit i's code and gridValue(count + i) its home
 * cell's, which applyHit treats as a separate target. render and renderShadows read the same
 * arrays, so load must have allocated them first.
 */
package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Monster2 extends Actor {
    private GameWorld owner;
    /**
     * Current tile of each unit; load makes these the same arrays as the base class xs and ys.
     */
    private int[] tileX;
    private int[] tileY;
    /**
     * load makes this the same array as the base class status, so both read and write one set of
     * values.
     */
    private byte[] slotState;
    /**
     * Five trigger bytes per slot, with slot i starting at i * 5; also shared with the base class
     * triggers field.
     */
    private byte[] pattern;
    /**
     * Lives of a unit and its home cell together; lowered both by the hit countdown in update and
     * by hits on the home cell in applyHit.
     */
    private byte[] lives;
    /**
     * Per-unit action list: each byte is a direction 0..3, or, with bit 16 set, a direction
     * followed by a repeat count; timer is the read position while mode is 4.
     */
    private byte[][] actions;
    /**
     * Direction 0 is +y, 1 is -x, 2 is -y and 3 is +x; direction * 4 is the first sprite frame for
     * it.
     */
    private byte[] direction;
    /**
     * Tiles left to walk for the current action.
     */
    private byte[] stepCount;
    /**
     * Motion state: 0 ready for the next action, 1 moving, 2 turning with frame falling, 3 turning
     * with frame rising.
     */
    private byte[] state;
    /**
     * Ticks left in a turn, four per quarter turn.
     */
    private byte[] turnTimer;
    /**
     * Life cycle: 0 hit and counting down, 1 removed, 2 placed but undrawn while waiting, 3
     * waiting for the player to leave the home tile, 4 following actions, 5 idle after a blocked
     * random walk.
     */
    private byte[] mode;
    /**
     * Its meaning depends on mode: a countdown in modes 2, 3 and 5, the read position in actions
     * in mode 4, and ticks since the hit in mode 0.
     */
    private byte[] timer;
    /**
     * Home tile; removeFromGrid sets it to -1.
     */
    private byte[] gridX;
    private byte[] gridY;
    /**
     * Attack direction from aimAtTarget: 0, 2, 4, 6 are +y, -x, -y, +x and the odd values are the
     * diagonals between neighbours.
     */
    private byte[] facing;
    /**
     * Attack tick, counting up from 0 toward GameCanvas.instance.aimAngle; at or above that limit
     * no attack is running.
     */
    private byte[] animPhase;
    /**
     * Random offset of the rope image from the player, picked when an attack starts.
     */
    private byte[] offsetX;
    private byte[] offsetY;
    /**
     * Sprite frame 0..15, four per direction.
     */
    private int[] frame;
    /**
     * Pixel offset from tileX/tileY toward the tile ahead; set to 0 when a walk ends.
     */
    private int[] pixelX;
    private int[] pixelY;
    /**
     * Pixels moved per tick, taken from scoreTile for the tile ahead; 0 means blocked.
     */
    private int[] stepSize;
    /**
     * Home tile index in the map arrays, or -1 when tileIndex rejects it or the home was removed.
     */
    private int[] cellIndex;
    private Image sprite;
    private int tileWidth;
    private int tileHeight;
    /**
     * Half sizes turn a tile corner into the sprite centre in getPixelX, getPixelY and the
     * off-screen marker.
     */
    private int halfTileWidth;
    private int halfTileHeight;

    public Monster2(GameWorld gameScreen) {
        super(gameScreen);
        this.owner = gameScreen;
        // typeId 11 is what update and applyHit pass to units.addSlot and sendEvent.
        this.typeId = 11;
        this.priorityA = 1;
        this.priorityB = 50;
        // Units draw from the bomb sheet, one cell per frame laid out in a horizontal strip.
        this.sprite = gameScreen.game.bombImage;
        this.tileWidth = gameScreen.game.bombCellWidth;
        this.tileHeight = gameScreen.game.bombHeight;
        this.halfTileWidth = this.tileWidth / 2;
        this.halfTileHeight = this.tileHeight / 2;
    }

    @Override
    public final boolean load(DataInputStream in1) {
        boolean loaded;
        // Arrays are allocated only when super.load succeeds and reports at least one slot;
        // otherwise the result of super.load is returned as is.
        if ((loaded = super.load(in1)) && this.count > 0) {
            int i;
            // The chained assignments make the base class fields and these typed fields one and
            // the same array.
            this.xs = this.tileX = new int[this.count];
            this.ys = this.tileY = new int[this.count];
            this.status = this.slotState = new byte[this.count];
            this.triggers = this.pattern = new byte[this.count * 5];
            this.lives = new byte[this.count];
            this.gridX = new byte[this.count];
            this.gridY = new byte[this.count];
            this.actions = new byte[this.count][];
            this.mode = new byte[this.count];
            this.timer = new byte[this.count];
            this.direction = new byte[this.count];
            this.stepCount = new byte[this.count];
            this.state = new byte[this.count];
            this.turnTimer = new byte[this.count];
            this.frame = new int[this.count];
            this.pixelX = new int[this.count];
            this.pixelY = new int[this.count];
            this.stepSize = new int[this.count];
            this.facing = new byte[this.count];
            this.animPhase = new byte[this.count];
            this.offsetX = new byte[this.count];
            this.offsetY = new byte[this.count];
            this.cellIndex = new int[this.count];

            int patternPos = 0;
            i = 0;

            try {
                for (; i < this.count; ++i) {
                    // Each record is gridX, gridY, lives and five pattern bytes, eight bytes per
                    // slot.
                    this.gridX[i] = (byte) in1.readUnsignedByte();
                    this.gridY[i] = (byte) in1.readUnsignedByte();
                    // readUnsignedByte gives 0..255, but the byte cast turns 128..255 negative, so
                    // the check below raises 0 and every value from 128 up to 1; e.g. 200 becomes
                    // -56 and then 1.
                    this.lives[i] = (byte) in1.readUnsignedByte();
                    if (this.lives[i] <= 0) {
                        this.lives[i] = 1;
                    }

                    // The home cell index is resolved once here and reused by activate, update and
                    // removeFromGrid.
                    this.cellIndex[i] = this.owner.tileIndex(this.gridX[i], this.gridY[i], -1);
                    // Slot state 1 means loaded but not yet placed; activate() moves it on, and only
                    // slots in state 2 are updated, drawn or reported.
                    this.slotState[i] = 1;
                    // patternPos runs on across slots, giving the i * 5 layout that handleEvent
                    // walks.
                    for (int k = 0; k < 5; ++k) {
                        this.pattern[patternPos++] = in1.readByte();
                    }
                }
            } catch (Exception e) {
                // A read error, such as the stream ending mid-record, fails the load; arrays
                // already allocated stay in place.
                loaded = false;
            }
        }
        return loaded;
    }

    @Override
    public final void reset() {
        // Only the arrays owned by this class are nulled; tileX, tileY, slotState, pattern and
        // cellIndex are not touched here.
        super.reset();
        this.lives = null;
        this.gridX = null;
        this.gridY = null;
        this.actions = null;
        this.mode = null;
        this.timer = null;
        this.direction = null;
        this.stepCount = null;
        this.state = null;
        this.turnTimer = null;
        this.frame = null;
        this.pixelX = null;
        this.pixelY = null;
        this.stepSize = null;
        this.facing = null;
        this.animPhase = null;
        this.offsetX = null;
        this.offsetY = null;
    }

    @Override
    public final void handleEvent(byte[] event) {
        // patternPos moves on by 5 for every slot, matched or not, so it always points at the
        // current slot's pattern.
        int patternPos = 0;
        for (int index = 0; index < this.count; ++index) {
            // Only slots still in state 1 can fire; event[0] is checked against the first pattern
            // byte before isTriggered is called with the slot's offset.
            if (this.slotState[index] == 1 && event[0] == this.pattern[patternPos] && this.isTriggered(event, patternPos)) {
                this.activate(index);
            }
            patternPos += 5;
        }
    }

    @Override
    public final void activate(int id) {
        super.activate(id);
        // The home tile gets the home-cell code count + id; spawn then overwrites it with the
        // unit's own code when it places the unit there, and update restores the home code once
        // the tile is empty.
        if (this.cellIndex[id] >= 0) {
            GameCanvas.spriteType[this.cellIndex[id]] = this.gridValue(this.count + id);
        }
        this.spawn(id);
    }

    public final boolean isAlive(int id) {
        boolean result;
        // Ids out of range give false; otherwise only an activated slot in a mode other than 0, 1
        // and 2 counts, so hit, removed and waiting units do not.
        if (id < 0 || id >= this.count) {
            result = false;
        } else {
            result = this.mode[id] != 0 && this.mode[id] != 1 && this.mode[id] != 2 && this.slotState[id] == 2;
        }
        return result;
    }

    public final int countActive() {
        int active = 0;
        // Counts every slot except activated ones in mode 1, so slots still waiting for their
        // trigger are included; e.g. slots in (state 1), (state 2, mode 1), (state 2, mode 4) give
        // 2.
        for (int i = 0; i < this.count; ++i) {
            if (this.slotState[i] != 2 || this.mode[i] != 1) {
                ++active;
            }
        }
        return active;
    }

    public final int getPixelX(int index) {
        int result;
        if (index >= 0 && index < this.count && this.slotState[index] == 2) {
            // Centre of the sprite in world pixels; e.g. tileX 3, pixelX 6 and tileWidth 20 give
            // 72 + 6 + 1 + 10 = 89.
            result = this.tileX[index] * 24 + this.pixelX[index] + 1 + this.halfTileWidth;
        } else {
            result = -1;
        }
        return result;
    }

    public final int getPixelY(int index) {
        int result;
        if (index >= 0 && index < this.count && this.slotState[index] == 2) {
            // Same as getPixelX but without the one-pixel shift on x.
            result = this.tileY[index] * 24 + this.pixelY[index] + this.halfTileHeight;
        } else {
            result = -1;
        }
        return result;
    }

    private short gridValue(int id) {
        // Ids 0..count-1 are passed for moving units and count..2*count-1 for home cells, two
        // separate ranges.
        return this.cellCode(id);
    }

    @Override
    public final void unload() {
        super.unload();
        // Only the image reference is dropped here; the slot arrays are left for reset.
        this.sprite = null;
    }

    private void spawn(int index) {
        // While the player stands on the home tile the unit is not placed; mode 3 makes update
        // call spawn again after 20 ticks.
        if (this.gridX[index] == this.owner.player.tileX && this.gridY[index] == this.owner.player.tileY) {
            this.mode[index] = 3;
            this.timer[index] = 20;
        } else {
            // Mode 2 keeps the unit undrawn until its random delay in timer runs out and update
            // calls chooseAction.
            this.mode[index] = 2;
            this.timer[index] = (byte) this.owner.game.randomInt(GameCanvas.instance.bootSpeed);
            this.tileX[index] = this.gridX[index];
            this.tileY[index] = this.gridY[index];
            this.direction[index] = (byte) this.owner.game.randomInt(4);
            // direction * 4, the first of that direction's four frames.
            this.frame[index] = this.direction[index] << 2;
            this.stepCount[index] = 0;
            this.state[index] = 0;
            this.pixelX[index] = 0;
            this.pixelY[index] = 0;
            this.stepSize[index] = 0;
            // Setting animPhase to the aimAngle limit means no attack is running, so the unit can
            // aim on its first new tile.
            this.animPhase[index] = GameCanvas.instance.aimAngle;
            int cell;
            if ((cell = this.owner.tileIndex(this.tileX[index], this.tileY[index], -1)) >= 0) {
                GameCanvas.spriteType[cell] = this.gridValue(index);
            }
        }
    }

    private int scoreTile(int x, int y, short type) {
        int score = 0;
        // Off-map tiles score 0.
        if (x >= 0 && x < this.owner.mapWidth && y >= 0 && y < this.owner.mapHeight) {
            int index = x + y * this.owner.mapWidth;
            // A tile holding some other code scores 0; an empty tile, or one already carrying this
            // code, is scored from spriteState.
            if (GameCanvas.spriteType[index] != type && GameCanvas.spriteType[index] != 0) {
                score = 0;
            } else {
                byte state;
                // spriteState 0..10 maps through GameTables.rewardE and 50 gives 4; any other
                // state leaves 0, which callers treat as blocked.
                if ((state = GameCanvas.spriteState[index]) >= 0 && state <= 10) {
                    score = GameTables.rewardE[state];
                }

                if (state == 50) {
                    score = 4;
                }
            }
        }
        return score;
    }

    // Computes the speed towards the tile ahead and reserves that tile if it is passable.
    private void step(int index) {
        int nextX = this.tileX[index];
        int nextY = this.tileY[index];
        // Same direction mapping as the direction field: 0 is +y, 1 is -x, 2 is -y, 3 is +x; an
        // unknown value scores the unit's own tile.
        switch (this.direction[index]) {
            case 0:
                nextY = this.tileY[index] + 1;
                break;
            case 1:
                nextX = this.tileX[index] - 1;
                break;
            case 2:
                nextY = this.tileY[index] - 1;
                break;
            case 3:
                nextX = this.tileX[index] + 1;
                break;
            default:
                break;
        }
        // Passing the unit's own code lets a tile it has already reserved still score.
        this.stepSize[index] = this.scoreTile(nextX, nextY, gridValue(index));
        int cell;
        // The tile is reserved by writing the unit's code, so scoreTile gives 0 for any other unit
        // heading there.
        if (this.stepSize[index] > 0 && (cell = this.owner.tileIndex(nextX, nextY, -1)) >= 0) {
            GameCanvas.spriteType[cell] = gridValue(index);
        }
    }

    private void chooseAction(int index) {
        this.state[index] = 0;
        boolean pathSet = false;
        int dir;
        // When randomInt(2) gives 0 and the owner supplies a route point, the unit paths to
        // owner.targetX/targetY; timer then serves as the read index into the list.
        if ((dir = this.owner.game.randomInt(2)) == 0 && this.owner.pickRoutePoint(-1)) {
            this.actions[index] = this.owner.findPath(this.tileX[index], this.tileY[index], this.owner.targetX, this.owner.targetY);
            if (this.actions[index] != null) {
                this.mode[index] = 4;
                this.timer[index] = 0;
                pathSet = true;
            }
        }

        // Fallback random walk: one direction and a length between wheelSpeed and dropDelay, cut
        // short where getTileCost stops being positive.
        if (!pathSet) {
            dir = this.owner.game.randomInt(4);
            int dx = 0;
            int dy = 0;
            switch (dir) {
                case 0:
                    dy = 1;
                    break;
                case 1:
                    dx = -1;
                    break;
                case 2:
                    dy = -1;
                    break;
                case 3:
                    dx = 1;
                    break;
                default:
                    break;
            }

            int steps = GameCanvas.instance.wheelSpeed + this.owner.game.randomInt(GameCanvas.instance.dropDelay - GameCanvas.instance.wheelSpeed);
            byte count = 0;
            int cx = this.tileX[index];
            int cy = this.tileY[index];
            short moving = gridValue(index);
            int s = 0;

            // Only reachable tiles are counted; e.g. dir 3, steps 4 and two passable tiles to the
            // right give the list {19, 2}.
            while (s < steps && this.owner.getTileCost(cx + dx, cy + dy, moving) > 0) {
                cx += dx;
                cy += dy;
                ++count;
                ++s;
            }

            if (count > 0) {
                // Flag 16 marks a direction followed by a repeat count.
                byte[] path = new byte[]{(byte) (dir + 16), count};
                this.actions[index] = path;
                this.timer[index] = 0;
                this.mode[index] = 4;
            } else {
                // No free tile that way: wait in mode 5 for a random time between crateCount and
                // spinnerSpeed before choosing again.
                this.mode[index] = 5;
                this.timer[index] = (byte) (GameCanvas.instance.crateCount + this.owner.game.randomInt(GameCanvas.instance.spinnerSpeed - GameCanvas.instance.crateCount));
            }
        }
    }

    private void removeFromGrid(int index) {
        // Clears the home-cell code and shows an effect centred on the home tile ((24 - effect
        // size) / 2 on each axis); the -1 coordinates then stop update re-marking the home tile
        // and renderShadows drawing the shield.
        this.owner.clearSprite(this.gridValue(index + this.count));
        this.owner.spawnEffect(-1, (byte) 1, (int) this.gridX[index] * 24 + (24 - this.owner.game.bulletCellWidths[1]) / 2, (int) this.gridY[index] * 24 + (24 - this.owner.game.bulletHeights[1]) / 2);
        this.gridX[index] = -1;
        this.gridY[index] = -1;
        this.cellIndex[index] = -1;
    }

    @Override
    public final void update() {
        for (int index = 0; index < this.count; ++index) {
            // Removed units (mode 1) and slots not yet activated are skipped entirely.
            if (this.mode[index] != 1 && this.slotState[index] == 2) {
                // Mode 3 only counts down; spawn then either places the unit or restarts the
                // 20-tick wait.
                if (this.mode[index] == 3) {
                    --this.timer[index];
                    if (this.timer[index] <= 0) {
                        this.spawn(index);
                    }
                } else {
                    // While the enemies are frozen, movement and action choice pause, but the mode 0
                    // countdown and the home-cell re-mark below still run.
                    if (this.owner.freezeTimer <= 0) {
                        int counter = index;
                        Monster2 monster2 = this;
                        boolean busy = false;
                        // In state 0 the next action is read at position timer; with no list, or
                        // past its end, the unit is idle this tick.
                        if (monster2.state[counter] == 0) {
                            if (monster2.actions[counter] == null || monster2.actions[counter].length <= monster2.timer[counter]) {
                                busy = false;
                            } else {
                                busy = true;
                                byte action;
                                // Flag 16: the next byte holds the number of steps.
                                if (((action = monster2.actions[counter][monster2.timer[counter]++]) & 16) != 0) {
                                    action = (byte) (action & 15);
                                    // A flagged action at the very end of the list, with no count
                                    // byte, walks one tile.
                                    monster2.stepCount[counter] = monster2.actions[counter].length > monster2.timer[counter] ? monster2.actions[counter][monster2.timer[counter]] : 1;
                                    ++monster2.timer[counter];
                                } else {
                                    monster2.stepCount[counter] = 1;
                                }
                                int counter2 = counter;
                                monster2 = this;
                                boolean turning = false;
                                // Values 4 and up start no turn and leave direction unchanged, so
                                // the unit steps the way it already faces.
                                if (action != monster2.direction[counter2] && action < 4) {
                                    turning = true;
                                    pickTurn:
                                    {
                                        // Takes the shorter way round the four directions at 4
                                        // ticks per quarter turn, picking a side at random for a
                                        // half turn; e.g. direction 0 to action 3: 3 - 0 = 3 loses
                                        // to 0 + 4 - 3 = 1, so turnTimer 4 and state 2, and four
                                        // decrements take frame 0 through 15, 14, 13 to 12,
                                        // direction 3's base frame.
                                        if (action > monster2.direction[counter2]) {
                                            if (action - monster2.direction[counter2] < monster2.direction[counter2] + 4 - action) {
                                                monster2.turnTimer[counter2] = (byte) (action - monster2.direction[counter2] << 2);
                                                monster2.state[counter2] = 3;
                                                break pickTurn;
                                            }

                                            if (action - monster2.direction[counter2] > monster2.direction[counter2] + 4 - action) {
                                                monster2.turnTimer[counter2] = (byte) (monster2.direction[counter2] + 4 - action << 2);
                                                monster2.state[counter2] = 2;
                                                break pickTurn;
                                            }

                                            monster2.turnTimer[counter2] = (byte) (action - monster2.direction[counter2] << 2);
                                            monster2.state[counter2] = (byte) (monster2.owner.game.randomInt(2) == 1 ? 3 : 2);
                                            break pickTurn;
                                        }

                                        if (monster2.direction[counter2] - action < action + 4 - monster2.direction[counter2]) {
                                            monster2.turnTimer[counter2] = (byte) (monster2.direction[counter2] - action << 2);
                                            monster2.state[counter2] = 2;
                                            break pickTurn;
                                        }

                                        if (monster2.direction[counter2] - action > action + 4 - monster2.direction[counter2]) {
                                            monster2.turnTimer[counter2] = (byte) (action + 4 - monster2.direction[counter2] << 2);
                                            monster2.state[counter2] = 3;
                                            break pickTurn;
                                        }

                                        monster2.turnTimer[counter2] = (byte) (monster2.direction[counter2] - action << 2);
                                        monster2.state[counter2] = (byte) (monster2.owner.game.randomInt(2) == 1 ? 3 : 2);
                                    }

                                    // direction changes at once; only the frames lag behind, and
                                    // step reads the new value when the turn ends.
                                    monster2.direction[counter2] = action;
                                }

                                // With no turn, the tile ahead is scored and reserved right away;
                                // a blocked tile or a zero count drops the rest of the list.
                                if (!turning) {
                                    monster2.step(counter);
                                    if (monster2.stepCount[counter] > 0 && monster2.stepSize[counter] > 0) {
                                        monster2.state[counter] = 1;
                                    } else {
                                        monster2.state[counter] = 0;
                                        monster2.actions[counter] = null;
                                        monster2.stepCount[counter] = 0;
                                        monster2.timer[counter] = 0;
                                        busy = false;
                                    }
                                }
                            }
                        }
                        // Each tick adds stepSize to the offset; at a full 24 pixels the unit
                        // moves its code from the old tile to the new one, may start an attack,
                        // then either stops or scores and reserves the next tile.
                        if (monster2.state[counter] == 1) {
                            busy = true;
                            short marker = monster2.gridValue(counter);
                            int cell;
                            // The four branches below mirror one another; this one is -x.
                            if (monster2.direction[counter] == 1) {
                                monster2.pixelX[counter] -= monster2.stepSize[counter];
                                if (monster2.pixelX[counter] <= -24) {
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = 0;
                                    }
                                    --monster2.tileX[counter];
                                    monster2.aimAtTarget(counter);
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = marker;
                                    }
                                    --monster2.stepCount[counter];
                                    if (monster2.stepCount[counter] <= 0) {
                                        monster2.state[counter] = 0;
                                        // The walk ends snapped to the tile, dropping any
                                        // overshoot.
                                        monster2.pixelX[counter] = 0;
                                    } else {
                                        // Otherwise the overshoot is kept; e.g. stepSize 5 taking
                                        // pixelX from -20 to -25 moves one tile left and leaves
                                        // -1.
                                        monster2.pixelX[counter] += 24;
                                        monster2.stepSize[counter] = monster2.scoreTile(monster2.tileX[counter] - 1, monster2.tileY[counter], marker);
                                        // A blocked next tile drops the list, and clearing busy
                                        // lets the idle handling below run in this same tick.
                                        if (monster2.stepSize[counter] <= 0) {
                                            monster2.actions[counter] = null;
                                            monster2.stepCount[counter] = 0;
                                            busy = false;
                                        } else if ((cell = monster2.owner.tileIndex(monster2.tileX[counter] - 1, monster2.tileY[counter], -1)) >= 0) {
                                            GameCanvas.spriteType[cell] = marker;
                                        }
                                    }
                                }
                            } else if (monster2.direction[counter] == 3) {
                                monster2.pixelX[counter] += monster2.stepSize[counter];
                                if (monster2.pixelX[counter] >= 24) {
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = 0;
                                    }
                                    ++monster2.tileX[counter];
                                    monster2.aimAtTarget(counter);
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = marker;
                                    }
                                    --monster2.stepCount[counter];
                                    if (monster2.stepCount[counter] <= 0) {
                                        monster2.state[counter] = 0;
                                        monster2.pixelX[counter] = 0;
                                    } else {
                                        monster2.pixelX[counter] -= 24;
                                        monster2.stepSize[counter] = monster2.scoreTile(monster2.tileX[counter] + 1, monster2.tileY[counter], marker);
                                        if (monster2.stepSize[counter] <= 0) {
                                            monster2.actions[counter] = null;
                                            monster2.stepCount[counter] = 0;
                                            busy = false;
                                        } else if ((cell = monster2.owner.tileIndex(monster2.tileX[counter] + 1, monster2.tileY[counter], -1)) >= 0) {
                                            GameCanvas.spriteType[cell] = marker;
                                        }
                                    }
                                }
                            } else if (monster2.direction[counter] == 2) {
                                monster2.pixelY[counter] -= monster2.stepSize[counter];
                                if (monster2.pixelY[counter] <= -24) {
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = 0;
                                    }
                                    --monster2.tileY[counter];
                                    monster2.aimAtTarget(counter);
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = marker;
                                    }
                                    --monster2.stepCount[counter];
                                    if (monster2.stepCount[counter] <= 0) {
                                        monster2.state[counter] = 0;
                                        monster2.pixelY[counter] = 0;
                                    } else {
                                        monster2.pixelY[counter] += 24;
                                        monster2.stepSize[counter] = monster2.scoreTile(monster2.tileX[counter], monster2.tileY[counter] - 1, marker);
                                        if (monster2.stepSize[counter] <= 0) {
                                            monster2.actions[counter] = null;
                                            monster2.stepCount[counter] = 0;
                                            busy = false;
                                        } else if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter] - 1, -1)) >= 0) {
                                            GameCanvas.spriteType[cell] = marker;
                                        }
                                    }
                                }
                            } else if (monster2.direction[counter] == 0) {
                                monster2.pixelY[counter] += monster2.stepSize[counter];
                                if (monster2.pixelY[counter] >= 24) {
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = 0;
                                    }
                                    ++monster2.tileY[counter];
                                    monster2.aimAtTarget(counter);
                                    if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                        GameCanvas.spriteType[cell] = marker;
                                    }
                                    --monster2.stepCount[counter];
                                    if (monster2.stepCount[counter] <= 0) {
                                        monster2.state[counter] = 0;
                                        monster2.pixelY[counter] = 0;
                                    } else {
                                        monster2.pixelY[counter] -= 24;
                                        monster2.stepSize[counter] = monster2.scoreTile(monster2.tileX[counter], monster2.tileY[counter] + 1, marker);
                                        if (monster2.stepSize[counter] <= 0) {
                                            monster2.actions[counter] = null;
                                            monster2.stepCount[counter] = 0;
                                            busy = false;
                                        } else if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter] + 1, -1)) >= 0) {
                                            GameCanvas.spriteType[cell] = marker;
                                        }
                                    }
                                }
                            }
                        } else if (monster2.state[counter] == 2) {
                            // Turns one frame per tick, wrapping below 0 to 15; when turnTimer
                            // runs out the tile ahead in the new direction is scored as for a
                            // straight action.
                            busy = true;
                            if (--monster2.frame[counter] < 0) {
                                monster2.frame[counter] += 16;
                            }
                            if (--monster2.turnTimer[counter] <= 0) {
                                monster2.step(counter);
                                if (monster2.stepCount[counter] > 0 && monster2.stepSize[counter] > 0) {
                                    monster2.state[counter] = 1;
                                } else {
                                    monster2.state[counter] = 0;
                                    monster2.actions[counter] = null;
                                    monster2.stepCount[counter] = 0;
                                    busy = false;
                                }
                            }
                        } else if (monster2.state[counter] == 3) {
                            // Same turn with frames counting up and wrapping past 15 to 0.
                            busy = true;
                            if (++monster2.frame[counter] >= 16) {
                                monster2.frame[counter] -= 16;
                            }
                            if (--monster2.turnTimer[counter] <= 0) {
                                monster2.step(counter);
                                if (monster2.stepCount[counter] > 0 && monster2.stepSize[counter] > 0) {
                                    monster2.state[counter] = 1;
                                } else {
                                    monster2.state[counter] = 0;
                                    monster2.actions[counter] = null;
                                    monster2.stepCount[counter] = 0;
                                    busy = false;
                                }
                            }
                        }
                        // An idle unit passes its code to clearSprite and then marks its current
                        // tile again, so that tile holds the code whatever clearSprite removed.
                        if (!busy) {
                            monster2.owner.clearSprite(monster2.gridValue(counter));
                            int cell;
                            if ((cell = monster2.owner.tileIndex(monster2.tileX[counter], monster2.tileY[counter], -1)) >= 0) {
                                GameCanvas.spriteType[cell] = monster2.gridValue(counter);
                            }
                        }
                        // Modes 2 and 5 wait for timer to reach 0, mode 0 waits for the hit
                        // countdown below, and any other mode, such as 4 after its list ends,
                        // picks a new action at once.
                        if (!busy) {
                            int slot = counter;
                            Monster2 self = this;
                            if (this.mode[slot] != 1) {
                                if (self.mode[slot] != 2 && self.mode[slot] != 5) {
                                    if (self.mode[slot] != 0) {
                                        self.chooseAction(slot);
                                    }
                                } else if (--self.timer[slot] <= 0) {
                                    self.chooseAction(slot);
                                }
                            }
                        }
                    }
                    int counter = index;
                    Monster2 monster2 = this;
                    if (this.mode[counter] != 1) {
                        // 91 ticks after applyHit set mode 0, the unit blows up and loses a life;
                        // it respawns at home, or with no lives left also loses its home cell and
                        // stays in mode 1.
                        if (monster2.mode[counter] == 0) {
                            if (++monster2.timer[counter] > 90) {
                                monster2.owner.spawnEffect(-1, (byte) 1, (int) monster2.tileX[counter] * 24 + (24 - monster2.owner.game.bulletCellWidths[1]) / 2, (int) monster2.tileY[counter] * 24 + (24 - monster2.owner.game.bulletHeights[1]) / 2);
                                monster2.owner.clearSprite(monster2.gridValue(counter));
                                if (monster2.lives[counter] > 0) {
                                    --monster2.lives[counter];
                                }
                                if (monster2.lives[counter] > 0) {
                                    monster2.spawn(counter);
                                } else {
                                    monster2.removeFromGrid(counter);
                                    monster2.mode[counter] = 1;
                                }
                                // The kill is counted and reported in both outcomes, with the
                                // lives left after the decrement.
                                ++monster2.killCount;
                                monster2.owner.units.addSlot(monster2.typeId, counter, monster2.lives[counter], monster2.tileX[counter], monster2.tileY[counter]);
                                monster2.owner.sendEvent((byte) 6, monster2.typeId, counter, monster2.lives[counter], 0);
                            }
                        }
                    }
                    counter = index;
                    monster2 = this;
                    // Puts the home-cell code back once its tile is empty, e.g. after the unit has
                    // walked off it.
                    if (this.cellIndex[counter] >= 0 && GameCanvas.spriteType[monster2.cellIndex[counter]] == 0) {
                        GameCanvas.spriteType[monster2.cellIndex[counter]] = monster2.gridValue(monster2.count + counter);
                    }
                    // The player takes bounceFactor damage on the tick animPhase reaches aimAngle,
                    // so an attack lands aimAngle unfrozen ticks after aimAtTarget set it to 0.
                    if (this.owner.freezeTimer <= 0 && this.animPhase[index] < GameCanvas.instance.aimAngle) {
                        ++this.animPhase[index];
                        if (this.animPhase[index] >= GameCanvas.instance.aimAngle) {
                            this.owner.player.damage(GameCanvas.instance.bounceFactor, true);
                        }
                    }
                }
            }
        }
    }

    private void aimAtTarget(int index) {
        // Runs only when a unit enters a new tile; an attack starts when isWithinRange accepts the
        // player's tile with wheelCount, the player is not hidden, and no earlier attack is still
        // running.
        if (GameWorld.isWithinRange(this.tileX[index], this.tileY[index], this.owner.player.tileX, this.owner.player.tileY, GameCanvas.instance.wheelCount) && this.owner.player.hidden == 0 && this.animPhase[index] >= GameCanvas.instance.aimAngle) {
            int counter = index;
            Monster2 monster2 = this;
            if (this.animPhase[index] >= GameCanvas.instance.aimAngle) {
                // facing comes from the tile offset to the player: a ratio of 2 or more under
                // integer division picks a straight direction, anything closer a diagonal; e.g. dx
                // 3, dy 1 gives 3 / 1 = 3, so 6, while dx 2, dy 3 gives 3 / 2 = 1 and 2 / 3 = 0,
                // so 7.
                int rangeX = monster2.owner.player.tileX - monster2.tileX[counter];
                int rangeY = monster2.owner.player.tileY - monster2.tileY[counter];
                int absRangeX = GameWorld.abs(rangeX);
                int absRangeY = GameWorld.abs(rangeY);
                monster2.facing[counter] = -1;
                // Divisions happen only where both offsets are non-zero; a zero offset picks a
                // straight direction, and the player's own tile gives 4.
                if (rangeX > 0) {
                    if (rangeY > 0) {
                        if (absRangeY / absRangeX >= 2) {
                            monster2.facing[counter] = 0;
                        } else if (absRangeX / absRangeY >= 2) {
                            monster2.facing[counter] = 6;
                        } else {
                            monster2.facing[counter] = 7;
                        }
                    } else if (rangeY < 0) {
                        if (absRangeY / absRangeX >= 2) {
                            monster2.facing[counter] = 4;
                        } else if (absRangeX / absRangeY >= 2) {
                            monster2.facing[counter] = 6;
                        } else {
                            monster2.facing[counter] = 5;
                        }
                    } else {
                        monster2.facing[counter] = 6;
                    }
                } else if (rangeX < 0) {
                    if (rangeY > 0) {
                        if (absRangeY / absRangeX >= 2) {
                            monster2.facing[counter] = 0;
                        } else if (absRangeX / absRangeY >= 2) {
                            monster2.facing[counter] = 2;
                        } else {
                            monster2.facing[counter] = 1;
                        }
                    } else if (rangeY < 0) {
                        if (absRangeY / absRangeX >= 2) {
                            monster2.facing[counter] = 4;
                        } else if (absRangeX / absRangeY >= 2) {
                            monster2.facing[counter] = 2;
                        } else {
                            monster2.facing[counter] = 3;
                        }
                    } else {
                        monster2.facing[counter] = 2;
                    }
                } else if (rangeY > 0) {
                    monster2.facing[counter] = 0;
                } else {
                    monster2.facing[counter] = 4;
                }
                if (monster2.facing[counter] >= 0) {
                    // Starting the attack resets animPhase and picks a random rope offset, bounded
                    // by the number cell size minus the rope size.
                    monster2.animPhase[counter] = 0;
                    monster2.offsetX[counter] = (byte) monster2.owner.game.randomInt(monster2.owner.game.numberCellWidth - monster2.owner.game.ropeCellWidth);
                    monster2.offsetY[counter] = (byte) monster2.owner.game.randomInt(monster2.owner.game.numberCellHeight - monster2.owner.game.ropeHeight);
                }
            }
        }
    }

    @Override
    public final int applyHit(int unitIndex, int sourceKind, int damage, int hitType) {
        int result = 1;
        // A hitType 1 hit is refused here for a unit outside mode 0; a unit already in mode 0
        // falls through to the mode 0 case and returns 1.
        if (hitType == 1 && unitIndex >= 0 && unitIndex < this.count && this.mode[unitIndex] != 0) {
            result = -1;
        } else if (unitIndex < 0) {
            result = -1;
        } else if (unitIndex >= this.count) {
            if (this.mode[unitIndex - this.count] == 1) {
                result = -1;
            } else {
                if (this.lives[unitIndex - this.count] > 0) {
                    --this.lives[unitIndex - this.count];
                }
                if (this.lives[unitIndex - this.count] <= 0) {
                    this.removeFromGrid(unitIndex - this.count);
                    this.owner.sendEvent((byte) 6, this.typeId, unitIndex, 0, 0);
                }
            }
        } else if (this.mode[unitIndex] == 1) {
            result = -1;
        } else if (this.mode[unitIndex] == 0) {
            result = 1;
        } else {
            // First hit on a live unit: mode 0 starts the countdown in update and cancels its
            // actions.
            this.mode[unitIndex] = 0;
            this.timer[unitIndex] = 0;
            this.actions[unitIndex] = null;
            this.stepCount[unitIndex] = 0;
        }
        return result;
    }

    @Override
    public final void render() {
        for (int index = 0; index < this.count; ++index) {
            // Screen position from tile, pixel offset and camera, with the same one-pixel x shift
            // as getPixelX.
            int drawX = this.tileX[index] * 24 + this.pixelX[index] + 1 - this.owner.cameraX;
            int drawY = this.tileY[index] * 24 + this.pixelY[index] - this.owner.cameraY;
            // Units in mode 2 and removed units are not drawn.
            if (this.mode[index] != 2 && this.mode[index] != 1 && this.slotState[index] == 2) {
                if (drawX + this.tileWidth > 0 && this.owner.viewWidth > drawX && drawY + this.tileHeight > 0 && this.owner.viewHeight > drawY) {
                    this.owner.graphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                    // The clip limits drawing to one cell, and shifting the sheet left by frame
                    // cells shows that frame.
                    this.owner.graphics.drawImage(this.sprite, drawX - this.frame[index] * this.tileWidth, drawY, 0);
                    // During an attack the cloud sheet cell is column animPhase % 3, row facing.
                    if (this.animPhase[index] < GameCanvas.instance.aimAngle && this.facing[index] >= 0) {
                        this.owner.graphics.setClip(drawX, drawY, this.owner.game.cloudCellWidth, this.owner.game.cloudCellHeight);
                        this.owner.graphics.drawImage(this.owner.game.cloudImage, drawX - this.owner.game.cloudCellWidth * (this.animPhase[index] % 3), drawY - this.owner.game.cloudCellHeight * this.facing[index], 0);
                    }

                    if (this.mode[index] == 0) {
                        // Countdown digit: timer 0..2 gives 0, 3..5 gives 1, then it cycles 2, 3,
                        // 4 every three ticks; e.g. timer 9 gives 9 / 3 % 3 + 2 = 2.
                        int digitFrame = this.timer[index] < 6 ? this.timer[index] / 3 : this.timer[index] / 3 % 3 + 2;
                        drawX = this.tileX[index] * 24 + this.pixelX[index] - this.owner.cameraX;
                        // Drawn 12 pixels above the unit, without the one-pixel x shift.
                        drawY = this.tileY[index] * 24 + this.pixelY[index] - 12 - this.owner.cameraY;
                        this.owner.graphics.setClip(drawX, drawY, this.owner.game.digitCellWidth, this.owner.game.digitHeight);
                        this.owner.graphics.drawImage(this.owner.game.digitImage, drawX - digitFrame * this.owner.game.digitCellWidth, drawY, 0);
                    } else if (this.owner.freezeTimer > 0) {
                        this.owner.drawFrozen(this.tileX[index] * 24 + this.pixelX[index] - this.owner.cameraX, this.tileY[index] * 24 + this.pixelY[index] - this.owner.cameraY, 0, 0, this.owner.viewWidth, this.owner.viewHeight);
                    }
                } else {
                    // Off-screen units get a marker at their world-space centre; adding the camera
                    // back undoes the screen shift.
                    this.owner.addMarker(drawX + this.halfTileWidth + this.owner.cameraX, drawY + this.halfTileHeight + this.owner.cameraY, (byte) 3);
                }
            }
        }
    }

    public final void renderShadows() {
        // The player's screen position, 3 pixels up and left, anchors the rope image.
        int playerX = this.owner.player.tileX * 24 + this.owner.player.offsetX - 3 - this.owner.cameraX;
        int playerY = this.owner.player.tileY * 24 + this.owner.player.offsetY - 3 - this.owner.cameraY;

        for (int i = 0; i < this.count; ++i) {
            // Units whose home was removed (negative gridX or gridY) draw nothing here.
            if (this.mode[i] != 1 && this.gridX[i] >= 0 && this.gridY[i] >= 0 && this.slotState[i] == 2) {
                // While an attack runs, rope frame animPhase % 3 is drawn at the player plus this
                // unit's random offset.
                if (this.mode[i] != 2 && this.animPhase[i] < GameCanvas.instance.aimAngle && this.facing[i] >= 0 && playerX + this.offsetX[i] + this.owner.game.ropeCellWidth > 0 && this.owner.viewWidth > playerX && playerY + this.offsetY[i] + this.owner.game.ropeHeight > 0 && this.owner.viewHeight > playerY) {
                    this.owner.graphics.setClip(playerX + this.offsetX[i], playerY + this.offsetY[i], this.owner.game.ropeCellWidth, this.owner.game.ropeHeight);
                    this.owner.graphics.drawImage(this.owner.game.ropeImage, playerX + this.offsetX[i] - this.owner.game.ropeCellWidth * (this.animPhase[i] % 3), playerY + this.offsetY[i], 0);
                }

                // The shield is drawn at each remaining home tile, 1 pixel left of and 4 above the
                // tile corner.
                int shieldX = this.gridX[i] * 24 - 1 - this.owner.cameraX;
                int shieldY = this.gridY[i] * 24 - 4 - this.owner.cameraY;
                if (shieldX + this.owner.game.shieldWidth > 0 && this.owner.viewWidth > shieldX && shieldY + this.owner.game.shieldHeight > 0 && this.owner.viewHeight > shieldY) {
                    // The clip is widened to the whole view, since earlier draws leave it set to a
                    // single cell.
                    this.owner.graphics.setClip(0, 0, this.owner.viewWidth, this.owner.viewHeight);
                    this.owner.graphics.drawImage(this.owner.game.shieldImage, shieldX, shieldY, 0);
                }
            }
        }
    }
}
