package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An operator's SMS tariff table: name, description and its items. */
public final class Element {
	public String name;
	public String description;
	public ShopItem[] items;

	public final void read(DataInputStream in, ArrayUtil util) throws IOException {
		name = in.readUTF();
		description = in.readUTF();
		// decode is false, so ids here go in as stored.
		items = ShopItem.read(in, false, util);
	}

	public final void write(DataOutputStream out, ArrayUtil util) throws IOException {
		out.writeUTF(name);
		out.writeUTF(description);
		// The count is written as one byte and read back unsigned, so a table holds at most 255
		// items.
		out.writeByte(items.length);
		for (int i = 0; i < items.length; ++i)
			items[i].write(out);
	}

	/** The item of the given type, or null. */
	public final ShopItem findItem(byte id) {
		for (int i = 0; i < items.length; ++i)
			if (items[i].id == id)
				return items[i];
		return null;
	}
}
