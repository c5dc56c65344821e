package App;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The attract map behind the menu; then a level: drive, fire with the HUD's ammo bar, a pause by the host and the info key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldPlayTest {
	/**
	 * These are shared by all tests, which run in name order, and each test goes on from the state
	 * the previous one left.
	 */
	static Emu emu;
	static World game;

	@BeforeClass
	public static void start() throws Exception {
		emu = new Emu();
		game = new World(emu);
		emu.startToMenu(Emu.SOFT2);
	}

	@Test
	public void a_attractMapWandersBehindTheMenu() throws Exception {
		assertEquals(6, World.world().state);
		Player player = World.world().player;
		int x = player.targetX, y = player.targetY;
		emu.until("a new target", () -> player.targetX != x || player.targetY != y);
	}

	@Test
	public void b_arrowsDriveAndFireShoots() throws Exception {
		game.newGame();
		game.play();
		Player player = World.world().player;
		int x = player.tileX;
		// At most 10 presses: RIGHT until the tank starts moving, or FIRE instead while a dialog
		// is in the way.
		for (int i = 0; i < 10 && player.moveState == 0; i++)
			emu.key(game.inDialog() ? Emu.FIRE : World.RIGHT);
		emu.until("one tile right", () -> player.tileX == x + 1);
		emu.until("a full ammo bar", () -> ammoBarFull());
		short shots = player.hud.slotValue[0];
		emu.key(Emu.FIRE);
		emu.until("a shot", () -> player.hud.slotValue[0] < shots);
		emu.until("a part-full ammo bar", () -> !ammoBarFull());
	}

	/** The HUD's ammo bar (its third) has the bar's colour at its right end only when it is full. */
	static boolean ammoBarFull() {
		GameCanvas canvas = GameCanvas.instance;
		// For example, with wheelHeight 9 and viewHeight 320, row is 10 and y is 320 - 10 - 20 + 2
		// = 292. x is the bar's rightmost pixel.
		int row = canvas.wheelHeight + 1;
		int x = 10 + canvas.wheelCellWidth + 3 + canvas.blockWidth - 1;
		int y = World.world().viewHeight - 10 - 2 * row + 2;
		int[] bar = new int[1];
		// The top-right pixel of the block image gives the colour of a full bar.
		canvas.blockImage.getRGB(bar, 0, 1, canvas.blockWidth - 1, 0, 1, 1);
		// The screen is 240 pixels wide. Alpha is masked off before the colours are compared.
		return (Emu.screen()[x + 240 * y] & 0xFFFFFF) == (bar[0] & 0xFFFFFF);
	}

	@Test
	public void c_pauseByTheHostOpensTheOptions() throws Exception {
		// startApp alone leaves the options menu open, so play needs game.resume() as well.
		MainApp.midlet.pauseApp();
		emu.until("options", () -> emu.at("ChoiceDialog.show", "GameWorld.showOptionsMenu"));
		MainApp.midlet.startApp();
		game.resume();
		emu.until("play", () -> game.in(4));
	}

	@Test
	public void d_zeroShowsTheMissionInfo() throws Exception {
		emu.key('0');
		emu.until("mission info", () -> emu.at("AlertDialog.show", "GameWorld.run"));
		emu.key(Emu.SOFT1);
		emu.until("play", () -> game.in(4));
	}
}
