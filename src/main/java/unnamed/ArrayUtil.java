package unnamed;

/**
 * Byte helpers: the profile record scramble, and the decoder for the hidden data (operator table,
 * names resource), which passes the bytes through unchanged.
 */
public final class ArrayUtil {

	public ArrayUtil(byte[] key, String order) {
	}

	/** Restarts decoding. */
	public final void init() {
	}

	public final int readVarInt(int b) {
		return b;
	}

	public final int setVersion(int b) {
		return b;
	}

	/**
	 * XORs data[start..] with a stream seeded by the key in data[0..start-1]; applying it twice
	 * gives the data back.
	 */
	public static void scramble(byte[] data, int start) {
		int seed = 0;
		for (int i = 0; i < start; ++i)
			seed = seed << 8 | data[i] & 0xFF;
		for (int i = start; i < data.length; ++i) {
			// Linear congruential step. The same key gives the same stream, so a second pass XORs
			// every byte back.
			seed = seed * 1103515245 + 12345;
			data[i] ^= (byte) (seed >>> 16);
		}
	}
}
