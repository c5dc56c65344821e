package App;

/**
 * The player's tank. It stands on tileX,tileY and drives one tile at a time; offsetX/offsetY hold
 * the pixel progress toward the next tile (belts and platforms move them too). Directions are 0
 * down, 1 left, 2 up, 3 right. Its cells in the ownership layer hold tileCode.
 */
public final class Player {
    /**
     * Indexed by dir: 0 down (y + 1), 1 left (x - 1), 2 up (y - 1), 3 right (x + 1).
     */
    private static final int[] DX = { 0, -1, 0, 1 };
    private static final int[] DY = { 1, 0, -1, 0 };

    GameWorld owner;
    int tileX;
    int tileY;
    int offsetX;
    int offsetY;
    /**
     * Written into GameCanvas.spriteType for every cell the tank holds.
     */
    short tileCode = 1;
    byte faction;
    int dir;
    /** Cell of GameCanvas.numberImage: column frame, row animFrame. */
    int frame;
    int animFrame;
    /** Gun size per lane, the same array as hud.slotUnits. */
    byte[] gunCounts;
    /** Machine-gun hits to show as sparks in the next frame. */
    int pendingShots;
    /** 0 driving, 1 wrecked (the fire plays), 2 gone. */
    int phase;
    int phaseFrame;
    /** The tile the tank stands on or drives to. */
    int targetX;
    int targetY;
    Consumption hud;
    /** Non-zero once wrecked: units stop chasing the player. */
    int hidden;
    /** Carried by a belt or a platform, which then moves the tank. */
    boolean riding;
    /** 0 standing on its tile, 1 driving to the target tile. */
    int moveState;
    int stepsLeft;
    private int speed;
    private int travel;
    private int track;
    private int reload;

    public Player(GameWorld world) {
        owner = world;
        hud = new Consumption(world);
        gunCounts = hud.slotUnits;
    }

    public final void init(int x, int y, GameWorld world, int side) {
        owner = world;
        faction = (byte) side;
        targetX = x;
        targetY = y;
        phase = 0;
        phaseFrame = 0;
        hidden = 0;
        riding = false;
        pendingShots = 0;
        dir = 0;
    }

    /** Puts the tank on the target tile, standing, and marks that cell as its own. */
    public final void refresh() {
        owner.clearSprite(tileCode);
        tileX = targetX;
        tileY = targetY;
        offsetX = 0;
        offsetY = 0;
        moveState = 0;
        stepsLeft = 0;
        speed = 0;
        travel = 0;
        // A negative cell is left unmarked.
        int cell = owner.tileIndex(tileX, tileY, -1);
        if (cell >= 0) {
            GameCanvas.spriteType[cell] = tileCode;
        }
        // The first of the facing's four track frames: dir 2 gives frame 8.
        frame = dir * 4;
    }

    /**
     * One tick of play. direction -1 none, 0..3 drive (a new direction first turns the tank), 4
     * fire held, 5..8 the keys 9, 7, 1 and 3. fresh: fire is held (and is not the press that
     * launched a missile); every loaded gun then fires, once per shotCooldown ticks. Returns
     * whether the keys were used.
     */
    public final boolean move(int direction, boolean fresh) {
        if (phase != 0) {
            // The wreck burns for 90 ticks; then the loss is reported once.
            if (phase == 1 && ++phaseFrame >= 90) {
                phase = 2;
                owner.sendEvent((byte) 4, tileX, tileY, 0, 0);
            }
            return false;
        }
        // The belt or platform moves the tank, so its own drive is stopped.
        if (riding) {
            moveState = 0;
            speed = 0;
            travel = 0;
        } else if (moveState == 0 && direction >= 0 && direction <= 3) {
            // A new direction only turns the tank and drops its speed; the step starts on a later
            // tick that asks for the same direction.
            if (direction != dir) {
                dir = direction;
                speed = 0;
            } else {
                startStep();
            }
        } else if (moveState == 0) {
            speed = 0;
        }
        if (moveState != 0) {
            step();
        }
        if (reload > 0) {
            reload--;
        }
        // Reload counts down every tick, so with shotCooldown 5 held fire shoots every fifth tick.
        if (fresh && reload == 0) {
            fire();
            reload = GameCanvas.instance.shotCooldown;
        }
        if (direction >= 5) {
            useKey(direction);
        }
        // The low two bits of track pick the track frame: dir 3 and track 6 give frame 14.
        frame = dir * 4 + track % 4;
        animFrame = hud.tier;
        // Any key counts as used, even a turn or a refused step.
        return direction >= 0 || fresh;
    }

    private void startStep() {
        int nx = tileX + DX[dir];
        int ny = tileY + DY[dir];
        // An empty tank takes a fuel can if it has one.
        if (hud.startLevel <= 0 && hud.timeUnits > 0) {
            hud.timeUnits--;
            hud.startLevel = GameCanvas.instance.accelLimits[hud.tier];
        }
        if (hud.startLevel > 0 && owner.getMoveCost(nx, ny, tileCode, hud.mode == 1, true) > 0) {
            targetX = nx;
            targetY = ny;
            // The target cell is reserved before the tank moves, so while driving both cells hold
            // tileCode.
            GameCanvas.spriteType[owner.tileIndex(nx, ny, 0)] = tileCode;
            moveState = 1;
            stepsLeft = 1;
        }
    }

    /** Speed ramps up by the ground's step toward its top speed; 10 units are one pixel. */
    private void step() {
        // The new speed; zero or less refuses the move and puts the tank back on its own tile.
        speed = owner.adjustMoveValue(targetX, targetY, true, speed, tileCode);
        if (speed <= 0) {
            targetX = tileX;
            targetY = tileY;
            refresh();
            return;
        }
        travel += speed;
        track++;
        // 10 units per pixel and 24 pixels per tile make 240 units a tile, e.g. 12 ticks at speed
        // 20.
        int px = travel / 10;
        if (px < 24) {
            offsetX = DX[dir] * px;
            offsetY = DY[dir] * px;
            return;
        }
        // Arrived: one unit of fuel is spent, and the speed carries into the next step while the
        // key is held.
        int kept = speed;
        hud.startLevel--;
        refresh();
        // refresh zeroes speed, so the kept value is restored after it.
        speed = kept;
        owner.pickUpLoot(tileX, tileY);
    }

    /** Each lane with a gun and shots left fires once, away from its side of the tank. */
    private void fire() {
        // Shots start from the tank's centre in world pixels, including the part-way offset.
        int x = tileX * 24 + offsetX + 12;
        int y = tileY * 24 + offsetY + 12;
        for (int lane = 0; lane < 4; lane++) {
            if (hud.slotUnits[lane] > 0 && hud.slotValue[lane] > 0) {
                hud.slotValue[lane]--;
                hud.slotSpent[lane]++;
                // Lane n fires in direction dir + n, wrapped: facing 1, lane 3 fires direction 0.
                // Gun size 1 gives shot kind 0.
                owner.spawnShot(hud.slotUnits[lane] - 1, (dir + lane) & 3, x, y, faction, true);
            }
        }
    }

    /** Key 1 uses the selected part, key 3 selects the next part, 7 boosts and 9 freezes. */
    private void useKey(int key) {
        // key is the direction value, not the phone key: 7 is key 1, 8 key 3, 6 key 7 and 5 key 9.
        if (key == 7) {
            if (hud.state == 0) {
                owner.startAim(tileX, tileY, 6);
            } else if (hud.state == 2) {
                owner.startTargeting();
            } else if (hud.state == 1) {
                // Part 1 is a mine; parts 2 and 3 are the small and the large blast.
                boolean used = true;
                if (hud.selection[1] == 1) {
                    owner.layMine((byte) tileX, (byte) tileY);
                } else {
                    used = owner.spawnBlast((byte) tileX, (byte) tileY, (byte) (hud.selection[1] - 2));
                }
                // A refused blast keeps its count; the last use ends the part and hides the panel.
                if (used && --hud.counts[1] <= 0) {
                    hud.state = -1;
                    hud.hide();
                }
            }
        } else if (key == 8) {
            hud.hide();
        } else if (key == 6 && hud.warned) {
            hud.warned = false;
            // Each lasts 100 ticks; clearing the flag lets one warning or ready state give a
            // single use.
            owner.boostTimer = 100;
        } else if (key == 5 && hud.ready) {
            hud.ready = false;
            owner.freezeTimer = 100;
        }
    }

    /** Damage with no direction (mines, blasts, mortars, strikes, machine guns) hits a random side. */
    public final void damage(int amount, boolean sparks) {
        if (sparks) {
            pendingShots++;
        }
        // randomInt(4) picks the side that takes the damage.
        hit(owner.game.randomInt(4), amount);
    }

    /** A shot from the given side. */
    public final void applyEffect(byte side, byte kind) {
        // Turns the world side into the tank's own lane; & 3 wraps negatives: a shot from side 0
        // at a tank facing 3 hits lane 1.
        hit((side - dir) & 3, GameCanvas.instance.flagTable[kind]);
    }

    /** A side worn to nothing uses a repair kit, or else wrecks the tank. */
    private void hit(int lane, int amount) {
        if (phase != 0) {
            return;
        }
        int left = hud.levels[lane] - amount;
        if (left > 0) {
            hud.levels[lane] = (short) left;
            return;
        }
        // A kit resets all four sides to the mode's start value, not only the one hit; the excess
        // damage is dropped.
        if (hud.angleUnits > 0) {
            hud.angleUnits--;
            for (int i = 0; i < 4; i++) {
                hud.levels[i] = GameCanvas.instance.startDelays[hud.mode];
            }
            return;
        }
        hud.levels[lane] = 0;
        phase = 1;
        phaseFrame = 0;
        hidden = 1;
        moveState = 0;
        // The wreck frees its cells, and hidden stops the units chasing it.
        owner.clearSprite(tileCode);
    }
}
