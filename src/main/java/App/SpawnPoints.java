package App;

import java.io.DataInputStream;

/**
 * The player's installations (typeId 7), blocks of 3 by 2 tiles with xs/ys at the top-left cell.
 * Enemy tanks pick one (validIndices), walk to a firing cell beside it (claim) and shoot it down.
 * Enemy hits cost it lives; losing one loses the mission (event 5).
 */
public final class SpawnPoints extends Actor {

    /** The firing cell found by the last claim, or -1. */
    static int     rallyX = -1;
    static int     rallyY = -1;
    /** 0 while the installation stands; 1 before its trigger and once destroyed. */
    byte[]         taken;
    private byte[] lives;

    public SpawnPoints( GameWorld world ) {
        super( world );
        this.typeId = 7;
        this.width = world.game.leafWidth;
        this.height = world.game.leafHeight;
    }


    /**
     * Reads x, y, lives (0 becomes 1) and five trigger bytes per installation.
     */
    public final boolean load( DataInputStream in ) {
        boolean ok = super.load( in );
        this.taken = new byte[this.count];
        this.lives = new byte[this.count];
        for ( int i = 0; i < this.count; i++ ) {
            // Every installation starts as taken, so validIndices skips it until activate runs for
            // it on its trigger.
            this.taken[i] = 1;
        }
        // Lives are read after super.load, so count is already set and the arrays above are sized
        // to it.
        return ok && this.readMembers( in, this.lives );
    }


    public final void reset() {
        super.reset();
        this.taken = null;
        this.lives = null;
        // The rally cell is static and would otherwise survive into the next level.
        rallyX = -1;
        rallyY = -1;
    }


    /**
     * Puts installation idx on the map: its six cells get its code.
     */
    public final void activate( int idx ) {
        super.activate( idx );
        // Order matters: taken must be 0 before place, so the installation counts as standing once
        // its cells carry its code.
        this.taken[idx] = 0;
        this.place( idx, 3, 2 );
    }


    /**
     * The installations still standing.
     */
    public final int[] validIndices() {
        // Two passes, first counting and then filling, so the result has exactly one slot per
        // standing installation.
        int n = 0;
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.taken[i] == 0 ) {
                n++;
            }
        }
        int[] result = new int[n];
        n = 0;
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.taken[i] == 0 ) {
                result[n++] = i;
            }
        }
        return result;
    }


    /**
     * Sets rallyX/rallyY to an enterable cell in front of one side of installation idx (below,
     * left, above or right, starting from a random side), or to -1 when there is none.
     */
    public final void claim( int idx ) {
        rallyX = -1;
        rallyY = -1;
        int side = this.world.game.randomInt( 4 );
        for ( int k = 0; k < 4; k++ ) {
            // The offsets pick the cell beside the 3x2 block. For xs/ys (5, 11): below (6, 13),
            // left (4, 11), above (6, 10), right (8, 11).
            int x = this.xs[idx] + ( side == 1 ? -1 : side == 3 ? 3 : 1 );
            int y = this.ys[idx] + ( side == 0 ? 2 : side == 2 ? -1 : 0 );
            if ( this.world.getTileCost( x, y, (short) -20 ) > 0 ) {
                rallyX = x;
                rallyY = y;
                return;
            }
            // Reads as (side + 1) & 3, so side 3 wraps to 0 and all four sides are tried once.
            side = side + 1 & 3;
        }
    }


    /**
     * Enemy fire (hitType 1) costs lives; other hits are stopped without harm. Returns -1 for an
     * installation that does not stand.
     */
    public final int applyHit( int idx, int dir, int dmg, int hitType ) {
        // An out-of-range index or a fallen installation gives -1 instead of throwing.
        if ( idx < 0 || idx >= this.count || this.taken[idx] != 0 ) {
            return -1;
        }
        // Only hitType 1 lowers lives, which are kept in a byte. Other hits still return 1 below,
        // so the shot is spent.
        if ( hitType == 1 && ( this.lives[idx] -= dmg ) <= 0 ) {
            this.taken[idx] = 1;
            this.world.clearSprite( this.cellCode( idx ) );
            // The effect is centred on the block, which is 72 by 48 pixels: tile (5, 11) gives
            // 5*24+36 = 156 and 11*24+24 = 288, minus half the effect's cell size.
            this.world.spawnEffect( -1, (byte) 1, this.xs[idx] * 24 + 36
                    - this.world.game.bulletCellWidths[1] / 2, this.ys[idx] * 24 + 24
                    - this.world.game.bulletHeights[1] / 2 );
            // Event 5 carries this type and the index of the lost installation.
            this.world.sendEvent( (byte) 5, this.typeId, idx, 0, 0 );
        }
        return 1;
    }


    public final void render() {
        for ( int i = 0; i < this.count; i++ ) {
            int x = this.xs[i] * 24 - this.world.cameraX;
            int y = this.ys[i] * 24 - this.world.cameraY;
            // Culls against the whole 72x48 pixel block, so an installation partly on screen is
            // still drawn.
            if ( this.taken[i] == 0 && x + 72 > 0 && x < this.world.viewWidth && y + 48 > 0
                    && y < this.world.viewHeight )
            {
                this.world.graphics.setClip( 0, 0, this.world.viewWidth, this.world.viewHeight );
                // The image is centred in the 3x2 block, whatever size it has.
                this.world.graphics.drawImage( this.world.game.leafImage, x + ( 72 - this.width ) / 2,
                        y + ( 48 - this.height ) / 2, 0 );
                // Pips are centred over the block, one pip height above its top edge.
                this.world.drawPips( this.lives[i], 0, x + 36, y - this.world.game.pipeCellHeight );
            }
        }
    }
}
