package App;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tutorial plays level 123 and then 124, each hub with its hint message. */
public class WorldTutorialTest {
	@Test
	public void tutorialRunsLevel123Then124() throws Exception {
		Emu emu = new Emu();
		World game = new World(emu);
		emu.startToMenu(Emu.SOFT2);
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		game.through("slot picker", () -> emu.at("ChoiceDialog.show", "ProfileMenu.selectProfile"));
		emu.key(Emu.FIRE);
		emu.until("first hint", () -> emu.at("AlertDialog.show", "GameCanvas.showMessage", "GameWorld.showScreen"));
		assertEquals(GameCanvas.instance.textTable.getText(3003), Emu.wrapped(GameCanvas.instance.scrollTextRenderer));
		assertEquals(123, World.stats().getStat(1));
		game.through("hub", () -> game.in(1));
		game.play();
		game.pause();
		World.meetGoals();
		game.resume();
		game.through("hint of level 124", () -> emu.at("AlertDialog.show", "GameCanvas.showMessage", "GameWorld.run"));
		assertEquals(GameCanvas.instance.textTable.getText(3101), Emu.wrapped(GameCanvas.instance.scrollTextRenderer));
		assertEquals(124, World.stats().getStat(1));
	}
}
