package App;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.SoundPlayer;

/** The music plays while sound is on and stops when the settings turn it off. */
public class MusicTest {
	@Test
	public void musicFollowsTheSoundSetting() throws Exception {
		Emu emu = new Emu();
		// SOFT1 answers the sound question with yes, so the music starts.
		emu.startToMenu(Emu.SOFT1);
		Field field = GameCanvas.class.getDeclaredField("soundPlayer");
		field.setAccessible(true);
		SoundPlayer player = (SoundPlayer) field.get(GameCanvas.instance);
		emu.until("music", player::isPlaying);
		emu.key(Emu.DOWN);
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		emu.until("settings", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys"));
		// The first settings entry toggles sound, so this FIRE turns it off.
		emu.key(Emu.FIRE);
		emu.until("silence", () -> !player.isPlaying());
	}
}
