package App;

/** The last checkpoints, for the Error screen; an instance passed to a dialog logs its text. */
public final class DebugLog {
	private static final String[] entries = new String[16];
	private static int count;

	public DebugLog(GameWorld world) {
	}

	public static synchronized void log(String entry) {
		// count keeps growing while the index wraps, so only the last 16 entries survive.
		entries[count++ % entries.length] = entry;
	}

	/** Oldest first. */
	public static synchronized String[] getEntries() {
		// Example: with count 20 the entries returned are 4..19, read from slots 4..15 and then
		// 0..3.
		int n = count < entries.length ? count : entries.length;
		String[] list = new String[n];
		for (int i = 0; i < n; ++i)
			list[i] = entries[(count - n + i) % entries.length];
		return list;
	}
}
