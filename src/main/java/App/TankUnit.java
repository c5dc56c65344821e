/*
 * Runs a group of enemy tanks kept in parallel arrays indexed by tank, each tied to a home depot
 * tile on the shared map. load reads the home tiles, lives and trigger bytes; handleEvent and
 * activate start a tank, and respawn places it at home. Each frame, update walks routes at 24
 * pixels per tile, rotates the sprite through turns, fires, and lets think choose to go home for
 * ammo, chase the player or a decoy, attack a SpawnPoints target, or wander. Tanks and depots
 * claim map cells in GameCanvas.spriteType with cellCode(idx) and cellCode(count + idx), and
 * getTileCost reads these claims to block movement.
 */
package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The per-tank arrays are allocated by load, used by update and render, and released by reset.
 * Index idx is a tank, and count + idx is that tank's depot wherever a code or hit index is built.
 */
public final class TankUnit extends Actor {

    private int                   tileWidth;
    private int                   tileHeight;
    private Image                 sprite;
    /**
     * Unit type id that load passes to findUnitType to get the SpawnPoints group that think
     * attacks.
     */
    private final int             TARGET_TYPE               = 7;
    /**
     * State values kept in state[]. ST_TANK_DIE is the timed wreck phase, ST_DESTROYED is final,
     * and ST_RESPAWN and ST_STAY wait on timer before think runs. ST_RESPAWN_WAIT retries respawn,
     * ST_MOVE follows route, and ST_ATTACK fires in place.
     */
    private final byte            ST_TANK_DIE               = 0;
    private final byte            ST_DEPOT_DIE              = 1;
    private final byte            ST_DESTROYED              = 2;
    private final byte            ST_RESPAWN                = 3;
    private final byte            ST_RESPAWN_WAIT           = 4;
    private final byte            ST_MOVE                   = 5;
    private final byte            ST_STAY                   = 6;
    private final byte            ST_ATTACK                 = 7;
    /**
     * Current tile of each tank. load makes these the same arrays as Actor's xs and ys, so
     * base-class code sees the live positions.
     */
    private int[]                 curX;
    private int[]                 curY;
    /**
     * Activation flag, shared with Actor as status. load sets 1 (placed, waiting for a trigger),
     * and every per-frame method acts only on tanks whose value is 2.
     */
    private byte[]                active;
    /**
     * Five trigger bytes per tank, read at offset idx * 5 and shared with Actor as triggers.
     */
    private byte[]                spawnData;
    /**
     * Remaining lives. A tank's wreck and a hit on its depot both take one, and at zero the depot
     * is removed.
     */
    private byte[]                lives;
    private byte[]                direction;
    /**
     * Tiles still to cross in the current straight run. Plain route entries give 1, and entries
     * flagged with 0x10 give the count that follows them.
     */
    private byte[]                stepsLeft;
    /**
     * 0 means ready for the next route entry, 1 means sliding between tiles, and 2 and 3 mean
     * rotating the sprite with frame decreasing or increasing.
     */
    private byte[]                moveMode;
    /**
     * Frames of rotation left in a turn, four per quarter turn.
     */
    private byte[]                moveTicks;
    private byte[]                state;
    /**
     * Counts down the ST_RESPAWN, ST_STAY and ST_RESPAWN_WAIT waits and counts up through
     * ST_TANK_DIE. In ST_MOVE it is the read index into route.
     */
    private byte[]                timer;
    /**
     * Home (depot) tile. After the depot is destroyed it is -1, which hides the marker in
     * renderShadows.
     */
    private byte[]                tileX;
    private byte[]                tileY;
    /**
     * Route bytes: each byte is a direction 0 to 3, or direction + 16 followed by a step count.
     * The route comes from findPath or is built by think, and is set to null when movement stops
     * or is blocked.
     */
    private byte[][]              route;
    /**
     * Chosen index into targets, or -1 when none is picked.
     */
    private byte[]                targetIndex;
    private byte[]                fireCooldown;
    private byte[]                ammo;
    /**
     * Sprite column 0 to 15, four per facing, so facing d rests on frame d * 4.
     */
    private int[]                 frame;
    /**
     * Pixel offset from the current tile while sliding, kept within about one tile (24 pixels)
     * either way.
     */
    private int[]                 offsetX;
    private int[]                 offsetY;
    /**
     * Pixels moved per frame toward the next tile, taken from getTileCost. Zero means blocked.
     */
    private int[]                 stepSize;
    /**
     * Map cell index of the home tile, or -1 when it is off the map or the depot is gone.
     */
    private int[]                 mapSlot;
    /**
     * Health of the four sides of each tank, stored at idx * 4 plus the side relative to its
     * facing.
     */
    private byte[]                partHealth;
    /**
     * Health shown per side on a 0 to 5 scale, recomputed whenever partHealth changes.
     */
    private byte[]                partDisplay;
    private int                   halfWidth;
    private int                   halfHeight;
    private SpawnPoints           targets;
    /**
     * Length of the wreck phase in frames before the tank respawns or is destroyed. It is compared
     * with the byte timer, so it must stay below 128.
     */
    private final int             DIE_FRAMES                = 90;

    public TankUnit( GameWorld world ) {
        super( world );
        this.typeId = 5;
        this.priorityA = 1;
        this.priorityB = 50;
        // Tank frames sit side by side in one image strip, one cell per frame; render clips to a
        // single cell.
        this.sprite = world.game.keysImage;
        this.tileWidth = world.game.keysCellWidth;
        this.tileHeight = world.game.keysHeight;
        this.halfWidth = this.tileWidth / 2;
        this.halfHeight = this.tileHeight / 2;
        this.width = this.tileWidth;
        this.height = this.tileHeight;
    }


    /**
     * Returns false when the base load fails or the stream ends early. The arrays are still
     * allocated on a short read, and later tanks keep their zero defaults.
     */
    public final boolean load( DataInputStream in ) {
        boolean result;
        // With no tanks nothing is allocated, but the targets lookup below still runs.
        if ( ( result = super.load( in ) ) && this.count > 0 ) {
            this.xs = this.curX = new int[this.count];
            this.ys = this.curY = new int[this.count];
            this.status = this.active = new byte[this.count];
            this.triggers = this.spawnData = new byte[this.count * 5];
            this.lives = new byte[this.count];
            this.tileX = new byte[this.count];
            this.tileY = new byte[this.count];
            this.targetIndex = new byte[this.count];
            this.fireCooldown = new byte[this.count];
            this.ammo = new byte[this.count];
            this.route = new byte[this.count][];
            this.state = new byte[this.count];
            this.timer = new byte[this.count];
            this.direction = new byte[this.count];
            this.stepsLeft = new byte[this.count];
            this.moveMode = new byte[this.count];
            this.moveTicks = new byte[this.count];
            this.frame = new int[this.count];
            this.offsetX = new int[this.count];
            this.offsetY = new int[this.count];
            this.stepSize = new int[this.count];
            this.partHealth = new byte[this.count << 2];
            this.partDisplay = new byte[this.count << 2];
            this.mapSlot = new int[this.count];
            int bytesPos = 0;
            int i = 0;
            try {
                while ( i < this.count ) {
                    // Each tank record is three unsigned bytes (home x, home y, lives) followed by
                    // five trigger bytes. Values above 127 turn negative when stored as byte.
                    this.tileX[i] = (byte) in.readUnsignedByte();
                    this.tileY[i] = (byte) in.readUnsignedByte();
                    this.lives[i] = (byte) in.readUnsignedByte();
                    // A lives byte of 0, or one of 128 to 255 that the cast made negative, becomes
                    // 1. For example, 200 is stored as -56 and then set to 1.
                    if ( this.lives[i] <= 0 ) {
                        this.lives[i] = 1;
                    }
                    // Every tank starts placed but inactive, waiting for handleEvent to match its
                    // trigger.
                    this.active[i] = 1;
                    for ( int j = 0; j < 5; j++ ) {
                        this.spawnData[bytesPos++] = in.readByte();
                    }
                    // The home tile's map slot, or -1 when off the map; update and activate write
                    // the depot marker into it.
                    this.mapSlot[i] = this.world.tileIndex( this.tileX[i], this.tileY[i], -1 );
                    i++;
                }
            } catch ( Exception ex ) {
                result = false;
            }
        }
        // Looked up even when the load fails. The cast expects type 7 to be a SpawnPoints, and
        // null leaves think without targets.
        this.targets = (SpawnPoints) this.world.findUnitType( this.TARGET_TYPE );
        return result;
    }


    /**
     * spawnData is walked at stride 5 alongside the unit index; the first event byte is checked
     * here before the fuller match.
     */
    public final void handleEvent( byte[] event ) {
        int index = 0;
        // Only tanks still waiting (active == 1) can be triggered, so a tank that is already
        // active ignores repeated events.
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.active[i] == 1 && event[0] == this.spawnData[index]
                    && this.isTriggered( event, index ) )
            {
                this.activate( i );
            }
            index += 5;
        }
    }


    /**
     * The depot code is written first, so the home cell is marked even when respawn only schedules
     * a retry because the player stands there.
     */
    public final void activate( int idx ) {
        super.activate( idx );
        if ( this.mapSlot[idx] >= 0 ) {
            GameCanvas.spriteType[this.mapSlot[idx]] = this.tileCostOf( this.count + idx );
        }
        this.respawn( idx );
    }


    /**
     * A tank in ST_RESPAWN_WAIT still counts as alive here, but one in ST_RESPAWN or wrecking does
     * not.
     */
    public final boolean isAlive( int idx ) {
        if ( idx < 0 || idx >= this.count ) {
            return false;
        }
        if ( this.state[idx] != this.ST_TANK_DIE && this.state[idx] != this.ST_DESTROYED
                && this.state[idx] != this.ST_RESPAWN && this.active[idx] == 2 )
        {
            return true;
        }
        return false;
    }


    /**
     * Counts every tank except the ones that are both active and destroyed, so tanks still waiting
     * for their trigger are included.
     */
    public final int countActive() {
        int n = 0;
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.active[i] != 2 || this.state[i] != this.ST_DESTROYED ) {
                n++;
            }
        }
        return n;
    }


    /**
     * Pixel centre of the tank: tile * 24 plus the slide offset, minus the 3-pixel draw inset,
     * plus half the cell. For example, with curX 2, offsetX 0 and a 30-pixel cell, the result is
     * 48 - 3 + 15 = 60.
     */
    public final int getPixelX( int idx ) {
        if ( idx < 0 || idx >= this.count || this.active[idx] != 2 ) {
            return -1;
        }
        return this.curX[idx] * 24 + this.offsetX[idx] - 3 + this.halfWidth;
    }


    public final int getPixelY( int idx ) {
        if ( idx < 0 || idx >= this.count || this.active[idx] != 2 ) {
            return -1;
        }
        return this.curY[idx] * 24 + this.offsetY[idx] - 3 + this.halfHeight;
    }


    /**
     * The map code a unit stamps into GameCanvas.spriteType; callers pass count + idx to get the
     * depot's code.
     */
    private short tileCostOf( int idx ) {
        return this.cellCode( idx );
    }


    /**
     * After this the per-tank arrays are null, so update, render and think must not run again
     * until load rebuilds them.
     */
    public final void reset() {
        super.reset();
        this.lives = null;
        this.tileX = null;
        this.tileY = null;
        this.targetIndex = null;
        this.fireCooldown = null;
        this.ammo = null;
        this.route = null;
        this.state = null;
        this.timer = null;
        this.direction = null;
        this.stepsLeft = null;
        this.moveMode = null;
        this.moveTicks = null;
        this.frame = null;
        this.offsetX = null;
        this.offsetY = null;
        this.stepSize = null;
        this.partHealth = null;
        this.partDisplay = null;
        this.targets = null;
    }


    public final void unload() {
        super.unload();
        this.sprite = null;
    }


    /**
     * A tank whose home tile is under the player waits 20 frames and tries again, rather than
     * being placed on the player.
     */
    private void respawn( int idx ) {
        if ( this.tileX[idx] == this.world.player.tileX
                && this.tileY[idx] == this.world.player.tileY )
        {
            this.state[idx] = this.ST_RESPAWN_WAIT;
            this.timer[idx] = 20;
            return;
        }
        this.state[idx] = this.ST_RESPAWN;
        // The first think comes after a random delay drawn from enemyHp, so tanks that respawn
        // together do not act on the same frame.
        this.timer[idx] = (byte) this.world.game
                .randomInt( GameCanvas.instance.enemyHp );
        this.curX[idx] = this.tileX[idx];
        this.curY[idx] = this.tileY[idx];
        this.direction[idx] = (byte) this.world.game.randomInt( 4 );
        // The sprite frame must match the facing (four frames per facing), or the first turn
        // animation would start from the wrong column.
        this.frame[idx] = this.direction[idx] << 2;
        this.stepsLeft[idx] = 0;
        this.moveMode[idx] = 0;
        // Ammo is refilled on every respawn. think also refills it when the tank returns to its
        // home tile empty.
        this.ammo[idx] = GameCanvas.instance.stunTime;
        this.offsetX[idx] = 0;
        this.offsetY[idx] = 0;
        this.stepSize[idx] = 0;
        this.fireCooldown[idx] = 0;
        this.targetIndex[idx] = -1;
        int base = idx << 2;
        int i = 0;
        while ( i < 4 ) {
            // All four sides return to full health, so each partDisplay becomes 5 * h / h = 5.
            this.partHealth[base + i] = GameCanvas.instance.reloadTime;
            this.partDisplay[base + i] = (byte) ( 5 * this.partHealth[base + i]
                    / GameCanvas.instance.reloadTime );
            i++;
        }
        int slot;
        // The tank claims its current cell at once, so other movers see it as blocked even before
        // it moves.
        if ( ( slot = this.world.tileIndex( this.curX[idx], this.curY[idx], -1 ) ) >= 0 ) {
            GameCanvas.spriteType[slot] = this.tileCostOf( idx );
        }
    }


    /**
     * Speed in pixels per frame for entering a tile: 0 (blocked) when off the map or held by
     * something other than this unit or its own depot (ownType + count), else taken from the
     * ground type, with ground 50 costing 4.
     */
    private int getTileCost( int tx, int ty, short ownType ) {
        int cost = 0;
        if ( tx >= 0 && tx < this.world.mapWidth && ty >= 0
                && ty < this.world.mapHeight )
        {
            // Row-major cell index. For example, (3, 2) on a 20-wide map is cell 43.
            int pos = tx + ty * this.world.mapWidth;
            if ( GameCanvas.spriteType[pos] == ownType || GameCanvas.spriteType[pos] == 0
                    || GameCanvas.spriteType[pos] == ownType + this.count ) {
                byte ground;
                // Only ground types 0 to 10 index the speed table, and ground 50 is forced to 4.
                // Any other ground type leaves the cost at 0, which blocks the move.
                if ( ( ground = GameCanvas.spriteState[pos] ) >= 0 && ground <= 10 ) {
                    cost = GameTables.rewardB[ground];
                }
                if ( ground == 50 ) {
                    cost = 4;
                }
            }
        }
        return cost;
    }


    /**
     * Directions are 0 down, 1 left, 2 up and 3 right. The tank claims the cell ahead as soon as
     * it can enter it, so while sliding it holds both cells against other movers.
     */
    private void advanceStep( int idx ) {
        int tx = this.curX[idx];
        int ty = this.curY[idx];
        switch ( this.direction[idx] ) {
            case 1:
                tx--;
                break;
            case 2:
                ty--;
                break;
            case 3:
                tx++;
                break;
            case 0:
                ty++;
        }
        // A stepSize of 0 tells the callers to drop the route instead of starting a slide.
        this.stepSize[idx] = this.getTileCost( tx, ty, this.tileCostOf( idx ) );
        int slot;
        if ( this.stepSize[idx] > 0
                && ( slot = this.world.tileIndex( tx, ty, -1 ) ) >= 0 )
        {
            GameCanvas.spriteType[slot] = this.tileCostOf( idx );
        }
    }


    /**
     * Picks the shorter way round the four facings and animates it one sprite frame per tick.
     * Direction changes at once, and frame catches up. Returns false when already facing dir, so
     * the caller can step straight away.
     */
    private boolean turn( int idx, byte dir ) {
        boolean turning = false;
        if ( dir != this.direction[idx] && dir < 4 ) {
            turning = true;
            if ( dir > this.direction[idx] ) {
                // Example: facing 0 and turning to 3, the gap is 3 one way and 1 the other, so
                // moveTicks becomes 4 and mode 2 counts frame down 0, 15, 14, 13, 12, which is
                // facing 3's column.
                if ( dir - this.direction[idx] < this.direction[idx] + 4 - dir ) {
                    this.moveTicks[idx] = (byte) ( dir - this.direction[idx] << 2 );
                    this.moveMode[idx] = 3;
                } else if ( dir - this.direction[idx] > this.direction[idx]
                        + 4 - dir ) {
                    this.moveTicks[idx] = (byte) ( this.direction[idx] + 4
                            - dir << 2 );
                    this.moveMode[idx] = 2;
                } else {
                    // A half turn (difference of 2) is the same length either way, so the
                    // direction of rotation is chosen at random.
                    this.moveTicks[idx] = (byte) ( dir - this.direction[idx] << 2 );
                    this.moveMode[idx] = (byte) ( this.world.game
                            .randomInt( 2 ) == 1 ? 3 : 2 );
                }
            } else if ( this.direction[idx] - dir < dir + 4
                    - this.direction[idx] )
            {
                this.moveTicks[idx] = (byte) ( this.direction[idx] - dir << 2 );
                this.moveMode[idx] = 2;
            } else if ( this.direction[idx] - dir > dir + 4
                    - this.direction[idx] )
            {
                this.moveTicks[idx] = (byte) ( dir + 4 - this.direction[idx]
                        << 2 );
                this.moveMode[idx] = 3;
            } else {
                this.moveTicks[idx] = (byte) ( this.direction[idx] - dir << 2 );
                this.moveMode[idx] = (byte) ( this.world.game
                        .randomInt( 2 ) == 1 ? 3 : 2 );
            }
            this.direction[idx] = dir;
        }
        return turning;
    }


    /**
     * Distances are squared and compared directly with bossHp, so bossHp is a squared tile radius.
     * Returns true only when findPath gives a route, which then starts ST_MOVE from index 0.
     */
    private boolean planRoute( int idx ) {
        int distToPlayer = GameWorld.distanceSquared( this.curX[idx], this.curY[idx],
                this.world.player.tileX, this.world.player.tileY );
        int distToDecoy;
        // A nearer decoy within range draws the unit to it before the player.
        if ( this.alarm != null
                && ( distToDecoy = GameWorld.distanceSquared( this.curX[idx], this.curY[idx],
                        this.alarm.tileX, this.alarm.tileY ) ) < distToPlayer
                && distToDecoy <= GameCanvas.instance.bossHp )
        {
            this.route[idx] = this.world.findPath( this.curX[idx],
                    this.curY[idx], this.alarm.tileX,
                    this.alarm.tileY );
            if ( this.route[idx] != null ) {
                this.state[idx] = this.ST_MOVE;
                this.timer[idx] = 0;
                return true;
            }
        }
        // Out of range: no chase, and the current route and state are left as they are.
        if ( distToPlayer > GameCanvas.instance.bossHp ) {
            return false;
        }
        this.route[idx] = this.world.findPath( this.curX[idx], this.curY[idx],
                this.world.player.tileX, this.world.player.tileY );
        if ( this.route[idx] != null ) {
            this.state[idx] = this.ST_MOVE;
            this.timer[idx] = 0;
        }
        if ( this.route[idx] != null ) {
            return true;
        }
        return false;
    }


    /**
     * A shot needs ammo, spends one and starts the cooldown.
     */
    private void fire( int idx ) {
        if ( this.ammo[idx] > 0 ) {
            // The shot starts at the tank's drawn corner plus a per-facing muzzle offset from
            // pairE and pairF, and travels in the tank's facing.
            this.world
                    .spawnShot(
                            3,
                            this.direction[idx],
                            this.curX[idx]
                                    * 24
                                    + this.offsetX[idx]
                                    - 3
                                    + GameTables.pairE[this.direction[idx]],
                            this.curY[idx]
                                    * 24
                                    + this.offsetY[idx]
                                    - 3
                                    + GameTables.pairF[this.direction[idx]], 1,
                            true );
            this.fireCooldown[idx] = GameCanvas.instance.turnRate;
            this.ammo[idx]--;
        }
    }


    /**
     * Decides the next action in priority order, and each step runs only if no earlier one set
     * acted. The order is: go home when out of ammo; chase when there is no target or the player
     * is within range; attack a target in line; move to the target's rally point; chase; otherwise
     * wander or wait. Each route it starts resets timer to 0 as the route index.
     */
    private void think( int idx ) {
        this.moveMode[idx] = 0;
        boolean acted = false;
        // Reaching home with no ammo refills it, so the tank can act normally again on this same
        // call.
        if ( this.ammo[idx] <= 0 && this.curX[idx] == this.tileX[idx]
                && this.curY[idx] == this.tileY[idx] )
        {
            this.ammo[idx] = GameCanvas.instance.stunTime;
        }
        if ( this.ammo[idx] <= 0 ) {
            this.route[idx] = this.world.findPath( this.curX[idx], this.curY[idx],
                    this.tileX[idx], this.tileY[idx] );
            if ( this.route[idx] != null ) {
                this.state[idx] = this.ST_MOVE;
                this.timer[idx] = 0;
                acted = true;
            }
        }
        // A target is picked once, at random among valid SpawnPoints, and kept until respawn
        // resets it to -1.
        if ( this.targetIndex[idx] == -1 ) {
            int[] indices;
            this.targetIndex[idx] = this.targets != null && this.targets.count > 0
                    && ( indices = this.targets.validIndices() ) != null
                    && indices.length > 0 ? (byte) indices[this.world.game.randomInt( indices.length )]
                    : (byte) -1;
        }
        // The player is chased first only while not hidden, and only if no target was chosen or
        // the player is within bossHp.
        if ( !acted && this.ammo[idx] > 0
                && ( this.targetIndex[idx] == -1 || GameWorld
                        .isWithinRange( this.curX[idx], this.curY[idx],
                                this.world.player.tileX, this.world.player.tileY,
                                GameCanvas.instance.bossHp ) )
                && this.world.player.hidden == 0 )
        {
            acted = this.planRoute( idx );
        }
        if ( !acted && this.ammo[idx] > 0 && this.targetIndex[idx] >= 0 ) {
            int tx = this.targets.xs[this.targetIndex[idx]];
            int ty = this.targets.ys[this.targetIndex[idx]];
            // The target covers 3 columns and 2 rows. A tank within those columns faces up (2)
            // when below the target and within hitStunFrames rows of it. Otherwise, when ty - curY
            // is under hitStunFrames, it faces down (0), then sets ST_ATTACK and fires in place.
            if ( this.curX[idx] >= tx && this.curX[idx] < tx + 3 ) {
                if ( this.curY[idx] > ty && this.curY[idx] - ( ty + 1 ) < GameCanvas.instance.hitStunFrames ) {
                    if ( this.direction[idx] != 2 ) {
                        this.turn( idx, (byte) 2 );
                    }
                    this.state[idx] = this.ST_ATTACK;
                    acted = true;
                } else if ( ty - this.curY[idx] < GameCanvas.instance.hitStunFrames ) {
                    if ( this.direction[idx] != 0 ) {
                        this.turn( idx, (byte) 0 );
                    }
                    this.state[idx] = this.ST_ATTACK;
                    acted = true;
                }
            }
        }
        if ( !acted && this.ammo[idx] > 0 && this.targetIndex[idx] >= 0 ) {
            int tx = this.targets.xs[this.targetIndex[idx]];
            int ty = this.targets.ys[this.targetIndex[idx]];
            // Same test across rows: within the target's two rows, a tank to the right within
            // range faces left (1); otherwise, when tx - curX is under hitStunFrames, it faces
            // right (3).
            if ( this.curY[idx] >= ty && this.curY[idx] < ty + 2 ) {
                if ( this.curX[idx] > tx && this.curX[idx] - ( tx + 2 ) < GameCanvas.instance.hitStunFrames ) {
                    if ( this.direction[idx] != 1 ) {
                        this.turn( idx, (byte) 1 );
                    }
                    this.state[idx] = this.ST_ATTACK;
                    acted = true;
                } else if ( tx - this.curX[idx] < GameCanvas.instance.hitStunFrames ) {
                    if ( this.direction[idx] != 3 ) {
                        this.turn( idx, (byte) 3 );
                    }
                    this.state[idx] = this.ST_ATTACK;
                    acted = true;
                }
            }
        }
        if ( !acted && this.ammo[idx] > 0 && this.targetIndex[idx] >= 0 ) {
            // Not in line, so the tank claims its target and heads for the shared rally point that
            // SpawnPoints publishes. Negative coordinates mean there is no rally point.
            this.targets.claim( this.targetIndex[idx] );
            if ( SpawnPoints.rallyX >= 0 && SpawnPoints.rallyY >= 0 ) {
                this.route[idx] = this.world.findPath( this.curX[idx],
                        this.curY[idx], SpawnPoints.rallyX, SpawnPoints.rallyY );
                if ( this.route[idx] != null ) {
                    acted = true;
                    this.state[idx] = this.ST_MOVE;
                    this.timer[idx] = 0;
                }
            }
        }
        if ( !acted && this.ammo[idx] > 0 && this.world.player.hidden == 0 ) {
            acted = this.planRoute( idx );
        }
        int dx;
        int i;
        if ( !acted ) {
            int dir = this.world.game.randomInt( 4 );
            int dy = 0;
            dx = dy;
            switch ( dir ) {
                case 1:
                    dx = -1;
                    break;
                case 2:
                    dy = -1;
                    break;
                case 3:
                    dx = 1;
                    break;
                case 0:
                    dy = 1;
            }
            // The run length falls between powerupDuration and ammoMax. The run is cut at the
            // first tile the world's getTileCost reports as blocked.
            i = GameCanvas.instance.powerupDuration
                    + this.world.game.randomInt( GameCanvas.instance.ammoMax
                            - GameCanvas.instance.powerupDuration );
            byte steps = 0;
            int x = this.curX[idx];
            int y = this.curY[idx];
            short ownType = this.tileCostOf( idx );
            int j = 0;
            while ( j < i && this.world.getTileCost( x + dx, y + dy, ownType ) > 0 ) {
                x += dx;
                y += dy;
                steps = (byte) ( steps + 1 );
                j++;
            }
            if ( steps > 0 ) {
                // a run of steps: direction with the 0x10 flag, then the step count
                this.route[idx] = new byte[2];
                // Example: 4 free tiles to the right give the route {3 + 16, 4}, which update
                // reads as one entry crossing four tiles.
                this.route[idx][0] = (byte) ( dir + 16 );
                this.route[idx][1] = steps;
                this.state[idx] = this.ST_MOVE;
                this.timer[idx] = 0;
            } else {
                this.state[idx] = this.ST_STAY;
                // With no free tile ahead, the tank waits a random time starting at dropChance,
                // then thinks again.
                this.timer[idx] = (byte) ( GameCanvas.instance.dropChance + this.world.game
                        .randomInt( GameCanvas.instance.gravity - GameCanvas.instance.dropChance ) );
            }
        }
    }


    private void die( int idx ) {
        // Removes the depot's code from the map and bursts an explosion centred on the home tile.
        // For example, with a 16-pixel effect cell, the burst is drawn at tileX * 24 + 4.
        this.world.clearSprite( this.tileCostOf( idx + this.count ) );
        this.world.spawnEffect( -1, (byte) 1, this.tileX[idx] * 24
                                                    + ( 24 - this.world.game.bulletCellWidths[1] )
                                                            / 2, this.tileY[idx]
                                                    * 24
                                                    + ( 24 - this.world.game.bulletHeights[1] )
                                                    / 2 );
        // With the home tile cleared and the slot at -1, renderShadows no longer draws the depot
        // marker and update stops restoring it.
        this.tileX[idx] = -1;
        this.tileY[idx] = -1;
        this.mapSlot[idx] = -1;
    }


    /**
     * Per frame for each placed, living unit: count down a respawn wait, or, unless the enemies are
     * frozen, step the route, move, turn, then think or fire; afterwards run the dying timer or
     * fire on sight, restore the depot marker and cool down the gun.
     */
    public final void update() {
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.state[i] != this.ST_DESTROYED && this.active[i] == 2 ) {
                boolean moving;
                if ( this.state[i] == this.ST_RESPAWN_WAIT ) {
                    if ( --this.timer[i] <= 0 ) {
                        this.respawn( i );
                    }
                } else {
                    // While the world freeze timer runs, movement and thinking stop. The wreck
                    // timer and the depot-marker restore below still run.
                    if ( this.world.freezeTimer <= 0 ) {
                        moving = false;
                        if ( this.moveMode[i] == 0 ) {
                            if ( this.route[i] != null
                                    && this.route[i].length > this.timer[i] )
                            {
                                moving = true;
                                // In ST_MOVE, timer is the read position in route, and each entry
                                // is consumed once.
                                byte dir = this.route[i][this.timer[i]++];
                                this.stepsLeft[i] = 1;
                                // a flagged entry is followed by its step count
                                if ( ( dir & 16 ) != 0 ) {
                                    dir = (byte) ( dir & 15 );
                                    this.stepsLeft[i] = this.route[i].length > this.timer[i] ? this.route[i][this.timer[i]++]
                                            : (byte) 1;
                                }
                                // When a turn is needed, modes 2 and 3 animate it and call
                                // advanceStep when it finishes. Otherwise the step begins at once.
                                if ( !this.turn( i, dir ) ) {
                                    this.advanceStep( i );
                                    if ( this.stepsLeft[i] > 0
                                            && this.stepSize[i] > 0 ) {
                                        this.moveMode[i] = 1;
                                    } else {
                                        this.moveMode[i] = 0;
                                        this.route[i] = null;
                                        this.stepsLeft[i] = 0;
                                        this.timer[i] = 0;
                                        moving = false;
                                    }
                                }
                            }
                        }
                        if ( this.moveMode[i] == 1 ) {
                            moving = true;
                            short ownType = this.tileCostOf( i );
                            if ( this.direction[i] == 1 ) {
                                // The offset grows by stepSize each frame until a whole tile is
                                // crossed. For example, stepSize 4 crosses 24 pixels in 6 frames.
                                this.offsetX[i] -= this.stepSize[i];
                                if ( this.offsetX[i] <= -24 ) {
                                    int slot;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 )
                                    {
                                        // The cell being left is released and the entered cell is
                                        // claimed, which keeps the tank's code on its current
                                        // tile.
                                        GameCanvas.spriteType[slot] = 0;
                                    }
                                    this.curX[i]--;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 ) {
                                        GameCanvas.spriteType[slot] = ownType;
                                    }
                                    this.stepsLeft[i]--;
                                    if ( this.stepsLeft[i] <= 0 ) {
                                        this.moveMode[i] = 0;
                                        this.offsetX[i] = 0;
                                    } else {
                                        // Adding 24 re-bases the offset on the new tile and keeps
                                        // any overshoot. For example, -26 becomes -2.
                                        this.offsetX[i] += 24;
                                        // The next cell is checked and claimed a tile ahead. A
                                        // blocked cell ends the route while the tank is still
                                        // partway across.
                                        this.stepSize[i] = this.getTileCost(
                                                this.curX[i] - 1, this.curY[i],
                                                ownType );
                                        if ( this.stepSize[i] <= 0 ) {
                                            this.route[i] = null;
                                            this.stepsLeft[i] = 0;
                                            moving = false;
                                        } else if ( ( slot = this.world.tileIndex(
                                                this.curX[i] - 1, this.curY[i],
                                                -1 ) ) >= 0 )
                                        {
                                            GameCanvas.spriteType[slot] = ownType;
                                        }
                                    }
                                }
                            } else if ( this.direction[i] == 3 ) {
                                this.offsetX[i] += this.stepSize[i];
                                if ( this.offsetX[i] >= 24 ) {
                                    int slot;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 )
                                    {
                                        GameCanvas.spriteType[slot] = 0;
                                    }
                                    this.curX[i]++;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 ) {
                                        GameCanvas.spriteType[slot] = ownType;
                                    }
                                    this.stepsLeft[i]--;
                                    if ( this.stepsLeft[i] <= 0 ) {
                                        this.moveMode[i] = 0;
                                        this.offsetX[i] = 0;
                                    } else {
                                        this.offsetX[i] -= 24;
                                        this.stepSize[i] = this.getTileCost(
                                                this.curX[i] + 1, this.curY[i],
                                                ownType );
                                        if ( this.stepSize[i] <= 0 ) {
                                            this.route[i] = null;
                                            this.stepsLeft[i] = 0;
                                            moving = false;
                                        } else if ( ( slot = this.world.tileIndex(
                                                this.curX[i] + 1, this.curY[i],
                                                -1 ) ) >= 0 )
                                        {
                                            GameCanvas.spriteType[slot] = ownType;
                                        }
                                    }
                                }
                            } else if ( this.direction[i] == 2 ) {
                                this.offsetY[i] -= this.stepSize[i];
                                if ( this.offsetY[i] <= -24 ) {
                                    int slot;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 )
                                    {
                                        GameCanvas.spriteType[slot] = 0;
                                    }
                                    this.curY[i]--;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 ) {
                                        GameCanvas.spriteType[slot] = ownType;
                                    }
                                    this.stepsLeft[i]--;
                                    if ( this.stepsLeft[i] <= 0 ) {
                                        this.moveMode[i] = 0;
                                        this.offsetY[i] = 0;
                                    } else {
                                        this.offsetY[i] += 24;
                                        this.stepSize[i] = this.getTileCost(
                                                this.curX[i], this.curY[i] - 1,
                                                ownType );
                                        if ( this.stepSize[i] <= 0 ) {
                                            this.route[i] = null;
                                            this.stepsLeft[i] = 0;
                                            moving = false;
                                        } else if ( ( slot = this.world.tileIndex(
                                                this.curX[i], this.curY[i] - 1,
                                                -1 ) ) >= 0 )
                                        {
                                            GameCanvas.spriteType[slot] = ownType;
                                        }
                                    }
                                }
                            } else if ( this.direction[i] == 0 ) {
                                this.offsetY[i] += this.stepSize[i];
                                if ( this.offsetY[i] >= 24 ) {
                                    int slot;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 )
                                    {
                                        GameCanvas.spriteType[slot] = 0;
                                    }
                                    this.curY[i]++;
                                    if ( ( slot = this.world.tileIndex( this.curX[i],
                                            this.curY[i], -1 ) ) >= 0 ) {
                                        GameCanvas.spriteType[slot] = ownType;
                                    }
                                    this.stepsLeft[i]--;
                                    if ( this.stepsLeft[i] <= 0 ) {
                                        this.moveMode[i] = 0;
                                        this.offsetY[i] = 0;
                                    } else {
                                        this.offsetY[i] -= 24;
                                        this.stepSize[i] = this.getTileCost(
                                                this.curX[i], this.curY[i] + 1,
                                                ownType );
                                        if ( this.stepSize[i] <= 0 ) {
                                            this.route[i] = null;
                                            this.stepsLeft[i] = 0;
                                            moving = false;
                                        } else if ( ( slot = this.world.tileIndex(
                                                this.curX[i], this.curY[i] + 1,
                                                -1 ) ) >= 0 )
                                        {
                                            GameCanvas.spriteType[slot] = ownType;
                                        }
                                    }
                                }
                            }
                        } else if ( this.moveMode[i] == 2 ) {
                            moving = true;
                            // Rotating the other way steps frame down and wraps 0 back to 15
                            // across the 16-frame strip.
                            if ( --this.frame[i] < 0 ) {
                                this.frame[i] += 16;
                            }
                            // When the turn finishes, the step it was made for starts; if that
                            // cell is blocked, the route is dropped.
                            if ( --this.moveTicks[i] <= 0 ) {
                                this.advanceStep( i );
                                if ( this.stepsLeft[i] > 0 && this.stepSize[i] > 0 ) {
                                    this.moveMode[i] = 1;
                                } else {
                                    this.moveMode[i] = 0;
                                    this.route[i] = null;
                                    this.stepsLeft[i] = 0;
                                    moving = false;
                                }
                            }
                        } else if ( this.moveMode[i] == 3 ) {
                            moving = true;
                            if ( ++this.frame[i] >= 16 ) {
                                this.frame[i] -= 16;
                            }
                            if ( --this.moveTicks[i] <= 0 ) {
                                this.advanceStep( i );
                                if ( this.stepsLeft[i] > 0 && this.stepSize[i] > 0 ) {
                                    this.moveMode[i] = 1;
                                } else {
                                    this.moveMode[i] = 0;
                                    this.route[i] = null;
                                    this.stepsLeft[i] = 0;
                                    moving = false;
                                }
                            }
                        }
                        // A stopped tank clears its code through clearSprite and then writes it
                        // back on its current cell, so cells reserved ahead of an abandoned move
                        // do not stay blocked.
                        if ( !moving ) {
                            this.world.clearSprite( this.tileCostOf( i ) );
                            int slot;
                            if ( ( slot = this.world.tileIndex( this.curX[i],
                                    this.curY[i], -1 ) ) >= 0 )
                            {
                                GameCanvas.spriteType[slot] = this.tileCostOf( i );
                            }
                        }
                        if ( !moving && this.state[i] != this.ST_DESTROYED ) {
                            // ST_MOVE reaches the last branch only once its route has ended, so
                            // think runs on the same frame. ST_TANK_DIE never thinks.
                            if ( this.state[i] == this.ST_RESPAWN
                                    || this.state[i] == this.ST_STAY ) {
                                if ( --this.timer[i] <= 0 ) {
                                    this.think( i );
                                }
                            } else if ( this.state[i] == this.ST_ATTACK ) {
                                if ( this.fireCooldown[i] <= 0 ) {
                                    this.fire( i );
                                    // An empty gun sends the tank to think at once, and think
                                    // turns it home.
                                    if ( this.ammo[i] <= 0 ) {
                                        this.think( i );
                                    }
                                }
                            } else if ( this.state[i] != this.ST_TANK_DIE ) {
                                this.think( i );
                            }
                        }
                    }
                    if ( this.state[i] != this.ST_DESTROYED ) {
                        if ( this.state[i] == this.ST_TANK_DIE ) {
                            // The wreck lasts DIE_FRAMES frames. Then a life is spent, and the
                            // tank either respawns at home or, with no lives left, takes its depot
                            // down with it and stays destroyed.
                            if ( ++this.timer[i] > this.DIE_FRAMES ) {
                                this.world
                                        .spawnEffect(
                                                -1,
                                                (byte) 1,
                                                this.curX[i]
                                                        * 24
                                                        + ( 24 - this.world.game.bulletCellWidths[1] )
                                                        / 2,
                                                this.curY[i]
                                                        * 24
                                                        + ( 24 - this.world.game.bulletHeights[1] )
                                                        / 2 );
                                this.world.clearSprite( this.tileCostOf( i ) );
                                if ( this.lives[i] > 0 ) {
                                    this.lives[i]--;
                                }
                                if ( this.lives[i] > 0 ) {
                                    this.respawn( i );
                                } else {
                                    this.die( i );
                                    this.state[i] = this.ST_DESTROYED;
                                }
                                this.killCount++;
                                // Both the score slot and event 6 report the lives left after this
                                // wreck, so 0 means the tank is gone for good.
                                this.world.units.addSlot( this.typeId, i,
                                        this.lives[i], this.curX[i], this.curY[i] );
                                this.world.sendEvent( (byte) 6, this.typeId, i, this.lives[i],
                                        0 );
                            }
                        } else if ( this.world.freezeTimer <= 0
                                && this.fireCooldown[i] <= 0
                                && ( this.moveMode[i] == 1 || this.moveMode[i] == 0 ) )
                        {
                            // A tank that is idle or sliding straight and has a clear line of fire
                            // in its facing shoots without stopping; a tank in mid-turn never
                            // does.
                            if ( this.inLineOfFire( i, this.direction[i] ) ) {
                                this.fire( i );
                            }
                        }
                    }
                    // A tank that drives off its home tile leaves the cell at 0, so the depot's
                    // code is written back each frame to keep the depot hittable and blocking.
                    if ( this.mapSlot[i] >= 0
                            && GameCanvas.spriteType[this.mapSlot[i]] == 0 )
                    {
                        GameCanvas.spriteType[this.mapSlot[i]] = this
                                .tileCostOf( this.count + i );
                    }
                    // The cooldown runs down once per frame after any shot this frame, so a
                    // turnRate of n allows one shot every n frames.
                    if ( this.fireCooldown[i] > 0 ) {
                        this.fireCooldown[i]--;
                    }
                }
            }
        }
    }


    /**
     * Returns -1 when the hit does not count and 1 when it is absorbed. Hit type 1 never damages a
     * tank: it is refused unless the tank is already wrecking, and a wrecking tank only absorbs
     * it.
     */
    public final int applyHit( int idx, int partCode, int dmg, int hitType ) {
        int dir;
        if ( hitType == 1 && idx >= 0 && idx < this.count && this.state[idx] != this.ST_TANK_DIE ) {
            return -1;
        }
        if ( idx < 0 ) {
            return -1;
        }
        // indices from count upward address the tanks' home depots
        if ( idx >= this.count ) {
            // Depot hits cost the owning tank a life without any part damage. When lives reach 0,
            // the depot is removed and event 6 reports the depot index.
            if ( this.state[idx - this.count] == this.ST_DESTROYED ) {
                return -1;
            }
            if ( this.lives[idx - this.count] > 0 ) {
                this.lives[idx - this.count]--;
            }
            if ( this.lives[idx - this.count] <= 0 ) {
                this.die( idx - this.count );
                this.world.sendEvent( (byte) 6, this.typeId, idx, 0, 0 );
            }
        } else {
            if ( this.state[idx] == this.ST_DESTROYED ) {
                return -1;
            }
            if ( this.state[idx] == this.ST_TANK_DIE ) {
                return 1;
            }
            // partCode % 4 is the side hit in world terms; subtracting the facing gives the
            // tank-relative side. For example, side 1 on a tank facing 3 gives -2 + 4 = 2.
            if ( ( dir = partCode % 4 - this.direction[idx] ) < 0 ) {
                dir += 4;
            }
            int base = idx << 2;
            // A negative partCode can leave dir below zero even after adding 4, for example -3 - 3
            // + 4 = -2, and such hits change nothing.
            if ( dir >= 0 && dir < 4 ) {
                base += dir;
                this.partHealth[base] -= dmg;
                // A side dies only when it drops below zero, so a side left at exactly 0 keeps the
                // tank running.
                if ( this.partHealth[base] < 0 ) {
                    this.partHealth[base] = 0;
                    this.state[idx] = this.ST_TANK_DIE;
                    this.timer[idx] = 0;
                    this.route[idx] = null;
                    this.stepsLeft[idx] = 0;
                } else if ( this.ammo[idx] > 0 ) {
                    // A surviving tank that still has ammo replans toward the decoy or the player
                    // as soon as it is hit.
                    this.planRoute( idx );
                }
                // Scales health to 0 to 5. For example, 6 out of a reloadTime of 10 gives 5 * 6 /
                // 10 = 3.
                this.partDisplay[base] = (byte) ( 5 * this.partHealth[base] / GameCanvas.instance.reloadTime );
            }
        }
        return 1;
    }


    public final void render() {
        int part = 0;
        for ( int i = 0; i < this.count; i++ ) {
            // Top-left draw position: the 3-pixel inset matches getPixelX and fire.
            int drawX = this.curX[i] * 24 + this.offsetX[i]
                    - 3 - this.world.cameraX;
            int drawY = this.curY[i] * 24 + this.offsetY[i]
                    - 3 - this.world.cameraY;
            if ( this.state[i] != this.ST_RESPAWN
                    && this.state[i] != this.ST_DESTROYED
                    && this.active[i] == 2 )
            {
                // Units outside the view are not drawn; their centre is added, in world coordinates,
                // to this frame's off-screen markers, which the HUD draws at the view's edge.
                if ( drawX + this.tileWidth <= 0 || this.world.viewWidth <= drawX
                        || drawY + this.tileHeight <= 0
                        || this.world.viewHeight <= drawY )
                {
                    this.world.addMarker( drawX + this.tileWidth / 2
                            + this.world.cameraX, drawY + this.tileHeight / 2
                            + this.world.cameraY, (byte) 0 );
                } else {
                    this.world.graphics.setClip( drawX, drawY, this.tileWidth,
                            this.tileHeight );
                    // Shifting the strip left by frame cells brings the wanted frame under the
                    // one-cell clip.
                    this.world.graphics.drawImage( this.sprite, drawX
                            - this.frame[i] * this.tileWidth, drawY, 0 );
                    int j = 0;
                    // Relative side j is drawn at absolute side (facing + j) mod 4, the reverse of
                    // the mapping in applyHit. This keeps each bar on the side that was hit.
                    int dir = this.direction[i];
                    while ( j < 4 ) {
                        int si = part + j;
                        int k = dir + dir;
                        if ( this.partDisplay[si] > 0 ) {
                            this.world.graphics.setClip( drawX + GameTables.offsetA[k],
                                    drawY + GameTables.offsetA[k + 1],
                                    this.world.game.hpCellWidths[dir],
                                    this.world.game.hpHeights[dir] );
                            // The per-direction bar strip holds the levels side by side, so level
                            // L shows cell L - 1, and level 0 draws nothing.
                            this.world.graphics.drawImage( this.world.game.hpFrames[dir],
                                    drawX + GameTables.offsetA[k]
                                            - this.world.game.hpCellWidths[dir]
                                            * ( this.partDisplay[si] - 1 ), drawY
                                            + GameTables.offsetA[k + 1], 0 );
                        }
                        if ( ++dir >= 4 ) {
                            dir -= 4;
                        }
                        j++;
                    }
                    if ( this.state[i] == this.ST_TANK_DIE ) {
                        int f;
                        // The wreck overlay shows cells 0 and 1 for the first six frames and then
                        // cycles 2, 3, 4 every three frames. For example, timer 10 gives 10 / 3 %
                        // 3 + 2 = 3.
                        if ( this.timer[i] < 6 ) {
                            f = this.timer[i] / 3;
                        } else {
                            f = this.timer[i] / 3 % 3 + 2;
                        }
                        int x = this.curX[i] * 24 + this.offsetX[i]
                                - this.world.cameraX;
                        int y = this.curY[i] * 24 + this.offsetY[i]
                                - 12 - this.world.cameraY;
                        this.world.graphics.setClip( x, y,
                                this.world.game.digitCellWidth,
                                this.world.game.digitHeight );
                        this.world.graphics.drawImage( this.world.game.digitImage, x - f
                                * this.world.game.digitCellWidth, y, 0 );
                    } else if ( this.world.freezeTimer > 0 ) {
                        this.world.drawFrozen( this.curX[i] * 24
                                + this.offsetX[i] - this.world.cameraX, this.curY[i]
                                * 24 + this.offsetY[i] - this.world.cameraY, 0, 0,
                                this.world.viewWidth, this.world.viewHeight );
                    }
                }
            }
            // The part base moves by four for every tank, drawn or not, so it stays equal to i *
            // 4.
            part += 4;
        }
    }


    /**
     * Draws arrowImage over the home tile of each active tank whose depot still stands. The clip
     * is reset to the whole view first because render leaves it clipped to a single cell.
     */
    public final void renderShadows() {
        this.world.graphics.setClip( 0, 0, this.world.viewWidth, this.world.viewHeight );
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.state[i] != this.ST_DESTROYED && this.tileX[i] >= 0
                    && this.tileY[i] >= 0 && this.active[i] == 2 )
            {
                int ax = this.tileX[i] * 24 - 1 - this.world.cameraX;
                int ay = this.tileY[i] * 24 - 4 - this.world.cameraY;
                if ( ax + this.world.game.arrowWidth > 0
                        && this.world.viewWidth > ax
                        && ay + this.world.game.arrowHeight > 0
                        && this.world.viewHeight > ay )
                {
                    this.world.graphics.drawImage( this.world.game.arrowImage, ax, ay, 0 );
                }
            }
        }
    }
}
