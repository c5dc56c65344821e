/*
 * Drives single actor kinds on a walled test map through reflection. boot starts the MIDlet and a
 * new game once per class, arena rebuilds the level before each test, add loads one member from
 * hand-built record bytes, start sends event 0, and the tick helpers advance GameWorld until a
 * check holds or a tick limit runs out. Assertions read GameWorld's private shot, mortar and flag
 * arrays by field name, and the shared cell arrays GameCanvas.spriteState and spriteType, indexed
 * x + y * mapWidth.
 */
package App;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level actors as GameWorld loads and ticks them: records read from bytes, the level-start
 * event, GameWorld.handleInput for each tick. The game itself waits in the hub meanwhile, which
 * ticks no actors.
 */
public class ActorsTest {
	private GameWorld w;

	/**
	 * Runs once for the class, since the game keeps its state in statics.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		Emu emu = new Emu();
		emu.startToMenu(Emu.SOFT2);
		new World(emu).newGame();
	}

	/** A world on level 5's 12x16 map, opened up, with no actors and a sturdy player at (10, 14). */
	@Before
	public void arena() throws Exception {
		w = new GameWorld();
		Method load = GameWorld.class.getDeclaredMethod("loadLevel", int.class);
		load.setAccessible(true);
		// loadLevel is private and returns true only when the level loads.
		assertTrue((Boolean) load.invoke(w, 5));
		// Clears the actors the level brought, so each test sees only the members it adds.
		for (Actor a : (Actor[]) get("actors"))
			a.reset();
		for (int y = 0; y < w.mapHeight; y++)
			for (int x = 0; x < w.mapWidth; x++) {
				// Border cells take state 9 and inner cells state 1, with sprite type 0
				// everywhere.
				boolean edge = x == 0 || y == 0 || x == w.mapWidth - 1 || y == w.mapHeight - 1;
				GameCanvas.spriteState[x + y * w.mapWidth] = (byte) (edge ? 9 : 1);
				GameCanvas.spriteType[x + y * w.mapWidth] = 0;
			}
		player(10, 14);
		// All four HUD levels at 30000 let the player outlast the longer tests.
		for (int i = 0; i < 4; i++)
			w.player.hud.levels[i] = 30000;
	}

	private Object get(String field) throws Exception {
		Field f = GameWorld.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(w);
	}

	private void player(int x, int y) {
		w.player.targetX = x;
		w.player.targetY = y;
		w.player.refresh();
	}

	/** Loads one member of the given kind from its record bytes, as loadLevel does. */
	private Actor add(int kind, int... record) throws Exception {
		// The record is a member count of 1 followed by the given values as bytes.
		byte[] b = new byte[record.length + 1];
		b[0] = 1;
		for (int i = 0; i < record.length; i++)
			b[i + 1] = (byte) record[i];
		Actor a = w.findUnitType(kind);
		assertTrue(a.load(new DataInputStream(new ByteArrayInputStream(b))));
		// Soldiers (type 104) have no record of their own; they are filled after a seal loads.
		if (kind == 4)
			((Soldier) w.findUnitType(104)).fill();
		return a;
	}

	private void start() {
		// Event 0 with zero arguments starts the level for the actors.
		w.sendEvent((byte) 0, 0, 0, 0, 0);
	}

	private void tick(int n) {
		for (int i = 0; i < n; i++)
			w.handleInput(0);
	}

	/**
	 * Ticks at most n times and stops after the first tick on which the check holds; false means
	 * it never held.
	 */
	private boolean ticksUntil(int n, Emu.Check check) throws Exception {
		for (int i = 0; i < n; i++) {
			w.handleInput(0);
			if (check.ok())
				return true;
		}
		return false;
	}

	/** An enemy shot (owner 1) of this kind is in flight; -1 for any kind. */
	private boolean enemyShot(int kind) throws Exception {
		int[] target = (int[]) get("itemTarget");
		byte[] owner = (byte[]) get("itemOwner");
		byte[] kinds = (byte[]) get("itemKind");
		// A slot is in flight while its target is not -1.
		for (int i = 0; i < target.length; i++)
			if (target[i] != -1 && owner[i] == 1 && (kind < 0 || kinds[i] == kind))
				return true;
		return false;
	}

	private boolean mortar() throws Exception {
		for (int t : (int[]) get("projTimer"))
			if (t != -1)
				return true;
		return false;
	}

	/**
	 * Reads a private byte field such as lossFlags or earnedFlags as an int for masking.
	 */
	private int flags(String field) throws Exception {
		return (Byte) get(field);
	}

	@Test
	public void tankChasesAndShootsThePlayer() throws Exception {
		player(6, 6);
		Actor tank = add(6, 3, 3, 1, 0, 0, 0, 0, 0);
		start();
		// The tank starts at (3,3), distance squared 9 + 9 = 18 from the player at (6,6); being
		// under 18 when it fires shows it moved closer.
		assertTrue(ticksUntil(600, () -> enemyShot(0)));
		assertTrue(GameWorld.distanceSquared(tank.xs[0], tank.ys[0], 6, 6) < 18);
	}

	/** Each tank class spends a shot per shot fired and, when empty, goes home and reloads there. */
	@Test
	public void tanksSpendTheirShotsAndReloadAtHome() throws Exception {
		int[] kinds = { 5, 6, 9 };
		// Each kind keeps its shot count in a differently named byte array; index 0 is the only
		// member.
		String[] loads = { "ammo", "energy", "chaseTimer" };
		for (int i = 0; i < kinds.length; i++) {
			int kind = kinds[i];
			// Rebuilds the world so each kind starts fresh.
			arena();
			player(3, 9);
			Actor tank = add(kind, 3, 3, 1, 0, 0, 0, 0, 0);
			Field f = tank.getClass().getDeclaredField(loads[i]);
			f.setAccessible(true);
			byte[] shots = (byte[]) f.get(tank);
			start();
			assertTrue("kind " + kind, ticksUntil(3000, () -> shots[0] <= 0));
			// After the shots run out they must refill, with the tank back on its start cell
			// (3,3).
			assertTrue("kind " + kind, ticksUntil(3000, () -> shots[0] > 0));
			assertEquals(3, tank.xs[0]);
			assertEquals(3, tank.ys[0]);
		}
	}

	@Test
	public void tankAttacksAnInstallationAndTheMissionIsLost() throws Exception {
		w.player.hidden = 1;
		add(5, 2, 2, 1, 0, 0, 0, 0, 0);
		SpawnPoints base = (SpawnPoints) add(7, 5, 11, 1, 0, 0, 0, 0, 0);
		start();
		// The installation at (5,11) marks cell (7,12) with its code at level start; once taken,
		// bit 4 of lossFlags is set and that cell's sprite type is 0 again.
		assertEquals(base.cellCode(0), GameCanvas.spriteType[7 + 12 * w.mapWidth]);
		assertTrue(ticksUntil(3000, () -> base.taken[0] == 1));
		assertEquals(4, flags("lossFlags") & 4);
		assertEquals(0, GameCanvas.spriteType[7 + 12 * w.mapWidth]);
	}

	@Test
	public void tankRespawnsFromItsDepotAndTheLastKillWinsDestroyAll() throws Exception {
		w.player.hidden = 1;
		Actor tank = add(5, 3, 3, 2, 0, 0, 0, 0, 0);
		start();
		assertTrue(ticksUntil(50, () -> tank.isAlive(0)));
		tank.applyHit(0, 0, 5, 0);
		// The tank must come back after its first hit, leaving one kill counted, one member active
		// and bit 2 of earnedFlags still clear.
		assertTrue(ticksUntil(200, () -> tank.isAlive(0)));
		assertEquals(1, tank.killCount);
		assertEquals(1, tank.countActive());
		assertEquals(0, flags("earnedFlags") & 2);
		// The second hit ends it for good and sets bit 2.
		tank.applyHit(0, 0, 5, 0);
		tick(100);
		assertFalse(tank.isAlive(0));
		assertEquals(0, tank.countActive());
		assertEquals(2, flags("earnedFlags") & 2);
		Method score = GameWorld.class.getDeclaredMethod("unitCount", int.class, int.class);
		score.setAccessible(true);
		// unitCount for kind 5 with 10 must then give 20.
		assertEquals(20, score.invoke(w, 5, 10));
	}

	@Test
	public void jeepGunsThePlayerDown() throws Exception {
		player(5, 5);
		add(11, 3, 3, 1, 0, 0, 0, 0, 0);
		start();
		// A jeep hit shows up as pending shots on the player.
		assertTrue(ticksUntil(300, () -> w.player.pendingShots > 0));
	}

	@Test
	public void sealLobsMortarsAndSoldiersLeaveIt() throws Exception {
		player(3, 7);
		UnitManager seal = (UnitManager) add(4, 3, 3, 2, 0, 0, 0, 0, 0);
		Soldier soldiers = (Soldier) w.findUnitType(104);
		start();
		assertTrue(ticksUntil(300, () -> mortar()));
		// After the seal fires a mortar, a soldier must reach animation frame 4 on its own cell
		// code, one orthogonal step from the seal (distance squared 1).
		assertTrue(ticksUntil(300, () -> soldiers.animFrames[0] == 4));
		assertEquals(1, seal.animFrames[0]);
		assertEquals(soldiers.cellCode(0), GameCanvas.spriteType[soldiers.xs[0] + soldiers.ys[0] * w.mapWidth]);
		assertEquals(1, GameWorld.distanceSquared(3, 3, soldiers.xs[0], soldiers.ys[0]));
	}

	@Test
	public void fireTowerAndReactorFightAndFall() throws Exception {
		player(5, 9);
		Actor tower = add(21, 5, 3, 1, 0, 0, 0, 0, 0);
		Actor reactor = add(19, 1, 10, 1, 0, 0, 0, 0, 0);
		start();
		assertTrue(ticksUntil(300, () -> enemyShot(2)));
		assertTrue(ticksUntil(300, () -> mortar()));
		// The same applyHit call returns 1 for both; 100 ticks later each is counted killed once
		// and none stays active.
		assertEquals(1, tower.applyHit(0, 0, 5, 0));
		assertEquals(1, reactor.applyHit(0, 0, 5, 0));
		tick(100);
		assertEquals(1, tower.killCount);
		assertEquals(1, reactor.killCount);
		assertEquals(0, tower.countActive() + reactor.countActive());
		assertEquals(2, flags("earnedFlags") & 2);
	}

	@Test
	public void alarmDrawsTheTank() throws Exception {
		player(2, 6);
		Actor tank = add(5, 2, 2, 1, 0, 0, 0, 0, 0);
		// Kind 22 takes one value fewer; 200 ticks later the tank from (2,2) must stand at (3,2),
		// beside it.
		add(22, 4, 2, 0, 0, 0, 0, 0);
		start();
		tick(200);
		assertEquals(3, tank.xs[0]);
		assertEquals(2, tank.ys[0]);
	}

	@Test
	public void bridgeAppearsOnItsEvent() throws Exception {
		// Cells 3..5 of row 5 start at state 4; the bridge keeps them so at level start and turns
		// them to 1 on event 7 with arguments 20 and 1, the values in its record.
		for (int x = 3; x < 6; x++)
			GameCanvas.spriteState[x + 5 * w.mapWidth] = 4;
		add(2, 3, 5, 7, 20, 1, 0, 0);
		start();
		assertEquals(4, GameCanvas.spriteState[4 + 5 * w.mapWidth]);
		w.sendEvent((byte) 7, 20, 1, 0, 0);
		for (int x = 3; x < 6; x++)
			assertEquals(1, GameCanvas.spriteState[x + 5 * w.mapWidth]);
	}

	@Test
	public void conveyorCarriesThePlayerAlongItsRow() throws Exception {
		player(3, 4);
		add(17, 6, 4, 3, 3, 0, 0, 0, 0, 0);
		start();
		// The player must be carried to column 10 and let off, still on row 4.
		assertTrue(ticksUntil(200, () -> w.player.tileX == 10 && !w.player.riding));
		assertEquals(4, w.player.tileY);
	}

	@Test
	public void platformCarriesThePlayer() throws Exception {
		player(3, 8);
		add(12, 3, 8, 3, 7, 0, 0, 0, 0, 0);
		start();
		// The platform must set the player down at column 7 on its starting row 8.
		assertTrue(ticksUntil(400, () -> w.player.tileX == 7 && !w.player.riding));
		assertEquals(8, w.player.tileY);
	}

	@Test
	public void bombBlowsUpWhenShot() throws Exception {
		add(1, 4, 6);
		start();
		// Shot coordinates are pixels: 4 * 24 + 12 = 108 is the centre of column 4 for 24-pixel
		// cells, and row 3 likewise.
		w.spawnShot(0, 0, 4 * 24 + 12, 3 * 24 + 12, 0, false);
		assertTrue(ticksUntil(300, () -> GameCanvas.spriteState[5 + 7 * w.mapWidth] == 10));
		// The bomb's own cell must have lost its sprite type once (5,7) shows state 10.
		assertEquals(0, GameCanvas.spriteType[4 + 6 * w.mapWidth]);
	}
}
