/*
 * Writes a two-byte settings record before starting and checks that its two bytes are loaded into
 * MainApp.vibro and MainApp.touch. It then toggles sound, vibration and the touch layout from the
 * menu's settings dialog and checks what was saved.
 */
package App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings come from T2059.CRUISER at start and go back there when the dialog closes. */
public class SettingsTest {
	@Test
	public void settingsAreRestoredAndSaved() throws Exception {
		Emu emu = new Emu();
		// The first byte is read into vibro and the second into touch, as the assertions below
		// show.
		RecordStoreUtil.write("T2059.CRUISER", new byte[] { 0, 2 });
		// SOFT1 answers the sound question with sound on, so the first toggle turns it off.
		emu.startToMenu(Emu.SOFT1);
		assertEquals(0, MainApp.vibro);
		assertEquals(2, MainApp.touch);
		emu.key(Emu.DOWN);
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		emu.until("settings", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys"));
		emu.key(Emu.FIRE); // sound off
		emu.until("settings again", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys"));
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE); // vibration on
		emu.until("settings again", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys"));
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE); // next touch layout
		emu.until("settings again", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys"));
		emu.key(Emu.SOFT2); // back
		emu.until("main menu", emu::inMenu);
		assertEquals(0, MainApp.sound);
		// Vibration goes from 0 to 1 and the touch layout from 2 to 3. Sound is checked through
		// MainApp.sound, not in this record.
		assertArrayEquals(new byte[] { 1, 3 }, RecordStoreUtil.readBytes("T2059.CRUISER"));
	}
}
