/*
 * UP and FIRE from the main menu open a confirmation; SOFT1 accepts, and the MIDlet must end.
 */
package App;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitAsksAndEndsTheMidlet() throws Exception {
		Emu emu = new Emu();
		emu.startToMenu(Emu.SOFT2);
		emu.key(Emu.UP);
		emu.key(Emu.FIRE);
		emu.until("confirmation", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys"));
		emu.key(Emu.SOFT1);
		emu.until("the MIDlet to end", Emu::ended);
	}
}
