package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A table of strings loaded from a chunk archive, keyed by integer IDs.
 */
public final class StringTable {

	/** Parallel array of key values. */
	private int[] keys;

	/** Parallel array of string values. */
	private String[] strings;

	/** Number of entries in this table. */
	private int count;

	/** Protected constructor. Use {@link #load} to create instances. */
	protected StringTable() {
	}

	/**
	 * Releases the string and key arrays.
	 */
	public final void release() {
		this.strings=null;
		this.keys=null;
	}

	/**
	 * Reads a string table from the given data stream.
	 * @param stream the data input stream
	 * @return the loaded StringTable, or null on error
	 */
	private static StringTable read(DataInputStream stream) {
		StringTable st;
		st=new StringTable();
		try {
					// Entries are key then UTF string; keys need not be sorted, lookup is linear.
					st.count=(int)stream.readUnsignedShort  ();
			st.strings=new String[st.count];
			st.keys=new int[st.count];
			for(int n=0;n<st.count;n++){
				st.keys[n]=       (int)stream.readUnsignedShort();
				st.strings[n]=        stream.readUTF();
			}
		} catch(Throwable err) {
			// A partial table is cleared and null returned.
			st.release();
			st=null;
		}
		return st;
	}

	/**
	 * Loads a string table from entry 11 of a chunk archive.
	 * @param archive the chunk archive
	 * @param entry not used
	 * @return the loaded StringTable
	 */
	public final static StringTable load(ChunkArchive archive, int entry) {
		DataInputStream dis;
		// Always reads entry 11, whatever entry is passed.
		dis=new DataInputStream(new ByteArrayInputStream(archive.readEntry( 11)));
		StringTable strTbl;
		strTbl=read(dis);
		System.gc();
		return strTbl;
	}

	/**
	 * Looks up a string by its integer key.
	 * @param key the integer key to find
	 * @return the string mapped to the key, or null if not found
	 */
	public final String getText(int key) {
		for(int n=0;n<this.count;n++){
			// The first match wins when keys repeat.
			if(key==this.keys[n]){
				return this.strings[n];
			}
		}
		return null;
	}
}
