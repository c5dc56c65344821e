package App;

/**
 * Soldiers (typeId 104), one per seal, filled from the seals after their record loads. A soldier
 * waits in a seal; when the seal is up it spends one of the seal's charges and climbs out, hunts
 * the player (or a nearer alarm) and shoots along its line. With no way to the target it walks
 * back into the nearest seal and gives the charge back. A killed soldier counts as a kill; the
 * next one then waits in its own seal while that seal lives.
 */
public final class Soldier extends Actor {

    /**
     * Per soldier: 9 waiting in seal moveModes, 3 climbing out, 4 hunting, 6 walking back, 8
     * climbing in, 7 dying, 10 hunting with no seal left, 11 left behind by its seal, 0 gone.
     */
    byte[]             animFrames;
    /** The seal a soldier belongs to at the moment. */
    byte[]             moveModes;
    /**
     * Once fill runs, tileXs and tileYs are the same arrays as xs and ys.
     */
    int[]              tileXs;
    int[]              tileYs;
    /** The map cell a soldier stands on (its seal's while inside), or -1. */
    int[]              targetIndex;
    /**
     * Serves as the shot reload and as the wait before climbing out or searching for a route
     * again.
     */
    byte[]             retryTimers;
    /** The route being walked (a findPath result). */
    Object[]           dropTargets;
    UnitManager        linkedPool;
    private int[]      routePos;
    private byte[]     stepsLeft;
    private byte[]     facing;
    /** Pixels walked toward the next tile; 0 when standing on a tile. */
    private int[]      offset;
    private byte[]     timer;

    public Soldier( GameWorld world ) {
        super( world );
        this.typeId = 104;
        this.priorityA = 1;
        this.width = world.game.doorCellWidth;
        this.height = world.game.doorCellHeight;
    }


    /**
     * Sizes the soldiers to the seals just loaded: soldier i waits in seal i.
     */
    public final void fill() {
        UnitManager seals = (UnitManager) this.world.findUnitType( 4 );
        // The link goes both ways: each pool reaches the other through linkedPool.
        seals.linkedPool = this;
        this.linkedPool = seals;
        // Soldier i belongs to seal i, so the counts must match.
        this.count = seals.count;
        this.xs = this.tileXs = new int[this.count];
        this.ys = this.tileYs = new int[this.count];
        this.animFrames = new byte[this.count];
        this.moveModes = new byte[this.count];
        this.targetIndex = new int[this.count];
        this.retryTimers = new byte[this.count];
        this.dropTargets = new Object[this.count];
        this.routePos = new int[this.count];
        this.stepsLeft = new byte[this.count];
        this.facing = new byte[this.count];
        this.offset = new int[this.count];
        this.timer = new byte[this.count];
        for ( int i = 0; i < this.count; i++ ) {
            this.enter( i, i );
        }
    }


    public final void reset() {
        super.reset();
        this.animFrames = null;
        this.moveModes = null;
        this.tileXs = null;
        this.tileYs = null;
        this.targetIndex = null;
        this.retryTimers = null;
        this.dropTargets = null;
        this.linkedPool = null;
    }


    /**
     * Soldier i waits in seal m.
     */
    private void enter( int i, int m ) {
        this.moveModes[i] = (byte) m;
        this.tileXs[i] = this.linkedPool.tileXs[m];
        this.tileYs[i] = this.linkedPool.tileYs[m];
        // While inside, a soldier stands on its seal's cell.
        this.targetIndex[i] = this.world.tileIndex( this.tileXs[i], this.tileYs[i], -1 );
        this.dropTargets[i] = null;
        this.animFrames[i] = 9;
        // It waits at least tiltLimit ticks before it can climb out.
        this.retryTimers[i] = GameCanvas.instance.tiltLimit;
    }


    /**
     * Soldiers not gone, inside the seals or out.
     */
    public final int countActive() {
        int n = 0;
        for ( int i = 0; i < this.count; i++ ) {
            // State 11 is not counted even before the next update settles it to 0 or 10.
            if ( this.animFrames[i] != 0 && this.animFrames[i] != 11 ) {
                n++;
            }
        }
        return n;
    }


    /**
     * A soldier out of its seal falls to one hit of the player; enemy fire passes (-1).
     */
    public final int applyHit( int idx, int dir, int dmg, int hitType ) {
        // An index out of range, a gone soldier or one inside a seal is not hit (-1).
        if ( idx < 0 || idx >= this.count || this.animFrames[idx] == 0 || this.animFrames[idx] == 9
                || this.animFrames[idx] == 11 )
        {
            return -1;
        }
        // Already dying: the hit is taken but changes nothing.
        if ( this.animFrames[idx] == 7 ) {
            return 1;
        }
        // hitType 1 passes through, like the enemy fire in the class comment.
        if ( hitType == 1 ) {
            return -1;
        }
        // Any other hit kills at once, whatever dmg is, and drops the route.
        this.animFrames[idx] = 7;
        this.timer[idx] = 0;
        this.dropTargets[idx] = null;
        return 1;
    }


    public final void update() {
        for ( int i = 0; i < this.count; i++ ) {
            byte s = this.animFrames[i];
            // Dying lasts 91 ticks: die runs once the timer passes 90.
            if ( s == 7 ) {
                if ( ++this.timer[i] > 90 ) {
                    this.die( i );
                }
            } else if ( s == 11 ) {
                // Left behind inside a destroyed seal it is lost with it; out in the field it
                // hunts on alone.
                int m = this.moveModes[i];
                this.animFrames[i] = this.tileXs[i] == this.linkedPool.tileXs[m]
                        && this.tileYs[i] == this.linkedPool.tileYs[m] ? (byte) 0 : (byte) 10;
            } else if ( s != 0 && this.world.freezeTimer <= 0 ) {
                // During a freeze nothing below runs, though dying soldiers still count down.
                if ( this.retryTimers[i] > 0 ) {
                    this.retryTimers[i]--;
                }
                if ( s == 9 ) {
                    int m = this.moveModes[i];
                    // Climbs out only once its wait is over, its seal is in moveModes 2 and the
                    // seal gives up a charge.
                    if ( this.retryTimers[i] <= 0 && this.linkedPool.moveModes[m] == 2
                            && this.linkedPool.consumeCharge( m ) )
                    {
                        this.animFrames[i] = 3;
                        this.timer[i] = 0;
                    }
                } else if ( s == 3 ) {
                    // Climbing out takes 15 ticks.
                    if ( ++this.timer[i] >= 15 ) {
                        // If no side is free, leave changes nothing and the soldier stays in state
                        // 3.
                        this.leave( i );
                    }
                } else if ( s == 8 ) {
                    if ( ++this.timer[i] >= 15 ) {
                        // Climbing in frees its field cell and gives its charge back to the seal.
                        this.world.clearSprite( this.cellCode( i ) );
                        this.linkedPool.animFrames[this.moveModes[i]]++;
                        this.enter( i, this.moveModes[i] );
                    }
                } else if ( this.offset[i] > 0 ) {
                    // Mid-step, the step is finished before anything else.
                    this.walk( i );
                } else if ( s != 6 && this.aim( i ) ) {
                    // it holds its tile while the player stays in line
                } else if ( this.step( i ) ) {
                    // A soldier walking back (6) skips aiming, so it does not stop to shoot.
                    this.walk( i );
                } else if ( s != 6 ) {
                    this.hunt( i );
                } else if ( GameWorld.abs( this.tileXs[i] - this.linkedPool.tileXs[this.moveModes[i]] )
                        + GameWorld.abs( this.tileYs[i] - this.linkedPool.tileYs[this.moveModes[i]] ) == 1 )
                {
                    // One tile from its seal (Manhattan distance 1): it starts climbing in.
                    this.animFrames[i] = 8;
                    this.timer[i] = 0;
                } else if ( this.retryTimers[i] <= 0 ) {
                    // A returning soldier whose route ended or was blocked plans again once its
                    // wait is over.
                    this.goBack( i );
                }
            }
        }
    }


    /**
     * Climbs out onto a free tile beside the seal, if there is one.
     */
    private void leave( int i ) {
        for ( byte d = 0; d < 4; d++ ) {
            // Same direction order as Player, 0 down, 1 left, 2 up, 3 right; the first free side
            // wins.
            int x = this.tileXs[i] + ( d == 1 ? -1 : d == 3 ? 1 : 0 );
            int y = this.tileYs[i] + ( d == 0 ? 1 : d == 2 ? -1 : 0 );
            if ( this.world.getTileCost( x, y, (short) 0 ) > 0 ) {
                this.tileXs[i] = x;
                this.tileYs[i] = y;
                this.targetIndex[i] = this.world.tileIndex( x, y, -1 );
                GameCanvas.spriteType[this.targetIndex[i]] = this.cellCode( i );
                this.facing[i] = d;
                this.animFrames[i] = 4;
                // No wait, so it can shoot or hunt on its first tick out.
                this.retryTimers[i] = 0;
                return;
            }
        }
    }


    /**
     * Standing on a tile with the player in line: faces the player and fires when the gun is
     * ready.
     */
    private boolean aim( int i ) {
        for ( byte d = 0; d < 4; d++ ) {
            if ( this.inLineOfFire( i, d ) ) {
                this.facing[i] = d;
                if ( this.retryTimers[i] <= 0 ) {
                    // Shot kind 0 from the centre of the soldier's tile, for faction 1.
                    this.world.spawnShot( 0, d, this.tileXs[i] * 24 + 12, this.tileYs[i] * 24 + 12, 1, true );
                    // ghostAlpha is the reload between shots.
                    this.retryTimers[i] = GameCanvas.instance.ghostAlpha;
                }
                // True even when not yet reloaded, so the soldier keeps its tile while the target
                // is in line.
                return true;
            }
        }
        return false;
    }


    /**
     * Follows a new route to the player or a nearer alarm. With none, a bound soldier walks back
     * to a seal; one with no seal waits.
     */
    private void hunt( int i ) {
        Player player = this.world.player;
        if ( this.retryTimers[i] > 0 ) {
            return;
        }
        int tx = player.tileX;
        int ty = player.tileY;
        int dist = player.hidden == 0 ? GameWorld.distanceSquared( this.tileXs[i], this.tileYs[i], tx, ty )
                : Integer.MAX_VALUE;
        // An alarm wins only when strictly nearer; with the player wrecked any alarm beats
        // MAX_VALUE.
        if ( alarm != null && GameWorld.distanceSquared( this.tileXs[i], this.tileYs[i], alarm.tileX,
                alarm.tileY ) < dist )
        {
            tx = alarm.tileX;
            ty = alarm.tileY;
        } else if ( player.hidden != 0 ) {
            // With the player wrecked and no alarm nearer, -1 is passed as the target's x.
            tx = -1;
        }
        this.follow( i, this.world.findPath( this.tileXs[i], this.tileYs[i], tx, ty ) );
        if ( this.dropTargets[i] == null ) {
            // Only a seal-bound hunter (4) turns back; one with no seal (10) waits trailLength
            // ticks and tries again.
            if ( this.animFrames[i] == 4 ) {
                this.goBack( i );
            } else {
                this.retryTimers[i] = GameCanvas.instance.trailLength;
            }
        }
    }


    /**
     * Heads for the nearest living seal; with none in reach it hunts on alone.
     */
    private void goBack( int i ) {
        // Set first, so whatever the search finds it is not repeated for trailLength ticks.
        this.retryTimers[i] = GameCanvas.instance.trailLength;
        int best = Integer.MAX_VALUE;
        for ( int m = 0; m < this.linkedPool.count; m++ ) {
            int d = GameWorld.distanceSquared( this.tileXs[i], this.tileYs[i], this.linkedPool.tileXs[m],
                    this.linkedPool.tileYs[m] );
            // Nearest living seal by squared distance; on a tie the lower index is kept.
            if ( this.linkedPool.isAlive( m ) && d < best ) {
                best = d;
                this.moveModes[i] = (byte) m;
            }
        }
        // With no living seal it becomes 10 and keeps its old moveModes.
        this.animFrames[i] = best == Integer.MAX_VALUE ? (byte) 10 : (byte) 6;
        if ( best != Integer.MAX_VALUE ) {
            this.follow( i, this.world.findPath( this.tileXs[i], this.tileYs[i],
                    this.linkedPool.tileXs[this.moveModes[i]], this.linkedPool.tileYs[this.moveModes[i]] ) );
        }
    }


    private void follow( int i, byte[] route ) {
        this.dropTargets[i] = route;
        this.routePos[i] = 0;
        // stepsLeft 0 makes step read the first route entry.
        this.stepsLeft[i] = 0;
    }


    /**
     * Takes the next step of the route: turns and reserves the tile ahead. Drops the route and
     * returns false when it is done or the tile ahead is held.
     */
    private boolean step( int i ) {
        byte[] route = (byte[]) this.dropTargets[i];
        if ( route == null ) {
            return false;
        }
        if ( this.stepsLeft[i] <= 0 ) {
            if ( this.routePos[i] >= route.length ) {
                this.dropTargets[i] = null;
                return false;
            }
            // a direction, or a direction with flag 16 followed by its step count
            byte d = route[this.routePos[i]++];
            this.stepsLeft[i] = 1;
            if ( ( d & 16 ) != 0 ) {
                d &= 15;
                // Entries 19, 4 mean four steps in direction 3; a flagged last entry counts as one
                // step.
                this.stepsLeft[i] = this.routePos[i] < route.length ? route[this.routePos[i]++] : 1;
            }
            this.facing[i] = d;
        }
        // The tile ahead in the facing direction; a negative cell is not entered.
        int cell = this.world.tileIndex( this.tileXs[i] + ( this.facing[i] == 1 ? -1 : this.facing[i] == 3 ? 1 : 0 ),
                this.tileYs[i] + ( this.facing[i] == 0 ? 1 : this.facing[i] == 2 ? -1 : 0 ), -1 );
        // cell % mapWidth and cell / mapWidth turn the index back into x and y.
        if ( cell < 0 || this.world.getTileCost( cell % this.world.mapWidth, cell / this.world.mapWidth,
                this.cellCode( i ) ) <= 0 )
        {
            // A blocked tile drops the route; the soldier plans again on a later tick.
            this.dropTargets[i] = null;
            return false;
        }
        // Reserves the tile ahead; the old tile stays held until walk arrives.
        GameCanvas.spriteType[cell] = this.cellCode( i );
        this.stepsLeft[i]--;
        return true;
    }


    /**
     * Walks shakeAmount pixels a tick toward the reserved tile and frees the old one on arrival.
     */
    private void walk( int i ) {
        // With shakeAmount 3 a tile takes 8 ticks.
        if ( ( this.offset[i] += GameCanvas.instance.shakeAmount ) < 24 ) {
            return;
        }
        this.offset[i] = 0;
        if ( this.targetIndex[i] >= 0 ) {
            // Frees the tile left behind; step has already reserved the new one.
            GameCanvas.spriteType[this.targetIndex[i]] = 0;
        }
        this.tileXs[i] += this.facing[i] == 1 ? -1 : this.facing[i] == 3 ? 1 : 0;
        this.tileYs[i] += this.facing[i] == 0 ? 1 : this.facing[i] == 2 ? -1 : 0;
        this.targetIndex[i] = this.world.tileIndex( this.tileXs[i], this.tileYs[i], -1 );
    }


    /**
     * After the dying ticks: the soldier is a kill; the next one waits in its own seal while that
     * seal lives.
     */
    private void die( int i ) {
        this.world.clearSprite( this.cellCode( i ) );
        this.offset[i] = 0;
        this.killCount++;
        this.world.units.addSlot( this.typeId, i, 0, this.tileXs[i], this.tileYs[i] );
        // Seal i, not the seal it last belonged to: soldier i always restarts in its own seal.
        if ( this.linkedPool.isAlive( i ) ) {
            this.enter( i, i );
        } else {
            this.animFrames[i] = 0;
        }
        this.world.sendEvent( (byte) 6, this.typeId, i, 0, 0 );
    }


    public final void render() {
        int w = this.width;
        int h = this.height;
        for ( int i = 0; i < this.count; i++ ) {
            byte s = this.animFrames[i];
            // Gone, waiting inside and left-behind soldiers are not drawn.
            if ( s == 0 || s == 9 || s == 11 ) {
                continue;
            }
            int d = this.offset[i];
            int x = this.tileXs[i] * 24 + ( this.facing[i] == 1 ? -d : this.facing[i] == 3 ? d : 0 )
                    - this.world.cameraX;
            int y = this.tileYs[i] * 24 + ( this.facing[i] == 2 ? -d : this.facing[i] == 0 ? d : 0 )
                    - this.world.cameraY;
            if ( x + 24 <= 0 || x >= this.world.viewWidth || y + 24 <= 0 || y >= this.world.viewHeight ) {
                continue;
            }
            // columns are the three walking frames, rows the four facings
            this.world.graphics.setClip( x + ( 24 - w ) / 2, y + ( 24 - h ) / 2, w, h );
            // The column is d / 8 % 3, a new walking frame every 8 pixels: offset 17 gives column
            // 2.
            this.world.graphics.drawImage( this.world.game.doorImage, x + ( 24 - w ) / 2 - d / 8 % 3 * w,
                    y + ( 24 - h ) / 2 - this.facing[i] * h, 0 );
            if ( s == 7 ) {
                int t = this.timer[i];
                // Frames 0 and 1 over the first 6 ticks, then 2 to 4 in turn every 3 ticks: t 10
                // gives 10 / 3 % 3 + 2 = 2.
                int f = t < 6 ? t / 3 : t / 3 % 3 + 2;
                this.world.graphics.setClip( x, y - 12, this.world.game.digitCellWidth,
                        this.world.game.digitHeight );
                this.world.graphics.drawImage( this.world.game.digitImage, x - f
                        * this.world.game.digitCellWidth, y - 12, 0 );
            } else if ( this.world.freezeTimer > 0 ) {
                this.world.drawFrozen( x, y, 0, 0, this.world.viewWidth, this.world.viewHeight );
            }
        }
    }
}
