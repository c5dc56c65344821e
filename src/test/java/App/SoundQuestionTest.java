/*
 * Starts without a profile, answers the first ChoiceDialog raised from GameCanvas.run with the
 * left soft key and checks that sound is on by the time the splash shows.
 */
package App;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundQuestionTest {
	@Test
	public void leftSoftKeyAnswersSoundOn() throws Exception {
		Emu emu = new Emu();
		emu.start();
		emu.until("sound question", () -> emu.at("ChoiceDialog.show", "GameCanvas.run"));
		emu.key(Emu.SOFT1);
		emu.until("splash", () -> emu.at("GameCanvas.showSplash"));
		assertEquals(1, MainApp.sound);
	}
}
