package App;

/**
 * Enemy reactors (typeId 19): blocks of 3 by 2 tiles, xs/ys at the top-left cell. Each time its
 * reload (its timer while it stands) runs out a reactor lobs a mortar at the player, or at a
 * nearer alarm, in range.
 */
public final class Reactor extends Emplacement {

    public Reactor( GameWorld world ) {
        super( world );
        this.typeId = 19;
        // The block's centre in pixels: 3 by 2 tiles of 24 are 72 by 48.
        this.midX = 36;
        this.midY = 24;
        this.sprite = world.game.reactorImage;
        this.width = this.sprite.getWidth();
        this.height = this.sprite.getHeight();
    }


    /**
     * Places reactor idx: its six cells get its code, and the first mortar waits a full reload.
     */
    public final void activate( int idx ) {
        super.activate( idx );
        this.place( idx, 3, 2 );
        this.timer[idx] = GameCanvas.instance.blinkRate;
    }


    public final void update() {
        Player player = this.world.player;
        for ( int i = 0; i < this.count; i++ ) {
            // Only placed reactors (status 2) act; state 1 is dying and state 2 gone.
            if ( this.status[i] != 2 || this.state[i] == 2 ) {
                continue;
            }
            if ( this.state[i] == 1 ) {
                // The explosion is centred on the block, 36 and 24 pixels in from its top-left
                // corner.
                this.dying( i, this.xs[i] * 24 + 36 - this.world.game.bulletCellWidths[1] / 2,
                        this.ys[i] * 24 + 24 - this.world.game.bulletHeights[1] / 2 );
                continue;
            }
            // A freeze holds the timer: the short-circuit skips the countdown while frozen.
            if ( this.world.freezeTimer > 0 || --this.timer[i] > 0 ) {
                continue;
            }
            this.timer[i] = GameCanvas.instance.blinkRate;
            // The mortar leaves from the middle of the top row.
            int x = this.xs[i] + 1;
            int y = this.ys[i];
            int tx = player.tileX;
            int ty = player.tileY;
            // A wrecked player is never the target, but an alarm still is.
            int dist = player.hidden == 0 ? GameWorld.distanceSquared( x, y, tx, ty ) : Integer.MAX_VALUE;
            int d;
            if ( alarm != null && ( d = GameWorld.distanceSquared( x, y, alarm.tileX, alarm.tileY ) ) < dist ) {
                dist = d;
                tx = alarm.tileX;
                ty = alarm.tileY;
            }
            // Compared with a squared tile distance, so bonusTimeLimit is a squared range: 25
            // means 5 tiles.
            if ( dist <= GameCanvas.instance.bonusTimeLimit ) {
                this.world.spawnProjectile( x, y, tx, ty );
            }
        }
    }


    public final void render() {
        for ( int i = 0; i < this.count; i++ ) {
            int x = this.xs[i] * 24 - this.world.cameraX;
            int y = this.ys[i] * 24 - this.world.cameraY;
            if ( this.status[i] != 2 || this.state[i] == 2 || x + 72 <= 0 || x >= this.world.viewWidth
                    || y + 48 <= 0 || y >= this.world.viewHeight )
            {
                continue;
            }
            this.world.graphics.setClip( 0, 0, this.world.viewWidth, this.world.viewHeight );
            // The sprite is centred in the 72 by 48 block.
            this.world.graphics.drawImage( this.sprite, x + ( 72 - this.width ) / 2, y + ( 48 - this.height ) / 2, 0 );
            this.world.drawPips( this.lives[i], 0, x + 36, y - this.world.game.pipeCellHeight );
            if ( this.state[i] == 1 ) {
                // over the middle of the block
                this.drawBlast( i, x + 24, y + 12 );
            } else if ( this.world.freezeTimer > 0 ) {
                this.world.drawFrozen( x + 24, y + 12, 0, 0, this.world.viewWidth, this.world.viewHeight );
            }
        }
    }
}
