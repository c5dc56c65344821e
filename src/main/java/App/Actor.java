package App;

import java.io.DataInputStream;

/**
 * One kind of level object. GameWorld keeps one actor per typeId; the actor holds all members of
 * that kind in parallel arrays sized to count. A member waits in status 1 until an event matches
 * its five trigger bytes, and is active in status 2.
 */
public abstract class Actor {

    static int       nextId;
    /** The alarm decoy of the level, or null. */
    static Alarm     alarm;

    GameWorld        world;
    int              typeId;
    /** Draw order of render and of renderShadows, ascending. */
    int              priorityA;
    int              priorityB;
    int              count;
    int              killCount;
    /** Tile position of each member. */
    int[]            xs;
    int[]            ys;
    int              width;
    int              height;
    /** Per member: 1 waits for its trigger, 2 is active. */
    byte[]           status;
    /** Five trigger bytes per member. */
    byte[]           triggers;

    public Actor( GameWorld world ) {
        this.world = world;
    }


    /**
     * Reads the member count; the subclass then reads the members.
     */
    public boolean load( DataInputStream in ) {
        try {
            // The member count is a u8, so at most 255. On failure it is 0, so the member loops do
            // nothing.
            this.count = in.readUnsignedByte();
        } catch ( Exception e ) {
            this.count = 0;
            return false;
        }
        return true;
    }


    /**
     * Reads the members in the shared record format: x, y, then lives (0 becomes 1) when lives is
     * not null, then five trigger bytes. Each member waits for its trigger. False when the record
     * is cut short.
     */
    protected final boolean readMembers( DataInputStream in, byte[] lives ) {
        this.xs = new int[this.count];
        this.ys = new int[this.count];
        this.status = new byte[this.count];
        // Member i's trigger is at i*5.
        this.triggers = new byte[this.count * 5];
        try {
            for ( int i = 0; i < this.count; i++ ) {
                this.xs[i] = in.readUnsignedByte();
                this.ys[i] = in.readUnsignedByte();
                if ( lives != null ) {
                    lives[i] = (byte) in.readUnsignedByte();
                    // The byte is signed, so lives of 128..255 also turn into 1. For example, 200
                    // becomes -56 and then 1.
                    if ( lives[i] <= 0 ) {
                        lives[i] = 1;
                    }
                }
                // The arrays are sized before reading, so if the record is cut short, the unread
                // members stay in status 0, neither waiting nor active.
                this.status[i] = 1;
                in.readFully( this.triggers, i * 5, 5 );
            }
        } catch ( Exception e ) {
            return false;
        }
        return true;
    }


    /**
     * Drops the level's members and its kill count.
     */
    public void reset() {
        this.count = 0;
        this.killCount = 0;
        this.xs = null;
        this.ys = null;
        this.status = null;
        this.triggers = null;
    }


    public void unload() {
    }


    public void update() {
    }


    public void advance( int ticks ) {
    }


    public void render() {
    }


    public void renderShadows() {
    }


    /**
     * Activates each waiting member whose trigger matches the event.
     */
    public void handleEvent( byte[] event ) {
        if ( this.triggers == null ) {
            return;
        }
        for ( int i = 0; i < this.count; i++ ) {
            // Only waiting members react, so a repeated event does not activate one twice.
            if ( this.status[i] == 1 && this.isTriggered( event, i * 5 ) ) {
                this.activate( i );
            }
        }
    }


    /**
     * True when the event's five bytes equal the trigger at off.
     */
    public final boolean isTriggered( byte[] event, int off ) {
        for ( int k = 0; k < 5; k++ ) {
            // The event must hold at least five bytes.
            if ( event[k] != this.triggers[off + k] ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Activates member idx.
     */
    public void activate( int idx ) {
        this.status[idx] = 2;
    }


    /**
     * Writes member idx's code into the owner layer over w by h tiles from its tile.
     */
    protected final void place( int idx, int w, int h ) {
        for ( int k = 0; k < w * h; k++ ) {
            // The member's tile is the top-left corner. A negative index is skipped.
            int cell = this.world.tileIndex( this.xs[idx] + k % w, this.ys[idx] + k / w, -1 );
            if ( cell >= 0 ) {
                GameCanvas.spriteType[cell] = this.cellCode( idx );
            }
        }
    }


    /**
     * The code a member writes into the map's owner layer.
     */
    public final short cellCode( int idx ) {
        // The high byte is typeId and the low byte the member index. typeId 22, member 3 gives
        // 0x1603.
        return (short) ( this.typeId << 8 | idx );
    }


    /**
     * True when the player stands straight ahead of member idx, facing dir (0 down, 1 left, 2 up,
     * 3 right), with no wall between them.
     */
    public final boolean inLineOfFire( int idx, byte dir ) {
        Player player = this.world.player;
        int dx = dir == 1 ? -1 : dir == 3 ? 1 : 0;
        int dy = dir == 0 ? 1 : dir == 2 ? -1 : 0;
        int x = this.xs[idx] + dx;
        int y = this.ys[idx] + dy;
        // A hidden player is never seen. The walk stops at the map edge.
        for ( ; player.hidden == 0 && x >= 0 && x < this.world.mapWidth && y >= 0
                && y < this.world.mapHeight; x += dx, y += dy ) {
            // The player is tested before the tile's ground, so a player on a blocking tile still
            // counts.
            if ( x == player.tileX && y == player.tileY ) {
                return true;
            }
            byte ground = GameCanvas.spriteState[x + y * this.world.mapWidth];
            // Ground values 6..9 and values above 50 block the line.
            if ( ground == 9 || ground >= 6 && ground <= 8 || ground > 50 ) {
                return false;
            }
        }
        return false;
    }


    public int countActive() {
        return 0;
    }


    public boolean isAlive( int idx ) {
        return false;
    }


    public int getPixelX( int idx ) {
        return -1;
    }


    public int getPixelY( int idx ) {
        return -1;
    }


    /**
     * Returns the effect of the hit, or -1 when the member ignores it.
     */
    public int applyHit( int idx, int dir, int dmg, int hitType ) {
        return -1;
    }
}
