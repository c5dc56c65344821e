/*
 * Runs a pool of enemy entities kept as parallel arrays indexed by entity number. load reads each
 * entity's spawn tile, lives and five trigger bytes. handleEvent then wakes waiting entries, and
 * activate places them through initEntity. Each frame, update drives every active entity through a
 * state machine: respawn wait, turning and tile-by-tile movement along a byte queue, AI choices in
 * chooseAction, firing, and dying followed by respawn or permanent removal. Tile occupancy is
 * shared through GameCanvas.spriteType: an entity writes occupantId(i) on the tiles it holds or is
 * entering, and occupantId(i + count) on its spawn tile. applyHit lowers per-side health, and
 * render and renderShadows draw the sprites, health bars and spawn markers.
 */
package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * count, xs, ys, status, triggers, world, alarm and killCount are used here but not declared in
 * this class, so they come from the Actor hierarchy.
 */
public final  class Monster extends Actor
{
    // --- per-instance entity data ---
    private int[] curX;             // current tile X (the base xs)
    private int[] curY;             // current tile Y (the base ys)
    private byte[] lives;           // remaining lives
    /**
     * Each queue holds plain direction bytes (0-3), or a byte with bit 16 set followed by a step
     * count; timer is the read index into it while state is 5.
     */
    private byte[][] actionQueues;  // queued path steps
    private byte[] direction;       // facing: 0=down 1=left 2=up 3=right
    private byte[] stepsLeft;       // remaining steps in current move
    /**
     * Mode 2 steps frame down by one each update and mode 3 steps it up, so a quarter turn takes
     * four updates.
     */
    private byte[] moveMode;        // 0=idle, 1=linear, 2=CCW rotation, 3=CW rotation
    private byte[] moveDuration;    // frames remaining in current rotation move
    private byte[] state;           // 0=dying, 2=dead, 3=hidden, 4=respawning, 5=following path, 6=idle, 7=attacking
    /**
     * Counts down in states 3, 4 and 6, counts up in state 0 (dying), and indexes actionQueues
     * while a queue is followed.
     */
    private byte[] timer;           // state timer (frames) / position in the path
    private byte[] tileX;           // spawn tile X
    private byte[] tileY;           // spawn tile Y
    private byte[] cooldown;        // firing cooldown timer
    /**
     * Refilled to GameCanvas.instance.hitboxOffset at spawn, and again only when the entity is
     * back on its spawn tile with nothing left.
     */
    private byte[] energy;          // remaining shots per activation
    /**
     * A 16-cell strip with four cells per facing; at rest it equals direction << 2, for example 12
     * when facing right.
     */
    private int[] frame;            // render frame index
    /**
     * Stays within one tile (24 pixels) of curX; update folds it into curX each time it crosses a
     * full tile.
     */
    private int[] offsetX;          // pixel offset X for smooth movement
    private int[] offsetY;          // pixel offset Y
    /**
     * Zero means the next tile is blocked, which stops the move.
     */
    private int[] stepSize;         // pixel delta per update (from tile costs)
    /**
     * Negative when the spawn tile has no map slot, and set to -1 by clearTile; every use checks
     * for a negative value first.
     */
    private int[] mapSlot;          // map slot index of the spawn tile
    /**
     * Four entries per entity at idx * 4 + side, where side is relative to the entity's facing.
     */
    private byte[] sideHealth;      // per-side health points (4 sides)
    /**
     * Computed as 5 * health / GameCanvas.instance.lootRate, so full health gives 5 and any health
     * below one fifth gives 0, which hides that bar.
     */
    private byte[] sideBars;        // per-side health bar display 5=full ... 1=minimal

    // --- sprite data ---
    private Image spriteSheet;
    private int cellWidth;
    private int cellHeight;
    private int halfWidth;
    private int halfHeight;


    /**
     * Caches the sprite cell size from the game's mushroom image; the half sizes turn a draw
     * position into the pixel centre used by getPixelX and getPixelY.
     */
    public Monster(GameWorld w)
    {
        super(w);
        typeId = 6;
        priorityA = 1;
        priorityB = 50;
        spriteSheet = w.game.mushroomImage;
        cellWidth = w.game.mushroomCellWidth;
        cellHeight = w.game.mushroomHeight;
        halfWidth = cellWidth / 2;
        halfHeight = cellHeight / 2;
    }


    // load spawn data and allocate per-instance arrays
    public final boolean load(DataInputStream os)
    {
        boolean ok;
        // super.load supplies count; with zero entities nothing is allocated and the result of
        // super.load is returned unchanged.
        if((ok = super.load(os)) && count > 0)
        {
            xs = curX = new int[count];
            ys = curY = new int[count];
            status = new byte[count];
            // Five trigger bytes per entity, with entity i's bytes starting at i * 5; handleEvent
            // walks them with the same stride.
            triggers = new byte[5 * count];
            lives = new byte[count];
            tileX = new byte[count];
            tileY = new byte[count];
            cooldown = new byte[count];
            energy = new byte[count];
            actionQueues = new byte[count][];
            state = new byte[count];
            timer = new byte[count];
            direction = new byte[count];
            stepsLeft = new byte[count];
            moveMode = new byte[count];
            moveDuration = new byte[count];
            frame = new int[count];
            offsetX = new int[count];
            offsetY = new int[count];
            stepSize = new int[count];
            sideHealth = new byte[count << 2];
            sideBars = new byte[count << 2];
            mapSlot = new int[count];
            int ptr = 0;
            int idx = 0;
            try
            {
                for(; idx < count; idx++)
                {
                    // Bytes are read unsigned and then narrowed to byte, so stored values of 128
                    // and above become negative.
                    tileX[idx] = (byte)os.readUnsignedByte();
                    tileY[idx] = (byte)os.readUnsignedByte();
                    lives[idx] = (byte)os.readUnsignedByte();
                    // A stored lives of 0, or of 128 or more (negative after the cast), becomes 1,
                    // so every entity starts with at least one life.
                    if(lives[idx] <= 0)
                        lives[idx] = 1;
                    mapSlot[idx] = world.tileIndex(tileX[idx], tileY[idx], -1);
                    // Status 1 means waiting for its trigger. handleEvent only looks at
                    // entities in this status.
                    status[idx] = 1;
                    for(int f = 0; f < 5; )
                    {
                        triggers[ptr++] = os.readByte();
                        f++;
                    }
                }
            }
            catch(Exception ex)
            {
                // Any read failure makes load return false, with the arrays already allocated and
                // filled only for the entities read before the failure.
                ok = false;
            }
        }
        return ok;
    }

    // release per-instance arrays
    public final void reset()
    {
        super.reset();
        lives = null;
        tileX = null;
        tileY = null;
        cooldown = null;
        energy = null;
        actionQueues = null;
        state = null;
        timer = null;
        direction = null;
        stepsLeft = null;
        moveMode = null;
        moveDuration = null;
        frame = null;
        offsetX = null;
        offsetY = null;
        stepSize = null;
        sideHealth = null;
        sideBars = null;
    }

    // activate waiting entities whose spawn data is triggered
    public final void handleEvent(byte[] event)
    {
        // ptr advances by five for every entity, checked or not, so it stays aligned with that
        // entity's trigger bytes.
        int ptr = 0;
        for(int i = 0; i < count; i++)
        {
            if(status[i] == 1 && isTriggered(event, ptr))
                activate(i);
            ptr += 5;
        }
    }

    // activate entity: mark its spawn tile and place it
    public final void activate(int idx)
    {
        super.activate(idx);
        if(mapSlot[idx] >= 0)
            GameCanvas.spriteType[mapSlot[idx]] = occupantId(count + idx);
        initEntity(idx);
    }

    // true if the entity is active and can be targeted
    public final boolean isAlive(int type)
    {
        if(type < 0 || type >= count)
            return false;
        // Only an activated entity (status 2) counts, and not while dying (0), dead (2) or hidden
        // (3); respawning, path following, idle and attacking all count as alive.
        if(state[type] != 0 && state[type] != 2 && state[type] != 3 && status[type] == 2)
            return true;
        return false;
    }


    // count entities that are not dead
    public final int countActive()
    {
        int active = 0;
        for(int i = 0; i < count; i++)
            if(status[i] != 2 || state[i] != 2)
                active++;
        return active;
    }


    // get pixel center X for collision
    public final int getPixelX(int type)
    {
        if(type < 0 || type >= count || status[type] != 2)
            return -1;
        // Tiles are 24 pixels wide, and the +1 matches the draw position used in render; for
        // example curX 3, offsetX -6 and halfWidth 10 give 72 - 6 + 1 + 10 = 77.
        return curX[type] * 24 + offsetX[type] + 1 + halfWidth;
    }

    // get pixel center Y for collision
    public final int getPixelY(int type)
    {
        if(type < 0 || type >= count || status[type] != 2)
            return -1;
        // Same as getPixelX, using the +2 vertical draw offset from render.
        return curY[type] * 24 + offsetY[type] + 2 + halfHeight;
    }

    /**
     * Indices 0..count-1 give entity codes and count..2*count-1 give spawn-tile codes, and both
     * are written into GameCanvas.spriteType.
     */
    private short occupantId(int idx)
    {
        return cellCode(idx);
    }

    // release sprite image
    public final void unload()
    {
        super.unload();
        spriteSheet = null;
    }


    // init or respawn entity at spawn point
    private void initEntity(int idx)
    {
        // While the player stands on the spawn tile, the entity waits in state 4 for 20 updates;
        // update then calls initEntity again, which repeats the wait until the tile is free.
        if(tileX[idx] == world.player.tileX && tileY[idx] == world.player.tileY)
        {
            state[idx] = 4;
            timer[idx] = 20;
            return;
        }
        // Hidden entities are not drawn and count down a random delay below fuseRange before
        // chooseAction first runs.
        state[idx] = 3;
        timer[idx] = (byte)world.game.randomInt(GameCanvas.instance.fuseRange);
        curX[idx] = tileX[idx];
        curY[idx] = tileY[idx];
        direction[idx] = (byte)world.game.randomInt(4);
        frame[idx] = direction[idx] << 2;
        stepsLeft[idx] = 0;
        moveMode[idx] = 0;
        energy[idx] = GameCanvas.instance.hitboxOffset;
        offsetX[idx] = 0;
        offsetY[idx] = 0;
        stepSize[idx] = 0;
        cooldown[idx] = 0;
        int base = idx << 2;
        for(int side = 0; side < 4; side++)
        {
            sideHealth[base + side] = GameCanvas.instance.lootRate;
            // Every side starts at lootRate, so each bar starts at 5 * lootRate / lootRate = 5.
            sideBars[base + side] = (byte)(5 * sideHealth[base + side] / GameCanvas.instance.lootRate);
        }
        int slotIdx;
        // Claims the spawn tile as the entity's current tile, replacing the spawn-marker code
        // there while the entity stands on it.
        if((slotIdx = world.tileIndex(curX[idx], curY[idx], -1)) >= 0)
            GameCanvas.spriteType[slotIdx] = occupantId(idx);
    }

    // get tile cost: 0 if out of bounds or occupied by another, else cost from table
    private int getTileWeight(int tx, int ty, short terrain)
    {
        // Returns 0 off the map as well as on a blocked tile, and callers treat any cost of 0 or
        // less as impassable.
        int cost = 0;
        if(tx >= 0 && tx < world.mapWidth && ty >= 0 && ty < world.mapHeight)
        {
            int slot = tx + ty * world.mapWidth;
            // A tile held by any occupant other than the given id costs 0, meaning blocked. The
            // caller's own id, its own spawn point (id + count) and empty tiles (0) pass.
            if(GameCanvas.spriteType[slot] != terrain && GameCanvas.spriteType[slot] != 0 && GameCanvas.spriteType[slot] != terrain + count)
                return 0;
            byte sp;
            // Only state values 0 to 10 index rewardD, and 50 costs 4; any other value leaves the
            // cost at 0, which blocks the tile.
            if((sp = GameCanvas.spriteState[slot]) >= 0 && (int)sp <= 10)
                cost = GameTables.rewardD[sp];
            if(sp == 50)
                cost = 4;
        }
        return cost;
    }

    // calculate next target tile, movement step cost
    private void advanceTarget(int idx)
    {
        int nx = curX[idx];
        int ny = curY[idx];
        // Direction 0 moves down (y + 1), 1 left, 2 up and 3 right, matching the deltas used in
        // chooseAction.
        switch(direction[idx])
        {
        case 0:
            ny++;
            break;

        case 1:
            nx--;
            break;

        case 2:
            ny--;
            break;

        case 3:
            nx++;
            break;
        }
        // The per-update pixel step is the cost of the tile ahead, so cheaper tiles are crossed
        // more slowly; a cost of 0 blocks the move.
        stepSize[idx] = getTileWeight(nx, ny, occupantId(idx));
        int slotIdx;
        // Writes the entity's code on the target tile before it moves there, so other entities'
        // getTileWeight already sees that tile as taken.
        if(stepSize[idx] > 0 && (slotIdx = world.tileIndex(nx, ny, -1)) >= 0)
            GameCanvas.spriteType[slotIdx] = occupantId(idx);
    }

    // start rotation to face new direction (choose shorter CW/CCW)
    private boolean turnTo(int idx, byte newDir)
    {
        // Returns false, with nothing changed, when the entity already faces newDir or when newDir
        // is 4 or more; the caller then moves straight ahead instead of rotating.
        boolean turned = false;
        if(newDir != direction[idx] && newDir < 4)
        {
            turned = true;
            if(newDir > direction[idx])
            {
                // Compares the rising-index distance with the wrap-around distance; for example 0
                // to 1 gives 1 against 3, so mode 3 runs for 4 updates.
                if(newDir - direction[idx] < direction[idx] + 4 - newDir)
                {
                    moveDuration[idx] = (byte)((newDir - direction[idx]) << 2);
                    moveMode[idx] = 3;
                } else
                if(newDir - direction[idx] > direction[idx] + 4 - newDir)
                {
                    // For example 0 to 3 gives 3 against 1, so the turn runs in mode 2 for (0 + 4
                    // - 3) << 2 = 4 updates.
                    moveDuration[idx] = (byte)((direction[idx] + 4 - newDir) << 2);
                    moveMode[idx] = 2;
                } else
                {
                    // A half turn, such as 1 to 3, ties at 2 against 2; it takes 8 updates and
                    // picks either rotation at random.
                    moveDuration[idx] = (byte)((newDir - direction[idx]) << 2);
                    moveMode[idx] = (byte)(world.game.randomInt(2) != 1 ? 2 : 3);
                }
            } else
            if(direction[idx] - newDir < newDir + 4 - direction[idx])
            {
                moveDuration[idx] = (byte)((direction[idx] - newDir) << 2);
                moveMode[idx] = 2;
            } else
            if(direction[idx] - newDir > newDir + 4 - direction[idx])
            {
                moveDuration[idx] = (byte)((newDir + 4 - direction[idx]) << 2);
                moveMode[idx] = 3;
            } else
            {
                moveDuration[idx] = (byte)((direction[idx] - newDir) << 2);
                moveMode[idx] = (byte)(world.game.randomInt(2) != 1 ? 2 : 3);
            }
            // direction changes at once while frame catches up over moveDuration updates, and
            // advanceTarget, run when the rotation ends, already uses the new facing.
            direction[idx] = newDir;
        }
        return turned;
    }

    // try to find a path to the player when in range, set following state if found
    private boolean seekTarget(int idx)
    {
        // Both distances are squared, so bubbleSize is compared against squared tile distances.
        int playerDist = GameWorld.distanceSquared(curX[idx], curY[idx], world.player.tileX, world.player.tileY);
        int targetDist;
        // A path target closer than the player and within bubbleSize draws the entity to it before
        // the player.
        if(alarm != null && (targetDist = GameWorld.distanceSquared(curX[idx], curY[idx], alarm.tileX, alarm.tileY)) < playerDist && targetDist <= GameCanvas.instance.bubbleSize)
        {
            // A null result from findPath means no route, and the player check below still runs.
            actionQueues[idx] = world.findPath(curX[idx], curY[idx], alarm.tileX, alarm.tileY);
            if(actionQueues[idx] != null)
            {
                state[idx] = 5;
                timer[idx] = 0;
                return true;
            }
        }
        // The player is chased only within bubbleSize; beyond it the result is false and
        // actionQueues is left unchanged.
        if(playerDist > GameCanvas.instance.bubbleSize)
            return false;
        actionQueues[idx] = world.findPath(curX[idx], curY[idx], world.player.tileX, world.player.tileY);
        if(actionQueues[idx] != null)
        {
            state[idx] = 5;
            timer[idx] = 0;
        }
        return actionQueues[idx] != null;
    }

    // fire a shot projectile in current direction, start the cooldown
    private void fireShot(int idx)
    {
        // energy caps the shots per activation; once it reaches zero, chooseAction sends the
        // entity home to refill.
        if(energy[idx] > 0)
        {
            // The shot starts from the sprite's draw position plus a per-facing muzzle offset
            // taken from pairE/pairF.
            world.spawnShot(0, direction[idx], curX[idx] * 24 + offsetX[idx] + 1 + GameTables.pairE[direction[idx]], curY[idx] * 24 + offsetY[idx] + 2 + GameTables.pairF[direction[idx]], 1, true);
            cooldown[idx] = GameCanvas.instance.hitbox;
            energy[idx]--;
        }
    }

    // decide next action: return home, face a nearby unit of type 7, chase player, go to target, or random move
    private void chooseAction(int idx)
    {
        // shouldWander becomes true once any action has been chosen, which skips every later
        // branch; only if it stays false does the random wander run.
        moveMode[idx] = 0;
        boolean shouldWander = false;
        if(energy[idx] <= 0 && curX[idx] == tileX[idx] && curY[idx] == tileY[idx])
            energy[idx] = GameCanvas.instance.hitboxOffset;
        if(energy[idx] <= 0)
        {
            // With no energy left the entity paths back to its spawn tile, where the check above
            // refills it.
            actionQueues[idx] = world.findPath(curX[idx], curY[idx], tileX[idx], tileY[idx]);
            if(actionQueues[idx] != null)
            {
                state[idx] = 5;
                timer[idx] = 0;
                shouldWander = true;
            }
        }
        int nearTurret = -1;
        SpawnPoints turrets = null;
        // Takes the first untaken unit of type 7 whose 3 by 2 tile area is within ladderSpeed of
        // the entity.
        if(!shouldWander && energy[idx] > 0 && (turrets = (SpawnPoints)world.findUnitType(7)) != null && turrets.count > 0)
        {
            for(int i = 0; i < turrets.count; i++)
                if(turrets.taken[i] == 0 && GameWorld.isInRange(turrets.xs[i], turrets.ys[i], 3, 2, curX[idx], curY[idx], GameCanvas.instance.ladderSpeed))
                {
                    nearTurret = i;
                    break;
                }

        }
        if(!shouldWander && nearTurret >= 0 && energy[idx] > 0)
        {
            int turretX = turrets.xs[nearTurret];
            int turretY = turrets.ys[nearTurret];
            // When the entity shares a column with the unit, it faces up if it is below and within
            // bubbleLimit rows, or down otherwise if it is close enough; for example a unit at y 5
            // and an entity at y 9 with bubbleLimit 4 give 9 - 6 = 3 < 4, so it faces up and
            // attacks.
            if(curX[idx] >= turretX && curX[idx] < turretX + 3)
            {
                if(curY[idx] > turretY && curY[idx] - (turretY + 1) < GameCanvas.instance.bubbleLimit)
                {
                    if(direction[idx] != 2)
                        turnTo(idx, (byte)2);
                    state[idx] = 7;
                    shouldWander = true;
                } else
                if(turretY - curY[idx] < GameCanvas.instance.bubbleLimit)
                {
                    if(direction[idx] != 0)
                        turnTo(idx, (byte)0);
                    state[idx] = 7;
                    shouldWander = true;
                }
            }
        }
        if(!shouldWander && nearTurret >= 0 && energy[idx] > 0)
        {
            int turretX = turrets.xs[nearTurret];
            int turretY = turrets.ys[nearTurret];
            // When the entity shares a row with the unit, it faces left or right toward it in the
            // same way.
            if(curY[idx] >= turretY && curY[idx] < turretY + 2)
            {
                if(curX[idx] > turretX && curX[idx] - (turretX + 2) < GameCanvas.instance.bubbleLimit)
                {
                    if(direction[idx] != 1)
                        turnTo(idx, (byte)1);
                    state[idx] = 7;
                    shouldWander = true;
                } else
                if(turretX - curX[idx] < GameCanvas.instance.bubbleLimit)
                {
                    if(direction[idx] != 3)
                        turnTo(idx, (byte)3);
                    state[idx] = 7;
                    shouldWander = true;
                }
            }
        }
        // Chasing also needs the player's hidden flag to be 0.
        if(!shouldWander && energy[idx] > 0 && GameWorld.isWithinRange(curX[idx], curY[idx], world.player.tileX, world.player.tileY, GameCanvas.instance.bubbleSize) && world.player.hidden == 0)
            shouldWander = seekTarget(idx);
        // On success, pickRoutePoint is followed by a path to world.targetX and world.targetY.
        if(!shouldWander && energy[idx] > 0 && world.pickRoutePoint(-1))
        {
            actionQueues[idx] = world.findPath(curX[idx], curY[idx], world.targetX, world.targetY);
            if(actionQueues[idx] != null)
            {
                state[idx] = 5;
                timer[idx] = 0;
                shouldWander = true;
            }
        }
        if(!shouldWander)
        {
            int dir = world.game.randomInt(4);
            int deltaX = 0;
            int deltaY = 0;
            switch(dir)
            {
            case 0:
                deltaY = 1;
                break;

            case 1:
                deltaX = -1;
                break;

            case 2:
                deltaY = -1;
                break;

            case 3:
                deltaX = 1;
                break;
            }
            // Wander length is ropeSpeed plus a random amount below ropeLength - ropeSpeed, then
            // cut short at the first tile this occupant cannot enter.
            int range = GameCanvas.instance.ropeSpeed + world.game.randomInt(GameCanvas.instance.ropeLength - GameCanvas.instance.ropeSpeed);
            byte steps = 0;
            int checkX = curX[idx];
            int checkY = curY[idx];
            short terrain = occupantId(idx);
            // Uses world.getTileCost with the entity's own code, so tiles it already holds do not
            // stop the scan.
            for(int s = 0; s < range && world.getTileCost(checkX + deltaX, checkY + deltaY, terrain) > 0; s++)
            {
                checkX += deltaX;
                checkY += deltaY;
                steps++;
            }
            if(steps > 0)
            {
                byte qq[] = new byte[2];
                // Adding 16 sets the count flag that update reads; for example 4 steps to the
                // right are queued as {19, 4}.
                qq[0] = (byte)(dir + 16);
                qq[1] = steps;
                actionQueues[idx] = qq;
                state[idx] = 5;
                timer[idx] = 0;
                return;
            }
            // With no room to move, the entity idles for hatChance plus a random amount below
            // coinValue - hatChance updates before choosing again.
            state[idx] = 6;
            timer[idx] = (byte)(GameCanvas.instance.hatChance + world.game.randomInt(GameCanvas.instance.coinValue - GameCanvas.instance.hatChance));
        }
    }

    // remove the spawn point permanently
    private void clearTile(int idx)
    {
        // The spawn tile loses its marker and its coordinates become -1, so renderShadows skips it
        // and update no longer restores its marker.
        world.clearSprite(occupantId(idx + count));
        // (24 - width) / 2 centres the effect cell in the tile; for example a 16-pixel cell is
        // drawn 4 pixels in.
        world.spawnEffect(-1, (byte)1, tileX[idx] * 24 + (24 - world.game.bulletCellWidths[1]) / 2, tileY[idx] * 24 + (24 - world.game.bulletHeights[1]) / 2);
        tileX[idx] = -1;
        tileY[idx] = -1;
        mapSlot[idx] = -1;
    }

    // per-frame update: respawn, movement, AI, dying and firing
    public final void update()
    {
        for(int i = 0; i < count; i++)
        {
            // Dead entities (state 2) and those not yet activated (status other than 2) are
            // skipped entirely.
            if(state[i] != 2 && status[i] == 2)
            {
                if(state[i] == 4)
                {
                    // After the respawn wait, initEntity either places the entity or, if the
                    // player is still on the tile, restarts the wait.
                    if(--timer[i] <= 0)
                        initEntity(i);
                } else
                {
                    // While enemies are frozen, movement and decisions freeze, but the dying
                    // countdown and the cooldown below keep running.
                    if (world.freezeTimer <= 0) {
                        boolean moved = false;
                        // A new queue entry is read only when no rotation or linear move is
                        // running.
                        if (moveMode[i] == 0) {
                            if (actionQueues[i] != null && actionQueues[i].length > timer[i]) {
                                moved = true;
                                byte d = actionQueues[i][timer[i]++];
                                stepsLeft[i] = 1;
                                // high bit marks a direction followed by a step count
                                if ((d & 16) != 0) {
                                    d = (byte) (d & 15);
                                    // A flagged direction at the end of the queue moves one step.
                                    stepsLeft[i] = (byte) ((actionQueues[i].length > timer[i]) ? actionQueues[i][timer[i]++] : 1);
                                }
                                // When a turn is needed, advanceTarget is deferred until the
                                // rotation ends in modes 2 and 3 below; otherwise the next tile is
                                // reserved now.
                                if (!turnTo(i, d)) {
                                    advanceTarget(i);
                                    // A blocked tile or a zero step count drops the whole queue
                                    // and leaves moved false, so the decision code below runs in
                                    // this same update.
                                    if (stepsLeft[i] > 0 && stepSize[i] > 0) {
                                        moveMode[i] = 1;
                                    } else {
                                        moveMode[i] = 0;
                                        actionQueues[i] = null;
                                        stepsLeft[i] = 0;
                                        timer[i] = 0;
                                        moved = false;
                                    }
                                }
                            } else {
                                moved = false;
                            }
                        }
                        if (moveMode[i] == 1) {
                            moved = true;
                            short tx = occupantId(i);
                            if (direction[i] == 1) {
                                offsetX[i] -= stepSize[i];
                                // After a full tile is crossed, the old tile is released, the new
                                // one claimed and one step used; for example stepSize 5 from 0
                                // reaches -25, so curX drops by one and, if steps remain, offsetX
                                // becomes -1, carrying the extra pixel into the next tile.
                                if (offsetX[i] <= -24) {
                                    int _s;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = 0;
                                    }
                                    curX[i]--;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = tx;
                                    }
                                    stepsLeft[i]--;
                                    if (stepsLeft[i] <= 0) {
                                        moveMode[i] = 0; offsetX[i] = 0;
                                    } else {
                                        offsetX[i] += 24;
                                        stepSize[i] = getTileWeight(curX[i] - 1, curY[i], tx);
                                        if (stepSize[i] <= 0) {
                                            // A blocked next tile ends the queue and the remaining
                                            // steps here.
                                            actionQueues[i] = null; stepsLeft[i] = 0; moved = false;
                                        } else if ((_s = world.tileIndex(curX[i] - 1, curY[i], -1)) >= 0) {
                                            GameCanvas.spriteType[_s] = tx;
                                        }
                                    }
                                }
                            } else if (direction[i] == 3) {
                                offsetX[i] += stepSize[i];
                                if (offsetX[i] >= 24) {
                                    int _s;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = 0;
                                    }
                                    curX[i]++;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = tx;
                                    }
                                    stepsLeft[i]--;
                                    if (stepsLeft[i] <= 0) {
                                        moveMode[i] = 0; offsetX[i] = 0;
                                    } else {
                                        offsetX[i] -= 24;
                                        stepSize[i] = getTileWeight(curX[i] + 1, curY[i], tx);
                                        if (stepSize[i] <= 0) {
                                            actionQueues[i] = null; stepsLeft[i] = 0; moved = false;
                                        } else if ((_s = world.tileIndex(curX[i] + 1, curY[i], -1)) >= 0) {
                                            GameCanvas.spriteType[_s] = tx;
                                        }
                                    }
                                }
                            } else if (direction[i] == 2) {
                                offsetY[i] -= stepSize[i];
                                if (offsetY[i] <= -24) {
                                    int _s;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = 0;
                                    }
                                    curY[i]--;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = tx;
                                    }
                                    stepsLeft[i]--;
                                    if (stepsLeft[i] <= 0) {
                                        moveMode[i] = 0; offsetY[i] = 0;
                                    } else {
                                        offsetY[i] += 24;
                                        stepSize[i] = getTileWeight(curX[i], curY[i] - 1, tx);
                                        if (stepSize[i] <= 0) {
                                            actionQueues[i] = null; stepsLeft[i] = 0; moved = false;
                                        } else if ((_s = world.tileIndex(curX[i], curY[i] - 1, -1)) >= 0) {
                                            GameCanvas.spriteType[_s] = tx;
                                        }
                                    }
                                }
                            } else if (direction[i] == 0) {
                                offsetY[i] += stepSize[i];
                                if (offsetY[i] >= 24) {
                                    int _s;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = 0;
                                    }
                                    curY[i]++;
                                    if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                        GameCanvas.spriteType[_s] = tx;
                                    }
                                    stepsLeft[i]--;
                                    if (stepsLeft[i] <= 0) {
                                        moveMode[i] = 0; offsetY[i] = 0;
                                    } else {
                                        offsetY[i] -= 24;
                                        stepSize[i] = getTileWeight(curX[i], curY[i] + 1, tx);
                                        if (stepSize[i] <= 0) {
                                            actionQueues[i] = null; stepsLeft[i] = 0; moved = false;
                                        } else if ((_s = world.tileIndex(curX[i], curY[i] + 1, -1)) >= 0) {
                                            GameCanvas.spriteType[_s] = tx;
                                        }
                                    }
                                }
                            }
                        } else if (moveMode[i] == 2) {
                            moved = true;
                            // Mode 2 steps the frame down and wraps it into 0..15; mode 3 below
                            // steps it up.
                            if (--frame[i] < 0) frame[i] = frame[i] + 16;
                            // Once the rotation finishes, the entity reserves the tile ahead and
                            // starts moving if steps remain.
                            if (--moveDuration[i] <= 0) {
                                advanceTarget(i);
                                if (stepsLeft[i] > 0 && stepSize[i] > 0) {
                                    moveMode[i] = 1;
                                } else {
                                    moveMode[i] = 0; actionQueues[i] = null; stepsLeft[i] = 0; moved = false;
                                }
                            }
                        } else if (moveMode[i] == 3) {
                            moved = true;
                            if (++frame[i] >= 16) frame[i] = frame[i] - 16;
                            if (--moveDuration[i] <= 0) {
                                advanceTarget(i);
                                if (stepsLeft[i] > 0 && stepSize[i] > 0) {
                                    moveMode[i] = 1;
                                } else {
                                    moveMode[i] = 0; actionQueues[i] = null; stepsLeft[i] = 0; moved = false;
                                }
                            }
                        }
                        if (!moved) {
                            // An entity that is not moving calls clearSprite with its own code and
                            // then marks only its current tile again.
                            world.clearSprite(occupantId(i));
                            int _s;
                            if ((_s = world.tileIndex(curX[i], curY[i], -1)) >= 0) {
                                GameCanvas.spriteType[_s] = occupantId(i);
                            }
                        }
                        if (!moved && state[i] != 2) {
                            // Hidden and idle entities count down timer before choosing a new
                            // action.
                            if (state[i] == 3 || state[i] == 6) {
                                if (--timer[i] <= 0) chooseAction(i);
                            } else if (state[i] == 7) {
                                // An attacking entity fires whenever its cooldown allows, and
                                // chooses a new action once its energy runs out.
                                if (cooldown[i] <= 0) {
                                    fireShot(i);
                                    if (energy[i] <= 0) chooseAction(i);
                                }
                            } else if (state[i] != 0) {
                                // Any other state, such as state 5 after its queue is used up,
                                // chooses a new action at once; dying entities (state 0) are left
                                // alone.
                                chooseAction(i);
                            }
                        }
                    }

                    if (state[i] != 2) {
                        if (state[i] == 0) {
                            // The dying animation lasts until timer passes 90; then the entity
                            // loses a life and either respawns through initEntity or, with no
                            // lives left, loses its spawn point and becomes dead.
                            if(++timer[i] > 90)
                            {
                                world.spawnEffect(-1, (byte)1, curX[i] * 24 + (24 - world.game.bulletCellWidths[1]) / 2, curY[i] * 24 + (24 - world.game.bulletHeights[1]) / 2);
                                world.clearSprite(occupantId(i));
                                if(lives[i] > 0)
                                    lives[i]--;
                                if(lives[i] > 0)
                                    initEntity(i);
                                else
                                {
                                    clearTile(i);
                                    state[i] = 2;
                                }
                                // Each completed death is counted and reported to world.units and
                                // through sendEvent with the remaining lives.
                                killCount++;
                                world.units.addSlot(typeId, i, lives[i], curX[i], curY[i]);
                                world.sendEvent((byte)6, typeId, i, lives[i], 0);
                            }
                        } else
                        if(world.freezeTimer <= 0 && cooldown[i] <= 0 && (moveMode[i] == 1 || moveMode[i] == 0) && inLineOfFire(i, direction[i]))
                            fireShot(i);
                    }
                    // Restores the spawn marker once nothing occupies that tile.
                    if(mapSlot[i] >= 0 && GameCanvas.spriteType[mapSlot[i]] == 0)
                        GameCanvas.spriteType[mapSlot[i]] = occupantId(i + count);
                    // The cooldown keeps counting down during freeze.
                    if(cooldown[i] > 0)
                        cooldown[i]--;
                }
            }
        }

    }

    // apply damage to one side of an entity, or to a spawn point when the index is >= count
    public final int applyHit(int shooter, int x, int y, int type)
    {
        // Returns -1 for an ignored hit and 1 for a handled one; with type 1, only a dying entity
        // accepts the hit.
        if(type == 1 && shooter >= 0 && shooter < count && state[shooter] != 0)
            return -1;
        if(shooter < 0)
            return -1;
        // An index of count or more hits the spawn point of entity shooter - count, costing it a
        // life; at zero lives the spawn point is removed.
        if(shooter >= count)
        {
            if(state[shooter - count] == 2)
                return -1;
            if(lives[shooter - count] > 0)
                lives[shooter - count]--;
            if(lives[shooter - count] <= 0)
            {
                clearTile(shooter - count);
                world.sendEvent((byte)6, typeId, shooter, 0, 0);
            }
        } else
        {
            if(state[shooter] == 2)
                return -1;
            // A hit on an entity that is already dying is accepted without further effect.
            if(state[shooter] == 0)
                return 1;
            int side;
            // x % 4 minus the facing gives the side relative to the entity, wrapped once; for
            // example x 1 facing 3 gives -2 + 4 = 2. Results still outside 0..3 are ignored below.
            if((side = x % 4 - direction[shooter]) < 0)
                side += 4;
            int base = shooter << 2;
            if(side >= 0 && side < 4)
            {
                int slot;
                // y is subtracted from that side's health, and only going below zero starts dying,
                // so a side at exactly 0 survives with its bar hidden.
                sideHealth[slot = base + side] -= y;
                if(sideHealth[slot] < 0)
                {
                    sideHealth[slot] = 0;
                    state[shooter] = 0;
                    timer[shooter] = 0;
                    actionQueues[shooter] = null;
                    stepsLeft[shooter] = 0;
                } else
                {
                    // A hit that does not kill makes the entity look for a path toward the alarm
                    // point or the player.
                    seekTarget(shooter);
                }
                // For example, with lootRate 10 and 6 health left, the bar shows 5 * 6 / 10 = 3.
                sideBars[slot] = (byte)(5 * sideHealth[slot] / GameCanvas.instance.lootRate);
            }
        }
        return 1;
    }

    // draw the entity sprite with its side health bars
    public final void render()
    {
        int ptr = 0;
        for(int i = 0; i < count; i++)
        {
            // ny holds the screen X; the +1 and +2 offsets match getPixelX and getPixelY.
            int ny = curX[i] * 24 + offsetX[i] + 1 - world.cameraX;
            int screenY = curY[i] * 24 + offsetY[i] + 2 - world.cameraY;
            if(state[i] != 3 && state[i] != 2 && status[i] == 2)
            {
                if(ny + cellWidth > 0 && world.viewWidth > ny && screenY + cellHeight > 0 && world.viewHeight > screenY)
                {
                    world.graphics.setClip(ny, screenY, cellWidth, cellHeight);
                    // The clip shows one cell of the strip, and shifting the image left by frame *
                    // cellWidth selects the cell.
                    world.graphics.drawImage(spriteSheet, ny - frame[i] * cellWidth, screenY, 0);
                    int d = direction[i];
                    // The bar drawn at screen position d belongs to relative side q, starting at
                    // the facing and wrapping past 3, so the bars turn with the sprite.
                    for(int q = 0; q < 4; q++)
                    {
                        int health;
                        if(sideBars[(health = ptr + q)] > 0)
                        {
                            int pair = d + d;
                            world.graphics.setClip(ny + GameTables.offsetC[pair], screenY + GameTables.offsetC[pair + 1], world.game.hpCellWidths[d], world.game.hpHeights[d]);
                            // The bar image is a strip of five levels, and sideBars - 1 selects
                            // the cell, with 5 being the last.
                            world.graphics.drawImage(world.game.hpFrames[d], ny + GameTables.offsetC[pair] - world.game.hpCellWidths[d] * (sideBars[health] - 1), screenY + GameTables.offsetC[pair + 1], 0);
                        }
                        if(++d >= 4)
                            d -= 4;
                    }

                    if(state[i] == 0)
                    {
                        // The dying overlay shows cell 0 or 1 for the first six updates, then
                        // cycles through cells 2, 3 and 4, each held for three updates; for
                        // example timer 10 gives 10 / 3 % 3 + 2 = 2.
                        int cp = timer[i] < 6 ? timer[i] / 3 : timer[i] / 3 % 3 + 2;
                        int dx = curX[i] * 24 + offsetX[i] - world.cameraX;
                        int dy = curY[i] * 24 + offsetY[i] - 12 - world.cameraY;
                        world.graphics.setClip(dx, dy, world.game.digitCellWidth, world.game.digitHeight);
                        world.graphics.drawImage(world.game.digitImage, dx - cp * world.game.digitCellWidth, dy, 0);
                    } else
                    if(world.freezeTimer > 0)
                        world.drawFrozen(curX[i] * 24 + offsetX[i] - world.cameraX, curY[i] * 24 + offsetY[i] - world.cameraY, 0, 0, world.viewWidth, world.viewHeight);
                } else
                {
                    // Off-screen entities are reported through addMarker at their world-space
                    // centre instead of being drawn.
                    world.addMarker(ny + cellWidth / 2 + world.cameraX, screenY + cellHeight / 2 + world.cameraY, (byte)2);
                }
            }
            ptr += 4;
        }

    }

    // draw the markers of the remaining spawn points
    public final void renderShadows()
    {
        // One full-view clip covers every marker, since this pass draws whole images only.
        world.graphics.setClip(0, 0, world.viewWidth, world.viewHeight);
        for(int i = 0; i < count; i++)
        {
            // A marker is drawn only for an activated, non-dead entity whose spawn tile has not
            // been removed by clearTile.
            if(state[i] != 2 && tileX[i] >= 0 && tileY[i] >= 0 && status[i] == 2)
            {
                int dx = tileX[i] * 24 - 1 - world.cameraX;
                int dy = tileY[i] * 24 - 4 - world.cameraY;
                if(dx + world.game.starWidth > 0 && world.viewWidth > dx && dy + world.game.starHeight > 0 && world.viewHeight > dy)
                    world.graphics.drawImage(world.game.starImage, dx, dy, 0);
            }
        }

    }
}
