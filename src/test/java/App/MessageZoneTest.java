/*
 * Plays from a new game into level 1 the way World.play does, then stops at the first dialog
 * raised from MessageZones.update to check its title and text. After FIRE closes it, the test lets
 * play run and checks that no alert comes back.
 */
package App;

import static org.junit.Assert.*;

import org.junit.Test;

/** Level 1 starts the player inside a message zone: its message shows in a dialog, once. */
public class MessageZoneTest {
	@Test
	public void zoneShowsItsMessage() throws Exception {
		Emu emu = new Emu();
		World game = new World(emu);
		emu.startToMenu(Emu.SOFT2);
		game.newGame();
		// Three of item 18 let the start go ahead without the no-ammo question that ScreensTest
		// meets with zero.
		GameCanvas.instance.gameRenderer.counts[18] = 3;
		emu.key(Emu.SOFT1);
		emu.until("briefing", () -> World.world().state == 3);
		emu.key(Emu.SOFT1);
		game.through("zone dialog", () -> emu.at("AlertDialog.show", "MessageZones.update"));
		assertEquals("Orders", GameCanvas.instance.gameRenderer.infoTitle);
		assertEquals("Destroy every enemy.", GameCanvas.instance.gameRenderer.infoText);
		emu.key(Emu.FIRE);
		emu.until("play", () -> game.in(4));
		// Half a second of play gives the zone the chance to show its message again, so the check
		// below proves it shows only once.
		Thread.sleep(500);
		assertFalse(emu.at("AlertDialog.show"));
	}
}
