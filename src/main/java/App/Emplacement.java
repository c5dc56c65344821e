package App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Fixed enemy works (FireTower, Reactor). Their lives are their hit points: player hits cost
 * lives, the last one starts 90 dying ticks, and then the member is gone and counts as a kill.
 */
abstract class Emplacement extends Actor {

    byte[] lives;
    /** 0 standing, 1 dying, 2 destroyed. */
    byte[] state;
    /** The subclass's own ticks while standing, then the dying ticks. */
    byte[] timer;
    Image  sprite;
    /** Pixel offset of a member's middle from its top-left tile. */
    int    midX;
    int    midY;

    Emplacement( GameWorld world ) {
        super( world );
    }


    /**
     * Reads x, y, lives (0 becomes 1) and five trigger bytes per member.
     */
    public boolean load( DataInputStream in ) {
        boolean ok = super.load( in );
        // The three arrays are sized to count before readMembers runs, because it fills lives in
        // place.
        this.lives = new byte[this.count];
        this.state = new byte[this.count];
        this.timer = new byte[this.count];
        return ok && this.readMembers( in, this.lives );
    }


    public void reset() {
        super.reset();
        this.lives = null;
        this.state = null;
        this.timer = null;
    }


    public final void unload() {
        super.unload();
        this.sprite = null;
    }


    public final boolean isAlive( int idx ) {
        // Every accessor here also requires status 2; other status values read as absent.
        return idx >= 0 && idx < this.count && this.status[idx] == 2 && this.state[idx] == 0;
    }


    public final int getPixelX( int idx ) {
        // The result is -1 for an index out of range or a member without status 2. getPixelY
        // follows the same rule.
        return idx >= 0 && idx < this.count && this.status[idx] == 2 ? this.xs[idx] * 24 + this.midX : -1;
    }


    public final int getPixelY( int idx ) {
        return idx >= 0 && idx < this.count && this.status[idx] == 2 ? this.ys[idx] * 24 + this.midY : -1;
    }


    /**
     * Members not yet destroyed, including those still waiting for their trigger.
     */
    public final int countActive() {
        int n = 0;
        for ( int i = 0; i < this.count; i++ ) {
            // Members without status 2 are still counted, so a level cannot count as cleared while
            // towers wait for their trigger.
            if ( this.status[i] != 2 || this.state[i] != 2 ) {
                n++;
            }
        }
        return n;
    }


    /**
     * Player hits cost lives; the last one starts the dying ticks. Enemy fire passes (-1).
     */
    public final int applyHit( int idx, int dir, int dmg, int hitType ) {
        if ( idx < 0 || idx >= this.count || this.status[idx] != 2 || this.state[idx] == 2 ) {
            return -1;
        }
        // A dying member still absorbs shots, returning 1 without losing further lives.
        if ( this.state[idx] == 1 ) {
            return 1;
        }
        // Enemy fire passes through by returning -1.
        if ( hitType == 1 ) {
            return -1;
        }
        // lives is a byte, so it is clamped at 0 rather than left negative.
        if ( ( this.lives[idx] -= dmg ) <= 0 ) {
            this.lives[idx] = 0;
            this.state[idx] = 1;
            this.timer[idx] = 0;
        }
        return 1;
    }


    /**
     * Counts a dying tick of member i. After the 90th it is gone, bursts (effect 1) at x, y and
     * is reported as a kill.
     */
    final void dying( int i, int x, int y ) {
        // timer starts at 0 when the last life goes, so the member is gone on the 91st call.
        if ( ++this.timer[i] > 90 ) {
            this.state[i] = 2;
            this.world.clearSprite( this.cellCode( i ) );
            this.world.spawnEffect( -1, (byte) 1, x, y );
            this.killCount++;
            // The kill is recorded in the unit list before event 6 is sent.
            this.world.units.addSlot( this.typeId, i, 0, this.xs[i], this.ys[i] );
            this.world.sendEvent( (byte) 6, this.typeId, i, 0, 0 );
        }
    }


    /**
     * Draws the explosion of dying member i at x, y: the same as the tanks', cells 0 and 1, then
     * 2 to 4 in turn.
     */
    final void drawBlast( int i, int x, int y ) {
        int t = this.timer[i];
        // t 0-5 gives cells 0 and 1. After that the cell cycles through 4, 2 and 3: t 6-8 is cell
        // 4, t 9-11 cell 2, t 12-14 cell 3.
        int f = t < 6 ? t / 3 : t / 3 % 3 + 2;
        this.world.graphics.setClip( x, y, this.world.game.digitCellWidth, this.world.game.digitHeight );
        this.world.graphics.drawImage( this.world.game.digitImage, x - f * this.world.game.digitCellWidth, y, 0 );
    }
}
