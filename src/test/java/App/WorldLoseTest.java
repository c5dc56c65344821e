/*
 * Kills one tank and then wrecks the player while paused, accepts Retry and checks that the
 * briefing comes back with the player at phase 0 and stat 1 still at 1. It then wins the retried
 * level with one kill and checks that the results list one light tank at its reward.
 */
package App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A wrecked tank loses the level; Retry reloads the save and the level into the briefing, and the
 * win after it counts only its own kills.
 */
public class WorldLoseTest {
	@Test
	public void wreckOffersRetry() throws Exception {
		World game = World.inLevel();
		Emu emu = game.emu;
		// This kill happens before the wreck, so the results below can show whether it was carried
		// past the retry.
		game.kill(0);
		game.pause();
		// Damage of 1000 is applied while paused so that the wreck is handled when play resumes.
		World.world().player.damage(1000, false);
		game.resume();
		emu.until("retry question", () -> emu.at("ChoiceDialog.show", "GameWorld.run"));
		// FIRE picks Retry, the answer under the cursor when the question opens.
		emu.key(Emu.FIRE);
		emu.until("briefing", () -> World.world().state == 3 && !game.inDialog());
		assertEquals(0, World.world().player.phase);
		assertEquals(1, World.stats().getStat(1));

		emu.key(Emu.SOFT1);
		game.through("play", () -> game.in(4));
		game.kill(0);
		game.pause();
		World.meetGoals();
		game.resume();
		// Excluding showOptionsMenu keeps the options dialog from being taken for the mission
		// question.
		emu.until("mission accomplished", () -> emu.at("ChoiceDialog.show", "GameWorld.run") && !emu.at("GameWorld.showOptionsMenu"));
		emu.key(Emu.FIRE);
		emu.until("results", () -> emu.at("AlertDialog.show", "GameWorld.run"));
		int bonus = GameCanvas.instance.bonusValues[1];
		assertTrue("a light tank pays a reward", bonus > 0);
		// Builds the expected line for exactly one kill; a count of 2 would mean the kill made
		// before the retry had been carried over.
		String tanks = GameCanvas.replace(GameCanvas.instance.textTable.getText(313), "(small-tank)", "1 x $" + bonus + " = " + bonus);
		String results = Emu.wrapped(GameCanvas.instance.scrollTextRenderer);
		assertTrue(results, results.contains(tanks));
	}
}
