/*
 * With failLinks set, platformRequest throws; UP twice and FIRE open the descriptor's info URL,
 * and the game must show a message ending in it.
 */
package App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkTest {
	@Test
	public void aFailedLinkShowsTheUrl() throws Exception {
		Emu emu = new Emu();
		emu.failLinks = true;
		emu.startToMenu(Emu.SOFT2);
		emu.key(Emu.UP);
		emu.key(Emu.UP);
		emu.key(Emu.FIRE);
		emu.until("link message", () -> emu.at("ChoiceDialog.show", "GameCanvas.openUrl"));
		// The request reached platformRequest with MIDlet-Info-URL as set in Emu.
		assertEquals("http://localhost/game", emu.link);
		String text = Emu.wrapped(GameCanvas.instance.menuTextRenderer);
		assertTrue(text, text.endsWith(" http://localhost/game"));
		emu.key(Emu.FIRE);
		emu.until("main menu", emu::inMenu);
	}
}
