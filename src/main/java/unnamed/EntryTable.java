package unnamed;

import java.io.DataInputStream;

/**
 * A table of entries loaded from a data stream.
 */
public final class EntryTable {

	/** Array of loaded {@link Element} records. */
	public Element[] entries = null;

	/**
	 * Reads a byte passed to the helper, a count byte, then that many {@link Element} records,
	 * followed by their {@link ShopItem} data.
	 */
	public final boolean read(DataInputStream stream, ArrayUtil util) {
		// The first byte is only passed to the helper; the second byte, as returned by setVersion,
		// gives the element count.
		try {
			util.setVersion(stream.readUnsignedByte());
			int count = util.setVersion(stream.readUnsignedByte());
			int n;
			entries = new Element[count];
			for (n = 0; n < count; n++) {
				entries[n] = new Element();
				entries[n].read(stream, util);
			}
			// All elements are read first, then their items, matching the stream order.
			for (n = 0; n < count; n++) {
				entries[n].items = ShopItem.read(stream, true, util);
			}
			return true;
		} catch (Exception e) {}

		return false;
	}
}
