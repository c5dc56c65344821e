package App;

import java.io.DataInputStream;

/**
 * Fire towers (typeId 21): guns fixed on one tile. A tower turns toward the player, or toward a
 * nearer alarm, when it is in range, and fires flame shots (kind 2) along its facing while the
 * player stands in line. Its timer is the fire cooldown while it stands.
 */
public final class FireTower extends Emplacement {

    /** One of 16 frames; facing d (0 down, 1 left, 2 up, 3 right) is frame 4d. */
    private int[]  frame;

    public FireTower( GameWorld world ) {
        super( world );
        this.typeId = 21;
        this.priorityA = 1;
        this.midX = 12;
        this.midY = 12;
        // The pointer sheet holds the 16 turret frames, each pointerCellWidth wide.
        this.sprite = world.game.pointerImage;
        this.width = world.game.pointerCellWidth;
        this.height = world.game.pointerHeight;
    }


    public final boolean load( DataInputStream in ) {
        boolean ok = super.load( in );
        this.frame = new int[this.count];
        return ok;
    }


    public final void reset() {
        super.reset();
        this.frame = null;
    }


    /**
     * Places tower idx on its tile.
     */
    public final void activate( int idx ) {
        super.activate( idx );
        this.place( idx, 1, 1 );
    }


    public final void update() {
        Player player = this.world.player;
        for ( int i = 0; i < this.count; i++ ) {
            if ( this.status[i] != 2 || this.state[i] == 2 ) {
                continue;
            }
            if ( this.state[i] == 1 ) {
                // The burst is centred on the tile using the size of bullet cell 1.
                this.dying( i, this.xs[i] * 24 + ( 24 - this.world.game.bulletCellWidths[1] ) / 2,
                        this.ys[i] * 24 + ( 24 - this.world.game.bulletHeights[1] ) / 2 );
                continue;
            }
            // While the freeze lasts a tower neither cools down, turns nor fires.
            if ( this.world.freezeTimer > 0 ) {
                continue;
            }
            if ( this.timer[i] > 0 ) {
                this.timer[i]--;
            }
            int tx = player.tileX;
            int ty = player.tileY;
            // A hidden player counts as out of reach, so only an alarm can draw the tower.
            int dist = player.hidden == 0 ? GameWorld.distanceSquared( this.xs[i], this.ys[i], tx, ty )
                    : Integer.MAX_VALUE;
            int d;
            // An alarm wins only when it is strictly nearer than the player.
            if ( alarm != null && ( d = GameWorld.distanceSquared( this.xs[i], this.ys[i],
                    alarm.tileX, alarm.tileY ) ) < dist )
            {
                dist = d;
                tx = alarm.tileX;
                ty = alarm.tileY;
            }
            // ammoStart is compared with a squared distance. Its default of 60 reaches about 7
            // tiles in a straight line.
            if ( dist > GameCanvas.instance.ammoStart ) {
                continue;
            }
            int dx = tx - this.xs[i];
            int dy = ty - this.ys[i];
            // On a tie between dx and dy the tower faces vertically.
            byte dir = GameWorld.abs( dx ) > GameWorld.abs( dy ) ? ( dx < 0 ? (byte) 1 : (byte) 3 )
                    : ( dy < 0 ? (byte) 2 : (byte) 0 );
            // The tower turns one frame a tick, the shorter way round, and fires once it faces
            // the target.
            int turn = ( dir << 2 ) - this.frame[i] & 15;
            // Example: frame 14 with target facing 1 (frame 4) gives turn 6, so the frame steps up
            // through 15 to 0. Frame 2 with facing 0 gives 14, so it steps down by one.
            if ( turn != 0 ) {
                this.frame[i] = this.frame[i] + ( turn < 8 ? 1 : 15 ) & 15;
            } else if ( this.timer[i] <= 0 && this.inLineOfFire( i, dir ) ) {
                // Shots start from the tile centre, 12 px into the 24 px tile.
                this.world.spawnShot( 2, dir, this.xs[i] * 24 + 12, this.ys[i] * 24 + 12, 1, true );
                this.timer[i] = GameCanvas.instance.recoilAmount;
            }
        }
    }


    public final void render() {
        for ( int i = 0; i < this.count; i++ ) {
            // The sprite is centred in its 24 px tile and then moved into view coordinates.
            int x = this.xs[i] * 24 + ( 24 - this.width ) / 2 - this.world.cameraX;
            int y = this.ys[i] * 24 + ( 24 - this.height ) / 2 - this.world.cameraY;
            if ( this.status[i] != 2 || this.state[i] == 2 || x + this.width <= 0
                    || x >= this.world.viewWidth || y + this.height <= 0 || y >= this.world.viewHeight )
            {
                continue;
            }
            this.world.graphics.setClip( x, y, this.width, this.height );
            this.world.graphics.drawImage( this.sprite, x - this.frame[i] * this.width, y, 0 );
            // The clip is restored to the whole view so the life pips above the tower are not cut
            // off.
            this.world.graphics.setClip( 0, 0, this.world.viewWidth, this.world.viewHeight );
            this.world.drawPips( this.lives[i], 0, x + this.width / 2, y - this.world.game.pipeCellHeight );
            int cx = this.xs[i] * 24 - this.world.cameraX;
            int cy = this.ys[i] * 24 - this.world.cameraY;
            if ( this.state[i] == 1 ) {
                // The blast is drawn 12 px above the tile's top-left corner.
                this.drawBlast( i, cx, cy - 12 );
            } else if ( this.world.freezeTimer > 0 ) {
                this.world.drawFrozen( cx, cy, 0, 0, this.world.viewWidth, this.world.viewHeight );
            }
        }
    }
}
