package App;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fifth win in the demo offers the full version; the purchase stays unpaid and the profile ends. */
public class WorldDemoTest {
	@Test
	public void fifthWinOffersThePurchaseAndEnds() throws Exception {
		World game = World.inLevel();
		Emu emu = game.emu;
		game.pause();
		// Stat 4 is preset before the win that brings the offer.
		World.stats().setStat(4, 7);
		World.meetGoals();
		game.resume();
		game.through("purchase offer", () -> emu.at("ChoiceDialog.show", "GameWorld.uploadScore"));
		// FIRE accepts the purchase; it stays unpaid, and the profile ends.
		emu.key(Emu.FIRE);
		game.through("main menu", emu::inMenu);
		assertTrue(GameCanvas.demoMode);
		// The profile record of slot 0 is deleted.
		assertFalse(RecordStoreUtil.exists("T2059.PROFILE.0"));
	}
}
