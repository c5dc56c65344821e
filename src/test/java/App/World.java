package App;

import java.lang.reflect.Field;

/** Drives the running game from the menu into play for the World*Test classes. */
final class World {
	/**
	 * Key code for right; ScreensTest uses -3 for left.
	 */
	static final int RIGHT = -4;
	final Emu emu;

	World(Emu emu) {
		this.emu = emu;
	}

	/** Starts the game, opens a new profile and plays its first level. */
	static World inLevel() throws Exception {
		World game = new World(new Emu());
		game.emu.startToMenu(Emu.SOFT2);
		game.newGame();
		game.play();
		return game;
	}

	/** Every loadLevel stores the actor table's Alarm in Actor.alarm; it holds the world. */
	static GameWorld world() {
		return Actor.alarm.world;
	}

	static XorIntArray stats() {
		return GameCanvas.instance.gameRenderer.stats;
	}

	static Object get(String field) throws Exception {
		Field f = GameWorld.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(world());
	}

	static void set(String field, Object value) throws Exception {
		Field f = GameWorld.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(world(), value);
	}

	boolean inDialog() {
		return emu.at("AlertDialog.show") || emu.at("ChoiceDialog.show") || emu.at("GameCanvas.showImageText");
	}

	/** True in state 1 (hub) or 4 (play) with no dialog open. */
	boolean in(int state) {
		return emu.at("GameWorld.run") && world().state == state && !inDialog();
	}

	/** Answers every dialog with FIRE until the check holds. */
	void through(String what, Emu.Check check) throws Exception {
		// A 30-second deadline, and the check is tested before every key.
		for (long end = System.currentTimeMillis() + 30000; !check.ok();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// FIRE goes only to an open dialog; otherwise this polls every 50 ms.
			if (inDialog())
				emu.key(Emu.FIRE);
			else
				Thread.sleep(50);
		}
	}

	/** From the main menu: a new game on empty slot 0, into the hub. */
	void newGame() throws Exception {
		emu.key(Emu.FIRE);
		emu.until("slot picker", () -> emu.at("ChoiceDialog.show", "ProfileMenu.selectProfile"));
		// FIRE takes the first slot, slot 0.
		emu.key(Emu.FIRE);
		through("hub", () -> in(1));
	}

	/** From the hub, with shells for gun lane 1, through the briefing into play. */
	void play() throws Exception {
		// Without shells, the start would first ask about the empty ammo.
		GameCanvas.instance.gameRenderer.counts[18] = 3;
		emu.key(Emu.SOFT1);
		emu.until("briefing", () -> world().state == 3);
		emu.key(Emu.SOFT1);
		through("play", () -> in(4));
	}

	/** In play: the options key opens the in-game options. */
	void pause() throws Exception {
		emu.key(Emu.SOFT2);
		emu.until("options", () -> emu.at("ChoiceDialog.show", "GameWorld.showOptionsMenu"));
	}

	/** Picks the options' Close entry (sound, vibration, touch layout, close, quit). */
	void resume() throws Exception {
		// Close is the fourth entry, three DOWNs below sound.
		for (int i = 0; i < 3; i++)
			emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
	}

	/** In play: a hit destroys light tank i (kind 6), and the kill counts. */
	void kill(int i) throws Exception {
		Actor tanks = world().findUnitType(6);
		emu.until("a live tank", () -> tanks.isAlive(i));
		int kills = tanks.killCount;
		// The hit is applied while play is paused, and the kill only counts once play runs again.
		pause();
		tanks.applyHit(i, 0, 127, 0);
		resume();
		emu.until("the kill", () -> tanks.killCount > kills);
	}

	/** While paused: the level's goals count as met once play resumes. */
	static void meetGoals() throws Exception {
		set("earnedFlags", get("requiredFlags"));
	}
}
