package unnamed;

import java.io.DataInputStream;

/**
 * Maps short integer keys to string or numeric values loaded from a DataInputStream.
 */
public final class PropertyMap {

	/** Number of entries in this map. */
	private int count = 0;

	/** Parallel array of short keys. */
	private int[] keys = null;

	/** Parallel array of string value representations. */
	private String[] values = null;

	/**
	 * Constructs a PropertyMap by reading key-value pairs from the given stream.
	 * Keys are stored as shorts; values are stored as strings or unsigned shorts.
	 * @param stream the data input stream
	 */
	public PropertyMap(DataInputStream stream) {
		try {
					// A read failure keeps the pairs read so far, while count may exceed them;
					// find's catch turns the resulting null-array access into null.
					this.count=(int)stream.readUnsignedShort();
			if(this.count>0 ){
				this.keys=new int[this.count];
				this.values=new String[this.count];
				for(int n=0;n<this.count;n++){
					// Keys are signed 16-bit, so negative keys match int arguments directly.
					this.keys[n]=(int)stream.readShort();
					int dataType=(int)stream.readUnsignedByte();
					// Type 0 is a UTF string; any other type is an unsigned short kept as decimal
					// text, which the typed getters parse back.
					if(dataType==0){
						this.values[n]=stream.readUTF();
					}
						else{
						   this.values[n]=""+(int)stream.readUnsignedShort();
					}
				}
			}
		} catch(Exception ex) {
		}
	}

	/**
	 * Looks up the string value for the given key.
	 * @param key the short key to find
	 * @param defaultVal not used
	 * @return the string value, or null if not found
	 */
	private String find(int key, String defaultVal) {
		try {
			for(int n=0;n<this.count;n++){
				if((int)this.keys[n]==key){
					return this.values[n];
				}
			}
			return null;
		} catch(Exception ex) {
		}

		return null;
	}

	/**
	 * Returns an integer property by key, or a default value.
	 * @param key the key to look up
	 * @param defaultVal the default integer value
	 * @return the integer value, or the default if not found or not parseable
	 */
	public final int getInt(int key, int defaultVal) {
		try {
			String value=this.find(key, null);
			if(value==null){
				return defaultVal;
			}
			return Integer.parseInt(value);
		} catch(Exception ex) {
		}

		return defaultVal;
	}

	/**
	 * Returns a short property by key, or a default value.
	 * @param key the key to look up
	 * @param defaultVal the default short value
	 * @return the short value, or the default if not found or not parseable
	 */
	public final short getShort(int key, short defaultVal) {
		try {
			String value=this.find(key, null);
			if(value==null){
				return defaultVal;
			}
			// Numeric values above 32767 fail to parse here and return the default; getByte does
			// likewise above 127.
			return Short.parseShort(value);
		} catch(Exception ex) {
		}

		return defaultVal;
	}

	/**
	 * Returns a byte property by key, or a default value.
	 * @param key the key to look up
	 * @param defaultVal the default byte value
	 * @return the byte value, or the default if not found or not parseable
	 */
	public final byte getByte(int key, byte defaultVal) {
		try {
			String value=this.find(key, null);
			if(value==null){
				return defaultVal;
			}
			return Byte.parseByte(value);
		} catch(Exception ex) {
		}

		return defaultVal;
	}
}
