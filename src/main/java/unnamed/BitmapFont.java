/*
 * Renders proportional text from one atlas image, using per-glyph rectangles that read() parses
 * from an archive entry fetched by load(). A character maps to the glyph at its position in the
 * charset string, carriage return and newline get their own codes, and any character missing from
 * the charset advances the pen by missingWidth, so it acts as the word separator. stringWidth,
 * drawString and drawText walk a string the same way and add spacing between glyphs. setMaxLines
 * must be called before wrap, which fills lineStarts with offsets that lineWidth and drawLine then
 * read back by line index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	protected BitmapFont()
	{
		// A one-pixel gap is added between consecutive glyphs by stringWidth, wrap and both
		// drawing methods.
		this.spacing = 1;
	}



	/**
	 * Returns null instead of throwing when any read fails, the charset length disagrees with
	 * glyphCount, or the image bytes come up short; the thrown Throwable only routes those cases
	 * into the catch.
	 */
	private static BitmapFont read(DataInputStream in)
	{
		int offset = 0, imageSize;
		BitmapFont font = new BitmapFont();
		try {
			font.missingWidth = in.readUnsignedByte();
			font.glyphCount = in.readUnsignedShort();
			font.charset   = in.readUTF();
			if(font.charset.length() != font.glyphCount)
				throw new Throwable();

			// four values per glyph: atlas x, atlas y, width, height
			font.glyphRects = new int[font.glyphCount << 2];
			font.maxHeight = 0;
			font.minWidth = 255;
			// Index n % 4 picks the field, so a glyph's width is at n % 4 == 2 and its height at n
			// % 4 == 3; for example, glyph 1's height is at index 7.
			for(int n = 0, total = (font.glyphCount << 2); n < total; n++)
			{
				font.glyphRects[n] = in.readUnsignedShort();
				if((n % 4) == 2 && font.minWidth > font.glyphRects[n])
					font.minWidth = font.glyphRects[n];
				if((n % 4) == 3 && font.maxHeight < font.glyphRects[n])
					font.maxHeight = font.glyphRects[n];
			}
			byte imageData[] = new byte[imageSize = (int)in.readUnsignedShort()];
			// A single read may return fewer bytes than requested, and that case also makes the
			// load fail.
			if(in.read(imageData) != imageSize)
				throw new Throwable();

			font.atlas = Image.createImage(imageData, offset, imageSize);
			// Measured last because stringWidth needs the charset and rectangles; start and len of
			// -1 both fall back to the whole string, so this is three dot widths plus two spacings
			// when '.' is in the charset.
			font.ellipsisWidth = font.stringWidth("...", (-1), (-1));
		} catch(Throwable _e) {
				font = null;
		}
		return font;
	}		



	public final static BitmapFont load(ChunkArchive archive, int entry)
	{
		BitmapFont font;
		DataInputStream in;		
		font = BitmapFont.read( in = new DataInputStream( new ByteArrayInputStream( archive.readEntry(entry) ) ) );
		System.gc();
		return font;
	}



	public final void release()
	{
		this.charset   = null;
		this.glyphRects  = null;
		this.atlas    = null;
			this.lineStarts = null;
	}



	
	public final void setMaxLines(int maxLines)
	{
		// wrap also writes an end offset after the last line, so the array must hold one more
		// entry than the number of lines wrap produces.
		this.lineStarts = new int[maxLines];
			this.lineCount = 0;
			this.text = null;
	}



	public final int lineHeight()
	{
		return this.maxHeight;
	}



	public final int lineWidth(int line)
	{
		if(line < 0 || line >= this.lineCount)
			return 0;								
		return stringWidth(this.text, this.lineStart(line), this.lineLength(line));
 	}



	/**
	 * An out-of-range start becomes 0, and a non-positive len or one reaching the end measures to
	 * the end of the string. For example, "ab " with widths 4 and 5, missingWidth 3 and spacing 1
	 * gives 4+5+3, plus 1 spacing, minus the trailing separator's 3, which is 10.
	 */
	public final int stringWidth(String str, int start, int len)
	{
		if(str == null || str.length() <= 0)
			return 0;

		boolean endsWithSpace = false;
		int n, glyph, width = 0, glyphs = 0, strLen = str.length();
		if(start < 0 || start >= strLen)
			start = 0;
		if(len <= 0)
			len = 0;
		if(len <= 0 || (start + len) >= strLen)
			len = strLen - start;

		for(n = 0; n < len; n++)
		{
					// Carriage return and newline map to -13 and -10 so they never match indexOf's
					// -1, and they add no width.
					if((glyph = str.charAt(start + n)) == '\r')
						glyph = (-13);
					else
						if(glyph == '\n')
							glyph = (-10);
						else
							glyph = this.charset.indexOf(glyph);
					if(glyph >= 0)
			  			{
						width += this.glyphRects[(glyph << 2) + 2];
						glyphs++;
				endsWithSpace = false;
			}
				else
					if(glyph == (-1))
					{
						width += this.missingWidth;				
						endsWithSpace = true;
					}
			}
		if(glyphs > 1)
		  
			width += (this.spacing * (glyphs - 1));
		if(endsWithSpace)
			width -= this.missingWidth;



		return width;
	}



	/**
	 * Scans the text once, recording where each line begins. A line breaks at a carriage return,
	 * at a separator that would reach maxWidth, or at a glyph that would pass maxWidth.
	 */
	public final void wrap(String str, int textOffset, int textCount, int maxWidth, boolean ellipsize)
	{
		this.text = null;
		this.lineCount = 0;
		if(str == null || str.length() <= 0)
			return;

		this.text = str;
			this.textStart = 0;
		boolean afterSpace = false;
		int trimPos, glyph, lineWidth = 0, wordLen = 0, pos = 0, wordsOnLine = 0;
			this.textLength = this.text.length();
		this.lineStarts[this.lineCount] = this.textStart + pos;
			this.lineCount++;
		while(true)
		{

					if((glyph = this.text.charAt(this.textStart + pos)) == '\r')
						glyph = (-13);
					else
						if(glyph == '\n')
							glyph = (-10);
						else
							glyph = this.charset.indexOf(glyph);			
			// A carriage return starts the new line at its own offset and draws nothing.
			if( glyph == (-13))
		  		{
		  			this.lineStarts[this.lineCount] = this.textStart + pos;
					this.lineCount++;
					lineWidth = 0;
					wordLen = 0;
		  		} else {
				if(glyph == (-1))
		  			{
					wordLen = 0;
					// The >= test moves a separator that would exactly fill maxWidth onto the next
					// line.
					if( (lineWidth + this.missingWidth) >= maxWidth)
					{
			  			this.lineStarts[this.lineCount] = this.textStart + pos;
						this.lineCount++;
						lineWidth = 0;
						// the word after this space is the new line's first; reading it counts one
						wordsOnLine = (-1);
		 			}
					lineWidth += this.missingWidth;
					afterSpace = true;
				} else if(glyph >= 0) {

					if(lineWidth + this.spacing + this.glyphRects[(glyph << 2) + 2] > maxWidth)
					{
							// move the current word to the next line unless it is the line's only word
							if(wordsOnLine > 0)
			  					pos -= wordLen;
							wordLen = 0;
			  					this.lineStarts[this.lineCount] = this.textStart + pos;
							this.lineCount++;								
							wordsOnLine = 0;
							lineWidth = 0;
							// after a rollback pos is at the word's first glyph: measure from there unless it is this one
							if(this.charset.indexOf(this.text.charAt(this.textStart + pos)) != glyph)
								continue;
					}
					lineWidth     += (this.glyphRects[(glyph << 2) + 2] + this.spacing);
					wordLen++;


					// Only words that follow a separator are counted, so the text's first word and
					// a word just moved to a new line are split, not moved again, if they still
					// overflow.
					if(afterSpace!=false)
					{
						wordsOnLine++;
						afterSpace = false;
					}

				}
			}
			pos++;
			if(pos >= this.textLength)
				break;

		}
		// The end offset lets lineLength measure the last line like every other line.
		this.lineStarts[this.lineCount] = this.textStart + this.textLength;
		// skip leading spaces of every line
		if(this.lineCount > 0)
			for(int line = 0; line < this.lineCount; line++)
			{
				// Each start skips separator characters; a carriage return or newline stops the
				// scan, and a line made only of separators keeps its original start.
				trimPos = this.lineStarts[line];
				while(trimPos < this.lineStarts[line + 1])
				{



					if((glyph = this.text.charAt(trimPos)) == '\r')
						glyph = (-13);
					else
						if(glyph == '\n')
							glyph = (-10);
						else
							glyph = this.charset.indexOf(glyph);
					if(glyph == (-1))
						trimPos++;
					if( glyph != (-1))
					{
						this.lineStarts[line] = trimPos;
						break;
					}
				}
			}
	}



	private int lineLength(int line)
	{
		if(line < 0 || line >= this.lineCount)
			return (-1);
		return this.lineStarts[line + 1] - this.lineStarts[line];
	} 



	private int lineStart(int line)
	 {
		if(line < 0 || line >= this.lineCount)
			return (-1);
		return this.lineStarts[line];		
	}



	public final void drawLine(Graphics graphics, int x, int y, int line)
	{
		if( line < 0 || line >= this.lineCount )
			return;		
		drawString( graphics, x, y, this.text, this.lineStart(line), this.lineLength(line) );
	}



	/**
	 * Each glyph is drawn by clipping to its cell and drawing the whole atlas shifted by the
	 * glyph's atlas position. For example, rect (30,10,6,8) at pen 100 and y 50 clips to
	 * (100,50,6,8) and draws the atlas at (70,40). The clip is left set afterwards.
	 */
	public final void drawString(Graphics graphics, int x, int y, String str, int start, int len)
	{
		int n, glyph, penX = x, rect;
		if( ( str == null ) || ( str.length() <= 0 ) || ( graphics == null ) )
			return;
		
		if( (  start < 0 ) || ( start >= (int)str.length() ) )
			start = 0;

		if(len <= 0)
			len = 0;
		if(len <= 0 || (start + len) >= (int)str.length())
			len = (int)str.length() - start;

		for(n = 0; n < len; n++)
		{


			if((glyph = str.charAt(start + n)) == '\r')
				glyph = (-13);
			else
				if(glyph == '\n')
					glyph = (-10);
				else
					glyph = this.charset.indexOf(glyph);
			if(glyph < 0)
			{
				if(glyph == (-1))
					penX += this.missingWidth;
			}
			else {
				rect = glyph << 2;
				graphics.setClip(penX, y, this.glyphRects[rect + 2], this.glyphRects[rect + 3]);
				graphics.drawImage(this.atlas, penX - this.glyphRects[rect], y - this.glyphRects[rect + 1], 0);
				penX += this.glyphRects[rect + 2];
				penX += this.spacing;					
			}
		}
		return;	
	}



	/**
	 * Draws str from its first character, clipping each glyph to the given rectangle, and stops
	 * once the pen passes the right edge. With ellipsize, the first glyph that would reach within
	 * ellipsisWidth of that edge becomes a dot, the next two characters are also drawn as dots,
	 * and then drawing stops.
	 */
	public final void drawText(Graphics graphics, int x, int y, int clipX, int clipY, int clipW, int clipH, String str, int offset, int count, boolean ellipsize)
	{
		int n, dotCount = (-1), strLen, penX = x, penY = y, glyph, rect, drawX, drawY, glyphW, glyphH;
		char ch;
		if(str == null || str.length() <= 0 || graphics == null)
			return;
		strLen = str.length();
		for(n = 0; n < strLen; n++)
		{

			// once the ellipsis has started, only dots are drawn
			ch = ellipsize && (dotCount != (-1)) ? (char)'.' : (char)str.charAt(n);
			if(ch == '\r')
				glyph = (-13);
			else
				if(ch == '\n')
					glyph = (-10);
				else
					glyph = this.charset.indexOf(ch);

			if(glyph < 0)
			{
				if(glyph == (-1))
					penX += this.missingWidth;
			}else{




				rect = glyph << 2;
				drawX = penX;
				drawY = y;
				glyphW = this.glyphRects[rect + 2];
				glyphH = this.glyphRects[rect + 3];				
				if(ellipsize && dotCount == (-1) && ( ( drawX + glyphW ) >= (clipX + clipW - this.ellipsisWidth ) ) )
				{
				
					dotCount++;
					rect = (this.charset.indexOf("."))<<2;
					glyphW = this.glyphRects[rect + 2];
					glyphH = this.glyphRects[rect + 3];
				}


				// This tests whether the glyph cell overlaps the clip rectangle; the following
				// steps shrink the cell to that overlap.
				if( ( drawX < clipX + clipW ) && ( clipX < drawX + glyphW ) && ( penY < clipY + clipH ) && ( clipY < penY + glyphH )  )
				{

					if(drawX < clipX)
					{
						glyphW -= (clipX - drawX);
						drawX = clipX;
					}
			  		if((drawX + glyphW) > (clipX + clipW))
						glyphW = (clipX + clipW) - drawX;					

					if(penY < clipY)
					{
						glyphH -= (clipY - penY);
						drawY = clipY;
					}
			  		if((drawY + glyphH) > (clipY + clipH))
						glyphH = (clipY + clipH) - drawY;

					graphics.setClip(drawX, drawY, glyphW, glyphH);
					graphics.drawImage(this.atlas, penX - this.glyphRects[rect],
											y   - this.glyphRects[rect + 1], 0);	

				}


			  		// After the ellipsis swap, rect points at the dot, so the pen advances by the
			  		// dot's width.
			  		penX += this.glyphRects[rect + 2];
					penX += this.spacing;
				if(penX > clipX + clipW)
				break;
			}
			if(dotCount >= 0)
				dotCount++;
			if(dotCount >= 3)
				break;
		}
	}

	/**
	 * A glyph's number is its character's index in this string.
	 */
	private String charset;
	private int missingWidth;
	private int glyphCount;
	private int glyphRects[];
	private int maxHeight;
	private Image atlas;
	public int spacing;
	
	/**
	 * Set by wrap; drawLine and lineWidth ignore indexes at or above it.
	 */
	public  int lineCount;
	private int lineStarts[];
	private int minWidth;
	private String text;
	/**
	 * wrap always sets this to 0.
	 */
	private int textStart;
	private int textLength;
	private int ellipsisWidth;
}
