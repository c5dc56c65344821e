package App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** With a stored operator choice the game goes on to the main menu, the attract map behind it. */
public class OperatorStepTest {
	@Test
	public void storedChoiceLeadsToTheMenuOverTheAttractMap() throws Exception {
		Emu emu = new Emu();
		emu.startToMenu(Emu.SOFT2);
		// The name comes from the stored operator choice.
		assertEquals("Test operator", GameCanvas.instance.menuTable.name);
		assertTrue(GameCanvas.demoMode);
		// The attract map moving behind the menu is what changes the screen.
		int[] before = Emu.screen();
		emu.until("the attract map to move", () -> !Arrays.equals(before, Emu.screen()));
		assertTrue(emu.inMenu());
	}
}
