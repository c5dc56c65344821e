/*
 * Drives a set of monsters kept in parallel arrays indexed by monster number: load reads their
 * spawn tiles, lives and 5-byte keys, handleEvent activates those whose key matches, and update
 * then runs each active one every tick. A monster either follows a queued path through idle,
 * turning and moving phases, or calls think to plan a path home, toward a target or the player, or
 * a random straight run; it also fires, dies and respawns until its lives run out. Monsters share
 * the tile grid GameCanvas.spriteType, writing their codes into occupied and reserved cells so
 * getTileCost keeps them apart.
 */
package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Extends Actor; load points the base arrays xs, ys, status and triggers at this class's cellX,
 * cellY, slotState and keyBytes, so base-class code reading those arrays sees the same data.
 */
public final class MonsterSprites extends Actor {

    // Monster runtime state, parallel arrays indexed by monster
    private int[] cellX; // current cell X (the base xs)
    private int[] cellY; // current cell Y (the base ys)
    private byte[] slotState; // 1 = waiting for its key, 2 = active (the base status)
    private byte[] keyBytes; // 5-byte trigger keys (the base triggers)
    private byte[] lives; // remaining lives per monster
    /**
     * Null means no path; entries are read from position timer[i], each a direction code,
     * optionally flagged with 16 and then followed by a cell count.
     */
    private byte[][] pathSteps; // queued path (encoded direction steps)
    private byte[] direction; // current facing direction (0-3)
    private byte[] stepCount; // cells left in the current step
    private byte[] phase; // movement phase (0=idle, 1=moving, 2=turning with falling frame, 3=turning with rising frame)
    private byte[] turnTicks; // ticks remaining for turn animation
    private byte[] state; // monster state (0=dying, 2=gone, 3=waiting to start, 4=spawn blocked, 5=following path, 6=waiting after failed move)
    private byte[] timer; // countdown value, also read position in pathSteps
    private byte[] tileX; // spawn tile X from level data
    private byte[] tileY; // spawn tile Y from level data
    private byte[] cooldown; // per-monster fire cooldown
    /**
     * Refilled to spawnRange at spawn and whenever the monster stands on its spawn tile with the
     * budget spent; each shot fired costs one.
     */
    private byte[] chaseTimer; // chase budget; when <=0 the monster paths back to its spawn tile
    /**
     * Four frames per direction, so a settled monster shows direction * 4; turning steps it by one
     * per tick, wrapping within 0-15.
     */
    private int[] frame; // animation frame (0-15)
    private int[] offsetX; // pixel offset X from the current cell
    private int[] offsetY; // pixel offset Y from the current cell
    /**
     * Holds what getTileCost returned, so 0 means the cell ahead is blocked; a cost of 4 crosses a
     * 24-pixel cell in 6 ticks.
     */
    private int[] stepDelta; // per-tick movement increment (based on terrain cost)
    /**
     * Set to -1 by vanish, which stops update from restoring the spawn marker.
     */
    private int[] cellIndex; // tile index of the monster's spawn cell
    /**
     * Indexed i * 4 + side, where side is the hit direction relative to the facing direction, so
     * the sides turn with the monster.
     */
    private byte[] hitPoints; // shield health per side (4 per monster)
    /**
     * Computed as 5 * hitPoints / dashSpeed, so a full side shows 5 and a side at 0 is not drawn.
     */
    private byte[] healthLevel; // displayed shield segments (0-5)
    private Image sprite; // sprite sheet image
    private int viewWidth; // sprite frame width
    private int viewHeight; // sprite frame height
    private int halfWidth; // half sprite width for centering
    private int halfHeight; // half sprite height for centering

    public MonsterSprites(GameWorld world) {
        super(world);
        typeId = 9;
        priorityA = 1;
        priorityB = 50;
        // Sprite dimensions come from the shared gem sheet, whose frames sit side by side, each
        // gemCellWidth wide.
        sprite = world.game.gemImage;
        viewWidth = world.game.gemCellWidth;
        viewHeight = world.game.gemHeight;
        halfWidth = viewWidth / 2;
        halfHeight = viewHeight / 2;
    }

    // load monster records from level file
    public final boolean load(DataInputStream stream) {
        boolean ok;
        // Records are read only if the base load succeeded and reported at least one monster; with
        // count 0 no arrays are allocated and later loops run zero times.
        if ((ok = super.load(stream)) && count > 0) {
            // Aliasing the base arrays lets base-class code read the same positions, slot states
            // and keys through the same array references.
            xs = cellX = new int[count];
            ys = cellY = new int[count];
            status = slotState = new byte[count];
            // handleEvent and the spawn-point logic rely on these fixed per-monster strides: 5 key
            // bytes and 4 shield sides.
            triggers = keyBytes = new byte[count * 5]; // 5-byte trigger key per monster
            lives = new byte[count];
            tileX = new byte[count];
            tileY = new byte[count];
            cooldown = new byte[count];
            chaseTimer = new byte[count];
            pathSteps = new byte[count][];
            state = new byte[count];
            timer = new byte[count];
            direction = new byte[count];
            stepCount = new byte[count];
            phase = new byte[count];
            turnTicks = new byte[count];
            frame = new int[count];
            offsetX = new int[count];
            offsetY = new int[count];
            stepDelta = new int[count];
            // Four entries per monster, one per shield side.
            hitPoints = new byte[count << 2];
            healthLevel = new byte[count << 2];
            cellIndex = new int[count];
            int ki = 0; // key data index
            int i = 0; // monster index
            // Each record is 8 bytes: tile X, tile Y, lives, then the 5-byte key. Any read failure
            // makes load return false, leaving the unread records at their zeroed defaults.
            try {
                for (; i < count; i++) {
                    tileX[i] = (byte) stream.readUnsignedByte();
                    tileY[i] = (byte) stream.readUnsignedByte();
                    lives[i] = (byte) stream.readUnsignedByte();
                    // The unsigned byte is stored in a signed byte, so 0 and any value above 127
                    // land at 0 or below here and both become 1 life.
                    if (lives[i] <= 0) {
                        lives[i] = 1;
                    }
                    // A negative index means the spawn tile has no grid cell; activate and update
                    // then skip placing the spawn marker.
                    cellIndex[i] = this.world.tileIndex(
                            (int) tileX[i],
                            (int) tileY[i], -1);
                    slotState[i] = 1; // waiting for its key
                    for (int j = 0; j < 5; j++)
                    {
                        keyBytes[ki++] = stream.readByte();
                    }
                }
            } catch (Exception exception) {
                ok = false;
            }
        }
        return ok;
    }

    // release all monster arrays
    public final void reset() {
        // Drops the per-monster arrays, so load has to run again before update or render can use
        // this object.
        super.reset();
        lives = null;
        tileX = null;
        tileY = null;
        cooldown = null;
        chaseTimer = null;
        pathSteps = null;
        state = null;
        timer = null;
        direction = null;
        stepCount = null;
        phase = null;
        turnTicks = null;
        frame = null;
        offsetX = null;
        offsetY = null;
        stepDelta = null;
        hitPoints = null;
        healthLevel = null;
    }

    // release - clear image
    public final void unload() {
        // Only the image reference is dropped here; the per-monster arrays are released by reset.
        super.unload();
        sprite = null;
    }

    // activate waiting monsters whose 5-byte key matches
    public final void handleEvent(byte[] event) {
        int ki = 0; // key data index
        for (int i = 0; i < count; i++) {
            // Only slots still in state 1 are tested; the first-byte comparison filters before the
            // full 5-byte check, so event must hold at least one byte.
            if (slotState[i] == 1) {
                // check if key code matches first byte
                if (event[0] == keyBytes[ki])
                {
                    // verify all 5 bytes match
                    if (isTriggered(event, ki)) {
                        activate(i);
                    }
                }
            }
            // The key index advances by 5 for every monster, matched or not, so it stays aligned
            // with the next monster's key.
            ki += 5;
        }
    }

    // mark the spawn cell and spawn the monster
    public final void activate(int i) {
        super.activate(i);
        // The spawn cell gets the spawn code i + count first; spawn then overwrites that same cell
        // with the monster's own code when it places the monster there, and update writes the
        // spawn code back once the monster has left and the cell is empty.
        if (cellIndex[i] >= 0) {
            GameCanvas.spriteType[cellIndex[i]] = spriteCode(i + count);
        }
        spawn(i);
    }

    // check if monster slot is targetable
    public final boolean isAlive(int i) {
        if (i >= 0 && i < count) {
            // Dying (0), gone (2) and not-yet-started (3) monsters cannot be targeted; states 4, 5
            // and 6 can, provided the slot is active.
            if (state[i] == 0 || state[i] == 2 || state[i] == 3) {
                return false;
            }
            return slotState[i] == 2;
        }
        return false;
    }

    // count monsters not yet removed for good
    public final int countActive() {
        int count = 0;
        for (int i = 0; i < this.count; i++) {
            // A slot is left out only when it is both active and gone; slots still waiting for
            // their key count, so the result reaches 0 only after every monster has been activated
            // and removed.
            if (slotState[i] != 2 || state[i] != 2) {
                count++;
            }
        }
        return count;
    }

    // get monster center pixel X
    public final int getPixelX(int i) {
        if (i >= 0 && i < count && slotState[i] == 2) {
            // The -1 matches the origin render draws from, so adding halfWidth gives the sprite
            // center: cell 3 with offset 6 and halfWidth 10 gives 72 + 6 - 1 + 10 = 87. Returns -1
            // for an index out of range or a slot not yet active.
            return cellX[i] * 24 + offsetX[i] - 1 + halfWidth;
        }
        return -1;
    }

    // get monster center pixel Y
    public final int getPixelY(int i) {
        if (i >= 0 && i < count && slotState[i] == 2) {
            // Same as getPixelX, using the -2 vertical draw origin and halfHeight.
            return cellY[i] * 24 + offsetY[i] - 2 + halfHeight;
        }
        return -1;
    }

    /**
     * Monster i marks the grid with spriteCode(i) for its body and spriteCode(i + count) for its
     * spawn cell.
     */
    private short spriteCode(int i) {
        return cellCode(i);
    }

    // initialize monster at spawn position
    private void spawn(int i) {
        // A player standing on the spawn tile blocks the spawn: state 4 makes update retry it
        // after 20 ticks.
        if (tileX[i] == this.world.player.tileX
                && tileY[i] == this.world.player.tileY)
        {
            state[i] = 4; // player stands on the spawn tile, retry later
            timer[i] = 20;
        } else {
            state[i] = 3;
            // State 3 is neither drawn nor targetable; update counts this delay down while the
            // monster is idle and unfrozen, and calls think once it reaches 0 or below.
            timer[i] = (byte) this.world.game.randomInt(GameCanvas.instance.startLevel); // random start delay
            cellX[i] = tileX[i]; // set position to spawn tile
            cellY[i] = tileY[i];
            direction[i] = (byte) this.world.game.randomInt(4); // random direction
            // Facing direction d shows frame d * 4, so direction 3 shows frame 12.
            frame[i] = direction[i] << 2;
            stepCount[i] = 0;
            phase[i] = 0;
            // Each spawn refills the chase budget, so a respawned monster chases again.
            chaseTimer[i] = GameCanvas.instance.spawnRange;
            offsetX[i] = 0;
            offsetY[i] = 0;
            stepDelta[i] = 0;
            cooldown[i] = 0;
            int hi = i << 2;
            for (int j = 0; j < 4; j++)
            {
                // Every side starts at dashSpeed, which gives healthLevel 5; dashSpeed must be
                // nonzero for that division.
                hitPoints[hi + j] = GameCanvas.instance.dashSpeed; // full shield
                healthLevel[hi + j] =
                        (byte) (5 * hitPoints[hi + j] / GameCanvas.instance.dashSpeed);
            }
            // The monster occupies its spawn cell, which hides the spawn marker until it moves
            // away.
            int idx = this.world.tileIndex(
                    (int) cellX[i],
                    (int) cellY[i], -1);
            if (idx >= 0) {
                GameCanvas.spriteType[idx] = spriteCode(i);
            }
        }
    }

    // get terrain cost for a cell, 0 if blocked
    private int getTileCost(int tx, int ty, short code) {
        // A return of 0 doubles as blocked; a positive value is used directly as the pixels moved
        // per tick by update.
        int cost = 0;
        if (tx >= 0 && tx < this.world.mapWidth
                && ty >= 0 && ty < this.world.mapHeight)
        {
            int idx = tx + ty * this.world.mapWidth;
            // occupied by something other than this monster or its own spawn cell (code + count)
            if (GameCanvas.spriteType[idx] != code && GameCanvas.spriteType[idx] != 0
                    && GameCanvas.spriteType[idx] != code + count) {
                return 0; // can't move there
            }
            byte cell; // tile behavior
            // spriteState values 0-10 take their cost from GameTables.rewardC, value 50 costs 4,
            // and any other value leaves cost 0, which blocks the move; the assignment inside this
            // condition is what the 50 check below reads.
            if ((cell = GameCanvas.spriteState[idx]) >= 0 && cell <= 10) // normal tile
            {
                cost = GameTables.rewardC[cell]; // speed cost
            }
            if (cell == 50) // special tile
            {
                cost = 4;
            }
        }
        return cost;
    }

    // prepare a move of one cell in the current direction
    private void advanceStep(int i) {
        // The target cell's cost becomes stepDelta, and a passable target is reserved at once with
        // this monster's code so other monsters' getTileCost sees it as taken during the move.
        int tx = cellX[i];
        int ty = cellY[i];
        // Same direction mapping as think and update's movement branches: 0 raises Y, 1 lowers X,
        // 2 lowers Y, 3 raises X.
        switch (direction[i]) {
            case 0:
                ty++;
                break; // down
            case 1:
                tx--;
                break; // left
            case 2:
                ty--;
                break; // up
            case 3:
                tx++;
                break; // right
        }
        stepDelta[i] = getTileCost(tx, ty, spriteCode(i));
        if (stepDelta[i] > 0) {
            int idx = this.world.tileIndex(tx, ty, -1);
            if (idx >= 0) {
                GameCanvas.spriteType[idx] = spriteCode(i);
            }
        }
    }

    // try to find a path toward the player
    private boolean tryPathToTarget(int i) {
        // Squared distances order the same way as true distances, so no square root is needed for
        // the comparison.
        int distToPlayer
                = GameWorld.distanceSquared(cellX[i], cellY[i],
                        this.world.player.tileX, this.world.player.tileY);
        int distToTarget;
        // A target nearer than the player draws the monster to it first; otherwise it
        // searches toward the player.
        if (alarm != null
                && (distToTarget = GameWorld.distanceSquared(
                        cellX[i], cellY[i], alarm.tileX, alarm.tileY))
                        < distToPlayer) {
            // If no path to the nearer target is found, the code falls through to the player
            // search below.
            pathSteps[i] = this.world.findPath(
                    (int) cellX[i],
                    (int) cellY[i],
                    alarm.tileX,
                    alarm.tileY);
            if (pathSteps[i] != null) {
                state[i] = 5; // follow path
                // timer doubles as the read position, so 0 starts at the first path entry.
                timer[i] = 0;
                return true;
            }
        }
        // If this search fails pathSteps ends up null, so a caller that re-plans mid-path, such as
        // applyHit, leaves the monster without a path and it plans again once idle.
        pathSteps[i] = this.world.findPath(
                (int) cellX[i],
                (int) cellY[i],
                this.world.player.tileX,
                this.world.player.tileY);
        if (pathSteps[i] != null) {
            state[i] = 5;
            timer[i] = 0;
        }
        return pathSteps[i] != null;
    }

    // AI decision: pathfind to spawn, to player, or random walk
    private void think(int i) {
        // Clearing the phase also returns a monster left in phase 1 after a blocked step to idle
        // before planning.
        phase[i] = 0; // stop moving
        boolean navigated = false;

        // reset chase timer if monster is at spawn point
        if (chaseTimer[i] <= 0 && cellX[i] == tileX[i]
                && cellY[i] == tileY[i])
        {
            // With the budget spent, reaching the spawn tile refills it, so the next plan chases
            // again instead of heading home.
            chaseTimer[i] = GameCanvas.instance.spawnRange;
        }

        // if chase timer expired, return to spawn
        if (chaseTimer[i] <= 0) {
            // If the path home fails, navigated stays false and, because the chase check below
            // also needs a positive budget, the monster falls through to a random run.
            pathSteps[i] = this.world.findPath(
                    (int) cellX[i],
                    (int) cellY[i],
                    (int) tileX[i],
                    (int) tileY[i]);
            if (pathSteps[i] != null) {
                state[i] = 5; // path established
                timer[i] = 0;
                navigated = true;
            }
        }

        // if still in chase mode and player not frozen, try to pathfind to player
        if (!navigated && chaseTimer[i] > 0
                && this.world.player.hidden == 0) {
            // A nonzero player.hidden skips chasing entirely, leaving only the random run.
            navigated = tryPathToTarget(i);
        }

        // random direction movement
        if (!navigated) {
            int dir = this.world.game.randomInt(4);
            int dirDx = 0;
            int dirDy = 0;
            switch (dir) {
                case 0:
                    dirDy = 1;
                    break; // down
                case 1:
                    dirDx = -1;
                    break; // left
                case 2:
                    dirDy = -1;
                    break; // up
                case 3:
                    dirDx = 1;
                    break; // right
            }
            // Run length is stepSize plus a random extra bounded by stepDelay - stepSize; the loop
            // below may cut it short.
            int maxSteps = GameCanvas.instance.stepSize
                    + this.world.game.randomInt(GameCanvas.instance.stepDelay - GameCanvas.instance.stepSize);
            byte steps = 0;
            int tx = cellX[i];
            int ty = cellY[i];
            short code = spriteCode(i);
            // Cells are probed through the world's getTileCost without being reserved; update
            // reserves each one only as the monster reaches it, so a run can still be stopped by
            // another monster on the way.
            for (int s = 0; s < maxSteps; s++) {
                // stop when the next cell is blocked
                if (this.world.getTileCost(tx + dirDx, ty + dirDy, code) <= 0) {
                    break;
                }
                tx += dirDx;
                ty += dirDy;
                steps++;
            }
            if (steps > 0) {
                // encode direction with the step-count bit
                byte[] path = new byte[] { (byte) (dir + 16), steps };
                // Direction 1 with 3 free cells gives {17, 3}, which update decodes as three cells
                // to the left.
                pathSteps[i] = path;
                state[i] = 5; // path ready
                timer[i] = 0;
                return;
            }

            // couldn't move, wait before retrying
            state[i] = 6;
            // A blocked first cell leaves the monster in state 6 for cameraLag plus a random part
            // bounded by fuseTimer - cameraLag ticks before it plans again.
            timer[i] = (byte) (GameCanvas.instance.cameraLag
                    + this.world.game.randomInt(GameCanvas.instance.fuseTimer
                            - GameCanvas.instance.cameraLag));
        }
    }

    // remove monster for good and clear its spawn point
    private void vanish(int i) {
        // Clears every grid cell holding the spawn code, then plays effect 1 centered on the spawn
        // cell: (24 - width) / 2 centers a smaller sprite in a 24-pixel cell.
        world.clearSprite(spriteCode(i + count));
        world.spawnEffect(-1, (byte) 1, tileX[i] * 24 + (24 - world.game.bulletCellWidths[1]) / 2, tileY[i] * 24 + (24 - world.game.bulletHeights[1]) / 2);
        // Negative tile coordinates and cell index turn off the spawn marker in renderShadows and
        // its restore in update.
        tileX[i] = -1;
        tileY[i] = -1;
        cellIndex[i] = -1;
    }

    // monster movement, firing, and state machine
    public final void update() {
        // Only activated monsters that are not gone are processed; each runs movement, then dying
        // or firing, then spawn-marker upkeep and cooldown, in that order.
        for (int i = 0; i < count; i++) {
            if (state[i] != 2
                    && slotState[i] == 2)
            {
                // state 4 = waiting to respawn
                if (state[i] == 4) {
                    // spawn may find the player still on the tile and set state 4 again with a
                    // fresh 20-tick wait.
                    if (--timer[i] <= 0) {
                        spawn(i);
                    }
                } else {
                    // ===== MOVEMENT PHASE =====
                    // only process movement while the enemies are not frozen
                    if (this.world.freezeTimer <= 0) {
                        // try to start moving if idle
                        int actorIndex = i;
                        // While freezeTimer is positive the whole movement and planning block is
                        // skipped, but the dying countdown and cooldown below keep running.
                        MonsterSprites me = this;
                        boolean moving = false;

                        // A new path entry is read only when idle, at position timer, which is
                        // then advanced past the code and any count byte.
                        if (me.phase[actorIndex] == 0)
                        {
                            // check if there's a path to follow
                            if (me.pathSteps[actorIndex] != null
                                    && me.pathSteps[actorIndex].length > me.timer[actorIndex])
                            {
                                moving = true;
                                byte code = me.pathSteps[actorIndex][me.timer[actorIndex]++];
                                // Entries {18, 4} give code 18, which has bit 16 set, so direction
                                // 2 and a count of 4 cells; a code without the bit moves one cell,
                                // and a missing count byte at the end of the array counts as 1.
                                me.stepCount[actorIndex] = 1;
                                // bit 4 (0x10) means a step count follows
                                if ((code & 16) != 0) {
                                    code = (byte) (code & 15);
                                    me.stepCount[actorIndex] = me.pathSteps[actorIndex].length > me.timer[actorIndex] ? me.pathSteps[actorIndex][me.timer[actorIndex]++] : (byte) 1;
                                }

                                // check if we need to turn
                                byte newDir = code;
                                int actor2 = actorIndex;
                                MonsterSprites me2 = me;
                                boolean rotating = false;
                                // A turn is needed only for a valid new direction; turnTicks is
                                // the number of quarter turns times 4, one frame per tick, with
                                // phase 3 counting frames up and phase 2 counting them down.
                                if (newDir != me2.direction[actor2]
                                        && newDir < 4)
                                {
                                    rotating = true;
                                    if (newDir > me2.direction[actor2])
                                    {
                                        // pick the shorter turning direction
                                        if (newDir - me2.direction[actor2] < me2.direction[actor2] + 4
                                                - newDir) {
                                            // Facing 0 and turning to 1: 1 is less than 3, so 4
                                            // ticks in phase 3 and the frame goes from 0 to 4.
                                            me2.turnTicks[actor2] = (byte) (newDir - me2.direction[actor2] << 2);
                                            me2.phase[actor2] = 3;
                                        } else if (newDir - me2.direction[actor2] >
                                                me2.direction[actor2] + 4
                                                        - newDir)
                                        {
                                            // Facing 0 and turning to 3: the other way round spans
                                            // 1 quarter turn, so 4 ticks in phase 2; the frame
                                            // wraps from 0 to 15 and ends at 12.
                                            me2.turnTicks[actor2] = (byte) (me2.direction[actor2] + 4
                                                    - newDir << 2);
                                            me2.phase[actor2] = 2;
                                        } else // equal distance, random
                                        {
                                            // A half turn, such as 1 to 3, is 2 quarter turns
                                            // either way, so 8 ticks in a random phase; both ways
                                            // end on frame 12.
                                            me2.turnTicks[actor2] = (byte) (newDir - me2.direction[actor2] << 2);
                                            me2.phase[actor2] = (byte) (me2.world.game.randomInt(2) == 1 ? 3 : 2);
                                        }
                                    } else {
                                        // same logic for newDir < current
                                        if (me2.direction[actor2] - newDir <
                                                newDir + 4
                                                        - me2.direction[actor2])
                                        {
                                            me2.turnTicks[actor2] = (byte) (me2.direction[actor2] - newDir << 2);
                                            me2.phase[actor2] = 2;
                                        } else if (me2.direction[actor2] - newDir >
                                                newDir + 4
                                                        - me2.direction[actor2])
                                        {
                                            me2.turnTicks[actor2] = (byte) (newDir + 4
                                                    - me2.direction[actor2] << 2);
                                            me2.phase[actor2] = 3;
                                        } else {
                                            me2.turnTicks[actor2] = (byte) (me2.direction[actor2] - newDir << 2);
                                            me2.phase[actor2] = (byte) (me2.world.game.randomInt(2) == 1 ? 3 : 2);
                                        }
                                    }
                                    // The direction changes now so advanceStep, run when the turn
                                    // ends, steps toward the new facing.
                                    me2.direction[actor2] = newDir;
                                }

                                if (!rotating)
                                {
                                    // Without a turn the step starts this tick; after a turn,
                                    // phase 2 or 3 starts it when turnTicks runs out.
                                    me.advanceStep(actorIndex);
                                    // A blocked cell or a zero count drops the path, and with
                                    // moving false the monster re-plans below in the same tick.
                                    if (me.stepCount[actorIndex] > 0 && me.stepDelta[actorIndex] > 0) {
                                        me.phase[actorIndex] = 1; // moving
                                    } else {
                                        // can't move, stop
                                        me.phase[actorIndex] = 0;
                                        moving = false;
                                        me.pathSteps[actorIndex] = null;
                                        me.stepCount[actorIndex] = 0;
                                        me.timer[actorIndex] = 0;
                                    }
                                }
                            } else {
                                moving = false;
                            }
                        }

                        // movement state machine (phase)
                        // phase 1: actively moving to next cell
                        if (me.phase[actorIndex] == 1) {
                            // moving stays true while crossing a cell, so think is not called
                            // mid-step.
                            moving = true;
                            short code = me.spriteCode(actorIndex);

                            // per-direction movement logic
                            if (me.direction[actorIndex] == 1) // LEFT
                            {
                                // The offset moves by stepDelta until it passes a whole 24-pixel
                                // cell; with cost 5 it reaches -25 on the fifth tick.
                                me.offsetX[actorIndex] -= me.stepDelta[actorIndex];
                                if (me.offsetX[actorIndex] <= -24)
                                {
                                    // moved completely to next cell
                                    int idx;
                                    if ((idx = me.world.tileIndex(
                                            (int) me.cellX[actorIndex],
                                            (int) me.cellY[actorIndex], -1)) >= 0)
                                    {
                                        // The cell being left is freed and the cell entered is
                                        // marked, so during a multi-cell run the grid holds the
                                        // current cell plus the one reserved ahead.
                                        GameCanvas.spriteType[idx] = 0;
                                    }
                                    me.cellX[actorIndex]--;
                                    if ((idx = me.world.tileIndex(
                                            (int) me.cellX[actorIndex],
                                            (int) me.cellY[actorIndex], -1)) >= 0)
                                    {
                                        GameCanvas.spriteType[idx] = code;
                                    }
                                    me.stepCount[actorIndex]--;
                                    if (me.stepCount[actorIndex] <= 0)
                                    {
                                        // On the last cell the offset snaps to 0, discarding any
                                        // overshoot.
                                        me.phase[actorIndex] = 0; // stop
                                        me.offsetX[actorIndex] = 0;
                                    } else {
                                        // With cells left, the offset wraps by 24 and keeps the
                                        // overshoot, so -25 becomes -1 and speed stays even across
                                        // cells; the next cell's cost is then read and, if
                                        // passable, reserved.
                                        me.offsetX[actorIndex] += 24;
                                        me.stepDelta[actorIndex] = me.getTileCost(
                                                (int) (me.cellX[actorIndex] - 1), (int) me.cellY[actorIndex], code);
                                        if (me.stepDelta[actorIndex] <= 0)
                                        {
                                            // When the next cell is blocked the path is dropped
                                            // and moving goes false, so the block below frees the
                                            // reservations and think re-plans.
                                            me.pathSteps[actorIndex] = null;
                                            me.stepCount[actorIndex] = 0;
                                            moving = false;
                                        } else {
                                            if ((idx = me.world.tileIndex(
                                                    (int) (me.cellX[actorIndex] - 1),
                                                    (int) me.cellY[actorIndex], -1)) >= 0) {
                                                GameCanvas.spriteType[idx] = code;
                                            }
                                        }
                                    }
                                }
                            } else if (me.direction[actorIndex] == 3) // RIGHT
                            {
                                // Mirrors the left branch toward increasing X.
                                me.offsetX[actorIndex] += me.stepDelta[actorIndex];
                                if (me.offsetX[actorIndex] >= 24)
                                {
                                    int idx;
                                    if ((idx = me.world.tileIndex((int) me.cellX[actorIndex], (int) me.cellY[actorIndex], -1)) >= 0) {
                                        GameCanvas.spriteType[idx] = 0;
                                    }
                                    me.cellX[actorIndex]++;
                                    if ((idx = me.world.tileIndex((int) me.cellX[actorIndex], (int) me.cellY[actorIndex], -1)) >= 0) {
                                        GameCanvas.spriteType[idx] = code;
                                    }
                                    me.stepCount[actorIndex]--;
                                    if (me.stepCount[actorIndex] <= 0) {
                                        me.phase[actorIndex] = 0;
                                        me.offsetX[actorIndex] = 0;
                                    } else {
                                        me.offsetX[actorIndex] -= 24;
                                        me.stepDelta[actorIndex] = me.getTileCost((int) (me.cellX[actorIndex] + 1), (int) me.cellY[actorIndex], code);
                                        if (me.stepDelta[actorIndex] <= 0) {
                                            me.pathSteps[actorIndex] = null;
                                            me.stepCount[actorIndex] = 0;
                                            moving = false;
                                        } else {
                                            if ((idx = me.world.tileIndex((int) (me.cellX[actorIndex] + 1), (int) me.cellY[actorIndex], -1)) >= 0) {
                                                GameCanvas.spriteType[idx] = code;
                                            }
                                        }
                                    }
                                }
                            } else if (me.direction[actorIndex] == 2) // UP
                            {
                                // Mirrors the left branch on the Y axis toward decreasing Y.
                                me.offsetY[actorIndex] -= me.stepDelta[actorIndex];
                                if (me.offsetY[actorIndex] <= -24)
                                {
                                    int idx;
                                    if ((idx = me.world.tileIndex((int) me.cellX[actorIndex], (int) me.cellY[actorIndex], -1)) >= 0)
                                    {
                                        GameCanvas.spriteType[idx] = 0;
                                    }
                                    me.cellY[actorIndex]--;
                                    if ((idx = me.world.tileIndex((int) me.cellX[actorIndex], (int) me.cellY[actorIndex], -1)) >= 0) {
                                        GameCanvas.spriteType[idx] = code;
                                    }
                                    me.stepCount[actorIndex]--;
                                    if (me.stepCount[actorIndex] <= 0)
                                    {
                                        me.phase[actorIndex] = 0;
                                        me.offsetY[actorIndex] = 0;
                                    } else {
                                        me.offsetY[actorIndex] += 24;
                                        me.stepDelta[actorIndex] = me.getTileCost((int) me.cellX[actorIndex], (int) (me.cellY[actorIndex] - 1), code);
                                        if (me.stepDelta[actorIndex] <= 0) {
                                            me.pathSteps[actorIndex] = null;
                                            me.stepCount[actorIndex] = 0;
                                            moving = false;
                                        } else {
                                            int idx2;
                                            if ((idx2 = me.world.tileIndex((int) me.cellX[actorIndex], (int) (me.cellY[actorIndex] - 1), -1)) >= 0) {
                                                GameCanvas.spriteType[idx2] = code;
                                            }
                                        }
                                    }
                                }
                            } else if (me.direction[actorIndex] == 0) // DOWN
                            {
                                // Mirrors the up branch toward increasing Y.
                                me.offsetY[actorIndex] += me.stepDelta[actorIndex];
                                if (me.offsetY[actorIndex] >= 24)
                                {
                                    int idx;
                                    if ((idx = me.world.tileIndex((int) me.cellX[actorIndex], (int) me.cellY[actorIndex], -1)) >= 0) {
                                        GameCanvas.spriteType[idx] = 0;
                                    }
                                    me.cellY[actorIndex]++;
                                    if ((idx = me.world.tileIndex((int) me.cellX[actorIndex], (int) me.cellY[actorIndex], -1)) >= 0) {
                                        GameCanvas.spriteType[idx] = code;
                                    }
                                    me.stepCount[actorIndex]--;
                                    if (me.stepCount[actorIndex] <= 0) {
                                        me.phase[actorIndex] = 0;
                                        me.offsetY[actorIndex] = 0;
                                    } else {
                                        me.offsetY[actorIndex] -= 24;
                                        me.stepDelta[actorIndex] = me.getTileCost((int) me.cellX[actorIndex], (int) (me.cellY[actorIndex] + 1), code);
                                        if (me.stepDelta[actorIndex] <= 0) {
                                            me.pathSteps[actorIndex] = null;
                                            me.stepCount[actorIndex] = 0;
                                            moving = false;
                                        } else {
                                            int idx2;
                                            if ((idx2 = me.world.tileIndex((int) me.cellX[actorIndex], (int) (me.cellY[actorIndex] + 1), -1)) >= 0) {
                                                GameCanvas.spriteType[idx2] = code;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (me.phase[actorIndex] == 2) // turning, frame decreasing
                        {
                            moving = true;
                            // The frame walks down one per tick, wrapping from -1 to 15.
                            if (--me.frame[actorIndex] < 0)
                            {
                                me.frame[actorIndex] += 16;
                            }
                            // When the turn ends the step begins through advanceStep, exactly as
                            // in the no-turn case.
                            if (--me.turnTicks[actorIndex] <= 0)
                            {
                                // turn done, start moving
                                me.advanceStep(actorIndex);
                                if (me.stepCount[actorIndex] > 0 && me.stepDelta[actorIndex] > 0) {
                                    me.phase[actorIndex] = 1;
                                } else {
                                    me.phase[actorIndex] = 0;
                                    me.pathSteps[actorIndex] = null;
                                    me.stepCount[actorIndex] = 0;
                                    moving = false;
                                }
                            }
                        } else if (me.phase[actorIndex] == 3) // turning, frame increasing
                        {
                            moving = true;
                            // The frame walks up one per tick, wrapping from 16 back to 0.
                            if (++me.frame[actorIndex] >= 16)
                            {
                                me.frame[actorIndex] -= 16;
                            }
                            if (--me.turnTicks[actorIndex] <= 0)
                            {
                                // turn done, start moving
                                me.advanceStep(actorIndex);
                                if (me.stepCount[actorIndex] > 0 && me.stepDelta[actorIndex] > 0) {
                                    me.phase[actorIndex] = 1;
                                } else {
                                    me.phase[actorIndex] = 0;
                                    me.pathSteps[actorIndex] = null;
                                    me.stepCount[actorIndex] = 0;
                                    moving = false;
                                }
                            }
                        }

                        // if not moving, restore tile and mark current cell
                        if (!moving)
                        {
                            // clearSprite drops every cell carrying this monster's code, including
                            // any reservation ahead, before the current cell is marked again.
                            me.world.clearSprite(me.spriteCode(actorIndex));
                            int idx;
                            if ((idx = me.world.tileIndex(
                                    (int) me.cellX[actorIndex],
                                    (int) me.cellY[actorIndex], -1)) >= 0)
                            {
                                GameCanvas.spriteType[idx] = me.spriteCode(actorIndex);
                            }
                        }
                        // if not moving, trigger AI think
                        if (!moving) {
                            int thinkIndex = i;
                            MonsterSprites tm = this;
                            if (tm.state[thinkIndex] != 2) {
                                // states 3 (waiting to start) or 6 (waiting) count down first
                                if (tm.state[thinkIndex] == 3
                                        || tm.state[thinkIndex] == 6)
                                {
                                    // States 3 and 6 hold the monster until their countdown ends;
                                    // the timer is only decremented while the monster is idle and
                                    // unfrozen.
                                    if (--tm.timer[thinkIndex] <= 0)
                                    {
                                        tm.think(thinkIndex);
                                    }
                                } else if (tm.state[thinkIndex] != 0)
                                {
                                    // A dying monster never plans; state 5 plans again on every
                                    // idle tick, which is how a finished path leads to the next
                                    // plan.
                                    tm.think(thinkIndex);
                                }
                            }
                        }
                    }

                    // ===== DYING / FIRING PHASE =====
                    int fireIndex = i;
                    MonsterSprites fr = this;
                    if (fr.state[fireIndex] != 2)
                    {
                        if (fr.state[fireIndex] == 0) // dying state
                        {
                            // Dying lasts until the timer passes 90, which is 91 ticks counted
                            // from the 0 set by applyHit.
                            if (++fr.timer[fireIndex] > 90)
                            {
                                // dying animation complete, show explosion
                                fr.world.spawnEffect(-1, (byte) 1, fr.cellX[fireIndex] * 24 + (24 - fr.world.game.bulletCellWidths[1]) / 2, fr.cellY[fireIndex] * 24 + (24 - fr.world.game.bulletHeights[1]) / 2);
                                fr.world.clearSprite(fr.spriteCode(fireIndex));
                                // One life is spent per death; a monster on its last life, or
                                // whose lives were already spent by spawn-point hits, vanishes and
                                // is set gone instead of respawning.
                                if (fr.lives[fireIndex] > 0) {
                                    fr.lives[fireIndex]--;
                                }
                                if (fr.lives[fireIndex] > 0)
                                {
                                    fr.spawn(fireIndex);
                                } else {
                                    fr.vanish(fireIndex);
                                    fr.state[fireIndex] = 2;
                                }
                                // addSlot and the event receive the cell after respawn: the spawn
                                // tile when spawn placed the monster, or the death cell when spawn
                                // was blocked or the monster vanished.
                                fr.killCount++;
                                fr.world.units.addSlot(fr.typeId, fireIndex, fr.lives[fireIndex], fr.cellX[fireIndex], fr.cellY[fireIndex]);
                                fr.world.sendEvent((byte) 6, fr.typeId, fireIndex, fr.lives[fireIndex], 0);
                            }
                        } else if (fr.world.freezeTimer <= 0 // not frozen
                                && fr.cooldown[fireIndex] <= 0 // cooldown ready
                                && (fr.phase[fireIndex] == 1 // moving
                                        || fr.phase[fireIndex] == 0) // idle
                                && fr.inLineOfFire(fireIndex, fr.direction[fireIndex]))
                        {
                            // Shots need a positive chase budget and come only while idle or
                            // moving, not while turning; each one spends a unit of budget, so
                            // after spawnRange shots think sends the monster home.
                            int fireIndex2 = fireIndex;
                            MonsterSprites ff = fr;
                            if (ff.chaseTimer[fireIndex2] > 0) // only fire while chasing
                            {
                                // fire in the facing direction
                                ff.world.spawnShot(1,
                                        ff.direction[fireIndex2], // direction
                                        ff.cellX[fireIndex2] * 24 + ff.offsetX[fireIndex2] // pixel X +
                                                - 1
                                                + GameTables.pairG[ff.direction[fireIndex2]], // direction offset
                                        ff.cellY[fireIndex2] * 24 + ff.offsetY[fireIndex2] // pixel Y +
                                                - 2
                                                + GameTables.pairH[ff.direction[fireIndex2]], // direction offset
                                        1,
                                        true);
                                // The shot starts from the same -1/-2 origin render uses, shifted
                                // per direction by pairG and pairH, and the cooldown restarts at
                                // spawnWeight.
                                ff.cooldown[fireIndex2] = GameCanvas.instance.spawnWeight;
                                ff.chaseTimer[fireIndex2]--;
                            }
                        }
                    }

                    // restore spawn point marker if its cell is empty
                    int tileIndex = i;
                    MonsterSprites me;
                    // The spawn code comes back only once the spawn cell is empty; while the
                    // monster or anything else stands there it is left alone.
                    if ((me = this).cellIndex[tileIndex] >= 0
                            && GameCanvas.spriteType[me.cellIndex[tileIndex]] == 0)
                    {
                        GameCanvas.spriteType[me.cellIndex[tileIndex]] = me.spriteCode(tileIndex + me.count);
                    }
                    // Cooldown counts down every tick even while frozen, so a frozen monster can
                    // be ready to fire as soon as the freeze ends.
                    if (cooldown[i] > 0)
                    {
                        cooldown[i]--;
                    }
                }
            }
        }
    }

    // apply damage to a monster's shield side, or to its spawn point when index >= count
    public final int applyHit(int index, int shootDir, int hitSize, int power) {
        // Returns -1 when the hit is ignored and 1 otherwise. Power 1 never damages a monster: a
        // live one ignores it, a dying one returns 1 unchanged, and only spawn points lose lives
        // to it.
        if (power == 1 && index >= 0 && index < count
                && state[index] != 0)
        {
            return -1;
        }
        if (index < 0) {
            return -1;
        }

        // Indexes from count up to 2 * count - 1 address the spawn point of monster index - count;
        // index must stay below 2 * count.
        if (index >= count) {
            // hit a spawn point
            if (state[index - count] == 2) {
                return -1;
            }
            // Each spawn-point hit removes one life; at 0 the spawn point vanishes, while the
            // monster keeps its state and, with no lives left, is removed instead of respawned
            // after its next death.
            if (lives[index - count] > 0) {
                lives[index - count]--;
            }
            if (lives[index - count] <= 0) {
                vanish(index - count);
                world.sendEvent((byte) 6, typeId,
                        index, 0, 0);
            }
        } else {
            // hit a monster
            if (state[index] == 2) {
                return -1;
            }
            if (state[index] == 0) {
                return 1; // already dying
            }
            // shield side relative to facing direction
            int shieldIdx;
            // The side is the shot direction relative to facing, wrapped into 0-3: shootDir 0
            // against facing 3 gives -3 + 4 = side 1, which render draws at direction (3 + 1) mod
            // 4 = 0.
            if ((shieldIdx = shootDir % 4 - direction[index]) < 0) {
                shieldIdx += 4;
            }
            int hi = index << 2;
            // A negative shootDir can leave the side outside 0-3; then no side is hit, yet the
            // call still returns 1.
            if (shieldIdx >= 0 && shieldIdx < 4)
            {
                int idx = hi + shieldIdx;
                // A side reaching exactly 0 survives with an empty bar; only going below 0 starts
                // dying. With dashSpeed 10, hits of 4 leave 6 (level 3), then 2 (level 1), then
                // -2, clamped to 0 and dying.
                hitPoints[idx] = (byte) (hitPoints[idx] - hitSize);
                if (hitPoints[idx] < 0)
                {
                    hitPoints[idx] = 0;
                    state[index] = 0; // dying
                    timer[index] = 0;
                    pathSteps[index] = null;
                    stepCount[index] = 0;
                } else {
                    // A survivable hit re-plans toward the target or the player at once, replacing
                    // the current path.
                    tryPathToTarget(index);
                }
                // update health bar display
                healthLevel[idx] = (byte) (5 * hitPoints[idx] / GameCanvas.instance.dashSpeed);
            }
        }
        return 1;
    }

    // draw each monster and its shield bars
    public final void render() {
        // ki steps by 4 for every monster, including skipped ones, so it always equals i * 4.
        int ki = 0; // shield data index
        for (int i = 0; i < count; i++) {
            // calculate screen position
            int sx = cellX[i] * 24 + (int) offsetX[i] - 1 - world.cameraX;
            int sy = cellY[i] * 24 + (int) offsetY[i] - 2 - world.cameraY;

            // States 3 and 2 are not drawn, so a monster waiting to start stays hidden; an
            // off-screen one is passed to addMarker at its center in world coordinates by adding
            // the camera offset back.
            if (state[i] != 3
                    && state[i] != 2
                    && slotState[i] == 2)
            {
                // clip check
                if (sx + viewWidth > 0 && world.viewWidth > sx
                        && sy + viewHeight > 0
                        && world.viewHeight > sy)
                {
                    // draw monster sprite
                    world.graphics.setClip(sx, sy, viewWidth, viewHeight);
                    // The sheet is a horizontal strip; clipping to one frame and shifting the
                    // image left by frame * viewWidth shows only that frame.
                    world.graphics.drawImage(
                            sprite,
                            sx - (int) frame[i] * viewWidth, sy, 0);

                    // draw 4 directional shield bars
                    int di = direction[i];
                    // Side j is drawn at absolute direction (facing + j) mod 4, matching
                    // applyHit's side numbering, and each bar uses that direction's image, size
                    // and offset.
                    for (int j = 0; j < 4; j++)
                    {
                        int hi = ki + j; // health index
                        // offsetB holds an x, y pair per direction, hence the doubled index.
                        int offsetIdx = di + di;

                        // only draw if shield has health
                        if (healthLevel[hi] > 0) {
                            world.graphics.setClip(sx + GameTables.offsetB[offsetIdx], sy + GameTables.offsetB[offsetIdx + 1], world.game.hpCellWidths[di], world.game.hpHeights[di]);
                            // Level L selects frame L - 1 of the bar strip, so a full level 5
                            // shows frame 4.
                            world.graphics.drawImage(
                                    world.game.hpFrames[di], sx + GameTables.offsetB[offsetIdx] - world.game.hpCellWidths[di] * (healthLevel[hi] - 1), sy + GameTables.offsetB[offsetIdx + 1], 0);
                        }

                        // rotate direction for next shield
                        if (++di >= 4) {
                            di -= 4;
                        }
                    }

                    // if dying, draw death animation
                    if (state[i] == 0) {
                        // Timer 0-5 gives frames 0-1. After that the frames cycle through 2, 3, 4
                        // every 3 ticks, starting at 4: timer 6 gives frame 4, timer 9 frame 2.
                        int deadFrame = timer[i] < 6
                                ? timer[i] / 3 // frames 0-1
                                : timer[i] / 3 % 3 + 2; // frames 2-4
                        // The death sprite uses its own origin, 12 pixels higher and without the
                        // -1/-2 shift.
                        sx = cellX[i] * 24 + offsetX[i] - world.cameraX;
                        sy = cellY[i] * 24 + offsetY[i] - 12 - world.cameraY;
                        world.graphics.setClip(
                                sx, sy, world.game.digitCellWidth, world.game.digitHeight);
                        world.graphics.drawImage(
                                world.game.digitImage, sx - deadFrame * world.game.digitCellWidth, sy, 0);
                    } else if (world.freezeTimer > 0)
                    {
                        // A frozen monster gets an extra overlay from drawFrozen at its unshifted
                        // cell position.
                        world.drawFrozen(cellX[i] * 24 + offsetX[i] - world.cameraX, cellY[i] * 24 + offsetY[i] - world.cameraY, 0, 0, world.viewWidth, world.viewHeight);
                    }
                } else {
                    // monster off screen, show edge marker
                    world.addMarker(
                            sx + halfWidth + world.cameraX, sy + halfHeight + world.cameraY, (byte) 1);
                }
            }

            // advance shield index to next monster
            ki += 4;
        }
    }

    // draw the spawn point marker of each active monster
    public final void renderShadows() {
        // set full-screen clip
        world.graphics.setClip(0, 0, world.viewWidth, world.viewHeight);
        // The clip is reset to the whole view first because render leaves it narrowed to the last
        // sprite or bar it drew.
        for (int i = 0; i < count; i++) {
            // Spawn points removed by vanish have tile -1 and are skipped.
            if (state[i] != 2
                    && tileX[i] >= 0
                    && tileY[i] >= 0
                    && slotState[i] == 2)
            {
                // The coin image is drawn at the spawn tile with its own -1/-4 origin and is not
                // clipped to a frame.
                int sx = tileX[i] * 24 - 1 - world.cameraX;
                int sy = tileY[i] * 24 - 4 - world.cameraY;

                // bounds check
                if (sx + world.game.coinWidth > 0
                        && world.viewWidth > sx
                        && sy + world.game.coinHeight > 0
                        && world.viewHeight > sy)
                {
                    world.graphics.drawImage(
                            world.game.coinImage, sx, sy, 0);
                }
            }
        }
    }
}
