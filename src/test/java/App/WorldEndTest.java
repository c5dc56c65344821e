/*
 * Sets up a win from level 1 with stat 2 set to 127 and lets play resume. It waits for the ending
 * text (text 2101) and then the score prompt, and checks that the score record was written and
 * profile 0 removed.
 */
package App;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Winning the last level (next 127) ends the game: the ending, the high score and its prompt. */
public class WorldEndTest {
	@Test
	public void lastWinShowsTheEndingAndTheScorePrompt() throws Exception {
		World game = World.inLevel();
		Emu emu = game.emu;
		game.pause();
		// Set while paused, so the value is in place before the win is handled.
		World.stats().setStat(2, 127);
		World.meetGoals();
		game.resume();
		game.through("ending", () -> emu.at("GameCanvas.showImageText", "GameWorld.run"));
		assertTrue(Emu.wrapped(GameCanvas.instance.scrollTextRenderer)
				.equals(GameCanvas.instance.textTable.getText(2101)));
		game.through("score prompt", () -> emu.at("ChoiceDialog.show", "GameCanvas.showAntigravScore"));
		// By the score prompt, the score record is stored and the slot-0 profile is gone.
		assertTrue(RecordStoreUtil.exists("T2059.ANTIGRAV"));
		assertFalse(RecordStoreUtil.exists("T2059.PROFILE.0"));
	}
}
