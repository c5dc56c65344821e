package App;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A wrecked tank loses the level; Retry reloads the save and the level into the briefing. */
public class WorldLoseTest {
	@Test
	public void wreckOffersRetry() throws Exception {
		World game = World.inLevel();
		Emu emu = game.emu;
		game.pause();
		World.world().player.damage(1000, false);
		game.resume();
		emu.until("retry question", () -> emu.at("ChoiceDialog.show", "GameWorld.run"));
		emu.key(Emu.FIRE);
		emu.until("briefing", () -> World.world().state == 3 && !game.inDialog());
		assertEquals(0, World.world().player.phase);
		assertEquals(1, World.stats().getStat(1));
	}
}
