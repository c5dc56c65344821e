/*
 * Keeps each named blob as record 1 of its own record store. Reads open without creating and throw
 * on a missing store, so callers check exists first; writes create the store when needed, and both
 * writes and deletes swallow failures.
 */
package App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/** One record store per name, its data in record 1. */
public final class RecordStoreUtil {

	public static boolean exists(String name) {
		// listRecordStores returns null when the suite owns no stores, hence the null check in the
		// loop.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i)
			if (names[i].equals(name))
				return true;
		return false;
	}

	public static byte[] readBytes(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			// Runs even when getRecord throws, so the store is closed on every path.
			store.closeRecordStore();
		}
	}

	/** Throws when the store is missing. */
	public static InputStream openStream(String name) throws Exception {
		return new ByteArrayInputStream(readBytes(name));
	}

	public static void write(String name, ByteArrayOutputStream data) {
		write(name, data.toByteArray());
	}

	/** Failures are swallowed. */
	public static void write(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// A fresh store hands its first added record ID 1, which later writes then overwrite
			// in place.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Failures (such as a missing store) are swallowed. */
	public static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
