/*
 * Serves byte entries packed into numbered chunk resources, using an index resource that the
 * constructor reads to get each entry's chunk number, offset and size. readEntry loads a chunk
 * into one shared buffer and, when the archive is encrypted, XORs it with a key stored in that
 * chunk. The buffer is kept, so later entries from the same chunk skip reloading. loadImage
 * decodes an entry as an image.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ChunkArchive
{
	/**
	 * Failures are swallowed; one before the entry count is read leaves count at 0, so readEntry
	 * then returns null for every entry.
	 */
	public ChunkArchive(String archiveName, boolean flag)
	{	
		try {	

			this.fileSize    = 0;
			this.chunkBuffer = -1;
			this.count       = 0;	
			this.encrypted   = true;
			this.name = archiveName;
			DataInputStream in;
			in = new DataInputStream( this.getClass().getResourceAsStream( "/" + this.name + ".idx" ) );			
			this.fileSize = (int)in.readUnsignedShort();
			// Every chunk is read into this one buffer, so the first short of the index must be at
			// least the largest chunk length.
			this.byteBuffer = new byte[this.fileSize];	  	
				this.count = in.readUnsignedShort();
			// per entry: chunk file number, offset within the chunk, size
			this.chunkIndices = new int[this.count * 3];
				for(int entry = 0; entry < this.count; entry++)
				{
					this.chunkIndices[entry * 3] = (int)in.readUnsignedByte();
					this.chunkIndices[entry * 3 + 1] = (int)in.readUnsignedShort();
						this.chunkIndices[entry * 3 + 2] = (int)in.readUnsignedShort();
				}
			in.close();
			System.gc(); 
		} catch(Exception _e) { }
	}

		

	
			
	public final void release()
	{
			this.byteBuffer   = null;
			this.chunkIndices  = null;
	}



	public final byte[] readEntry(int entry)
	{
		String suffix;
		int offset, size;
			byte result[];
			if(entry < 0 || entry >= this.count)
			return null;
		if(this.chunkBuffer != this.chunkIndices[entry * 3])
		{
			this.chunkBuffer = this.chunkIndices[entry * 3];
			// The chunk number is padded to three digits, so chunk 7 reads the resource
			// "/name.007".
			suffix = "" + this.chunkBuffer;
			while(suffix.length() < 3)
				suffix = "0" + suffix;
			try {				
				DataInputStream in;
				in = new DataInputStream( this.getClass().getResourceAsStream( "/" + this.name + "." + suffix ) );
				int length = (int)in.readUnsignedShort();
				byte key[] = null;
				if(this.encrypted)
				{
						key = new byte[(int)in.readUnsignedByte()];
					in.readFully(key, 0, key.length);
				}						
				in.readFully(this.byteBuffer, 0, length);			
				in.close();
				// chunk data is XORed with the repeating key
				if(this.encrypted)
					for(int n = 0; n < length; n++)
						this.byteBuffer[n] ^= key[n % key.length];
			} catch(Exception _e) {
				// Resetting to -1 forces a reload on the next call, because the buffer may have
				// been partly overwritten.
				this.chunkBuffer = (-1);				
				return null;
		  		}
		}
		if((size = this.chunkIndices[entry * 3 + 2]) > 0)
		{			
			result = new byte[size];	
			offset = this.chunkIndices[entry * 3 + 1];
			// The bytes are copied out so the shared buffer can be reused; an entry with size 0
			// returns null.
			for(size = 0; size < result.length; size++)
				result[size] = this.byteBuffer[offset + size];
		} else {	
			result = null;
		}		
		return result;			
	}



	public final Image loadImage(int entry)
	{
		Image img;
		try {
			byte[] b = this.readEntry(entry);
			// The length comes from the index. A null entry or undecodable data lands in the catch
			// and yields a 1x1 image.
			img = Image.createImage( b, 0, entry >= 0 && entry < this.count  ? (int)this.chunkIndices[entry * 3 + 2] : (-1) );
		} catch(Throwable _e) {
			img = Image.createImage(1,1);
		}				
		System.gc();		
		return img;
	}


	private boolean encrypted;
	private String name;
	private byte byteBuffer[];
	private int fileSize;
	/** Number of the chunk file currently held in byteBuffer, or -1. */
	private int chunkBuffer;
	private int count;
	private int chunkIndices[];

}
