/*
 * Runs one level of a tile-based game: it loads map and actor data from a resource entry, advances
 * bullets, lobbed projectiles, mines, a blast, a guided strike and a quake once per tick in
 * handleInput, and draws the map, actors, effects and HUD in render. run is the frame loop: it
 * loads the saved profile and the current level, reads keys (turning touches into key bits), calls
 * handleInput and render while state is 4, and hands keys to menu screens in states 1 and 3 until
 * state becomes 5. Cell occupancy lives in the shared GameCanvas.spriteType array, where a value
 * equal to the player's tileCode means the player and a value of 256 or more carries an actor type
 * in its high byte and a member index in its low byte. Level goals are bit flags set by sendEvent
 * and the timer, and run checks them after every tick.
 */
package App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.ArrayUtil;
import unnamed.BitmapFont;
import unnamed.ShopItem;

public final class GameWorld {
    GameCanvas game;
    public Graphics graphics;
    
    private boolean hasMargins;
    private int frameCount;
    private int animIndex;
    
    /**
     * Map size in 24-pixel tiles. Cells are indexed x + y * mapWidth into the shared GameCanvas
     * arrays, so a map 20 tiles wide puts tile (3, 2) at index 43.
     */
    int mapWidth;
    int mapHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private int tickCounter;
    /**
     * Pool of 30 short sprite effects filled by spawnEffect. shotType -1 marks a free slot.
     * shotFrame counts up to GameTables.counts[type], and only type 0 moves, one pixel per tick
     * along shotDir.
     */
    private int[] shotX;
    private int[] shotY;
    private int[] shotFrame;
    private byte[] shotDir;
    private byte[] shotType;
    /**
     * Pickup bank. pickUpLoot and render read its 10 slots, using slotArgs and slotTimes as the
     * tile column and row of each pickup.
     */
    public SlotBank units;
    /**
     * Pool of 30 travelling bullets filled by spawnShot. itemTarget holds the direction 0..3, or
     * -1 for a free slot. itemKind 0..3 picks the sprite set, itemOwner the firing side, and
     * itemSpeed the pixels moved per tick. itemTimer adds up the distance travelled so that a hit
     * test runs every 6 pixels.
     */
    private int[] itemX;
    private int[] itemY;
    private int[] itemSpeed;
    private int[] itemTarget;
    private int[] itemTimer;
    private int[] itemAnim;
    private byte[] itemOwner;
    private byte[] itemKind;
    /**
     * Ten lobbed projectiles that fly between tile centres. projTimer is the total number of
     * steps, or -1 when the slot is free, and projStep is the current step. projHeight is the
     * sprite frame taken from curveA for the current fraction of the flight.
     */
    private int[] projPixelX;
    private int[] projPixelY;
    private int[] projStartX;
    private int[] projStartY;
    private int[] projEndX;
    private int[] projEndY;
    private int[] projTimer;
    private int[] projStep;
    private int[] projHeight;
    /**
     * Thirty mines laid by layMine. fxTimer -1 means free, 0..29 means arming (the mine blinks),
     * and 30 means armed and waiting for something to stand on its tile.
     */
    private byte[] fxTileX;
    private byte[] fxTileY;
    private byte[] fxTimer;
    /**
     * A single blast slot, held in arrays of length one. effectState 4 counts effectTimers down;
     * states 3, 2 and 1 then apply, one per tick, the footprint cells of pattern effectSlot whose
     * value matches the state, around effectX and effectY.
     */
    private byte[] effectSlot;
    private byte[] effectState;
    private byte[] effectX;
    private byte[] effectY;
    private int[] effectTimers;
    /**
     * Target-cycling mode set up by startAim. aimTimer counts down while the player picks a
     * target. The target arrays are reallocated only when more targets are found than
     * targetCapacity holds.
     */
    private int aimTimer;
    private int targetCount;
    private int targetCapacity;
    private int[] targetXs;
    private int[] targetYs;
    private int[] targetIndices;
    private Actor[] hitTargets;
    private int targetIndex;
    /**
     * A guided strike in flight. Its position is interpolated from start to end by strikeProgress
     * / strikeDuration. strikeVelocity grows by strikeAccel each tick, and a velocity of 0 means
     * no strike is active.
     */
    private int strikeX;
    private int strikeY;
    private int strikeStartX;
    private int strikeStartY;
    private int strikeEndX;
    private int strikeEndY;
    private int strikeFrameOffset;
    private int strikeProgress;
    private int strikeDuration;
    private int strikeTarget;
    private int strikeSegment;
    int strikeVelocity;
    private int strikeAccel;
    private Actor strikeShot;
    /**
     * Countdown of the quake cursor mode started by startTargeting. While it is positive,
     * handleInput moves cursorCol and cursorRow instead of the player.
     */
    private int aimMode;
    private int cursorCol;
    private int cursorRow;
    /**
     * Quake state. In phase 0 fxIndex walks a beam through GameTables.pathSteps at tile fxX, fxY.
     * Phases 1 to 5 each step the 5x5 gridTiles counters until every cell has gone off.
     */
    private int fxPhase;
    private int fxIndex;
    private int fxX;
    private int fxY;
    /**
     * One entry per 5x5 quake sample. It holds the map cell index, or -1 when the sample is off
     * the map or its pattern value is positive.
     */
    private int[] gridCosts;
    private byte[] gridTiles;
    private int sampleCount = 25;
    public boolean quakeRunning;
    private boolean cursorBlink;
    /**
     * Up to 50 off-screen indicators added by addMarker; projectileSpeed holds the fuse frame. The
     * count is cleared at the start of each normal tick in handleInput, so actors must add their
     * markers again every tick.
     */
    private int[] projectileX;
    private int[] projectileY;
    private byte[] projectileSpeed;
    private int projectileCount;
    Player player;
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    /**
     * The 21 actors in load order. renderOrder holds the same actors sorted by priorityA for
     * render, and shadowOrder holds them sorted by priorityB for renderShadows.
     */
    private Actor[] actors;
    private Actor[] renderOrder;
    private Actor[] shadowOrder;
    /**
     * Goal bits. The level is won once every bit of requiredFlags is set in earnedFlags, and any
     * of loss bits 1, 2 and 4 ends it as lost. timeLimit and elapsedTime are counted in ticks.
     */
    private byte requiredFlags;
    private byte earnedFlags;
    private byte lossFlags;
    private short timeLimit;
    private short elapsedTime;
    /**
     * Route points read from level entry kind 10. pickRoutePoint chooses one of them at random.
     */
    private int[] pathX;
    private int[] pathY;
    private int routeCount;
    public int targetX;
    public int targetY;
    /**
     * Size of the ring queue that findPath uses for its breadth-first fill. loadLevel sets it to 1
     * + 4 * the longer map side.
     */
    private int pathCapacity;
    private int[] pathBuffer;
    /**
     * -1 makes each shake step pick a random diagonal; any other value indexes dirX and dirY for a
     * fixed shake direction.
     */
    private int quakeDirection = -1;
    public int quakeLevel = 0;
    /**
     * Eight unit steps in clockwise order, starting with up (y grows downward): up, up-right,
     * right, down-right, down, down-left, left, up-left.
     */
    private static int[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    private static int[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };
    /**
     * While positive, render paints the whole screen near-white in place of the world. handleInput
     * counts it down by one per tick.
     */
    public byte shakeTimer = 0;
    /**
     * Frame 0..10 of the wall strip drawn by drawFrozen. It advances only while freezeTimer is
     * positive.
     */
    private int freezeFrame = 0;
    public int freezeTimer = 0;
    public int boostTimer = 0;
    
    private BitmapFont font;
    private String message;
    private int titleTimer;
    private int titleY;
    private int touchDelay = 0;
    public ScreenContext screen = null;
    
    /**
     * Five-byte event record that sendEvent reuses for every broadcast. Actors must read it during
     * handleEvent, because the next broadcast overwrites it.
     */
    private byte[] eventBuffer = { 0, 0, 0, 0, 0 };
    private int lastPathStep;
    private String pathLog;
    /**
     * Strike facing table indexed by sx + sy * 3, where each of sx and sy is 0 for a negative
     * delta, 1 for none and 2 for a positive one; the centre entry is -1.
     */
    private static int[] facingLookup = {
            3, 4, 5,
            2, -1, 6,
            1, 0, 7
    };
    
    private int lastKeys = 0;
    /**
     * Set when fire is used to launch a strike or quake, so the same held press does not also
     * count as a quick action; it clears once fire is released.
     */
    private boolean fireHeld = false;
    /**
     * Timers for the menu's demo map: player wander retarget, quake interval and level reload, all
     * counted in ticks.
     */
    private int demoMoveTimer = 0;
    private int demoQuakeTimer = 400;
    private int demoReloadTimer = 0;
    /**
     * Demo camera pan leg: 1 moves left, 0 down, 3 right and 2 up, each leg running until it
     * reaches a map edge.
     */
    private int scrollDirection = 1;
    /**
     * Two entries, indexed by the value computeChecksum returns after a saved profile is read.
     */
    private Selectable[] menuItems = { new ZeroValueSource(this), new ProfileCheckFallback(this) };
    private int profileSlot;
    
    private ResultCallback menuItemUp = new StateListener(this);
    private ResultCallback menuItemDown = new RetryListener(this);
    private DebugLog debugLog;
    private Callback menuListener;
    
    /**
     * Screen state seen in this code: 1 briefing screen, 3 retry screen, 4 playing, 5 leave the
     * loop, 6 demo map.
     */
    int state;
    
    /**
     * Builds the fixed-size pools, marks every mine slot free, creates the 21 actors in a fixed
     * order and sorts two copies of them. reset runs last, after the actors exist, because it
     * calls each actor's reset.
     */
    public GameWorld() {
        new ProceedListener(this);
        debugLog = new DebugLog(this);
        menuListener = new DismissHandler(this);
        game = GameCanvas.instance;
        graphics = game.graphics;
        font = game.smallTextRenderer;
        units = new SlotBank();
        shotX = new int[30];
        shotY = new int[30];
        shotFrame = new int[30];
        shotDir = new byte[30];
        shotType = new byte[30];
        itemX = new int[30];
        itemY = new int[30];
        itemSpeed = new int[30];
        itemTarget = new int[30];
        itemTimer = new int[30];
        itemAnim = new int[30];
        itemOwner = new byte[30];
        itemKind = new byte[30];
        projPixelX = new int[10];
        projPixelY = new int[10];
        projStartX = new int[10];
        projStartY = new int[10];
        projEndX = new int[10];
        projEndY = new int[10];
        projTimer = new int[10];
        projStep = new int[10];
        projHeight = new int[10];
        fxTileX = new byte[30];
        fxTileY = new byte[30];
        fxTimer = new byte[30];
        // Mine slots start at -1 (free); 0 would already mean a mine that is arming.
        for (int i = 0; i < 30; i++) {
            fxTimer[i] = -1;
        }
        effectSlot = new byte[1];
        effectState = new byte[1];
        effectTimers = new int[1];
        effectX = new byte[1];
        effectY = new byte[1];
        for (int i = 0; i <= 0; i++) {
            effectState[0] = 0;
        }
        projectileX = new int[50];
        projectileY = new int[50];
        projectileSpeed = new byte[50];
        projectileCount = 0;
        player = new Player(this);
        actors = new Actor[21];
        actors[0] = new BombTiles(this);
        actors[1] = new TankUnit(this);
        actors[2] = new TileTrack(this, true);
        actors[3] = new UnitManager(this);
        actors[4] = new Marker(this);
        actors[5] = new Monster(this);
        actors[6] = new SpawnPoints(this);
        actors[7] = new TileTrack(this, false);
        actors[8] = new MonsterSprites(this);
        actors[9] = new Monster2(this);
        actors[10] = new Soldier(this);
        actors[11] = new MovingTiles(this, false);
        actors[12] = new MovingTiles(this, true);
        actors[13] = new ConveyorTiles(this, 14);
        actors[14] = new ConveyorTiles(this, 15);
        actors[15] = new ConveyorTiles(this, 16);
        actors[16] = new ConveyorTiles(this, 17);
        actors[17] = new Reactor(this);
        actors[18] = new MessageZones(this);
        actors[19] = new FireTower(this);
        actors[20] = new Alarm(this);
        renderOrder = new Actor[21];
        shadowOrder = new Actor[21];
        for (int i = 0; i < 21; i++) {
            renderOrder[i] = actors[i];
            shadowOrder[i] = actors[i];
        }
        // Exchange sort of both copies at once, ascending by each copy's own priority, so lower
        // priorities draw first. Ties may end up in either order. With 21 actors this makes 210
        // comparisons.
        for (int i = 0; i < 20; i++) {
            for (int j = i + 1; j < 21; j++) {
                if (renderOrder[i].priorityA > renderOrder[j].priorityA) {
                    Actor tmp = renderOrder[i];
                    renderOrder[i] = renderOrder[j];
                    renderOrder[j] = tmp;
                }
                if (shadowOrder[i].priorityB > shadowOrder[j].priorityB) {
                    Actor tmp = shadowOrder[i];
                    shadowOrder[i] = shadowOrder[j];
                    shadowOrder[j] = tmp;
                }
            }
        }
        gridTiles = new byte[sampleCount];
        gridCosts = new int[sampleCount];
        reset();
        screen = new ScreenContext(null, null, null);
        new ResearchScreen(screen);
        new ItemShopScreen(screen, this);
        new CharacterPanel(screen);
        new ScrollTextScreen(screen, this);
    }
    
    /**
     * Drops references so the world can be collected: the player's links, every pool, each actor
     * after unload, and the screen context's four items. After this call the object cannot be used
     * again.
     */
    public final void release() {
        game = null;
        graphics = null;
        font = null;
        Player pl;
        (pl = this.player).owner = null;
        pl.gunCounts = null;
        pl.hud.release();
        pl.hud = null;
        this.player = null;
        units = null;
        shotX = null;
        shotY = null;
        shotFrame = null;
        shotDir = null;
        shotType = null;
        itemX = null;
        itemY = null;
        itemSpeed = null;
        itemTarget = null;
        itemTimer = null;
        itemOwner = null;
        itemKind = null;
        projPixelX = null;
        projPixelY = null;
        projStartX = null;
        projStartY = null;
        projEndX = null;
        projEndY = null;
        projTimer = null;
        projStep = null;
        projHeight = null;
        fxTileX = null;
        fxTileY = null;
        fxTimer = null;
        effectTimers = null;
        effectState = null;
        effectSlot = null;
        effectX = null;
        effectY = null;
        projectileSpeed = null;
        projectileX = null;
        projectileY = null;
        // reset reads no pool array; it clears counters and the shared spriteType layer and calls
        // reset on the actors, which are still present at this point.
        reset();
        // A failing unload is swallowed, and that actor's slots then stay filled, but the loop
        // still goes on to the remaining actors.
        for (int i = 0; i < actors.length; i++) {
            try {
                actors[i].unload();
                actors[i] = null;
                renderOrder[i] = null;
                shadowOrder[i] = null;
            } catch (Exception e) {}
        }
        gridTiles = null;
        gridCosts = null;
        ScreenContext context = this.screen;
        for (int j = 0; j < 4; j++) {
            if (context.items[j] != null) {
                context.items[j].context = null;
                context.items[j] = null;
            }
        }
        context.items = null;
        context.game = null;
    }
    
    public static final byte[] getTileData() {
        return GameTables.tokenBytes;
    }
    
    /**
     * Loads a level into the shared cell arrays and the actors and returns false if reading fails.
     * The stream is read strictly in order: header, pickup bank, map size, three per-cell layers,
     * then tagged entries. Each part must match the layout of the resource.
     */
    private boolean loadLevel(int level) {
        touchDelay = 0;
        // Levels map to resource entries by offset, so level 1 reads entry 187 and level 5 reads
        // entry 191. Levels 123, 124 and 1000 (the demo map) map to fixed entries below that
        // range.
        int dataId = level + 187 - 1;
        if (level == 123) {
            dataId = 185;
        }
        if (level == 124) {
            dataId = 186;
        }
        if (level == 1000) {
            dataId = 184;
        }
        // Free every bullet and effect slot (-1) before actors load, so nothing from the previous
        // level is still live.
        for (int i = 0; i < 30; i++) {
            itemTarget[i] = -1;
            shotType[i] = -1;
        }
        for (int j = 0; j < 10; j++) {
            projTimer[j] = -1;
        }
        for (int i = 0; i < 21; i++) {
            actors[i].reset();
        }
        System.gc();
        routeCount = 0;
        boolean ok;
        try {
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(GameCanvas.imageBank.readEntry(dataId)));
            // Header fields: level name, nick, award score, target tick count for the time bonus,
            // next level (stored as stat 2), required goal bits and time limit.
            game.gameRenderer.name = stream.readUTF();
            game.gameRenderer.nick = stream.readUTF();
            game.gameRenderer.awardScore = stream.readUnsignedShort();
            game.gameRenderer.bonusRound = stream.readUnsignedShort();
            game.gameRenderer.stats.setStat(2, stream.readUnsignedByte());
            requiredFlags = (byte) stream.readUnsignedByte();
            earnedFlags = 0;
            // The stored limit is multiplied by 20 ticks. render shows (timeLimit - elapsedTime) /
            // 20 as minutes and seconds, so a stored 90 gives 1800 ticks, shown as 1:30. It fits a
            // short only for stored values up to 1638.
            timeLimit = (short) (stream.readUnsignedShort() * 20);
            elapsedTime = 0;
            lossFlags = 0;
            // The pickup bank reads its own section from the same stream, so it has to come before
            // the map size.
            units.load(stream);
            mapWidth = stream.readUnsignedByte();
            mapHeight = stream.readUnsignedByte();
            mapPixelWidth = mapWidth * 24;
            mapPixelHeight = mapHeight * 24;
            // hasMargins is true when the map is smaller than the view on either axis, and render
            // then clears the screen to black first so the margins do not show stale pixels.
            hasMargins = mapPixelWidth < viewWidth || mapPixelHeight < viewHeight;
            // Each layer has one byte per cell in row-major order. spriteX and spriteY are two
            // tile layers, and spriteState holds the terrain kind and damage. Occupancy is cleared
            // so the actors loaded next can claim cells.
            int cells = mapWidth * mapHeight;
            for (int i = 0; i < cells; i++) {
                GameCanvas.spriteX[i] = (short) stream.readUnsignedByte();
            }
            for (int i = 0; i < cells; i++) {
                GameCanvas.spriteY[i] = (short) stream.readUnsignedByte();
            }
            for (int i = 0; i < cells; i++) {
                GameCanvas.spriteState[i] = (byte) stream.readUnsignedByte();
            }
            for (int i = 0; i < cells; i++) {
                GameCanvas.spriteType[i] = 0;
            }
            int entries = stream.readUnsignedByte();
            for (int i = 0; i < entries; i++) {
                int kind;
                // Kind 10 is the route list for pickRoutePoint. Kind 18 places the player. Any
                // other kind goes to every actor whose typeId matches, and each of them reads its
                // own data from the stream.
                if ((kind = stream.readUnsignedByte()) == 10) {
                    routeCount = stream.readUnsignedByte();
                    if (routeCount > 0) {
                        pathX = new int[routeCount];
                        pathY = new int[routeCount];
                        for (int j = 0; j < routeCount; j++) {
                            pathX[j] = stream.readUnsignedByte();
                            pathY[j] = stream.readUnsignedByte();
                        }
                    }
                } else if (kind == 18) {
                    int count = stream.readUnsignedByte();
                    int x = stream.readUnsignedByte();
                    int y = stream.readUnsignedByte();
                    player.init(x, y, this, 0);
                    player.refresh();
                    if (count > 1) {
                        // only the first start position is used
                        for (int j = 1; j < count; j++) {
                            stream.readUnsignedByte();
                            stream.readUnsignedByte();
                        }
                    }
                } else {
                    // After a kind 4 actor loads successfully, the actor with typeId 104 is cast
                    // to Soldier and filled.
                    for (int j = 0; j < actors.length; j++) {
                        if (actors[j].typeId == kind && actors[j].load(stream)
                                && kind == 4) {
                            ((Soldier) findUnitType(104)).fill();
                        }
                    }
                }
            }
            // Restart actor ids and broadcast event 0 only after every actor has loaded, so all of
            // them see the finished level.
            Actor.nextId = 0;
            sendEvent((byte) 0, 0, 0, 0, 0);
            frameCount = 0;
            animIndex = 0;
            ok = true;
        } catch (Exception ex) {
            ok = false;
        }
        System.gc();
        if (ok) {
            // Ring queue sized from the longer side; for example a 30x20 map gives 1 + 4 * 30 =
            // 121 entries. It is allocated only when the load succeeded.
            pathCapacity = 1 + 4 * (mapWidth > mapHeight ? mapWidth : mapHeight);
            pathBuffer = new int[pathCapacity];
        }
        // The shared alarm link is cleared first. It is set again only when Alarm.enabled is true
        // and an actor of type 22 is found.
        Actor.alarm = null;
        if (Alarm.enabled) {
            try {
                Actor.alarm = (Alarm) findUnitType(22);
            } catch (Exception e) {
                Actor.alarm = null;
            }
        }
        aimTimer = 0;
        targetCount = 0;
        targetCapacity = 0;
        targetXs = null;
        targetYs = null;
        targetIndices = null;
        hitTargets = null;
        strikeVelocity = 0;
        aimMode = 0;
        quakeRunning = false;
        return ok;
    }
    
    /**
     * Clears state that belongs to the whole level: markers, camera, route, path buffer,
     * targeting, strike and quake. It also calls each actor's reset and clears occupancy for the
     * first 10000 cells whatever the map size.
     */
    private void reset() {
        projectileCount = 0;
        tickCounter = 0;
        cameraX = 0;
        cameraY = 0;
        for (int i = 0; i < 10000; i++) {
            GameCanvas.spriteType[i] = 0;
        }
        routeCount = 0;
        pathX = null;
        pathY = null;
        pathBuffer = null;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].reset();
            }
        }
        aimTimer = 0;
        targetCount = 0;
        targetCapacity = 0;
        targetXs = null;
        targetYs = null;
        targetIndices = null;
        hitTargets = null;
        strikeVelocity = 0;
        aimMode = 0;
        quakeRunning = false;
        System.gc();
    }
    
    /**
     * Row-major index of an on-map tile, or fallback when off the map. For example, on a 20-wide
     * map (3, 2) gives 43 and (-1, 0) gives fallback. Callers pass -1 to test for off-map and 0 to
     * read cell 0 instead.
     */
    public final int tileIndex(int x, int y, int fallback) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return x + y * mapWidth;
        }
        return fallback;
    }
    
    /**
     * Draws frame freezeFrame of the wall strip at x, y, with the clip cut to the w by h area that
     * starts at 0, 0. For example, x = -5 with a 30-pixel cell leaves a 25-pixel clip at 0.
     */
    public final void drawFrozen(int x, int y, int vw, int vh, int w, int h) {
        int cx = x;
        int cy = y;
        int cw = game.wallCellWidth;
        int ch = game.wallHeight;
        if (x < 0) {
            cw -= 0 - x;
            cx = 0;
        }
        if (cx + cw > w + 0) {
            cw = w + 0 - cx;
        }
        if (y < 0) {
            ch -= 0 - y;
            cy = 0;
        }
        if (cy + ch > h + 0) {
            ch = h + 0 - cy;
        }
        if (cw > 0 && ch > 0) {
            graphics.setClip(cx, cy, cw, ch);
            graphics.drawImage(game.wallImage,
                    x - game.wallCellWidth * freezeFrame, y, 0);
        }
    }
    
    /**
     * Draws a HUD gauge at x 10: icon frame from the wheel strip, then the orb, then the block
     * image clipped to percent of blockWidth. For example, a block 60 pixels wide at percent 50
     * shows 30 pixels.
     */
    final void drawGauge(int icon, int max, int percent,
            int left, int y) {
        int x = 10;
        graphics.setClip(x, y, game.wheelCellWidth, game.wheelHeight);
        graphics.drawImage(game.wheelImage,
                x - icon * game.wheelCellWidth, y, 0);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(game.orbImage,
                x + game.wheelCellWidth + 1, y, 0);
        // The clip sets how much of the block shows; values of percent above 100 let it run past
        // the orb.
        graphics.setClip(
                x + game.wheelCellWidth + 1 + 2, y + 2,
                game.blockWidth * percent / 100, game.blockHeight);
        graphics.drawImage(game.blockImage,
                x + game.wheelCellWidth + 1 + 2, y + 2, 0);
    }
    
    /**
     * Draws one frame in layers, back to front: tiles, armed mines, blast marker, actors by
     * priorityA, pickups, player, shadows, arming mines, strike, bullets, projectiles, effects,
     * quake beam, edge markers, then the aim or quake cursor or the title and timers, and last the
     * touch overlay. flush pushes the frame to the display.
     */
    final void render(boolean flush) {
        graphics.setClip(0, 0, 240, 320);
        // A screen shake replaces every world layer with a near-white fill for this frame; the
        // scroll text, debug and touch layers still draw on top.
        if (shakeTimer > 0) {
            graphics.setColor(0xFEFEFE);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            if (hasMargins) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            // Conveyor animation phase. It starts from game.cursorX, which handleInput advances
            // every third tick, and it grows by one per row, while the column is added per cell,
            // so cells in a diagonal line share a frame.
            int phase = game.cursorX;
            int py = -cameraY;
            for (int row = 0; row < mapHeight; row++) {
                if (py + 24 > 0 && viewHeight > py) {
                    int px = -cameraX;
                    for (int col = 0; col < mapWidth; col++) {
                        int cell = col + row * mapWidth;
                        if (px + 24 > 0 && viewWidth > px) {
                            // A layer value below tileCount indexes a pair in tileCoords (x at 2n,
                            // y at 2n + 1) within the tile sheet, and larger values leave the
                            // layer empty. Cells whose state is 4 draw a conveyor frame from
                            // fontImage in place of the sheet tile.
                            if (GameCanvas.spriteX[cell] < GameCanvas.tileCount) {
                                int ox = GameCanvas.tileCoords[GameCanvas.spriteX[cell]
                                        + GameCanvas.spriteX[cell]];
                                int oy = GameCanvas.tileCoords[GameCanvas.spriteX[cell]
                                        + GameCanvas.spriteX[cell] + 1];
                                graphics.setClip(px, py, 24, 24);
                                if (GameCanvas.spriteState[cell] == 4) {
                                    int sx = GameTables.stepCycle[(phase + col)
                                            % GameTables.stepCount]
                                            * game.fontCharWidth;
                                    graphics.drawImage(GameCanvas.fontImage,
                                            px - sx, py, 0);
                                } else {
                                    graphics.drawImage(GameCanvas.tileSheet,
                                            px - ox, py - oy, 0);
                                }
                            }
                            if (GameCanvas.spriteY[cell] < GameCanvas.tileCount) {
                                int ox = GameCanvas.tileCoords[GameCanvas.spriteY[cell]
                                        + GameCanvas.spriteY[cell]];
                                int oy = GameCanvas.tileCoords[GameCanvas.spriteY[cell]
                                        + GameCanvas.spriteY[cell] + 1];
                                graphics.setClip(px, py, 24, 24);
                                if (GameCanvas.spriteState[cell] == 4) {
                                    int sx = GameTables.stepCycle[(phase + col)
                                            % GameTables.stepCount]
                                            * game.fontCharWidth;
                                    graphics.drawImage(GameCanvas.fontImage,
                                            px - sx, py, 0);
                                } else {
                                    graphics.drawImage(GameCanvas.tileSheet,
                                            px - ox, py - oy, 0);
                                }
                            }
                            // A damaged cell with state 50 or more overlays damage frame state -
                            // 50, so state 52 draws the frame 48 pixels into damageImage.
                            if (GameCanvas.spriteState[cell] >= 50) {
                                graphics.setClip(px, py, 24, 24);
                                graphics.drawImage(GameCanvas.damageImage,
                                        px - 24 * (GameCanvas.spriteState[cell] - 50),
                                        py, 0);
                            }
                        }
                        px += 24;
                    }
                }
                py += 24;
                phase++;
                if (phase >= GameTables.stepCount) {
                    phase = 0;
                }
            }
            graphics.setClip(0, 0, viewWidth, viewHeight);
            // Mines that are fully armed (timer 30) draw here under the actors; mines that are
            // still arming draw later, above them, and blink.
            for (int i = 0; i < 30; i++) {
                if (fxTimer[i] >= 30) {
                    int x = fxTileX[i] * 24 + game.knobOffsetX - cameraX;
                    int y = fxTileY[i] * 24 + game.knobOffsetY - cameraY;
                    if (0 < x + game.knobWidth && x < viewWidth
                            && 0 < y + game.knobHeight && y < viewHeight) {
                        graphics.drawImage(game.knobImage, x, y, 0);
                    }
                }
            }
            // The blast marker shows its remaining wait in seconds, effectTimers / 20, so 70 ticks
            // show as 3.
            for (int i = 0; i <= 0; i++) {
                if (effectState[i] == 4) {
                    int x = effectX[i] * 24 + game.markerOffsetX[effectSlot[i]]
                            - cameraX;
                    int y = effectY[i] * 24 + game.markerOffsetY[effectSlot[i]]
                            - cameraY;
                    if (0 < x + game.markerWidths[effectSlot[i]] && x < viewWidth
                            && 0 < y + game.markerHeights[effectSlot[i]]
                            && y < viewHeight) {
                        graphics.setClip(0, 0, viewWidth, viewHeight);
                        graphics.drawImage(game.markerImages[effectSlot[i]],
                                x, y, 0);
                        int value = effectTimers[i] / 20;
                        game.drawNumber(x - 5, y - 5, value, false);
                    }
                }
            }
            // Actors draw in ascending priorityA, so an actor with a higher priority covers the
            // ones before it.
            for (int i = 0; i < renderOrder.length; i++) {
                renderOrder[i].render();
            }
            {
                // Pickups draw only for bank slots whose entry index is valid, with the icon for
                // that entry's cost on top of a face frame.
                SlotBank ub = this.units;
                Graphics gr = this.graphics;
                GameCanvas gc = GameCanvas.instance;
                for (int i = 0; i < 10; i++) {
                    if (ub.slots[i] >= 0 && ub.slots[i] < ub.entryCount) {
                        int x = ub.slotArgs[i] * 24 - cameraX + gc.faceOffsetX;
                        int y = ub.slotTimes[i] * 24 - cameraY + gc.faceOffsetY;
                        if (x + gc.faceWidth > 0 && viewWidth > x
                                && y + gc.faceHeight > 0 && viewHeight > y) {
                            gr.setClip(0, 0, viewWidth, viewHeight);
                            gr.drawImage(gc.faceImage, x, y, 0);
                            gc.levelData.drawIcon(gr,
                                    x - gc.faceOffsetX,
                                    y - gc.faceOffsetY,
                                    ub.costs[ub.slots[i]]);
                        }
                    }
                }
            }
            // The player is skipped on the demo map. Its sprite frame comes from frame (column)
            // and animFrame (row), and phase 2 hides the sprite but not the target marker below.
            if (state != 6 && player != null) {
                Player pl = this.player;
                int x = pl.tileX * 24 + pl.offsetX - 3 - pl.owner.cameraX;
                int y = pl.tileY * 24 + pl.offsetY - 3 - pl.owner.cameraY;
                if (x + pl.owner.game.numberCellWidth > 0
                        && pl.owner.viewWidth > x
                        && y + pl.owner.game.numberCellHeight > 0
                        && pl.owner.viewHeight > y
                        && pl.phase != 2) {
                    pl.owner.graphics.setClip(x, y,
                            pl.owner.game.numberCellWidth,
                            pl.owner.game.numberCellHeight);
                    pl.owner.graphics.drawImage(pl.owner.game.numberImage,
                            x - pl.frame * pl.owner.game.numberCellWidth,
                            y - pl.animFrame * pl.owner.game.numberCellHeight,
                            0);
                    // Up to four gun sprites draw around the player. Slot i uses direction (dir +
                    // i) mod 4, and gunCounts[i] - 1 picks the frame within that direction's
                    // strip.
                    int g = pl.dir;
                    for (int i = 0; i < 4; i++) {
                        if (pl.gunCounts[i] > 0) {
                            pl.owner.graphics.setClip(
                                    x + GameTables.offsetA[g + g],
                                    y + GameTables.offsetA[g + g + 1],
                                    pl.owner.game.shotCellWidths[g],
                                    pl.owner.game.shotHeights[g]);
                            pl.owner.graphics.drawImage(
                                    pl.owner.game.shotFrames[g],
                                    x + GameTables.offsetA[g + g]
                                            - pl.owner.game.shotCellWidths[g]
                                                    * (pl.gunCounts[i] - 1),
                                    y + GameTables.offsetA[g + g + 1],
                                    0);
                        }
                        if (++g >= 4) {
                            g -= 4;
                        }
                    }
                    // Hit sparks are drawn at random spots inside the player's tile. The counter
                    // is then cleared, so each pending spark shows for a single frame.
                    if (pl.pendingShots > 0) {
                        pl.owner.graphics.setClip(0, 0,
                                pl.owner.viewWidth, pl.owner.viewHeight);
                        for (int i = 0; i < pl.pendingShots; i++) {
                            int sx = pl.owner.game.randomInt(24
                                    - pl.owner.game.ballWidth);
                            int sy = pl.owner.game.randomInt(24
                                    - pl.owner.game.ballHeight);
                            pl.owner.graphics.drawImage(
                                    pl.owner.game.ballImage,
                                    x + sx, y + sy, 0);
                        }
                        pl.pendingShots = 0;
                    }
                    if (pl.phase == 1) {
                        // The overlay frame for phase 1 is phaseFrame / 3 for the first six frames
                        // (frames 0 and 1) and then cycles 2..4. For example, phaseFrame 9 gives 2
                        // and phaseFrame 12 gives 3.
                        int frame = pl.phaseFrame < 6 ? pl.phaseFrame / 3
                                : pl.phaseFrame / 3 % 3 + 2;
                        int sx = pl.tileX * 24 + pl.offsetX
                                - pl.owner.cameraX;
                        int sy = pl.tileY * 24 + pl.offsetY - 12
                                - pl.owner.cameraY;
                        pl.owner.graphics.setClip(sx, sy,
                                pl.owner.game.digitCellWidth,
                                pl.owner.game.digitHeight);
                        pl.owner.graphics.drawImage(
                                pl.owner.game.digitImage,
                                sx - frame * pl.owner.game.digitCellWidth,
                                sy, 0);
                    }
                }
                // The target tile marker is drawn even when the player sprite itself is culled or
                // hidden.
                int sx = pl.targetX * 24 - 1 - pl.owner.cameraX;
                int sy = pl.targetY * 24 - 3 - pl.owner.cameraY;
                if (sx + pl.owner.game.lifeWidth > 0
                        && pl.owner.viewWidth > sx
                        && sy + pl.owner.game.lifeHeight > 0
                        && pl.owner.viewHeight > sy) {
                    pl.owner.graphics.setClip(0, 0,
                            pl.owner.viewWidth, pl.owner.viewHeight);
                    pl.owner.graphics.drawImage(pl.owner.game.lifeImage,
                            sx, sy, 0);
                }
            }
            // Shadows draw after the pickups and the player, in ascending priorityB.
            for (int i = 0; i < shadowOrder.length; i++) {
                shadowOrder[i].renderShadows();
            }
            graphics.setClip(0, 0, viewWidth, viewHeight);
            // Mines still arming blink: they draw when fxTimer % 10 is below 5, that is on timer
            // values 0..4, 10..14 and 20..24.
            for (int i = 0; i < 30; i++) {
                if (fxTimer[i] < 0 || fxTimer[i] >= 30
                        || fxTimer[i] % 10 >= 5) {
                    continue;
                }
                int x = fxTileX[i] * 24 + game.knobOffsetX - cameraX;
                int y = fxTileY[i] * 24 + game.knobOffsetY - cameraY;
                if (0 < x + game.knobWidth && x < viewWidth
                        && 0 < y + game.knobHeight && y < viewHeight) {
                    graphics.drawImage(game.knobImage, x, y, 0);
                }
            }
            // The strike sprite is centred on strikeX, strikeY, and its facing column comes from
            // strikeFrameOffset, which updateStrikeFacing sets.
            if (strikeVelocity > 0) {
                int x = strikeX - game.progressHalfWidth - cameraX;
                int y = strikeY - game.progressHalfHeight - cameraY;
                if (x + game.progressCellWidth > 0
                        && viewWidth > x
                        && y + game.progressHeight > 0
                        && viewHeight > y) {
                    graphics.setClip(x, y,
                            game.progressCellWidth,
                            game.progressHeight);
                    graphics.drawImage(game.progressImage,
                            x - strikeFrameOffset, y, 0);
                }
            }
            // Bullets are drawn by kind. Kinds 0 and 1 have one image per direction, kind 2 shows
            // animation frames 0..2 and kind 3 shows its itemAnim frame.
            for (int i = 0; i < 30; i++) {
                if (itemTarget[i] != -1) {
                    int x = itemX[i] - cameraX;
                    int y = itemY[i] - cameraY;
                    if (itemKind[i] == 0) {
                        if (x + game.enemyWidths[itemTarget[i]] > 0
                                && viewWidth > x
                                && y + game.enemyHeights[itemTarget[i]] > 0
                                && viewHeight > y) {
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                            graphics.drawImage(
                                    game.enemyFrames[itemTarget[i]], x, y, 0);
                        }
                    } else if (itemKind[i] == 1) {
                        if (x + game.enemyAltWidths[itemTarget[i]] > 0
                                && viewWidth > x
                                && y + game.enemyAltHeights[itemTarget[i]] > 0
                                && viewHeight > y) {
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                            graphics.drawImage(
                                    game.enemyAltFrames[itemTarget[i]], x, y, 0);
                        }
                    } else if (itemKind[i] == 2) {
                        if (x + game.bossCellWidth > 0
                                && viewWidth > x
                                && y + game.bossHeight > 0
                                && viewHeight > y) {
                            int frame;
                            // Kind 2 animation stops on frame 2, the same cap that handleInput
                            // applies.
                            if ((frame = itemAnim[i]) >= 3) {
                                frame = 2;
                            }
                            graphics.setClip(x, y,
                                    game.bossCellWidth,
                                    game.bossHeight);
                            graphics.drawImage(game.bossImage,
                                    x - frame * game.bossCellWidth,
                                    y, 0);
                        }
                    } else if (itemKind[i] == 3
                            && x + game.bossFaceCellWidth > 0
                            && viewWidth > x
                            && y + game.bossFaceHeight > 0
                            && viewHeight > y) {
                        graphics.setClip(x, y,
                                game.bossFaceCellWidth,
                                game.bossFaceHeight);
                        graphics.drawImage(game.bossFaceImage,
                                x - itemAnim[i] * game.bossFaceCellWidth,
                                y, 0);
                    }
                }
            }
            for (int i = 0; i < 10; i++) {
                if (projTimer[i] >= 0) {
                    int x = projPixelX[i] - cameraX;
                    int y = projPixelY[i] - cameraY;
                    if (x + game.spikeCellWidth > 0
                            && viewWidth > x
                            && y + game.spikeHeight > 0
                            && viewHeight > y) {
                        graphics.setClip(x, y,
                                game.spikeCellWidth,
                                game.spikeHeight);
                        graphics.drawImage(game.spikeImage,
                                x - projHeight[i] * game.spikeCellWidth,
                                y, 0);
                    }
                }
            }
            for (int i = 0; i < 30; i++) {
                if (shotType[i] != -1) {
                    int x = shotX[i] - cameraX;
                    int y = shotY[i] - cameraY;
                    byte type = shotType[i];
                    if (x + game.bulletCellWidths[type] > 0
                            && viewWidth > x
                            && y + game.bulletHeights[type] > 0
                            && viewHeight > y) {
                        graphics.setClip(x, y,
                                game.bulletCellWidths[type],
                                game.bulletHeights[type]);
                        graphics.drawImage(game.bulletFrames[type],
                                x - shotFrame[i] * game.bulletCellWidths[type],
                                y, 0);
                    }
                }
            }
            // The quake beam draws during phase 0. Each colour channel is 160 plus a random
            // amount, and the beam's width comes from pathSteps[fxIndex]. It is a column from the
            // top of the view down to the centre of the target tile.
            if (quakeRunning && fxPhase == 0
                    && fxIndex < GameTables.pathSteps.length) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                int color = 160 + game.randomInt(80)
                        + (160 + game.randomInt(80) << 8)
                        + (160 + game.randomInt(80) << 16);
                int width = GameTables.pathSteps[fxIndex];
                int x = fxX * 24 + 12 - width / 2 - cameraX;
                int h = fxY * 24 + 12 - cameraY;
                if (0 < x + width && x < viewWidth && h > 0) {
                    graphics.setColor(color);
                    graphics.fillRect(x, 0, width, h);
                }
            }
            // This advances the HUD state once per rendered frame, so HUD timing follows render
            // calls and not ticks.
            if (state != 6) {
                player.hud.advance();
                if (player.hud.active) {
                    int cx = player.tileX * 24 + player.offsetX + 12;
                    int cy = player.tileY * 24 + player.offsetY + 12;
                    // clamp each off-screen marker to the view edge along the line to the player
                    for (int i = 0; i < projectileCount; i++) {
                        int dx = cx - projectileX[i];
                        int dy = cy - projectileY[i];
                        int sx = projectileX[i] - cameraX;
                        int sy = projectileY[i] - cameraY;
                        // Each axis is projected on its own. sy becomes the height where the line
                        // from the marker toward the player's centre crosses the near vertical
                        // view edge, and sx the point where it crosses the near horizontal edge;
                        // both are then clamped so the fuse sprite stays inside the view.
                        if (dx > 0) {
                            sy = projectileY[i] + dy
                                    * (cameraX - projectileX[i])
                                    / dx - cameraY;
                        } else if (dx < 0) {
                            sy = projectileY[i] + dy
                                    * (projectileX[i] - cameraX - viewWidth)
                                    / -dx - cameraY;
                        }
                        if (dy > 0) {
                            sx = projectileX[i] + dx
                                    * (cameraY - projectileY[i])
                                    / dy - cameraX;
                        } else if (dy < 0) {
                            sx = projectileX[i] + dx
                                    * (projectileY[i] - cameraY - viewHeight)
                                    / -dy - cameraX;
                        }
                        if (sx < 0) {
                            sx = 0;
                        }
                        if (sx > viewWidth - 1 - game.fuseCellWidth) {
                            sx = viewWidth - 1 - game.fuseCellWidth;
                        }
                        if (sy < 0) {
                            sy = 0;
                        }
                        if (sy > viewHeight - 1 - game.fuseHeight) {
                            sy = viewHeight - 1 - game.fuseHeight;
                        }
                        graphics.setClip(sx, sy,
                                game.fuseCellWidth,
                                game.fuseHeight);
                        graphics.drawImage(game.fuseImage,
                                sx - projectileSpeed[i] * game.fuseCellWidth,
                                sy, 0);
                    }
                }
            }
            // Target picking: the highlight frame shows on alternate 8-tick spans of aimTimer, and
            // the number above it is the time left in seconds, aimTimer / frameRate.
            if (aimTimer > 0) {
                int x = targetXs[targetIndex];
                int y = targetYs[targetIndex];
                if (cameraX < x + game.scrollWidth
                        && x < cameraX + viewWidth
                        && cameraY < y + game.scrollHeight
                        && y < cameraY + viewHeight) {
                    if (aimTimer / 8 % 2 == 1) {
                        graphics.setClip(0, 0, viewWidth, viewHeight);
                        graphics.drawImage(game.scrollImage,
                                x - cameraX, y - cameraY, 0);
                    }
                    int value = aimTimer / game.frameRate;
                    game.drawNumber(x - cameraX, y - cameraY - 8,
                            value, false);
                }
            } else if (aimMode > 0) {
                // Quake cursor: the 5x5 footprint from tileBits is centred on the cursor (48
                // pixels is two tiles). Only samples whose pattern value is 0 or less get a flame,
                // the same cells that the quake will hit.
                int x = cursorCol * 24;
                int y = cursorRow * 24;
                int ty = y - 48 - cameraY;
                int k = 0;
                graphics.setClip(0, 0, viewWidth, viewHeight);
                for (int r = 0; r < 5; r++) {
                    int cx = x - 48 - cameraX;
                    for (int c = 0; c < 5; c++) {
                        if (GameTables.tileBits[k] <= 0
                                && 0 < cx + 24
                                && cx < viewWidth
                                && 0 < ty + 24
                                && ty < viewHeight) {
                            graphics.drawImage(game.flameImage, cx, ty, 0);
                        }
                        cx += 24;
                        k++;
                    }
                    ty += 24;
                }
                if (cameraX < x + game.scrollWidth
                        && x < cameraX + viewWidth
                        && cameraY < y + game.scrollHeight
                        && y < cameraY + viewHeight) {
                    // While the cursor moves it stays lit, and it blinks only once keys are idle.
                    if (aimMode / 8 % 2 == 1 || !cursorBlink) {
                        graphics.drawImage(game.scrollImage,
                                x - cameraX, y - cameraY, 0);
                    }
                    int value = aimMode / game.frameRate;
                    game.drawNumber(x - cameraX, y - cameraY - 8,
                            value, false);
                }
            } else if (state != 6) {
                if (titleTimer > 0 && message != null) {
                    int ty = titleY;
                    font.wrap(message, -1, -1, viewWidth - 20, true);
                    for (int i = 0; i < font.lineCount; i++) {
                        int tx = (viewWidth - font.lineWidth(i)) / 2;
                        font.drawLine(graphics, tx, ty, i);
                        ty += font.lineHeight();
                    }
                }
                int hudY = 10;
                // The countdown shows only while timed goal bit 1 is required and not yet earned.
                // For example, 1500 ticks left is 75 seconds, drawn as 1 and 15.
                if ((requiredFlags & 1) != 0 && (earnedFlags & 1) == 0) {
                    int remain = (timeLimit - elapsedTime) / 20;
                    game.drawNumberAt(10, 10, remain / 60, remain % 60);
                    hudY = 10 + (game.wheelHeight + 1);
                }
                if (freezeTimer > 0) {
                    drawGauge(7, 100, freezeTimer, 10, hudY);
                    hudY += game.wheelHeight + 1;
                }
                if (boostTimer > 0) {
                    drawGauge(6, 100, boostTimer, 10, hudY);
                }
            }
        }
        if (GameCanvas.gameMode == 51 || GameCanvas.gameMode == 52) {
            game.drawScrollText(true, true);
        }
        game.drawMemoryDebug(graphics);
        // Touch overlay. Any exception here is ignored so a bad layout entry cannot stop the
        // frame.
        if (game.hasPointerEvents() && state != 6) {
            try {
                graphics.setClip(0, 0, 240, 320);
                if (MainApp.touch >= 0) {
                    for (int i = 0; i < GameTables.touchIconIds[MainApp.touch].length; i++) {
                        int icon = GameTables.touchIconIds[MainApp.touch][i];
                        // Layout flag 2 shows an icon all the time, and flag 1 shows it only while
                        // touchDelay is running after a touch that missed every area.
                        boolean shown = GameTables.layoutFlags[MainApp.touch][i] == 2
                                || GameTables.layoutFlags[MainApp.touch][i] == 1 && touchDelay > 0;
                        if (shown && icon >= 0) {
                            int x = GameTables.touchRects[MainApp.touch][i << 2];
                            int y = GameTables.touchRects[MainApp.touch][(i << 2) + 1];
                            int w = GameTables.touchRects[MainApp.touch][(i << 2) + 2];
                            int h = GameTables.touchRects[MainApp.touch][(i << 2) + 3];
                            // Icons 8 to 11 get a green frame around their touch area and are
                            // centred in it. Icon 12 is pinned to the bottom-right corner of the
                            // view; any other icon draws at its area's top-left.
                            if (icon != 8 && icon != 9 && icon != 10 && icon != 11) {
                                if (icon == 12) {
                                    x = viewWidth - game.touchIconWidths[icon] - 2;
                                    y = viewHeight - game.touchIconHeights[icon] - 2;
                                }
                            } else {
                                graphics.setColor(0x4FE700);
                                graphics.drawRect(x, y, w - 1, h - 1);
                                x += (w - game.touchIconWidths[icon]) / 2;
                                y += (h - game.touchIconHeights[icon]) / 2;
                            }
                            graphics.drawImage(game.touchIcons[icon], x, y, 0);
                        }
                    }
                } else {
                    // With the touch layout off, only the menu icon draws. run treats the 40x40
                    // corner under it as the menu key.
                    int x = viewWidth - game.touchIconWidths[12] - 2;
                    int y = viewHeight - game.touchIconHeights[12] - 2;
                    graphics.drawImage(game.touchIcons[12], x, y, 0);
                }
            } catch (Exception ex) {}
        }
        if (flush) {
            game.flushGraphics();
        }
    }
    
    /**
     * Draws 1 to 10 pips centred on x, each overlapping the last by one pixel; spacing selects the
     * row in the pip strip. For example, 8-pixel pips and a count of 3 give a width of 3 * 7 + 1 =
     * 22.
     */
    public final void drawPips(int count, int spacing, int x, int y) {
        if (count > 0 && count <= 10) {
            int width = count * (game.pipeWidth - 1) + 1;
            int h = spacing * game.pipeCellHeight;
            int startX = x - width / 2;
            graphics.setClip(startX, y, width, game.pipeCellHeight);
            for (int i = 0; i < count; i++) {
                graphics.drawImage(game.pipeImage, startX, y - h, 0);
                startX += game.pipeWidth - 1;
            }
        }
    }
    
    /**
     * Broadcasts a five-byte event of slot, x, y and t to every actor. It then updates level
     * goals: slot 6 sets earned flag 2 once no actor has any active members, slots 4 and 5 set
     * loss flags, and slot 9 with arg 1, 2 or 3 sets one flag each. Any actor exception stops
     * the broadcast without being reported.
     */
    public final void sendEvent(byte slot, int x, int y, int t, int events) {
        // x, y and t are cut to bytes. Receivers see x as a signed byte, so 200 arrives as -56.
        byte arg = (byte) x;
        eventBuffer[0] = slot;
        eventBuffer[1] = arg;
        eventBuffer[2] = (byte) y;
        eventBuffer[3] = (byte) t;
        eventBuffer[4] = 0;
        try {
            for (int i = 0; i < actors.length; i++) {
                actors[i].handleEvent(eventBuffer);
            }
            // The goal checks below sit inside the same try block, so an exception from any actor
            // also skips the flag updates for this event.
            if (slot == 6) {
                if ((earnedFlags & 2) == 0) {
                    boolean all = true;
                    for (int i = 0; i < 21; i++) {
                        if (actors[i].countActive() > 0) {
                            all = false;
                            break;
                        }
                    }
                    if (all) {
                        earnedFlags |= 2;
                    }
                }
            } else if (slot == 5) {
                lossFlags |= 4;
            } else if (slot == 4) {
                lossFlags |= 1;
            } else if (slot == 9) {
                if (arg == 1) {
                    earnedFlags |= 4;
                } else if (arg == 2) {
                    lossFlags |= 2;
                } else if (arg == 3) {
                    earnedFlags |= 8;
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Measures the wrapped text to centre it vertically and shows it for 60 ticks. A null or empty
     * text only clears the current message.
     */
    public final void showMessage(String text, int unused) {
        message = null;
        titleTimer = 0;
        if (text != null && text.length() > 0) {
            font.wrap(text, -1, -1, viewWidth - 20, true);
            titleY = (viewHeight - font.lineCount * font.lineHeight()) / 2;
            message = text;
            titleTimer = 60;
        }
    }
    
    /**
     * Adds an edge indicator at pixel x, y; kind becomes the fuse frame. Calls past the 50th in
     * one tick are dropped.
     */
    public final void addMarker(int x, int y, byte kind) {
        if (projectileCount < 50) {
            projectileX[projectileCount] = x;
            projectileY[projectileCount] = y;
            projectileSpeed[projectileCount] = kind;
            projectileCount++;
        }
    }
    
    public final int getTileCost(int x, int y, short requirement) {
        return getMoveCost(x, y, requirement, false, false);
    }
    
    /**
     * Returns the cost of entering a cell, or 0 for off-map cells and cells owned by another unit.
     * requirement -20 ignores ownership. State 11 is treated as 2 or 9 depending on alternate.
     * Costs come from costB while the boost is running and from costA otherwise.
     */
    public final int getMoveCost(int x, int y, short requirement, boolean flag,
            boolean alternate) {
        int cost = 0;
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int cell = x + y * mapWidth;
            // A cell held by another occupant blocks entry (cost 0). A free cell, or one held by
            // the unit asking, is open.
            if (requirement != -20 && GameCanvas.spriteType[cell] != requirement
                    && GameCanvas.spriteType[cell] != 0) {
                return 0;
            }
            byte tile;
            if ((tile = GameCanvas.spriteState[cell]) == 11) {
                tile = alternate ? (byte) 2 : (byte) 9;
            }
            if (flag && tile == 5) {
                tile = 3;
            }
            // Terrain kinds 0..10 use the table cost. State 50 (fully damaged) costs 40, or 70
            // during a boost, and every other state, including 51 and above, costs 0.
            if (tile >= 0 && tile <= 10) {
                cost = boostTimer > 0
                        ? GameTables.costB[tile]
                        : GameTables.costA[tile];
            }
            if (tile == 50) {
                cost = boostTimer > 0 ? 70 : 40;
            }
        }
        return cost;
    }
    
    /**
     * Moves base by the step value rewardA of the cell's terrain, up or down as increase says,
     * then clamps the result to 0..maxCost taken from costA or costB. Off-map cells use terrain 0.
     * For example, base 10, step 4 and cap 12 give 12 when increasing and 6 when decreasing.
     */
    public final int adjustMoveValue(int x, int y, boolean increase, int base,
            short requirement) {
        byte tile = 0;
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int cell = x + y * mapWidth;
            if (requirement != -20 && GameCanvas.spriteType[cell] != requirement
                    && GameCanvas.spriteType[cell] != 0) {
                return 0;
            }
            if ((tile = GameCanvas.spriteState[cell]) == 11) {
                tile = 2;
            }
            if (player.hud.mode == 1 && tile == 5) {
                tile = 3;
            }
        }
        if (tile == 50) {
            tile = 1;
        }
        int stepCost = 0;
        int maxCost = 0;
        // Kinds outside 0..10 keep a step and cap of 0, so the result is always 0.
        if (tile >= 0 && tile <= 10) {
            stepCost = GameTables.rewardA[tile];
            maxCost = boostTimer > 0
                    ? GameTables.costB[tile]
                    : GameTables.costA[tile];
        }
        int value;
        if (increase) {
            value = base + stepCost;
        } else {
            value = base - stepCost;
        }
        if (value > maxCost) {
            value = maxCost;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }
    
    public final byte tileType(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return GameCanvas.spriteState[x + y * mapWidth];
        }
        return 0;
    }
    
    /**
     * Releases every cell that occupant code requirement still holds, scanning 10000 entries
     * whatever the map size.
     */
    public final void clearSprite(short requirement) {
        for (int i = 0; i < 10000; i++) {
            if (GameCanvas.spriteType[i] == requirement) {
                GameCanvas.spriteType[i] = 0;
            }
        }
    }
    
    /**
     * Copies a random route point into targetX and targetY. It returns false when the level has no
     * route.
     */
    public final boolean pickRoutePoint(int unused) {
        if (routeCount <= 0) {
            return false;
        }
        int pick;
        if ((pick = game.randomInt(routeCount)) >= 0 && pick < routeCount) {
            targetX = pathX[pick];
            targetY = pathY[pick];
            return true;
        }
        return false;
    }
    
    /**
     * Finds a path of four-way steps from start to end and returns it run-length encoded. It
     * returns null when either end is off the map, when start equals end, or when no step leads
     * downhill toward end. It overwrites GameCanvas.spriteFrame for 10000 cells as its distance
     * field.
     */
    public final byte[] findPath(int startX, int startY, int endX, int endY) {
        if (startX >= 0 && startX < mapWidth && startY >= 0 && startY < mapHeight
                && endX >= 0 && endX < mapWidth && endY >= 0 && endY < mapHeight) {
            if (startX == endX && startY == endY) {
                return null;
            }
            // Cells held by the start's or the end's occupant count as passable, so the moving
            // unit and its goal do not block the path.
            short startSpriteState = GameCanvas.spriteType[tileIndex(startX, startY, 0)];
            short endSpriteState = GameCanvas.spriteType[tileIndex(endX, endY, 0)];
            // 32767 marks a cell not yet reached. The end cell is set to 0 below, and distances
            // grow outward from it.
            for (int i = 0; i < 10000; i++) {
                GameCanvas.spriteFrame[i] = 32767;
            }
            pathLog = "";
            GameCanvas.spriteFrame[tileIndex(endX, endY, 0)] = 0;
            // breadth-first distance fill from the end tile, using pathBuffer as a ring queue
            int head = 0;
            int tail = 0;
            pathBuffer[tail++] = tileIndex(endX, endY, 0);
            int total = mapWidth * mapHeight;
            while (tail != head) {
                int cur = pathBuffer[head++];
                // dirStep[i] is the column step and dirStep[3 - i] the row step. The column check
                // stops a step off one side of a row from wrapping onto the next row.
                for (int i = 0; i < 4; i++) {
                    int nb = cur + GameTables.dirStep[3 - i] * mapWidth;
                    int col = cur % mapWidth + GameTables.dirStep[i];
                    int ni = nb + GameTables.dirStep[i];
                    if (head >= pathCapacity) {
                        head = 0;
                    }
                    // A neighbour is queued when it is on the map, not yet reached, walkable
                    // (state 50, or kinds 0..10 whose rewardE is positive) and free or held by one
                    // of the two end units.
                    if (ni >= 0 && ni < total
                            && col >= 0 && col < mapWidth
                            && GameCanvas.spriteFrame[ni] == 32767
                            && (GameCanvas.spriteState[ni] == 50
                                    || GameCanvas.spriteState[ni] >= 0
                                            && GameCanvas.spriteState[ni] <= 10
                                            && GameTables.rewardE[GameCanvas.spriteState[ni]] > 0)
                            && (GameCanvas.spriteType[ni] == 0
                                    || GameCanvas.spriteType[ni] == startSpriteState
                                    || GameCanvas.spriteType[ni] == endSpriteState)) {
                        // Its distance is the current cell's plus one.
                        GameCanvas.spriteFrame[ni] = GameCanvas.spriteFrame[cur];
                        GameCanvas.spriteFrame[ni]++;
                        pathBuffer[tail++] = ni;
                        if (tail >= pathCapacity) {
                            tail = 0;
                        }
                    }
                }
                // The fill stops as soon as the start cell comes off the queue; cells further away
                // stay at 32767.
                if (cur == tileIndex(startX, startY, 0)) {
                    break;
                }
            }
            if (GameCanvas.spriteFrame[tileIndex(startX, startY, 0)] == -1) {
                return null;
            }
            // first walk: count the encoded length
            int steps = 0;
            int cx2 = startX;
            int cy2 = startY;
            int lastDir = -1;
            int run = 0;
            // First walk: from start, always step to the neighbour with the smallest distance, and
            // count the output bytes. A run of one direction takes one byte, and a longer run
            // takes two.
            do {
                int here;
                if ((here = tileIndex(cx2, cy2, -1)) >= 0) {
                    lastPathStep = GameCanvas.spriteFrame[here];
                }
                pathLog = pathLog + "[" + cx2 + ", " + cy2 + ", " + lastPathStep + "], ";
                int bestDir = -1;
                short bestCost = 32767;
                for (int i = 0; i < 4; i++) {
                    int nb;
                    if ((nb = tileIndex(cx2 + GameTables.dirStep[i], cy2 + GameTables.dirStep[3 - i],
                            -1)) >= 0 && GameCanvas.spriteFrame[nb] < bestCost) {
                        bestCost = GameCanvas.spriteFrame[nb];
                        bestDir = i;
                    }
                }
                if (bestDir < 0) {
                    return null;
                }
                cx2 += GameTables.dirStep[bestDir];
                cy2 += GameTables.dirStep[3 - bestDir];
                // For example, right, right, right, down gives a run of 3 (two bytes) and a run of
                // 1 (one byte), so the path is three bytes long.
                if (lastDir == bestDir) {
                    run++;
                } else {
                    if (run > 0) {
                        steps++;
                        if (run > 1) {
                            steps++;
                        }
                    }
                    run = 1;
                    lastDir = bestDir;
                }
            } while (cx2 != endX || cy2 != endY);
            if (run > 0) {
                steps++;
                if (run > 1) {
                    steps++;
                }
            }
            if (steps <= 0) {
                return null;
            }
            // second walk: direction codes, +16 marks a repeat count in the next byte
            byte[] result = new byte[steps];
            int outIdx = 0;
            int px = startX;
            int py = startY;
            int prevDir = -1;
            int count = 0;
            int nextDir;
            // Second walk: repeats the same descent and writes the bytes. A repeated direction
            // gets code dirIndex + 16 followed by its count, so the example above becomes
            // dirIndex[right] + 16, 3, dirIndex[down].
            do {
                nextDir = -1;
                short bestCost = 32767;
                for (int i = 0; i < 4; i++) {
                    int nb;
                    if ((nb = tileIndex(px + GameTables.dirStep[i], py + GameTables.dirStep[3 - i],
                            -1)) >= 0 && GameCanvas.spriteFrame[nb] < bestCost) {
                        bestCost = GameCanvas.spriteFrame[nb];
                        nextDir = i;
                    }
                }
                if (nextDir < 0) {
                    return null;
                }
                px += GameTables.dirStep[nextDir];
                py += GameTables.dirStep[3 - nextDir];
                if (prevDir == -1) {
                    prevDir = nextDir;
                    count = 1;
                } else if (prevDir == nextDir) {
                    count++;
                } else {
                    // A finished run is written only when the direction changes. The last run is
                    // written after the loop ends.
                    if (count > 0) {
                        result[outIdx] = GameTables.dirIndex[prevDir];
                        if (count > 1) {
                            result[outIdx] += 16;
                            outIdx++;
                            result[outIdx] = (byte) count;
                        }
                        outIdx++;
                    }
                    count = 1;
                    prevDir = nextDir;
                }
            } while (px != endX || py != endY);
            // The last run is flushed here, because the loop exits on arrival before a change of
            // direction could write it.
            result[outIdx] = GameTables.dirIndex[nextDir];
            if (count > 1) {
                result[outIdx] += 16;
                outIdx++;
                result[outIdx] = (byte) count;
            }
            return result;
        }
        return null;
    }
    
    /**
     * Squared distance between two points, for example 25 for (0, 0) and (3, 4). A sum that
     * overflows to a negative value is negated.
     */
    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        int d;
        if ((d = (x2 - x1) * (x2 - x1)
                + (y2 - y1) * (y2 - y1)) < 0) {
            d = -d;
        }
        return d;
    }
    
    /**
     * True when the squared distance is at most limit, so limit 25 accepts points up to 5 units
     * away.
     */
    public static boolean isWithinRange(int x1, int y1, int x2, int y2, int limit) {
        int d;
        if ((d = (x2 - x1) * (x2 - x1)
                + (y2 - y1) * (y2 - y1)) < 0) {
            d = -d;
        }
        if (d <= limit) {
            return true;
        }
        return false;
    }
    
    /**
     * True when (x2, y2) lies within the squared limit of any cell of the 3-wide, 2-tall block
     * whose top-left is (x1, y1); the six cells are checked in turn.
     */
    public static boolean isInRange(int x1, int y1, int h1, int w1, int x2, int y2, int limit) {
        for (int h2 = 0; h2 < 2; h2++) {
            for (int w2 = 0; w2 < 3; w2++) {
                int d;
                if ((d = (x2 - x1 - w2) * (x2 - x1 - w2)
                        + (y2 - y1 - h2) * (y2 - y1 - h2)) < 0) {
                    d = -d;
                }
                if (d <= limit) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static int abs(int v) {
        if (v < 0) {
            return -v;
        }
        return v;
    }
    
    /**
     * Returns the first actor, in load order, with this typeId, or null.
     */
    public final Actor findUnitType(int type) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].typeId == type) {
                return actors[i];
            }
        }
        return null;
    }
    
    /**
     * Kills of that type times bonus. The call yields 0 when no actor has the type.
     */
    private int unitCount(int unitType, int bonus) {
        try {
            return findUnitType(unitType).killCount * bonus;
        } catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Fills label in title with "n x $bonus = total", for example "3 x $50 = 150". It returns an
     * empty string when nothing of that type was killed.
     */
    private String formatUnits(String title, String label, int unitType, int bonus) {
        int n1 = unitCount(unitType, 1);
        int total = unitCount(unitType, bonus);
        if (n1 > 0) {
            return GameCanvas.replace(title, label, "" + n1
                    + " x $" + bonus
                    + " = " + total);
        }
        return "";
    }
    
    /**
     * Fires a bullet from the first free slot; when all 30 are busy it does nothing. x and y are
     * the centre of the bullet, so the stored corner is shifted by half the sprite size for the
     * kind and direction.
     */
    public final void spawnShot(int kind, int dir, int x, int y, int owner, boolean sound) {
        int i = 0;
        while (i < 30) {
            if (itemTarget[i] != -1) {
                i++;
                continue;
            }
            itemTarget[i] = dir;
            if (kind == 0) {
                itemX[i] = x - game.enemyHalfWidths[dir];
                itemY[i] = y - game.enemyHalfHeights[dir];
            } else if (kind == 1) {
                itemX[i] = x - game.enemyAltHalfWidths[dir];
                itemY[i] = y - game.enemyAltHalfHeights[dir];
            } else if (kind == 2) {
                itemX[i] = x - game.bossHalfWidth;
                itemY[i] = y - game.bossHalfHeight;
            } else if (kind == 3) {
                itemX[i] = x - game.bossFaceHalfWidth;
                itemY[i] = y - game.bossFaceHalfHeight;
            }
            itemOwner[i] = (byte) owner;
            itemTimer[i] = 0;
            itemKind[i] = (byte) kind;
            // The speed comes from colorTable, indexed by the bullet kind.
            itemSpeed[i] = GameCanvas.instance.colorTable[kind];
            itemAnim[i] = 0;
            // With sound set, a muzzle effect (type 0) is added in the firing direction, and the
            // device vibrates for 80 ms when vibration is on.
            if (sound) {
                spawnEffect(dir, (byte) 0,
                        x - game.bulletCellWidths[0] / 2,
                        y - game.bulletHeights[0] / 2);
                if (MainApp.vibro == 1) {
                    MainApp.display.vibrate(80);
                    return;
                }
            }
            break;
        }
    }
    
    /**
     * Starts an effect in the first free slot, or does nothing when all 30 are busy; x and y are
     * the sprite's top-left.
     */
    public final void spawnEffect(int dir, byte type, int x, int y) {
        int i = 0;
        while (i < 30) {
            if (shotType[i] != -1) {
                i++;
                continue;
            }
            shotFrame[i] = 0;
            shotX[i] = x;
            shotY[i] = y;
            shotType[i] = type;
            // Muzzle effects (type 0) start 14 pixels ahead along their direction: code 1 shifts x
            // by +14, 3 by -14, 2 shifts y by +14 and 0 by -14. Then each tick moves them one
            // pixel the same way.
            if (type == 0) {
                shotDir[i] = GameTables.dirIndex[dir];
                if (shotDir[i] == 1) {
                    shotX[i] -= -14;
                    return;
                }
                if (shotDir[i] == 3) {
                    shotX[i] -= 14;
                    return;
                }
                if (shotDir[i] == 2) {
                    shotY[i] -= -14;
                    return;
                }
                if (shotDir[i] == 0) {
                    shotY[i] -= 14;
                    return;
                }
            }
            break;
        }
    }
    
    /**
     * Launches a lobbed projectile from one tile to another. It returns false when either tile is
     * off the map or all ten slots are busy.
     */
    final boolean spawnProjectile(int col1, int row1, int col2, int row2) {
        int slot = -1;
        if (col1 >= 0 && col1 < mapWidth && row1 >= 0
                && row1 < mapHeight && col2 >= 0 && col2 < mapWidth && row2 >= 0
                && row2 < mapHeight) {
            for (int i = 0; i < 10; i++) {
                if (projTimer[i] == -1) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot >= 0) {
            projStartX[slot] = col1;
            projStartY[slot] = row1;
            projEndX[slot] = col2;
            projEndY[slot] = row2;
            int dx = col2 - col1;
            int dy = row2 - row1;
            // The flight lasts five ticks per unit of ceilSqrt of the squared tile distance; a
            // result of 0 or less becomes 5.
            projTimer[slot] = GameCanvas.ceilSqrt(abs(dx * dx) + abs(dy * dy)) * 5;
            if (projTimer[slot] <= 0) {
                projTimer[slot] = 5;
            }
            projStep[slot] = 0;
            // The position is the start tile centre plus the travelled fraction of the tile delta,
            // raised by the curveB height for that fraction. At step 0 that is the start centre
            // minus curveB[0].
            projPixelX[slot] = 12 + projStartX[slot] * 24
                    + (projEndX[slot] - projStartX[slot]) * 24
                            * projStep[slot] / projTimer[slot];
            projPixelY[slot] = 12 + projStartY[slot] * 24
                    + (projEndY[slot] - projStartY[slot]) * 24
                            * projStep[slot] / projTimer[slot]
                    - GameTables.curveB[GameTables.curveBLength
                            * projStep[slot] / projTimer[slot]];
            if (projTimer[slot] > 0) {
                projHeight[slot] = GameTables.curveA[GameTables.curveALength
                        * projStep[slot] / projTimer[slot]];
            } else {
                projHeight[slot] = 0;
            }
        }
        if (slot >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Lays a mine at a tile in the first free slot. The request is dropped when all 30 are in use.
     */
    public final void layMine(byte x, byte y) {
        for (int i = 0; i < 30; i++) {
            if (fxTimer[i] < 0) {
                fxTimer[i] = 0;
                fxTileX[i] = x;
                fxTileY[i] = y;
                return;
            }
        }
    }
    
    /**
     * Starts the one blast, which waits 20 * fireRate ticks before its footprint goes off. It
     * returns false while a blast is already under way.
     */
    public final boolean spawnBlast(byte x, byte y, byte slot) {
        for (int i = 0; i <= 0; i++) {
            if (effectState[0] == 0) {
                effectState[0] = 4;
                effectTimers[0] = 20 * GameCanvas.instance.fireRate;
                effectSlot[0] = slot;
                effectX[0] = x;
                effectY[0] = y;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Re-aims the strike each time its progress passes another 24 pixels, taking the end point
     * from the target's current pixel position so that a moving target is followed. strikeSegment
     * starts at -1, so the first call always aims.
     */
    private void updateStrikeFacing() {
        int step;
        if ((step = strikeProgress / 24) > strikeSegment) {
            strikeSegment = step;
            strikeEndX = strikeShot.getPixelX(strikeTarget);
            strikeEndY = strikeShot.getPixelY(strikeTarget);
            int cellWidth = game.progressCellWidth;
            int dx = strikeEndX - strikeStartX;
            int dy = strikeEndY - strikeStartY;
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            // An axis counts as straight when the other axis is at least twice as long. For
            // example, dx 50 and dy 20 give sx 2 and sy 1, so the index is 5 and facing 6.
            int sx = dx > 0 ? 2 : dx < 0 ? 0 : 1;
            int sy = dy > 0 ? 2 : dy < 0 ? 0 : 1;
            if (absX > absY && absX >= 2 * absY) {
                sy = 1;
            }
            if (absX < absY && absY >= 2 * absX) {
                sx = 1;
            }
            strikeFrameOffset = cellWidth * facingLookup[sx + sy * 3];
        }
    }
    
    /**
     * Copies the 5x5 quake pattern and, for each sample with a value of 0 or less, stores its map
     * cell, starting from (x - 2, y - 2). Samples that are off the map or have positive values get
     * -1.
     */
    private void fillGrid(int x, int y) {
        int x0 = x - 2;
        int y0 = y - 2;
        int k = 0;
        for (int j = 0; j < 5; j++) {
            for (int i = 0; i < 5; i++) {
                gridTiles[k] = GameTables.tileBits[k];
                gridCosts[k] = gridTiles[k] <= 0 ? tileIndex(x0 + i, y0 + j, -1) : -1;
                k++;
            }
        }
    }
    
    /**
     * A second quake request is ignored while one is running.
     */
    private void startQuake(int x, int y) {
        if (quakeRunning) {
            return;
        }
        fxPhase = 0;
        fxIndex = 0;
        fxX = x;
        fxY = y;
        quakeRunning = true;
    }
    
    /**
     * Enters quake cursor mode for spawnInterval ticks, with the cursor on the player's tile.
     */
    public final void startTargeting() {
        aimMode = GameCanvas.instance.spawnInterval;
        cursorCol = player.tileX;
        cursorRow = player.tileY;
    }
    
    /**
     * Collects the pickup on tile x, y, if any. Entry kind 100 adds its amount to money (stat 0)
     * and shows a message. Other kinds add amount minus the HUD's cost of that kind to the
     * matching count. The slot is then removed.
     */
    public final void pickUpLoot(int x, int y) {
        SlotBank bank = units;
        int idx = 0;
        byte slot;
        while (true) {
            if (idx >= 10) {
                slot = -1;
                break;
            }
            if (bank.slots[idx] >= 0 && x == bank.slotArgs[idx]
                    && y == bank.slotTimes[idx]) {
                slot = (byte) idx;
                break;
            }
            idx++;
        }
        if (slot >= 0) {
            // Field 0 of the slot is the item kind and field 1 the amount.
            byte kind = units.readSlot((byte) 0, slot);
            byte amount = units.readSlot((byte) 1, slot);
            if (kind == 100) {
                int newValue = game.gameRenderer.stats.getStat(0) + amount;
                game.gameRenderer.stats.setStat(0, newValue);
                player.hud.showMessage(game.textTable.getText(407) + amount);
            } else {
                // The difference is cut to a byte before it is added to the count.
                byte delta = (byte) (amount - player.hud.costOf(kind, amount));
                game.gameRenderer.counts[kind] += delta;
            }
            units.removeSlot(slot);
            // In mode 50, picking up kind 29 broadcasts event 9 and moves the mode to 51.
            if (GameCanvas.gameMode == 50 && kind == 29) {
                sendEvent((byte) 9, 99, 1, 0, 0);
                GameCanvas.gameMode = 51;
                game.setScrollText(GameCanvas.gameMode);
            }
        }
    }
    
    /**
     * Builds the list of live targets near a tile and starts target picking. A member counts when
     * its tile box overlaps the square from tile - radius to tile + radius - 1. For example,
     * radius 3 at column 10 covers columns 7..12. Types 21, 4, 5, 6, 9, 11 and 19 can be targeted,
     * and type 19 fills 3x2 tiles.
     */
    public final void startAim(int tileX, int tileY, int radius) {
        aimTimer = 0;
        int sx = tileX - radius;
        int sy = tileY - radius;
        int range = radius << 1;
        int count = 0;
        // First pass only counts matches, so the arrays can be sized before the second pass fills
        // them with the same test.
        for (int i = 0; i < actors.length; i++) {
            Actor a;
            int type;
            if ((type = (a = actors[i]).typeId) == 21
                    || type == 4 || type == 5 || type == 6 || type == 9 || type == 11
                    || type == 19) {
                int w = 1;
                int h = 1;
                if (type == 19) {
                    w = 3;
                    h = 2;
                }
                for (int j = 0; j < a.count; j++) {
                    if (sx < a.xs[j] + w && a.xs[j] < sx + range
                            && sy < a.ys[j] + h && a.ys[j] < sy + range
                            && a.isAlive(j)) {
                        count++;
                    }
                }
            }
        }
        if (count > 0) {
            if (targetCapacity < count) {
                targetCapacity = count;
                targetXs = new int[targetCapacity];
                targetYs = new int[targetCapacity];
                targetIndices = new int[targetCapacity];
                hitTargets = new Actor[targetCapacity];
                System.gc();
            }
            // Stored points are pixel centres shifted by half the highlight size, so the highlight
            // can draw at them directly.
            targetCount = count;
            int idx = 0;
            int best = Integer.MAX_VALUE;
            targetIndex = 0;
            int halfW = game.scrollWidth / 2;
            int halfH = game.scrollHeight / 2;
            for (int i = 0; i < actors.length; i++) {
                Actor a;
                int type;
                if ((type = (a = actors[i]).typeId) == 21
                        || type == 4 || type == 5 || type == 6 || type == 9 || type == 11
                        || type == 19) {
                    int w = 1;
                    int h = 1;
                    if (type == 19) {
                        w = 3;
                        h = 2;
                    }
                    for (int j = 0; j < a.count; j++) {
                        if (sx < a.xs[j] + w && a.xs[j] < sx + range
                                && sy < a.ys[j] + h && a.ys[j] < sy + range
                                && a.isAlive(j)) {
                            targetXs[idx] = a.getPixelX(j) - halfW;
                            targetYs[idx] = a.getPixelY(j) - halfH;
                            targetIndices[idx] = j;
                            hitTargets[idx] = a;
                            int pxb = player.tileX * 24;
                            int pyb = player.tileY * 24;
                            int d;
                            if ((d = (targetXs[idx] - pxb) * (targetXs[idx] - pxb)
                                    + (targetYs[idx] - pyb) * (targetYs[idx] - pyb)) < 0) {
                                d = -d;
                            }
                            if (d < best) {
                                best = d;
                                targetIndex = idx;
                            }
                            idx++;
                        }
                    }
                }
            }
            // With three or more targets the list is sorted by squared distance to the player's
            // tile, nearest first, and picking starts at index 0. With one or two, the order is
            // left as found and the nearest one is preselected.
            if (idx > 2) {
                // order targets by distance to the player
                targetIndex = 0;
                int px = player.tileX * 24;
                int py = player.tileY * 24;
                for (int i = 0; i < idx - 1; i++) {
                    int dA;
                    if ((dA = (targetXs[i] - px) * (targetXs[i] - px)
                            + (targetYs[i] - py) * (targetYs[i] - py)) < 0) {
                        dA = -dA;
                    }
                    for (int j = i + 1; j < idx; j++) {
                        int dB;
                        if ((dB = (targetXs[j] - px) * (targetXs[j] - px)
                                + (targetYs[j] - py) * (targetYs[j] - py)) < 0) {
                            dB = -dB;
                        }
                        if (dB < dA) {
                            int tmpT = targetXs[i];
                            targetXs[i] = targetXs[j];
                            targetXs[j] = tmpT;
                            tmpT = targetYs[i];
                            targetYs[i] = targetYs[j];
                            targetYs[j] = tmpT;
                            tmpT = targetIndices[i];
                            targetIndices[i] = targetIndices[j];
                            targetIndices[j] = tmpT;
                            Actor tmpA = hitTargets[i];
                            hitTargets[i] = hitTargets[j];
                            hitTargets[j] = tmpA;
                            dA = dB;
                        }
                    }
                }
            }
            // Picking runs for maxCombo ticks. It ends without a strike if the timer runs out
            // first.
            aimTimer = GameCanvas.instance.maxCombo;
        }
    }
    
    /**
     * Advances the world by one tick and returns whether input moved something. Target picking and
     * the quake cursor take over input and skip the world update for the tick. Otherwise every
     * pool, timer and actor updates and the camera follows the player.
     */
    final boolean handleInput(int keys) {
        if (touchDelay > 0) {
            touchDelay--;
        }
        if (aimTimer > 0) {
            boolean moved = false;
            // Target picking reacts only to key changes, so holding a key steps once. Bits 2 and 4
            // select the previous target, bits 0x20 and 0x40 the next, and 0x100 fires.
            if (keys != lastKeys) {
                if ((keys & 6) != 0) {
                    if (--targetIndex < 0) {
                        targetIndex = targetCount - 1;
                    }
                    moved = true;
                } else if ((keys & 0x60) != 0) {
                    if (++targetIndex >= targetCount) {
                        targetIndex = 0;
                    }
                    moved = true;
                } else if ((keys & 0x100) != 0) {
                    // Firing uses one charge of HUD count 0, and the HUD hides when the last one
                    // is gone.
                    player.hud.counts[0]--;
                    if (player.hud.counts[0] <= 0) {
                        player.hud.state = -1;
                        player.hud.hide();
                    }
                    aimTimer = 0;
                    moved = true;
                    fireHeld = true;
                    // The strike starts at the centre of the player's sprite and heads for the
                    // selected target point.
                    strikeStartX = player.tileX * 24 + player.offsetX + game.numberHalfWidth;
                    strikeStartY = player.tileY * 24 + player.offsetY + game.numberHalfHeight;
                    strikeEndX = targetXs[targetIndex];
                    strikeEndY = targetYs[targetIndex];
                    int dxs = strikeEndX - strikeStartX;
                    int dys = strikeEndY - strikeStartY;
                    int d2 = dxs * dxs + dys * dys;
                    // The duration is the smallest n of at least 1 with (n + 1)^2 >= d2, about the
                    // pixel distance. For example, d2 = 100 gives 9.
                    strikeDuration = 1;
                    while ((strikeDuration + 1) * (strikeDuration + 1) < d2) {
                        strikeDuration++;
                    }
                    strikeProgress = 0;
                    strikeSegment = -1;
                    strikeVelocity = 1;
                    strikeAccel = 1;
                    // HUD selection 2 doubles the starting speed and quadruples the acceleration.
                    if (player.hud.selection[0] == 2) {
                        strikeVelocity <<= 1;
                        strikeAccel <<= 2;
                    }
                    strikeTarget = targetIndices[targetIndex];
                    strikeShot = hitTargets[targetIndex];
                    updateStrikeFacing();
                    strikeX = strikeStartX;
                    strikeY = strikeStartY;
                }
                lastKeys = keys;
            }
            // The camera eases toward the target by at most 24 pixels per axis per tick.
            aimTimer--;
            int dx = targetXs[targetIndex]
                    - (viewWidth - game.scrollWidth) / 2
                    - cameraX;
            int dy = targetYs[targetIndex]
                    - (viewHeight - game.scrollHeight) / 2
                    - cameraY;
            if (dx < -24) {
                dx = -24;
            }
            if (dx > 24) {
                dx = 24;
            }
            if (dy < -24) {
                dy = -24;
            }
            if (dy > 24) {
                dy = 24;
            }
            cameraX += dx;
            cameraY += dy;
            // A map narrower than the view is centred with a negative camera; for example, map 192
            // and view 240 give -24. Otherwise the camera is clamped to the map.
            if (mapPixelWidth < viewWidth) {
                cameraX = (mapPixelWidth - viewWidth) / 2;
            } else {
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX > mapPixelWidth - viewWidth) {
                    cameraX = mapPixelWidth - viewWidth;
                }
            }
            if (mapPixelHeight < viewHeight) {
                cameraY = (mapPixelHeight - viewHeight) / 2;
            } else {
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraY > mapPixelHeight - viewHeight) {
                    cameraY = mapPixelHeight - viewHeight;
                }
            }
            return moved;
        }
        // Unlike target picking, the cursor moves on every tick a key is held, one direction per
        // tick in the priority left, right, up, down, fire.
        if (aimMode > 0) {
            boolean moved = false;
            if ((keys & 4) != 0) {
                if (cursorCol > 0) {
                    cursorCol--;
                }
                moved = true;
            } else if ((keys & 0x20) != 0) {
                if (cursorCol < mapWidth - 1) {
                    cursorCol++;
                }
                moved = true;
            } else if ((keys & 2) != 0) {
                if (cursorRow > 0) {
                    cursorRow--;
                }
                moved = true;
            } else if ((keys & 0x40) != 0) {
                if (cursorRow < mapHeight - 1) {
                    cursorRow++;
                }
                moved = true;
            } else if ((keys & 0x100) != 0) {
                // Firing uses one charge of HUD count 2 and starts the quake under the cursor.
                player.hud.counts[2]--;
                if (player.hud.counts[2] <= 0) {
                    player.hud.state = -1;
                    player.hud.hide();
                }
                startQuake(cursorCol, cursorRow);
                player.hud.showMessage(game.textTable.getText(404));
                aimMode = 0;
                moved = true;
                fireHeld = true;
            }
            // cursorBlink is true only on ticks without movement, so render lets the cursor blink
            // only while it stands still.
            cursorBlink = !moved;
            aimMode--;
            int dx = cursorCol * 24
                    - (viewWidth - game.scrollWidth) / 2 - cameraX;
            int dy = cursorRow * 24
                    - (viewHeight - game.scrollHeight) / 2 - cameraY;
            if (dx < -24) {
                dx = -24;
            }
            if (dx > 24) {
                dx = 24;
            }
            if (dy < -24) {
                dy = -24;
            }
            if (dy > 24) {
                dy = 24;
            }
            cameraX += dx;
            cameraY += dy;
            if (mapPixelWidth < viewWidth) {
                cameraX = (mapPixelWidth - viewWidth) / 2;
            } else {
                if (cameraX < 0) {
                    cameraX = 0;
                }
                if (cameraX > mapPixelWidth - viewWidth) {
                    cameraX = mapPixelWidth - viewWidth;
                }
            }
            if (mapPixelHeight < viewHeight) {
                cameraY = (mapPixelHeight - viewHeight) / 2;
            } else {
                if (cameraY < 0) {
                    cameraY = 0;
                }
                if (cameraY > mapPixelHeight - viewHeight) {
                    cameraY = mapPixelHeight - viewHeight;
                }
            }
            return moved;
        }
        // The indicator list is rebuilt each tick by the actor updates below.
        projectileCount = 0;
        int direction = -1;
        boolean quick = false;
        // Direction codes: left 1, right 3, up 2, down 0. The pending key codes 49, 51, 55 and 57
        // give 7, 8, 6 and 5, and fire alone gives 4. A pending key is used up once read.
        if (state != 6) {
            if ((keys & 4) != 0) {
                direction = 1;
            } else if ((keys & 0x20) != 0) {
                direction = 3;
            } else if ((keys & 2) != 0) {
                direction = 2;
            } else if ((keys & 0x40) != 0) {
                direction = 0;
            } else if ((keys & 0x8000) != 0) {
                if (game.pendingKey == 49) {
                    direction = 7;
                    game.pendingKey = 0;
                } else if (game.pendingKey == 51) {
                    direction = 8;
                    game.pendingKey = 0;
                } else if (game.pendingKey == 55) {
                    direction = 6;
                    game.pendingKey = 0;
                } else if (game.pendingKey == 57) {
                    direction = 5;
                    game.pendingKey = 0;
                }
            }
            if (direction == -1 && (keys & 0x100) != 0) {
                direction = 4;
            }
            // A quick action needs fire pressed with no earlier use still held down.
            quick = (keys & 0x100) != 0 && !fireHeld;
            if ((keys & 0x100) == 0) {
                fireHeld = false;
            }
            // On timed levels each tick counts. Goal bit 1 is earned when the limit is reached, so
            // the level is a survival timer.
            if ((requiredFlags & 1) != 0) {
                elapsedTime++;
                if ((earnedFlags & 1) == 0 && elapsedTime >= timeLimit) {
                    earnedFlags |= 1;
                }
            }
        }
        // Every actor updates each tick, but only one actor per tick, in turn, gets advance, with
        // elapsed seconds frameCount / frameRate; its exceptions are ignored.
        for (int i = 0; i < actors.length; i++) {
            actors[i].update();
        }
        frameCount++;
        animIndex++;
        if (animIndex >= actors.length) {
            animIndex = 0;
        }
        try {
            actors[animIndex].advance(frameCount / game.frameRate);
        } catch (Exception ex) {}
        // Bullets move by their speed, and after every 6 pixels of travel the tile under the
        // bullet's centre is tested. For example, at speed 4 the test runs on the second tick,
        // with 2 pixels carried over.
        for (int i = 0; i < 30; i++) {
            if (itemTarget[i] != -1) {
                if (itemTarget[i] == 1) {
                    itemX[i] -= itemSpeed[i];
                } else if (itemTarget[i] == 3) {
                    itemX[i] += itemSpeed[i];
                } else if (itemTarget[i] == 2) {
                    itemY[i] -= itemSpeed[i];
                } else if (itemTarget[i] == 0) {
                    itemY[i] += itemSpeed[i];
                }
                // Kind 2 stops on frame 2; kind 3 runs frames up to 8 and then loops on 3.
                if (itemKind[i] == 2) {
                    if (++itemAnim[i] >= 3) {
                        itemAnim[i] = 2;
                    }
                } else if (itemKind[i] == 3 && ++itemAnim[i] >= 9) {
                    itemAnim[i] = 3;
                }
                itemTimer[i] += itemSpeed[i];
                if (itemTimer[i] >= 6) {
                    itemTimer[i] -= 6;
                    int offX = 0;
                    int offY = 0;
                    if (itemKind[i] == 0) {
                        offX = game.enemyHalfWidths[itemTarget[i]];
                        offY = game.enemyHalfHeights[itemTarget[i]];
                    } else if (itemKind[i] == 1) {
                        offX = game.enemyAltHalfWidths[itemTarget[i]];
                        offY = game.enemyAltHalfHeights[itemTarget[i]];
                    } else if (itemKind[i] == 2) {
                        offX = game.bossHalfWidth;
                        offY = game.bossHalfHeight;
                    } else if (itemKind[i] == 3) {
                        offX = game.bossFaceHalfWidth;
                        offY = game.bossFaceHalfHeight;
                    }
                    int tx = (itemX[i] + offX) / 24;
                    int ty = (itemY[i] + offY) / 24;
                    int cell = tx + ty * mapWidth;
                    if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                        byte hitKind = -1;
                        // A side 0 bullet that meets a side 1 bullet in the same cell: if its kind
                        // is lower it stops (and at equal kinds both vanish). If its kind is
                        // higher, the other bullet is destroyed and this one flies on. The cell
                        // test for the other bullet uses this bullet's centre offsets.
                        if (itemOwner[i] == 0) {
                            for (int j = 0; j < 30; j++) {
                                if (i != j && itemTarget[j] != -1
                                        && itemOwner[j] == 1
                                        && (itemX[j] + offX) / 24
                                                + (itemY[j] + offY) / 24 * mapWidth == cell) {
                                    if (itemKind[i] <= itemKind[j]) {
                                        hitKind = 1;
                                        if (itemKind[i] == itemKind[j]) {
                                            itemTarget[j] = -1;
                                        }
                                        break;
                                    }
                                    if (itemKind[i] > itemKind[j]) {
                                        itemTarget[j] = -1;
                                        spawnEffect(-1, (byte) -1,
                                                itemX[j] + offX,
                                                itemY[j] + offY);
                                    }
                                }
                            }
                        }
                        // Terrain: state 9 stops bullets. States above 50 lose one hit per bullet,
                        // and states 6..8 turn into damaged states 52..54, so 7 becomes 53.
                        if (GameCanvas.spriteState[cell] == 9) {
                            hitKind = 1;
                        } else if (GameCanvas.spriteState[cell] > 50) {
                            GameCanvas.spriteState[cell]--;
                            hitKind = 1;
                        } else if (GameCanvas.spriteState[cell] >= 6
                                && GameCanvas.spriteState[cell] <= 8) {
                            GameCanvas.spriteState[cell] = (byte) (50
                                    + (GameCanvas.spriteState[cell] - 6 + 2));
                            hitKind = 1;
                        }
                        int a1;
                        short owner;
                        // Only a cell with no terrain hit checks its occupant. The player is hit
                        // only by bullets from another faction. An actor's applyHit returns the
                        // impact effect kind, and -1 lets the bullet pass.
                        if (hitKind == -1
                                && (a1 = tileIndex(tx, ty, -1)) >= 0
                                && (owner = GameCanvas.spriteType[a1]) > 0) {
                            if (owner == player.tileCode) {
                                if (itemOwner[i] != player.faction) {
                                    player.applyEffect(
                                            GameTables.dirIndex[itemTarget[i]],
                                            itemKind[i]);
                                    hitKind = 1;
                                }
                            } else {
                                Actor a;
                                if (owner >= 256 && (a = findUnitType(owner >> 8 & 0xFF)) != null) {
                                    hitKind = (byte) a.applyHit(owner & 0xFF,
                                            GameTables.dirIndex[itemTarget[i]],
                                            GameCanvas.instance.flagTable[itemKind[i]],
                                            itemOwner[i]);
                                }
                            }
                        }
                        // On a hit an impact effect is centred in the tile and the bullet's slot
                        // is freed.
                        if (hitKind != -1) {
                            spawnEffect(-1, hitKind,
                                    tx * 24 + (24 - game.bulletCellWidths[hitKind]) / 2,
                                    ty * 24 + (24 - game.bulletHeights[hitKind]) / 2);
                            itemTarget[i] = -1;
                        }
                    } else {
                        // A bullet whose centre leaves the map is freed without an effect.
                        itemTarget[i] = -1;
                    }
                }
            }
            // Effects run for GameTables.counts of their type in frames and then free their slot.
            if (shotType[i] != -1) {
                if (shotType[i] == 0) {
                    if (shotDir[i] == 1) {
                        shotX[i]--;
                    } else if (shotDir[i] == 3) {
                        shotX[i]++;
                    } else if (shotDir[i] == 2) {
                        shotY[i]--;
                    } else if (shotDir[i] == 0) {
                        shotY[i]++;
                    }
                }
                if (++shotFrame[i] >= GameTables.counts[shotType[i]]) {
                    shotType[i] = -1;
                }
            }
        }
        // Projectiles move along a straight line, raised by the curveB arc. When they land they
        // add an explosion, damage the terrain like a bullet, and deal armorValue to the occupant
        // of the end tile.
        for (int i = 0; i < 10; i++) {
            if (projTimer[i] >= 0) {
                if (++projStep[i] < projTimer[i]) {
                    projPixelX[i] = 12 + projStartX[i] * 24
                            + (projEndX[i] - projStartX[i]) * 24
                                    * projStep[i] / projTimer[i];
                    projPixelY[i] = 12 + projStartY[i] * 24
                            + (projEndY[i] - projStartY[i]) * 24
                                    * projStep[i] / projTimer[i]
                            - GameTables.curveB[GameTables.curveBLength
                                    * projStep[i] / projTimer[i]];
                    if (projTimer[i] > 0) {
                        projHeight[i] = GameTables.curveA[GameTables.curveALength
                                * projStep[i] / projTimer[i]];
                    } else {
                        projHeight[i] = 0;
                    }
                } else {
                    // The slot is freed before the landing is handled, so the landing runs once.
                    projTimer[i] = -1;
                    spawnEffect(-1, (byte) 1,
                            projEndX[i] * 24 + (24 - game.bulletCellWidths[1]) / 2,
                            projEndY[i] * 24 + (24 - game.bulletHeights[1]) / 2);
                    int a1;
                    if ((a1 = tileIndex(projEndX[i], projEndY[i], -1)) >= 0) {
                        if (GameCanvas.spriteState[a1] > 50) {
                            GameCanvas.spriteState[a1]--;
                        } else if (GameCanvas.spriteState[a1] >= 6
                                && GameCanvas.spriteState[a1] <= 8) {
                            GameCanvas.spriteState[a1] = (byte) (50
                                    + (GameCanvas.spriteState[a1] - 6 + 2));
                        }
                        short owner;
                        if ((owner = GameCanvas.spriteType[a1]) > 0) {
                            if (owner == player.tileCode) {
                                player.damage(GameCanvas.instance.armorValue, false);
                            } else {
                                Actor a;
                                if (owner >= 256 && (a = findUnitType(owner >> 8 & 0xFF)) != null) {
                                    a.applyHit(owner & 0xFF, game.randomInt(4),
                                            GameCanvas.instance.armorValue, 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        // An armed mine goes off only when its tile has an occupant it can hurt. The player is
        // hurt only while the HUD is in mode 0, and a mine that does not go off stays armed.
        for (int i = 0; i < 30; i++) {
            if (fxTimer[i] >= 0) {
                if (fxTimer[i] < 30) {
                    fxTimer[i]++;
                } else {
                    int a1;
                    short owner;
                    if ((a1 = tileIndex(fxTileX[i], fxTileY[i], -1)) >= 0
                            && (owner = GameCanvas.spriteType[a1]) > 0) {
                        boolean hit = false;
                        if (owner == player.tileCode) {
                            // A mine deals maxHealth damage, and actors get a random direction of
                            // 0..3.
                            if (player.hud.mode == 0) {
                                player.damage(GameCanvas.instance.maxHealth, false);
                                hit = true;
                            }
                        } else {
                            Actor a;
                            if (owner >= 256 && (a = findUnitType(owner >> 8 & 0xFF)) != null) {
                                a.applyHit(owner & 0xFF, game.randomInt(4),
                                        GameCanvas.instance.maxHealth, 0);
                                hit = true;
                            }
                        }
                        if (hit) {
                            spawnEffect(-1, (byte) 1,
                                    fxTileX[i] * 24 + (24 - game.bulletCellWidths[1]) / 2,
                                    fxTileY[i] * 24 + (24 - game.bulletHeights[1]) / 2);
                            fxTimer[i] = -1;
                        }
                    }
                }
            }
        }
        // The blast counts its timer down in state 4. When the timer ends, state drops to 3, and
        // then by one per tick. Each tick the footprint cells whose pattern value equals the state
        // go off, so values 3, 2 and 1 fire on three ticks in a row, and 0 never fires.
        for (int i = 0; i <= 0; i++) {
            if (effectState[0] > 0) {
                if (effectState[0] < 4 || --effectTimers[0] <= 0) {
                    effectState[0]--;
                }
                if (effectState[0] < 4) {
                    // The footprint's top-left is the blast tile plus the pattern's offsets signA
                    // and signB, and its size is sizeA by sizeB.
                    int ex = effectX[0] + GameTables.signA[effectSlot[0]];
                    int ey = effectY[0] + GameTables.signB[effectSlot[0]];
                    int k = 0;
                    for (int r = 0; r < GameTables.sizeB[effectSlot[0]]; r++) {
                        for (int c = 0; c < GameTables.sizeA[effectSlot[0]]; c++) {
                            int amount;
                            int a1;
                            if ((amount = GameTables.frames[effectSlot[0]][k++]) == effectState[0]
                                    && amount > 0
                                    && (a1 = tileIndex(ex + c, ey + r, -1)) >= 0) {
                                if (GameCanvas.spriteState[a1] > 50) {
                                    GameCanvas.spriteState[a1] -= amount;
                                    if (GameCanvas.spriteState[a1] < 50) {
                                        GameCanvas.spriteState[a1] = 50;
                                    }
                                } else if (GameCanvas.spriteState[a1] >= 6
                                        && GameCanvas.spriteState[a1] <= 8) {
                                    GameCanvas.spriteState[a1] = (byte) (50
                                            + (GameCanvas.spriteState[a1] - 6 + 2));
                                }
                                short owner;
                                if ((owner = GameCanvas.spriteType[a1]) > 0) {
                                    // Damage scales with the pattern value; for example, value 3
                                    // deals three times game.damage. Damaged terrain loses that
                                    // many hits but not below 50.
                                    byte value = (byte) (GameCanvas.instance.damage * amount);
                                    if (owner == player.tileCode) {
                                        player.damage(value, false);
                                    } else {
                                        Actor a;
                                        if (owner >= 256 && (a = findUnitType(owner >> 8 & 0xFF)) != null) {
                                            a.applyHit(owner & 0xFF, game.randomInt(4), value, 0);
                                        }
                                    }
                                }
                                spawnEffect(-1, (byte) 1,
                                        (ex + c) * 24 + (24 - game.bulletCellWidths[1]) / 2,
                                        (ey + r) * 24 + (24 - game.bulletHeights[1]) / 2);
                            }
                        }
                    }
                }
            }
        }
        // Progress grows by a speed that itself grows, so with speed 1 and acceleration 1 the
        // strike covers 1, 3, 6, 10 pixels. Arrival explodes at the end point and deals moveSpeed
        // to its occupant.
        if (strikeVelocity > 0) {
            strikeProgress += strikeVelocity;
            strikeVelocity += strikeAccel;
            updateStrikeFacing();
            if (strikeProgress >= strikeDuration) {
                strikeVelocity = 0;
                spawnEffect(-1, (byte) 1,
                        strikeEndX - game.bulletCellWidths[1] / 2,
                        strikeEndY - game.bulletHeights[1] / 2);
                int a1;
                short owner;
                if ((a1 = tileIndex(strikeEndX / 24, strikeEndY / 24, -1)) >= 0
                        && (owner = GameCanvas.spriteType[a1]) > 0) {
                    if (owner == player.tileCode) {
                        player.damage(GameCanvas.instance.moveSpeed, false);
                    } else {
                        Actor a;
                        if (owner >= 256 && (a = findUnitType(owner >> 8 & 0xFF)) != null) {
                            a.applyHit(owner & 0xFF, game.randomInt(4),
                                    GameCanvas.instance.moveSpeed, 0);
                        }
                    }
                }
            } else {
                // While in flight the position is interpolated, and a trail effect of type 2 is
                // left each tick.
                strikeX = strikeStartX + (strikeEndX - strikeStartX)
                        * strikeProgress / strikeDuration;
                strikeY = strikeStartY + (strikeEndY - strikeStartY)
                        * strikeProgress / strikeDuration;
                spawnEffect(-1, (byte) 2,
                        strikeX - game.bulletCellWidths[2] / 2,
                        strikeY - game.bulletHeights[2] / 2);
            }
        }
        if (titleTimer > 0) {
            titleTimer--;
        }
        // Phase 0 grows the beam through pathSteps while the shake strength rises toward 6, then
        // loads the grid. In phases 1..5 each sample with a value of 0 or less counts up by one
        // per tick and goes off when it turns positive, so a value of -2 goes off on the third
        // tick.
        if (quakeRunning) {
            boolean again = false;
            if (fxPhase == 0) {
                if (++fxIndex >= GameTables.pathSteps.length) {
                    fxPhase++;
                    fillGrid(fxX, fxY);
                } else {
                    quakeLevel = 6 * fxIndex / (GameTables.pathSteps.length - 1);
                }
                again = true;
            } else if (fxPhase < 6) {
                // Only phase 1 deals jumpPower damage. Later phases repeat the explosions and the
                // shake without damage.
                for (int i = 0; i < sampleCount; i++) {
                    if (gridTiles[i] <= 0) {
                        again = true;
                        gridTiles[i]++;
                        int cell;
                        if (gridTiles[i] > 0 && gridCosts[i] >= 0
                                && (cell = gridCosts[i]) >= 0) {
                            short owner;
                            if (fxPhase < 2 && (owner = GameCanvas.spriteType[cell]) > 0) {
                                if (owner == player.tileCode) {
                                    player.damage(GameCanvas.instance.jumpPower, false);
                                } else {
                                    Actor a;
                                    if (owner >= 256 && (a = findUnitType(owner >> 8 & 0xFF)) != null) {
                                        a.applyHit(owner & 0xFF, game.randomInt(4),
                                                GameCanvas.instance.jumpPower, 0);
                                    }
                                }
                            }
                            int cx = cell % mapWidth;
                            int cy = cell / mapWidth;
                            spawnEffect(-1, (byte) 1,
                                    cx * 24 + (24 - game.bulletCellWidths[1]) / 2,
                                    cy * 24 + (24 - game.bulletHeights[1]) / 2);
                            quakeLevel += game.randomInt(6);
                            if (quakeLevel >= 6) {
                                quakeLevel = 6;
                            }
                        }
                    }
                }
                // Once no sample is left counting, the grid reloads for the next phase. After
                // phase 5 ends, the next tick finds nothing to do and the quake stops.
                if (!again && fxPhase < 6) {
                    fillGrid(fxX, fxY);
                    again = true;
                    fxPhase++;
                }
            }
            quakeRunning = again;
        }
        // The conveyor phase that render reads moves one step every third tick and wraps at
        // stepCount.
        if (++game.cursorY >= 3) {
            if (++game.cursorX >= GameTables.stepCount) {
                game.cursorX = 0;
            }
            game.cursorY = 0;
        }
        boolean moved = false;
        if (player != null && state != 6) {
            moved = player.move(direction, quick);
        }
        // The freeze and boost timers count down by one per tick. freezeFrame loops 0..10 for
        // drawFrozen.
        if (freezeTimer > 0) {
            if (++freezeFrame >= 11) {
                freezeFrame = 0;
            }
            freezeTimer--;
        }
        if (boostTimer > 0) {
            boostTimer--;
        }
        // Outside the demo map the camera centres on the player's sprite and is then clamped to
        // the map.
        if (state != 6) {
            cameraX = player.tileX * 24 + player.offsetX
                    - (viewWidth - game.numberCellWidth) / 2;
            cameraY = player.tileY * 24 + player.offsetY
                    - (viewHeight - game.numberCellHeight) / 2;
        }
        if (mapPixelWidth < viewWidth) {
            cameraX = (mapPixelWidth - viewWidth) / 2;
        } else {
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX > mapPixelWidth - viewWidth) {
                cameraX = mapPixelWidth - viewWidth;
            }
        }
        if (mapPixelHeight < viewHeight) {
            cameraY = (mapPixelHeight - viewHeight) / 2;
        } else {
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY > mapPixelHeight - viewHeight) {
                cameraY = mapPixelHeight - viewHeight;
            }
        }
        // The shake is applied after clamping, so it can briefly show past the map edge. A random
        // value chooses the sign on each axis (bit 0 for x, bit 1 for y), and the strength falls
        // by one per tick.
        if (quakeLevel > 0) {
            if (quakeDirection == -1) {
                int rnd;
                if (((rnd = game.randomInt(4)) & 1) == 0) {
                    cameraX -= quakeLevel;
                } else {
                    cameraX += quakeLevel;
                }
                if ((rnd & 2) == 0) {
                    cameraY -= quakeLevel;
                } else {
                    cameraY += quakeLevel;
                }
            } else {
                cameraX += dirX[quakeDirection] * quakeLevel;
                cameraY += dirY[quakeDirection] * quakeLevel;
            }
            quakeLevel--;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        // The menu's demo map wanders the player, fires a quake every 400 ticks, pans the
        // camera around the map border, and reloads level 1000 every 1200 ticks.
        if (state == 6) {
            if (--demoMoveTimer <= 0) {
                player.targetX = 1 + game.randomInt(mapWidth - 2);
                player.targetY = 1 + game.randomInt(mapHeight - 2);
                player.refresh();
                demoMoveTimer = 60;
            }
            if (--demoQuakeTimer <= 0) {
                startQuake(2 + game.randomInt(mapWidth - 4),
                        2 + game.randomInt(mapHeight - 4));
                demoQuakeTimer = 400;
            }
            // Each pan leg moves the camera one pixel per tick and switches to the next leg when
            // it reaches its edge.
            if (scrollDirection == 1) {
                if (--cameraX <= 0) {
                    scrollDirection = 0;
                }
            } else if (scrollDirection == 0) {
                if (++cameraY >= mapPixelHeight - viewHeight) {
                    scrollDirection = 3;
                }
            } else if (scrollDirection == 3) {
                if (++cameraX >= mapPixelWidth - viewWidth) {
                    scrollDirection = 2;
                }
            } else if (scrollDirection == 2 && --cameraY <= 0) {
                scrollDirection = 1;
            }
            // The timer starts at 0, so the first demo tick reloads the map at once; after that it
            // reloads every 1200 ticks.
            if (--demoReloadTimer <= 0) {
                loadLevel(1000);
                demoReloadTimer = 1200;
            }
        }
        return moved;
    }
    
    /**
     * Folds four game values with XOR, shifts the result eight times with sum & 1 | sum >> 1, and
     * calls validate(0) when either the guard check of the stored value or the zero test fails.
     * loadProfile uses the folded value as an index into menuItems.
     */
    private int computeChecksum(int seed) {
        boolean ok = game.guard.validate(seed);
        int sum = game.checksumA ^ game.keyBytes[38] ^ game.checksumB ^ game.checksumC;
        for (int i = 0; i < 8; i++) {
            sum = sum & 1 | sum >> 1;
        }
        if (ok) {
            ok = sum == 0;
        }
        if (!ok) {
            game.guard.validate(0);
        }
        return sum;
    }
    
    /**
     * Starts a fresh profile: level (stat 1) is 1, money (stat 0) comes from playerLives in demo
     * mode and from initialTimer otherwise, and stat 4 is 35. It always returns 0.
     */
    private int resetProfile() {
        game.gameRenderer.statusText = "";
        game.gameRenderer.clear();
        game.levelData.reset();
        game.gameRenderer.store.active = false;
        game.gameRenderer.stats.setStat(1, 1);
        game.gameRenderer.stats.setStat(0,
                GameCanvas.demoMode ? game.playerLives : game.initialTimer);
        System.gc();
        System.gc();
        game.gameRenderer.stats.setStat(4, 35);
        return 0;
    }
    
    /**
     * In game mode 0, reads the saved profile of the current slot and returns true. Any other mode
     * starts a fixed profile at level 123, and a missing or unreadable record resets the profile;
     * both paths return false.
     */
    private boolean loadProfile() {
        try {
            if (GameCanvas.gameMode == 0) {
                if (!RecordStoreUtil.exists("T2059.PROFILE." + profileSlot)) {
                    throw new Exception();
                }
                byte[] buf;
                ArrayUtil.scramble(buf = RecordStoreUtil.readBytes(
                        "T2059.PROFILE." + profileSlot), 4);
                DataInputStream ds;
                (ds = new DataInputStream(
                        new ByteArrayInputStream(buf))).skip(4L);
                // After the four key bytes come the version, a check value, the status text, the
                // level and money. The overall score (stat 6) is present only from version 2 on.
                // The renderer and level data follow, in the same order that saveProfile writes
                // them.
                int ver = ds.readUnsignedShort();
                int chk = ds.readInt();
                game.gameRenderer.statusText = ds.readUTF();
                game.gameRenderer.stats.setStat(1, ds.readUnsignedShort());
                game.gameRenderer.stats.setStat(0, ds.readInt());
                if (ver > 1) {
                    game.gameRenderer.stats.setStat(6, ds.readInt());
                }
                game.gameRenderer.readFrom(ds);
                game.levelData.readFrom(ds);
                ds.close();
                // This can throw if the folded value is outside 0..1, and the catch below then
                // resets the profile.
                menuItems[computeChecksum(chk)].index();
                return true;
            }
            // Modes other than 0 skip saved data and start at level 123 with three level data
            // types set to 3.
            resetProfile();
            game.gameRenderer.stats.setStat(1, 123);
            game.gameRenderer.stats.setStat(0, game.speedLimit);
            game.levelData.types[12] = 3;
            game.levelData.types[17] = 3;
            game.levelData.types[27] = 3;
        } catch (Exception e) {
            resetProfile();
        }
        System.gc();
        return false;
    }
    
    /**
     * Writes the profile of the current slot: four random key bytes, version 2, the guard token, a
     * status line of the form <name>, $money, level, money, overall score, renderer and level
     * data, scrambled as a whole. Any failure is ignored and leaves the old record.
     */
    public final void saveProfile() {
        try {
            game.guard.validate(0);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bos);
            game.gameRenderer.statusText = "<" + game.gameRenderer.name
                    + ">, $" + game.gameRenderer.stats.getStat(0);
            // A new random key is drawn for each save, so the stored bytes differ even when the
            // data does not.
            int key = game.randomInt(Integer.MAX_VALUE);
            ds.write(new byte[] {
                    (byte) (key >>> 24), (byte) (key >> 16), (byte) (key >> 8),
                    (byte) key
            });
            ds.writeShort(2);
            ds.writeInt(game.guard.token);
            ds.writeUTF(game.gameRenderer.statusText);
            ds.writeShort((short) game.gameRenderer.stats.getStat(1));
            ds.writeInt(game.gameRenderer.stats.getStat(0));
            ds.writeInt(game.gameRenderer.stats.getStat(6));
            game.gameRenderer.writeTo(ds);
            game.levelData.writeTo(ds);
            byte[] buf;
            ArrayUtil.scramble(buf = bos.toByteArray(), 4);
            RecordStoreUtil.write("T2059.PROFILE." + profileSlot, buf);
            ds.close();
        } catch (Exception ex) {}
        System.gc();
    }
    
    /**
     * Starts play. Nonzero modes below 50 jump to 50 and modes from 50 to 149 jump to 150. It sets
     * state 4, hides the briefing screens and passes the HUD to the store.
     */
    final void startMission() {
        if (GameCanvas.gameMode != 0) {
            if (GameCanvas.gameMode < 50) {
                GameCanvas.gameMode = 50;
            } else if (GameCanvas.gameMode < 150) {
                GameCanvas.gameMode = 150;
            }
        }
        state = 4;
        showScreen(state);
        player.refresh();
        game.gameRenderer.store.consume(player.hud);
    }
    
    /**
     * Shows the options dialog in a loop until it is closed: sound and vibration toggles, a touch
     * layout choice (only with a touch screen during play), continue and quit. The vibration and
     * touch settings are stored when it closes.
     */
    final void showOptionsMenu() {
        boolean pointerEnabled = game.hasPointerEvents() && state == 4;
        int count = 4;
        if (pointerEnabled) {
            count++;
        }
        String[] items;
        (items = new String[count])[0] = game.textTable.getText(530)
                + ": " + game.textTable.getText(
                        MainApp.sound == 0 ? 214 : 61);
        items[1] = game.textTable.getText(531) + ": "
                + game.textTable.getText(
                        MainApp.vibro == 0 ? 214 : 61);
        // Opening the touch entry also restarts touchDelay, so the touch areas show for 40 ticks.
        if (pointerEnabled) {
            items[2] = game.textTable.getText(534) + ": "
                    + (MainApp.touch < 0
                            ? game.textTable.getText(214)
                            : "" + (MainApp.touch + 1));
            touchDelay = 40;
        }
        // The last two entries are continue and quit, whatever the count.
        items[count - 2] = game.textTable.getText(323);
        items[count - 1] = game.textTable.getText(22);
        GameWorld world = this;
        int sel = 0;
        // sel starts at 0 and keeps the last choice highlighted on the next pass. 100 is the exit
        // marker, and any other unmatched value shows the dialog again.
        do {
            ChoiceDialog dialog;
            sel = (dialog = new ChoiceDialog(
                    game.textTable.getText(533), items, sel, true, count, -1, -1,
                    true)).show(null, new OptionsListener(this, world));
            dialog.close();
            System.gc();
            if (sel == 0) {
                MainApp.sound = (byte) (1 - MainApp.sound);
                items[0] = game.textTable.getText(530)
                        + ": "
                        + game.textTable.getText(
                                MainApp.sound == 0 ? 214 : 61);
            } else if (sel == 1) {
                MainApp.vibro = (byte) (1 - MainApp.vibro);
                items[1] = game.textTable.getText(531)
                        + ": "
                        + game.textTable.getText(
                                MainApp.vibro == 0 ? 214 : 61);
            } else if (pointerEnabled && sel == 2) {
                // The touch layout cycles 0, 1, 2, 3 and then off (-1), and the viewport height
                // follows it.
                if (++MainApp.touch > 3) {
                    MainApp.touch = -1;
                }
                items[2] = game.textTable.getText(534) + ": "
                        + (MainApp.touch < 0
                                ? game.textTable.getText(214)
                                : "" + (MainApp.touch + 1));
                updateViewport();
            } else {
                // Quit asks for confirmation first. Quitting from the briefing screen in mode 0
                // saves the profile, and then state 5 ends run's loop.
                if (sel != count - 2) {
                    if (sel != count - 1) {
                        continue;
                    }
                    String title = state == 4
                            ? game.textTable.getText(11)
                            : game.textTable.getText(10);
                    ChoiceDialog confirm = new ChoiceDialog(
                            title, new String[] {
                                    game.textTable.getText(12),
                                    game.textTable.getText(13)
                            },
                            1, true, -1, 0, 1, true);
                    if (confirm.show(null, null) != 0) {
                        continue;
                    }
                    if (state == 1 && GameCanvas.gameMode == 0) {
                        saveProfile();
                    }
                    state = 5;
                }
                sel = 100;
            }
        } while (sel != 100);
        // Only vibration and touch are written here; the sound toggle is not part of this record.
        RecordStoreUtil.write("T2059.CRUISER",
                new byte[] {
                        MainApp.vibro,
                        MainApp.touch
                });
        game.resetKeys();
    }
    
    /**
     * Flags 0 to 2 are set only for the briefing screen, and flag 3 for both the briefing and the
     * retry screen. Both build the scroll text from the renderer and fit their own menu.
     */
    public final void showScreen(int screenState) {
        screen.setFlag(0, screenState == 1);
        screen.setFlag(1, screenState == 1);
        screen.setFlag(2, screenState == 1);
        screen.setFlag(3, screenState == 1 || screenState == 3);
        ScrollTextScreen scroll = (ScrollTextScreen) screen.getScreen(3);
        if (screenState == 1) {
            scroll.setText(game.gameRenderer.buildText(true, true, true));
            screen.addMenu(
                    game.textTable.getText(101),
                    game.textTable.getText(22), menuItemUp);
            screen.setCurrent(1);
            // Tutorial mode 3 draws the briefing once, shows its message, moves to mode 4 and then
            // opens screen 0.
            if (GameCanvas.gameMode == 3) {
                screen.draw();
                game.showMessage(GameCanvas.gameMode);
                GameCanvas.gameMode++;
                game.setScrollText(GameCanvas.gameMode);
                screen.setCurrent(0);
            }
        } else if (screenState == 3) {
            scroll.setText(game.gameRenderer.buildText(true, true, true));
            screen.addMenu(
                    game.textTable.getText(101),
                    game.textTable.getText(102), menuItemDown);
            screen.setCurrent(3);
        }
        game.setBusy(false);
        game.resetKeys();
    }
    
    /**
     * Shows one dialog listing the newly researchable items (levels) and the newly available ones
     * (flags), and shows nothing when both lists are empty. An item whose name cannot be found is
     * skipped.
     */
    private void showNewItems(int[] levels, int[] flags) {
        int total = 0;
        if (levels != null && levels.length > 0) {
            total = levels.length;
        }
        if (flags != null && flags.length > 0) {
            total += flags.length;
        }
        if (total <= 0) {
            return;
        }
        String title = game.textTable.getText(220);
        String text = "";
        if (levels != null && levels.length > 0) {
            text = text + game.textTable.getText(221) + "\r\n\r\n";
            for (int i = 0; i < levels.length; i++) {
                try {
                    text = text
                            + game.levelData.getName(levels[i])
                            + "\r\n";
                } catch (Exception ex) {}
            }
        }
        if (flags != null && flags.length > 0) {
            // A blank gap separates the two sections only when the first one has text.
            if (!text.equals("")) {
                text = text + "\r\n\r\n";
            }
            text = text + game.textTable.getText(222) + "\r\n\r\n";
            for (int i = 0; i < flags.length; i++) {
                try {
                    text = text
                            + game.levelData.getName(flags[i])
                            + "\r\n";
                } catch (Exception ex) {}
            }
        }
        AlertDialog dialog;
        (dialog = new AlertDialog(title, text, null, null)).show();
        dialog.close();
        System.gc();
        game.resetKeys();
    }
    
    /**
     * Loads the demo map and plays it in state 6, where input is ignored and the camera pans by
     * itself.
     */
    public final void loadDemoMap() {
        loadLevel(1000);
        state = 6;
        updateViewport();
    }
    
    /**
     * Offers menu item 3 at its listed price. When the player agrees and game.sendMessage returns
     * 0, demo mode ends, money grows by maxLives, a record is written and a confirmation shows;
     * any other result shows a failure notice. Exceptions are ignored.
     */
    private void uploadScore() {
        System.gc();
        try {
            ShopItem item = game.menuTable.findItem((byte) 3);
            String text = GameCanvas.replace(
                    game.textTable.getText(2000),
                    game.textTable.getText(2002), item.sum);
            ChoiceDialog dialog = new ChoiceDialog(text,
                    new String[] {
                            game.textTable.getText(2001), game.textTable.getText(22)
                    },
                    0, true, 2, 0, 1, true);
            if (dialog.show(null, null) == 0) {
                if (game.sendMessage(3, 0, 0, "") == 0) {
                    GameCanvas.demoMode = false;
                    int money = game.gameRenderer.stats.getStat(0) + game.maxLives;
                    game.gameRenderer.stats.setStat(0, money);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    try {
                        int w = 4 + game.randomInt(250);
                        int h = 4 + game.randomInt(250);
                        int area = w * h;
                        out.writeShort(w);
                        out.writeShort(area);
                        out.writeShort(h);
                        RecordStoreUtil.write("T2059.BLUETOOTH", buffer);
                    } catch (Exception ex) {}
                    ChoiceDialog ok = new ChoiceDialog(
                            game.textTable.getText(2004),
                            new String[] {
                                    game.textTable.getText(32)
                            },
                            0, true, 1, -1, -1, true);
                    ok.show(null, null);
                } else {
                    ChoiceDialog fail = new ChoiceDialog(
                            game.textTable.getText(303),
                            new String[] {
                                    game.textTable.getText(3)
                            },
                            0, true, 1, 0, -1, true);
                    fail.show(null, null);
                    fail.close();
                }
                System.gc();
            }
        } catch (Exception ex) {}
    }
    
    /**
     * The view is 240x320. While a touch layout is on outside the demo map, its height comes from
     * boardHeights, and hasMargins is then recomputed for the new size.
     */
    private void updateViewport() {
        viewWidth = 240;
        viewHeight = 320;
        if (game.hasPointerEvents() && state != 6
                && MainApp.touch >= 0) {
            viewHeight = GameTables.boardHeights[MainApp.touch];
        }
        hasMargins = mapPixelWidth < viewWidth
                || mapPixelHeight < viewHeight;
    }
    
    /**
     * Main loop for profile slot enterKey. It loads the profile and the level, then for each frame
     * reads input, runs a tick or the active screen, checks for a loss or a win, and redraws,
     * until state becomes 5.
     */
    public final void run(int enterKey) {
        game.setBusy(false);
        game.resetInput();
        state = 1;
        updateViewport();
        profileSlot = enterKey;
        // The intro screens show only when no saved profile was read and the game mode is 0 or
        // below.
        if (!loadProfile() && GameCanvas.gameMode <= 0) {
            game.showAntigravScore();
            game.showImageText(182, game.textTable.getText(2100));
        }
        loadLevel(game.gameRenderer.stats.getStat(1));
        touchDelay = 40;
        showScreen(state);
        game.resetKeys();
        do {
            game.beginFrame();
            int keys = game.getKeyStates();
            // When the canvas is hidden during play, the menu key is forced, so the game opens the
            // options menu.
            if (MainApp.canvasHidden && state == 4) {
                keys = 16384;
            }
            if (state == 4) {
                if (game.hasPointerEvents() && game.isPointerPressed()) {
                    int k = keys;
                    int px = game.pointerX;
                    int py = game.pointerY;
                    int touchKeys;
                    // translate the pointer position into key bits for the current touch layout
                    decode: {
                        byte touch;
                        if ((touch = MainApp.touch) >= 0) {
                            int t = 0;
                            int i = 0;
                            while (true) {
                                if (i >= GameTables.touchKeyCodes[touch].length) {
                                    touchDelay = 40;
                                    break;
                                }
                                int x = GameTables.touchRects[touch][t++];
                                int y = GameTables.touchRects[touch][t++];
                                int w = GameTables.touchRects[touch][t++];
                                int h = GameTables.touchRects[touch][t++];
                                if (px >= x && px < x + w && py >= y && py < y + h) {
                                    int kind;
                                    // Code -5 marks a direction pad. The larger offset from its
                                    // centre picks left or right, or up or down, and a touch
                                    // exactly on the centre gives no key.
                                    if ((kind = GameTables.touchKeyCodes[touch][i]) == -5) {
                                        int dx = px - x - (w >> 1);
                                        int dy = py - y - (h >> 1);
                                        if (abs(dx) > abs(dy)) {
                                            if (dx != 0) {
                                                touchKeys = dx < 0 ? 4 : 32;
                                                break decode;
                                            }
                                            break;
                                        }
                                        if (dy != 0) {
                                            touchKeys = dy < 0 ? 2 : 64;
                                            break decode;
                                        }
                                        break;
                                    }
                                    // Codes 48 to 57 are stored as the pending key with bit 32768,
                                    // which handleInput reads as a diagonal move.
                                    if (kind >= 48 && kind <= 57) {
                                        game.pendingKey = kind;
                                        touchKeys = 32768;
                                        break decode;
                                    }
                                    touchKeys = kind;
                                    break decode;
                                }
                                i++;
                            }
                            // A touch that misses every area (the loop set touchDelay to show the
                            // hints) or hits the pad centre adds no key.
                            touchKeys = 0;
                        } else if (px > viewWidth - 40 && px < viewWidth
                                && py > viewHeight - 40 && py < viewHeight) {
                            // With no layout, the 40x40 corner at the bottom right of the view
                            // acts as the menu key.
                            touchKeys = 16384;
                        } else {
                            touchKeys = 0;
                        }
                    }
                    keys = k | touchKeys;
                }
                // Menus open only on ticks when nothing moved. The menu key or a locked menu opens
                // the options, and otherwise pending level info shows once.
                if (!handleInput(keys)) {
                    if ((keys & 16384) != 0 || game.menuLocked) {
                        showOptionsMenu();
                    } else if (game.hasInfo) {
                        // The info dialog uses the renderer's info title and text, and falls back
                        // to the level name and nick when the info text is empty.
                        String s1 = "";
                        String s2 = "";
                        if (game.gameRenderer.infoTitle != null
                                && game.gameRenderer.infoTitle.trim().length() > 0) {
                            s2 = game.gameRenderer.infoTitle;
                        }
                        if (game.gameRenderer.infoText != null
                                && game.gameRenderer.infoText.trim().length() > 0) {
                            s1 = game.gameRenderer.infoText;
                        }
                        if (s1.equals("")) {
                            if (game.gameRenderer.name != null
                                    && game.gameRenderer.name.trim().length() > 0) {
                                s2 = game.gameRenderer.name;
                            }
                            if (game.gameRenderer.nick != null
                                    && game.gameRenderer.nick.trim().length() > 0) {
                                s1 = game.gameRenderer.nick;
                            }
                        }
                        if (!s1.equals("")) {
                            AlertDialog info;
                            (info = new AlertDialog(s2, s1, null, null)).show();
                            info.close();
                            System.gc();
                            game.resetKeys();
                        }
                    }
                }
                // A loss is checked before a win. Retry reloads the profile and the level and
                // shows the retry screen, and any other choice ends the loop.
                if ((lossFlags & 7) != 0) {
                    game.resetInput();
                    ChoiceDialog dialog;
                    if ((dialog = new ChoiceDialog(
                            game.textTable.getText(320), new String[] {
                                    game.textTable.getText(321),
                                    game.textTable.getText(322)
                            }, 0, true, -1, 0, 1,
                            false)).show(debugLog, menuListener) == 0) {
                        loadProfile();
                        loadLevel(game.gameRenderer.stats.getStat(1));
                        state = 3;
                        showScreen(state);
                    } else {
                        state = 5;
                    }
                } else if ((earnedFlags & requiredFlags) == requiredFlags) {
                    // A level whose requiredFlags is 0 meets this test on its first tick, since (0
                    // & 0) == 0.
                    ChoiceDialog dialog;
                    (dialog = new ChoiceDialog(
                            game.textTable.getText(310),
                            new String[] {
                                    game.textTable.getText(323)
                            },
                            0, true, -1, -1, -1, false)).show(debugLog, menuListener);
                    // The breakdown lists each rewarded unit type with its label: 11 jeep, 6 small
                    // tank, 9 medium tank, 5 big tank, 21 fire tower, 4 seal, 104 soldier, 19
                    // reactor.
                    String s1 = game.textTable.getText(311)
                            + formatUnits(game.textTable.getText(312),
                                    "(jeep)", 11, game.bonusValues[0])
                            + formatUnits(game.textTable.getText(313),
                                    "(small-tank)", 6, game.bonusValues[1])
                            + formatUnits(game.textTable.getText(314),
                                    "(med-tank)", 9, game.bonusValues[2])
                            + formatUnits(game.textTable.getText(315),
                                    "(big-tank)", 5, game.bonusValues[3])
                            + formatUnits(game.textTable.getText(316),
                                    "(fire-tower)", 21, game.bonusValues[6])
                            + formatUnits(game.textTable.getText(317),
                                    "(seal)", 4, game.bonusValues[5])
                            + formatUnits(game.textTable.getText(318),
                                    "(soldier)", 104, game.bonusValues[4])
                            + formatUnits(game.textTable.getText(324),
                                    "(reactor)", 19, game.bonusValues[7]);
                    // The level score is the award plus kills times bonus for each type.
                    int levelScore = game.gameRenderer.awardScore
                            + unitCount(11, game.bonusValues[0])
                            + unitCount(6, game.bonusValues[1])
                            + unitCount(9, game.bonusValues[2])
                            + unitCount(5, game.bonusValues[3])
                            + unitCount(21, game.bonusValues[6])
                            + unitCount(4, game.bonusValues[5])
                            + unitCount(104, game.bonusValues[4])
                            + unitCount(19, game.bonusValues[7]);
                    String s2 = GameCanvas.replace(
                            game.textTable.getText(319),
                            "(award)", "" + game.gameRenderer.awardScore);
                    String s3 = s1 + GameCanvas.replace(s2,
                            "(overall)", "" + levelScore);
                    // frameCount counts ticks since the level loaded. Finishing faster than
                    // bonusRound adds up to the full score, slower adds a shrinking share. For
                    // example, score 1000 with bonusRound 600 gives 1000 * 301 / 600 = 501 at tick
                    // 300 and 1000 / 301 = 3 at tick 900.
                    int bonus = 0;
                    if (game.gameRenderer.bonusRound > 0) {
                        if (frameCount < game.gameRenderer.bonusRound) {
                            bonus = levelScore
                                    * (1 + game.gameRenderer.bonusRound - frameCount)
                                    / game.gameRenderer.bonusRound;
                        } else {
                            bonus = levelScore
                                    / (1 + frameCount - game.gameRenderer.bonusRound);
                        }
                    }
                    int lvlTotal;
                    int total = (lvlTotal = levelScore + bonus)
                            + game.gameRenderer.stats.getStat(6);
                    String s4 = GameCanvas.replace(
                            game.textTable.getText(325),
                            "(lvl-score)", "" + lvlTotal);
                    String s5 = s3 + GameCanvas.replace(s4,
                            "(score)", "" + total);
                    AlertDialog result;
                    (result = new AlertDialog(
                            game.textTable.getText(308), s5, null, null)).show();
                    result.close();
                    game.gameRenderer.store.restore(player.hud);
                    // Money gets the level score without the time bonus; the overall score (stat
                    // 6) gets it with the bonus.
                    int sc = game.gameRenderer.stats.getStat(0) + levelScore;
                    game.gameRenderer.stats.setStat(0, sc);
                    int sc2 = lvlTotal + game.gameRenderer.stats.getStat(6);
                    game.gameRenderer.stats.setStat(6, sc2);
                    int lives = game.gameRenderer.stats.getStat(4);
                    System.gc();
                    System.gc();
                    System.gc();
                    // Stat 4 falls by 7 per level. In demo mode, once it is 0 or less, the
                    // purchase offer shows; if the game is still in demo mode after it, the
                    // profile is deleted and the loop ends.
                    int livesLeft = lives - 7;
                    game.gameRenderer.stats.setStat(4, livesLeft);
                    boolean keepPlaying = !GameCanvas.demoMode;
                    // Tutorial modes below 100 move to 101, which shows its message after the next
                    // level loads.
                    if (GameCanvas.gameMode > 0) {
                        if (GameCanvas.gameMode < 100) {
                            GameCanvas.gameMode = 101;
                        }
                        keepPlaying = true;
                    } else if (GameCanvas.demoMode) {
                        if (livesLeft <= 0) {
                            uploadScore();
                            if (GameCanvas.demoMode) {
                                state = 5;
                                keepPlaying = false;
                                resetProfile();
                                RecordStoreUtil.delete("T2059.PROFILE." + enterKey);
                            } else {
                                keepPlaying = true;
                            }
                        } else {
                            keepPlaying = true;
                        }
                    }
                    if (keepPlaying) {
                        // The next level comes from stat 2. Level 127 ends the campaign: the
                        // profile record is deleted and the closing screens show.
                        int lvl = game.gameRenderer.stats.getStat(2);
                        game.gameRenderer.stats.setStat(1, lvl);
                        if (lvl != 127) {
                            loadLevel(lvl);
                            int[] researchable = game.levelData.unlockForLevel();
                            showNewItems(researchable, game.levelData.getAvailable());
                            if (GameCanvas.gameMode == 0) {
                                saveProfile();
                            }
                            state = 1;
                            showScreen(state);
                            // When new items became researchable, screen 0 opens first so the
                            // player sees them.
                            if (researchable != null && researchable.length > 0) {
                                screen.setCurrent(0);
                            }
                            if (GameCanvas.gameMode == 101) {
                                screen.setCurrent(1);
                                game.showMessage(GameCanvas.gameMode);
                                GameCanvas.gameMode++;
                                game.setScrollText(GameCanvas.gameMode);
                            }
                        } else {
                            state = 5;
                            try {
                                RecordStoreUtil.delete("T2059.PROFILE." + enterKey);
                            } catch (Exception ex) {}
                            if (GameCanvas.gameMode > 0) {
                                game.showMessage(23);
                            } else {
                                game.showImageText(183,
                                        game.textTable.getText(2101));
                                if (game.checkAntigravScore(game.gameRenderer.stats.getStat(6))) {
                                    game.showAntigravScore();
                                }
                            }
                        }
                    }
                }
            } else if (state == 1 || state == 3) {
                screen.handleKey(keys);
            }
            // In state 4 the world is drawn, and in states 1 and 3 the screen context, only when
            // the canvas asks for a redraw.
            if (game.needsRedraw() && state != 5) {
                if (state == 4) {
                    render(true);
                } else if (state == 1 || state == 3) {
                    screen.draw();
                }
            }
            game.endFrame();
            // Tutorial modes 7, 9 and 105 each show their message once and move on to the next
            // mode.
            if (GameCanvas.gameMode == 7 || GameCanvas.gameMode == 9
                    || GameCanvas.gameMode == 105) {
                game.showMessage(GameCanvas.gameMode);
                GameCanvas.gameMode++;
                game.setScrollText(GameCanvas.gameMode);
            }
        } while (state != 5);
        game.setBusy(false);
    }
}
