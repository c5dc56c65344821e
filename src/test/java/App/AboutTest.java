/*
 * Three DOWN presses and FIRE in the main menu open the about dialog, whose wrapped text must hold
 * the MIDlet-Version set in Emu; SOFT1 returns to the menu.
 */
package App;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutShowsTheDescriptorVersion() throws Exception {
		Emu emu = new Emu();
		emu.startToMenu(Emu.SOFT2);
		for (int i = 0; i < 3; ++i)
			emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		emu.until("about", () -> emu.at("AlertDialog.show", "ProfileMenu.handleKeys"));
		String text = Emu.wrapped(GameCanvas.instance.scrollTextRenderer);
		assertTrue(text, text.contains(System.getProperty("midlet.version", "1.0.0")));
		emu.key(Emu.SOFT1);
		emu.until("main menu", emu::inMenu);
	}
}
