package App;

/** Device code from the platform name (32-bit FNV-1a) and the name payload of the score SMS. */
public final class Hasher {

	private static byte[] fnv(String text) {
		int h = 0x811C9DC5;
		for (int i = 0; i < text.length(); ++i)
			h = (h ^ text.charAt(i)) * 0x01000193;
		// Low byte first: the four bytes are the hash in little-endian order.
		return new byte[] { (byte) h, (byte) (h >> 8), (byte) (h >> 16), (byte) (h >> 24) };
	}

	/** Hash of microedition.platform, or null when the host names none. */
	public static byte[] hash() {
		String platform = System.getProperty("microedition.platform");
		return platform == null ? null : fnv(platform);
	}

	public static byte[] digest() {
		return fnv(MainApp.main.getPlatform());
	}

	/** UTF-8 bytes of the name, at most 255. */
	public static byte[] encode(String name) {
		byte[] bytes;
		try {
			bytes = name.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = name.getBytes();
		}
		// The cut counts bytes, so it can end inside a multi-byte character.
		if (bytes.length > 255) {
			byte[] cut = new byte[255];
			System.arraycopy(bytes, 0, cut, 0, 255);
			bytes = cut;
		}
		return bytes;
	}
}
