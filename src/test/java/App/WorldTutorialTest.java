package App;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The tutorial: level 123's hub steps from research to the start, Training 1's crate and the rest
 * of the mission, then level 124's hub steps up to the missiles, each step moved on by the
 * action it asks for.
 */
public class WorldTutorialTest {
	/** Buys an amount of an item with the shop's amount bar. */
	static void buy(Emu emu, int id, int amount) throws Exception {
		// Each RIGHT below raises the amount by one, and SOFT1 confirms the purchase.
		ScreensTest.amountBar(id);
		for (int i = 0; i < amount; i++)
			emu.key(World.RIGHT);
		emu.key(Emu.SOFT1);
	}

	@Test
	public void tutorialRunsLevel123Then124() throws Exception {
		Emu emu = new Emu();
		World game = new World(emu);
		// ScreensTest's helpers use its static emu and canvas. The canvas can be set only after
		// startToMenu, once GameCanvas.instance exists.
		ScreensTest.emu = emu;
		emu.startToMenu(Emu.SOFT2);
		ScreensTest.canvas = GameCanvas.instance;
		// The menu entry below the first one leads to the tutorial. The hint and level 123 are
		// asserted below.
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		game.through("slot picker", () -> emu.at("ChoiceDialog.show", "ProfileMenu.selectProfile"));
		emu.key(Emu.FIRE);
		emu.until("first hint", () -> emu.at("AlertDialog.show", "GameCanvas.showMessage", "GameWorld.showScreen"));
		assertEquals(GameCanvas.instance.textTable.getText(3003), Emu.wrapped(GameCanvas.instance.scrollTextRenderer));
		assertEquals(123, World.stats().getStat(1));
		game.through("hub", () -> game.in(1));
		// These items are researched in this order, and each answer moves the hub to its next
		// step.
		for (int id : new int[] { 28, 22, 29 }) {
			ScreensTest.to(id);
			ScreensTest.open(Emu.FIRE, "ResearchScreen.handleSelection");
			ScreensTest.answer(Emu.SOFT1);
		}
		assertEquals(6, GameCanvas.gameMode);
		emu.key(World.RIGHT);
		game.through("the shells step", () -> GameCanvas.gameMode == 8 && game.in(1));
		// the Scout holds the 3 boxes this step asks for
		assertEquals(GameCanvas.instance.textTable.getText(215) + " 3", new ItemInfoPanel(18).statusText);
		buy(emu, 18, 3);
		game.through("the start step", () -> GameCanvas.gameMode == 10 && game.in(1));

		game.play();
		game.kill(0);
		// A non-negative value in slot 0 means the killed unit left a crate.
		emu.until("the crate", () -> World.world().units.slots[0] >= 0);
		// Bit 2 of earnedFlags must still be clear before the pickup.
		assertEquals(0, (Byte) World.get("earnedFlags") & 2);
		game.pause();
		// The crate is picked up directly, with slot 0's argument and time, while the loop is
		// paused.
		World.world().pickUpLoot(World.world().units.slotArgs[0], World.world().units.slotTimes[0]);
		game.resume();
		assertEquals(51, GameCanvas.gameMode);
		game.kill(1);
		game.through("hint of level 124", () -> emu.at("AlertDialog.show", "GameCanvas.showMessage", "GameWorld.run"));
		assertEquals(GameCanvas.instance.textTable.getText(3101), Emu.wrapped(GameCanvas.instance.scrollTextRenderer));
		assertEquals(124, World.stats().getStat(1));

		game.through("the launcher step", () -> game.in(1));
		buy(emu, 12, 1);
		game.through("the tank step", () -> GameCanvas.gameMode == 104 && game.in(1));
		emu.key(World.RIGHT);
		game.through("the fitting step", () -> GameCanvas.gameMode == 106 && game.in(1));
		ScreensTest.pick(2001, 1);
		emu.until("fitted", () -> GameCanvas.gameMode == 108);
		// LEFT here comes from ScreensTest, not World.
		emu.key(ScreensTest.LEFT);
		assertEquals(109, GameCanvas.gameMode);
		assertEquals(GameCanvas.instance.textTable.getText(3109), Emu.wrapped(GameCanvas.instance.scrollTextRenderer));
	}
}
