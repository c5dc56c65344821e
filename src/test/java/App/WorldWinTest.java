package App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A win pays the award and the time bonus, costs 7 of the demo's 35, moves on and saves; level 2 has its own orders. */
public class WorldWinTest {
	@Test
	public void winSavesAndTheProfileContinues() throws Exception {
		World game = World.inLevel();
		Emu emu = game.emu;
		int money = World.stats().getStat(0);
		game.pause();
		// These values make the expected score 1000 plus a bonus of 500, 1500 in all. Money grows
		// by the 1000 award only.
		GameCanvas.instance.gameRenderer.awardScore = 1000;
		GameCanvas.instance.gameRenderer.bonusRound = 100;
		World.set("frameCount", Integer.valueOf(101));
		World.meetGoals();
		game.resume();
		game.through("hub of level 2", () -> game.in(1));
		assertEquals(1000 + 1000 / 2, World.stats().getStat(6));
		assertEquals(money + 1000, World.stats().getStat(0));
		assertEquals(35 - 7, World.stats().getStat(4));
		assertEquals(2, World.stats().getStat(1));
		assertTrue(RecordStoreUtil.exists("T2059.PROFILE.0"));

		// Quitting from the hub saves what changed there.
		World.stats().setStat(0, 4321);
		emu.key(Emu.SOFT2);
		emu.until("options", () -> emu.at("ChoiceDialog.show", "GameWorld.showOptionsMenu"));
		// Three DOWNs reach the quit entry. FIRE picks it and SOFT1 confirms.
		for (int i = 0; i < 3; i++)
			emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		emu.key(Emu.SOFT1);
		emu.until("main menu", emu::inMenu);

		// The stats are cleared in memory so the values asserted after loading must come from the
		// save.
		World.stats().setStat(0, 0);
		World.stats().setStat(6, 0);
		emu.key(Emu.FIRE);
		emu.until("slot picker", () -> emu.at("ChoiceDialog.show", "ProfileMenu.selectProfile"));
		emu.key(Emu.FIRE);
		// The slot picker's own dialog is excluded. Only the question about the used slot counts.
		emu.until("used-slot question", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys")
				&& !emu.at("ProfileMenu.selectProfile"));
		emu.key(Emu.FIRE);
		game.through("hub", () -> game.in(1));
		assertEquals(4321, World.stats().getStat(0));
		assertEquals(1500, World.stats().getStat(6));
		assertEquals(2, World.stats().getStat(1));

		// Level 2's orders zone replaces level 1's orders behind key 0.
		game.play();
		emu.key('0');
		emu.until("mission info", () -> emu.at("AlertDialog.show", "GameWorld.run"));
		assertEquals("Clear the crossroads.", Emu.wrapped(GameCanvas.instance.scrollTextRenderer));
	}
}
