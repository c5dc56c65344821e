package App;

import javax.microedition.midlet.MIDlet;

/**
 * Build settings. This is the activation build; the SMS numbers, cost texts, note and link come
 * from the MIDlet descriptor and are empty when it holds none.
 */
public final class AppConfig {
	private final MIDlet midlet;
	public String[] names;
	public short resourceVersion;
	public final boolean requiresActivation = true;
	public String firstItemCode, firstItemSum, secondItemCode, secondItemSum;
	public String note;

	public AppConfig(MIDlet midlet) {
		this.midlet = midlet;
	}

	private String property(String key) {
		String value = midlet.getAppProperty(key);
		// Absent properties read as "", but getUrl returns null.
		return value == null ? "" : value;
	}

	/** Fills in what the resources did not give. */
	public final void loadDefaults() {
		// Stays empty when the resources did not set it.
		if (names == null)
			names = new String[0];
		firstItemCode = property("SMS-1-Number");
		firstItemSum = property("SMS-1-Cost");
		secondItemCode = property("SMS-2-Number");
		secondItemSum = property("SMS-2-Cost");
		note = property("MIDlet-Description");
	}

	/** The menu's link (MIDlet-Info-URL), or null. */
	public final String getUrl() {
		return midlet.getAppProperty("MIDlet-Info-URL");
	}
}
