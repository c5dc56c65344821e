/*
 * Builds a profile record by hand and stores it under slot 2's key before the game starts. It then
 * walks the slot picker to that slot, answers the used-slot question and waits for play. The
 * record's absence at the end shows that the slot was deleted, not loaded.
 */
package App;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import unnamed.ArrayUtil;

/** Play: the slot picker; a used slot asks delete/keep/cancel; the game starts on the slot. */
public class PlayTest {
	@Test
	public void deletingAUsedSlotStartsANewGameOnIt() throws Exception {
		Emu emu = new Emu();
		// An int, a short, an int and a UTF string, in the order a DataInputStream reader would
		// take them back.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(12345);
		out.writeShort(2);
		out.writeInt(0);
		out.writeUTF("<Ann>, $100");
		byte[] record = bytes.toByteArray();
		// The stored bytes go through ArrayUtil.scramble with 4, as the game's own saves do, so
		// the record has to match that form to count as a used slot.
		ArrayUtil.scramble(record, 4);
		RecordStoreUtil.write("T2059.PROFILE.2", record);
		emu.startToMenu(Emu.SOFT2);
		emu.key(Emu.FIRE);
		emu.until("slot picker", () -> emu.at("ChoiceDialog.show", "ProfileMenu.selectProfile"));
		// Two DOWNs from the first row reach slot 2, the one written above.
		emu.key(Emu.DOWN);
		emu.key(Emu.DOWN);
		emu.key(Emu.FIRE);
		// Waiting for selectProfile to be gone tells the second dialog apart from the picker,
		// since both show a ChoiceDialog from ProfileMenu.
		emu.until("used-slot question", () -> emu.at("ChoiceDialog.show", "ProfileMenu.handleKeys")
				&& !emu.at("ProfileMenu.selectProfile"));
		// UP then FIRE picks the delete answer, which the assertion at the end confirms.
		emu.key(Emu.UP);
		emu.key(Emu.FIRE);
		emu.until("the game", () -> emu.at("GameWorld.run"));
		assertFalse(RecordStoreUtil.exists("T2059.PROFILE.2"));
	}
}
