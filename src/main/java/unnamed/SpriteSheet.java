package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and stores sprite sheet data from a chunk archive, providing frame-based drawing.
 */
public final class SpriteSheet {

	/** First per-group value read from the header. */
	public short[] groupX;

	/** Second per-group value read from the header. */
	public short[] groupY;

	/** Frame data indexed as [group][frame][frame_sub][field]. */
	public short[][][][] frames;

	/** The loaded sprite sheet image. */
	public Image sheet;

	/** Number of groups in this sprite sheet. */
	private short groupCount;

	/**
	 * Constructs a SpriteSheet by reading frame metadata from entry 136
	 * and loading the image from entry 137 of the given archive.
	 * @param archive the chunk archive to read from
	 * @param first not used
	 * @param second not used
	 */
	public SpriteSheet(ChunkArchive archive, int first, int second) {
		
		try {
			DataInputStream in;
			// Entries 136 and 137 are fixed; the constructor arguments are not read. Any failure
			// leaves the fields partly set.
			in=new DataInputStream(new ByteArrayInputStream(archive.readEntry(136)));
			this.groupCount=(short)in.readUnsignedShort  ();
			frames=new short[this.groupCount][][][];
			groupX=new short[this.groupCount];
			groupY=new short[this.groupCount];
			for(int group=0;group<this.groupCount;group++){
				groupX[group]=(short)in.readUnsignedShort();
				groupY[group]=(short)in.readUnsignedShort();
				int rows    =         in.readUnsignedShort();
				int cols=         in.readUnsignedShort();
				// Each frame holds six values: clip width, clip height, x offset, y offset, and
				// the sheet position subtracted when drawing.
				frames[group    ] =new short[(int)rows][(int)cols][(int)6];
				for(int row=0;row<rows;row++){
					for(int col=0;col<cols;col++){
						for(int field=0;field<6;field++){
							frames[group] [row][col][field]=(short)in.readUnsignedShort();
						}
					}
				}
			}

			sheet=archive.loadImage(137);
			System.gc();
		} catch(Exception ex) {
		}
	}

	/**
	 * Returns the frame count of the first row of group 1.
	 * @param group not used
	 * @return the number of frames, or 0 on error
	 */
	public final int getFrameCount(int group) {
		try {
			// Always reads group 1, row 0, whatever group is passed.
			return frames[1][0].length;
		} catch(Exception ex) {
		}

		return 0;
	}

	/**
	 * Returns the first header value of group 0.
	 * @param group not used
	 * @return the value, or 0 on error
	 */
	public final int getGroupX(int group) {
		try {
			return (int)groupX[0];
		} catch(Exception ex) {
		}

		return 0;
	}

	/**
	 * Returns the second header value of group 0.
	 * @param group not used
	 * @return the value, or 0 on error
	 */
	public final int getGroupY(int group) {
		try {
			return (int)groupY[0];
		} catch(Exception ex) {
		}

		return 0;
	}

	/**
	 * Draws the specified frame onto the graphics context at the given position.
	 * @param graphics the graphics context
	 * @param group the group index
	 * @param ignored not used
	 * @param frame the frame index within the group
	 * @param x the draw X position
	 * @param y the draw Y position
	 */
	public final void drawFrame(Graphics graphics, int group, int ignored, int frame, int x, int y) {
		try {
			short[] rect;
			// Only row 0 of the group is used; a bad index or unloaded data is swallowed and
			// nothing is drawn.
			rect = frames[(int)group ][0][(int)frame];
			x += (int)rect[2];
			y += (int)rect[3];
			graphics.setClip(x, y, (int)rect[0], (int)rect[1]);
			graphics.drawImage(sheet, x - (int)rect[4], y - (int)rect[5], 0);
		} catch(Exception ex) {
		}
	}
}
