package App;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SlotBankTest {
	/** Ten drops fill the bar; collecting the oldest (slot 9) must leave that slot empty, read as -1. */
	@Test
	public void collectingTheLastSlotEmptiesIt() {
		// A count byte, then ten 5-byte entries; the fourth byte of each entry stays 0.
		byte[] table = new byte[1 + 10 * 5];
		table[0] = 10;
		for (int i = 0; i < 10; i++) {
			table[1 + i * 5] = 6; // key: unit type
			table[2 + i * 5] = (byte) i; // group: member
			table[4 + i * 5] = 100; // kind: money
			table[5 + i * 5] = 5; // amount
		}
		SlotBank bank = new SlotBank();
		bank.load(new DataInputStream(new ByteArrayInputStream(table)));
		for (int i = 0; i < 10; i++) {
			// Ten drops fill all ten slots of the bar.
			bank.addSlot(6, i, 0, i, 1);
		}
		assertEquals(5, bank.readSlot((byte) 1, (byte) 9));
		bank.removeSlot(9);
		// An empty slot holds -1, and reading it gives -1 as well.
		assertEquals(-1, bank.slots[9]);
		assertEquals(-1, bank.readSlot((byte) 1, (byte) 9));
	}
}
