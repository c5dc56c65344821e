package App;

import java.io.DataInputStream;

/**
 * Level markers (typeId 3): one-tile signs that appear on their trigger. They neither block nor
 * take hits.
 */
public final class Marker extends Actor {

    public Marker( GameWorld world ) {
        super( world );
        this.typeId = 3;
    }


    /**
     * Reads x, y and five trigger bytes per marker.
     */
    public final boolean load( DataInputStream in ) {
        return super.load( in ) && this.readMembers( in, null );
    }


    public final void render() {
        int w = this.world.game.bubbleWidth;
        int h = this.world.game.bubbleHeight;
        this.world.graphics.setClip( 0, 0, this.world.viewWidth, this.world.viewHeight );
        for ( int i = 0; i < this.count; i++ ) {
            // Centres the bubble in its 24-pixel tile: with w 16, a marker at x 3 draws at 72 + 4
            // minus cameraX.
            int x = this.xs[i] * 24 + ( 24 - w ) / 2 - this.world.cameraX;
            int y = this.ys[i] * 24 + ( 24 - h ) / 2 - this.world.cameraY;
            // Only markers with status 2 are drawn, and only when the bubble overlaps the view.
            if ( this.status[i] == 2 && x + w > 0 && x < this.world.viewWidth && y + h > 0
                    && y < this.world.viewHeight )
            {
                this.world.graphics.drawImage( this.world.game.bubbleImage, x, y, 0 );
            }
        }
    }
}
