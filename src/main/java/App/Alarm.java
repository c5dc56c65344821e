package App;

import java.io.DataInputStream;

/**
 * Alarms (typeId 22): decoys that draw the enemy. Once an alarm goes off it stands on its tile,
 * tanks head for it when it is nearer than the player and seals aim their mortars at it.
 */
public final class Alarm extends Actor {

    /** GameWorld links the alarms as Actor.alarm while this is set. */
    static boolean enabled = true;
    /** The tile of the alarm that went off last; far off the map while none has. */
    int            tileX = -1000;
    int            tileY = -1000;
    private int    ticks;

    public Alarm( GameWorld world ) {
        super( world );
        this.typeId = 22;
    }


    /**
     * Reads x, y and five trigger bytes per alarm.
     */
    public final boolean load( DataInputStream in ) {
        return super.load( in ) && this.readMembers( in, null );
    }


    public final void reset() {
        super.reset();
        // A new level starts with no decoy.
        this.tileX = -1000;
        this.tileY = -1000;
    }


    /**
     * The alarm goes off: it holds its tile and becomes the decoy.
     */
    public final void activate( int idx ) {
        super.activate( idx );
        // When several alarms go off, the last one is the decoy.
        this.tileX = this.xs[idx];
        this.tileY = this.ys[idx];
        this.place( idx, 1, 1 );
    }


    public final void update() {
        // Counts even while no alarm stands. It drives the blink.
        this.ticks++;
    }


    /**
     * Standing alarms blink through the three cells of their sheet.
     */
    public final void render() {
        int w = this.world.game.waterCellWidth;
        int h = this.world.game.waterHeight;
        for ( int i = 0; i < this.count; i++ ) {
            // The cell is centred in the 24 px tile; for w=16 the offset is 4.
            int x = this.xs[i] * 24 + ( 24 - w ) / 2 - this.world.cameraX;
            int y = this.ys[i] * 24 + ( 24 - h ) / 2 - this.world.cameraY;
            // Only standing alarms that show on screen are drawn.
            if ( this.status[i] == 2 && x + w > 0 && x < this.world.viewWidth && y + h > 0
                    && y < this.world.viewHeight )
            {
                this.world.graphics.setClip( x, y, w, h );
                // The clip shows one cell and the sheet is shifted left to it. The cell changes
                // every 4 ticks: ticks 0-3 give cell 0, 4-7 cell 1, 8-11 cell 2.
                this.world.graphics.drawImage( this.world.game.waterImage, x - this.ticks / 4 % 3 * w, y, 0 );
            }
        }
    }
}
