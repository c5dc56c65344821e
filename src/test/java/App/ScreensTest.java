package App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hub between levels: its panels (research, shop, tank, briefing) and soft keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	/**
	 * The key code pressed for left, next to World.RIGHT's -4.
	 */
	static final int LEFT = -3;
	/**
	 * Static and set once, because the tests depend on each other's state and may not start a
	 * fresh emulator.
	 */
	static Emu emu;
	static World game;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		emu = new Emu();
		game = new World(emu);
		emu.startToMenu(Emu.SOFT2);
		game.newGame();
		canvas = GameCanvas.instance;
	}

	static ScreenContext hub() {
		return World.world().screen;
	}

	/**
	 * At most four RIGHT presses, enough to reach any panel since a_ shows RIGHT wrapping from 3
	 * back to 0. The assertion fails if the panel is still not reached.
	 */
	static void go(int panel) throws Exception {
		for (int i = 0; i < 4 && hub().stateCode != panel; i++)
			emu.key(World.RIGHT);
		assertEquals(panel, hub().stateCode);
	}

	/**
	 * Reads the private field named menu from the current panel; a panel class without that field
	 * throws NoSuchFieldException.
	 */
	static ListMenu menu() throws Exception {
		Screen panel = hub().items[hub().stateCode];
		Field menu = panel.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (ListMenu) menu.get(panel);
	}

	/** Moves the list cursor to the row of the given id. */
	static void to(int id) throws Exception {
		ListMenu menu = menu();
		int row = 0;
		// The search has no bound, so an id missing from states ends in an
		// ArrayIndexOutOfBoundsException.
		while (menu.states[row] != id)
			row++;
		// Each press moves toward the target row; the 20-press cap stops a cursor that never
		// arrives, and the assertion then fails.
		for (int i = 0; i < 20 && menu.cursor != row; i++)
			emu.key(menu.cursor < row ? Emu.DOWN : Emu.UP);
		assertEquals(row, menu.cursor);
	}

	/** Presses a key and waits for the dialog that it opens from within the given call. */
	static void open(int key, String call) throws Exception {
		emu.key(key);
		emu.until(call, () -> emu.at("ChoiceDialog.show", call));
	}

	/** The innermost call of the game's own code on the game thread. */
	static String top() {
		// Stack traces list the innermost frame first, so the first App frame on the thread
		// running GameCanvas.run is the deepest game call. For App.ItemShopScreen.handleSelection,
		// substring(4) yields "ItemShopScreen.handleSelection". The result is empty when no such
		// thread exists.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (Arrays.toString(stack).contains("App.GameCanvas.run("))
				for (StackTraceElement call : stack)
					if (call.getClassName().startsWith("App."))
						return call.getClassName().substring(4) + "." + call.getMethodName();
		return "";
	}

	/** Opens the shop's amount bar on the row of the given id. */
	static void amountBar(int id) throws Exception {
		to(id);
		emu.key(Emu.FIRE);
		// Waiting for handleSelection as the innermost call means the game thread has stopped
		// inside it and is reading keys for the bar.
		emu.until("amount bar", () -> top().equals("ItemShopScreen.handleSelection"));
	}

	/** Presses a key and waits until the hub's loop runs again. */
	static void answer(int key) throws Exception {
		emu.key(key);
		// GameWorld.run as the innermost call means no dialog method is running on top of the hub
		// loop anymore.
		emu.until("the hub", () -> top().equals("GameWorld.run"));
	}

	static String shown() throws Exception {
		return Emu.wrapped(canvas.menuTextRenderer);
	}

	static String text(int id) {
		return canvas.textTable.getText(id);
	}

	static int money() {
		return World.stats().getStat(0);
	}

	@Test
	public void a_hubOpensOnTheShopAndLeftRightStepThroughTheFlaggedPanels() throws Exception {
		// Traced: opens on 1, RIGHT to 2, a tap near the top right to 3, RIGHT wraps to 0, and two
		// LEFTs go 0 to 3 to 2.
		assertEquals(1, hub().stateCode);
		emu.key(World.RIGHT);
		assertEquals(2, hub().stateCode);
		emu.tap(200, 5);
		assertEquals(3, hub().stateCode);
		emu.key(World.RIGHT);
		assertEquals(0, hub().stateCode);
		emu.key(LEFT);
		emu.key(LEFT);
		assertEquals(2, hub().stateCode);
		open(Emu.FIRE, "CharacterPanel.activateItem");
		answer(Emu.FIRE);
	}

	@Test
	public void b_researchChecksMoneyAndTheLimitAndSellsBack() throws Exception {
		// With the starting money, id 12 gets text 300 and SOFT2 closes it without buying.
		go(0);
		to(12);
		open(Emu.FIRE, "ResearchScreen.handleSelection");
		assertEquals(text(300), shown());
		answer(Emu.SOFT2);
		World.stats().setStat(0, 1000);
		int[] items = { 12, 22, 28 };
		for (int i = 0; i < 3; i++) {
			to(items[i]);
			open(Emu.FIRE, "ResearchScreen.handleSelection");
			answer(Emu.SOFT1);
			assertEquals(2, canvas.levelData.types[items[i]]);
		}
		// Ids 12, 22 and 28 cost 100, 40 and 30, so 1000 becomes 830.
		assertEquals(1000 - 100 - 40 - 30, money());
		to(29);
		open(Emu.FIRE, "ResearchScreen.handleSelection");
		assertEquals(text(223), shown());
		// Id 29 gets text 223, and its type stays 1 even after SOFT1.
		answer(Emu.SOFT1);
		assertEquals(1, canvas.levelData.types[29]);
		to(28);
		open(Emu.FIRE, "ResearchScreen.handleSelection");
		answer(Emu.SOFT1);
		assertEquals(1, canvas.levelData.types[28]);
		// Selling 28 back returns all 30, so money is 870 and the type drops back to 1.
		assertEquals(1000 - 100 - 40, money());
	}

	@Test
	public void c_shopBuysAndSellsWithTheAmountBar() throws Exception {
		World.stats().setStat(0, 100);
		go(1);
		int price = LevelData.prices[18];
		// Each RIGHT in the bar adds one item, so four presses buy four.
		amountBar(18);
		for (int i = 0; i < 4; i++)
			emu.key(World.RIGHT);
		answer(Emu.SOFT1);
		assertEquals(4, canvas.gameRenderer.counts[18]);
		assertEquals(100 - 4 * price, money());
		amountBar(18);
		for (int i = 0; i < 3; i++)
			emu.key(LEFT);
		answer(Emu.SOFT1);
		assertEquals(1, canvas.gameRenderer.counts[18]);
		// a sale pays half the unit price per item, as the panel shows it
		assertEquals(100 - 4 * price + price / 2 * 3, money());
	}

	@Test
	public void d_shopRepairsAndRefuelsAndTopsUpTheAmmo() throws Exception {
		PlayerInventory tank = canvas.gameRenderer.store;
		Field fuel = PlayerInventory.class.getDeclaredField("startLevel");
		fuel.setAccessible(true);
		// The private startLevel field is set to 0 through reflection before any cost is read.
		fuel.set(tank, (short) 0);
		// An empty stock of 18 gives the refill row something to fill.
		canvas.gameRenderer.counts[18] = 0;
		World.stats().setStat(0, 1000);
		go(1);
		emu.key(World.RIGHT);
		emu.key(LEFT);
		int repair = tank.repairCost();
		to(-457);
		open(Emu.FIRE, "ItemShopScreen.handleSelection");
		answer(Emu.SOFT1);
		assertEquals(0, tank.repairCost());
		assertEquals(1000 - repair, money());
		// Taken after the repair and before the refill, so it is the cost charged by the row -458
		// that follows.
		int refill = tank.totalCost;
		to(-458);
		open(Emu.FIRE, "ItemShopScreen.handleSelection");
		answer(Emu.SOFT1);
		assertEquals(tank.capacityOf(18), canvas.gameRenderer.counts[18]);
		assertEquals(1000 - repair - refill, money());
	}

	/** Opens the picker of the tank panel's row id and moves by step in it before FIRE. */
	static void pick(int id, int step) throws Exception {
		to(id);
		open(Emu.FIRE, "CharacterPanel.activateItem");
		// Only the sign of step matters: above zero moves DOWN, zero or below moves UP.
		emu.key(step > 0 ? Emu.DOWN : Emu.UP);
		emu.key(Emu.FIRE);
	}

	static void gate(int text) throws Exception {
		emu.until("rank gate", () -> emu.at("ChoiceDialog.show", "CharacterPanel.showMessage"));
		// The shown text must end with the string of the given text id.
		assertTrue(shown().endsWith(text(text)));
		answer(Emu.FIRE);
	}

	@Test
	public void e_tankPanelChangesTheTankWithinTheRankGates() throws Exception {
		// Type 3 and one item each make these ids available to the tank panel's pickers.
		for (int id : new int[] { 1, 12, 31, 34, 35, 41 }) {
			canvas.levelData.types[id] = 3;
			canvas.gameRenderer.counts[id] = 1;
		}
		go(2);
		PlayerInventory tank = canvas.gameRenderer.store;
		pick(2000, 1);
		emu.until("hull", () -> tank.loadout == 1);
		pick(2001, 1);
		emu.until("part", () -> tank.selection[0] == 1);
		pick(2004, 1);
		// Row 2004 is refused with text 601 while the rank is still 0; after row 2011 raises the
		// rank to 1, the same pick sets the tier.
		gate(601);
		pick(2011, 1);
		emu.until("rank", () -> tank.rank == 1);
		pick(2004, 1);
		emu.until("tier", () -> tank.tier == 1);
		pick(2005, 1);
		emu.until("stance", () -> tank.grade == 1);
		to(2006);
		emu.key(Emu.FIRE);
		emu.until("equipped", () -> tank.alarmed);
		pick(2011, -1);
		// Lowering the rank again hits gate 603, and the rank stays at 1.
		gate(603);
		assertEquals(1, tank.rank);
		// Ids 1, 12 and 35 were each set to 1 above and must all be at 0 now.
		assertEquals(0, canvas.gameRenderer.counts[1] + canvas.gameRenderer.counts[12] + canvas.gameRenderer.counts[35]);
	}

	@Test
	public void f_briefingShowsTheMissionAndScrolls() throws Exception {
		String story = "";
		// Forty sentences make a text longer than the screen, so a DOWN has somewhere to scroll.
		for (int i = 0; i < 40; i++)
			story += "Line " + i + " of the briefing. ";
		canvas.gameRenderer.nick = story;
		go(1);
		emu.key(Emu.SOFT1);
		emu.until("briefing only", () -> World.world().state == 3);
		assertTrue(Emu.wrapped(canvas.scrollTextRenderer).indexOf(story) >= 0);
		int[] top = Emu.screen();
		emu.key(Emu.DOWN);
		assertFalse(Arrays.equals(top, Emu.screen()));
		emu.key(Emu.UP);
		// The pixels must match the first screen exactly, so UP undoes the scroll in full.
		assertTrue(Arrays.equals(top, Emu.screen()));
	}

	@Test
	public void g_backLeavesTheBriefingForTheHub() throws Exception {
		emu.key(World.RIGHT);
		assertEquals(3, hub().stateCode);
		emu.key(Emu.SOFT2);
		emu.until("hub", () -> World.world().state == 1);
		emu.key(World.RIGHT);
		assertEquals(2, hub().stateCode);
	}

	@Test
	public void h_rightSoftKeyOpensTheOptions() throws Exception {
		open(Emu.SOFT2, "GameWorld.showOptionsMenu");
		emu.key(Emu.DOWN);
		emu.key(Emu.DOWN);
		answer(Emu.FIRE);
		// answer waits for GameWorld.run, and state 1 shows the choice left the game in the hub.
		assertEquals(1, World.world().state);
	}

	@Test
	public void i_startFromTheBriefingPanelAsksWhenTheTankHasNoAmmo() throws Exception {
		canvas.gameRenderer.counts[18] = 0;
		go(3);
		// With no ammo, starting raises text 230; SOFT2 declines it, and no profile is saved for
		// slot 0.
		open(Emu.SOFT1, "StateListener.onResult");
		assertEquals(text(230), shown());
		answer(Emu.SOFT2);
		assertFalse(RecordStoreUtil.exists("T2059.PROFILE.0"));
		open(Emu.SOFT1, "StateListener.onResult");
		emu.key(Emu.SOFT1);
		game.through("play", () -> game.in(4));
		// The profile for slot 0 exists only after the start is accepted.
		assertTrue(RecordStoreUtil.exists("T2059.PROFILE.0"));
	}
}
