/*
 * Runs a first start past the sound question and the splash to the key prompt. After FIRE, the
 * Error alert must name Country in its text. Dismissing that alert through the emulator's display
 * access must end the MIDlet.
 */
package App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start sequence and the Error screen: a first start runs to the operator step, which fails. */
public class StartSequenceTest {
	@Test
	public void firstStartStopsAtOperatorStepAndClosingTheErrorScreenEndsTheMidlet() throws Exception {
		Emu emu = new Emu();
		emu.start();
		emu.until("sound question", () -> emu.at("ChoiceDialog.show", "GameCanvas.run"));
		// SOFT2 answers the sound question, the other answer to the one SoundQuestionTest gives.
		emu.key(Emu.SOFT2);
		emu.until("splash", () -> emu.at("GameCanvas.showSplash"));
		emu.until("press a key", () -> emu.at("GameCanvas.waitForKeyRelease", "GameCanvas.run"));
		emu.key(Emu.FIRE);
		emu.until("Error screen", () -> Emu.current() instanceof Alert);
		Alert error = (Alert) Emu.current();
		assertEquals("Error", error.getTitle());
		// The alert text is also passed as the failure message, so a failing run shows what the
		// alert said.
		assertTrue(error.getString(), error.getString().contains("Country"));
		// Sends the alert's dismiss command the way the device would, not by calling the game
		// directly.
		MIDletBridge.getMIDletAccess(MainApp.midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, error);
		emu.until("the MIDlet to end", Emu::ended);
	}
}
