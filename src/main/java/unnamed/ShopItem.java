package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One SMS tariff: item type, short number, cost text, message keyword, game money and flags. */
public final class ShopItem {
	public byte id;
	public String phoneNumber;
	public String sum;
	public String keyword;
	public int price;
	public byte flags;

	public ShopItem(byte id, String phoneNumber, String sum, String keyword, int price, byte flags) {
		this.id = id;
		this.phoneNumber = phoneNumber;
		this.sum = sum;
		this.keyword = keyword;
		this.price = price;
		this.flags = flags;
	}

	/** Reads a count byte and that many items; hidden data passes through util when decode is set. */
	public static ShopItem[] read(DataInputStream in, boolean decode, ArrayUtil util) throws IOException {
		// The count byte is unsigned: 0..255 items.
		ShopItem[] items = new ShopItem[in.readUnsignedByte()];
		for (int i = 0; i < items.length; ++i) {
			// Field order must match write: id, number, cost text, keyword, int price, flags.
			byte id = in.readByte();
			items[i] = new ShopItem(decode ? (byte) util.setVersion(id) : id, in.readUTF(), in.readUTF(),
					in.readUTF(), in.readInt(), in.readByte());
		}
		return items;
	}

	final void write(DataOutputStream out) throws IOException {
		out.writeByte(id);
		out.writeUTF(phoneNumber);
		out.writeUTF(sum);
		out.writeUTF(keyword);
		out.writeInt(price);
		out.writeByte(flags);
	}
}
