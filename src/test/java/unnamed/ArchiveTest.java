/*
 * Opens the data archive once and reads an entry of each kind through the game's own classes:
 * bitmap fonts, the string table, a PropertyMap of settings, a sprite sheet, an image and raw
 * entries. Each check only proves that the entry decodes and has the expected shape.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import App.Emu;

/** The generated archive (target/classes/data.*) read through the game's own readers. */
public class ArchiveTest {

	static ChunkArchive archive;

	@BeforeClass
	public static void boot() throws Exception {
		new Emu(); // Image.createImage needs the emulated device
		archive = new ChunkArchive("data", true);
	}

	@Test
	public void everyKindOfEntryLoads() {
		// Each of these three entries is loaded as a font and must wrap text and measure widths.
		int[] fonts = { 0, 79, 80 };
		for (int i = 0; i < fonts.length; i++) {
			BitmapFont font = BitmapFont.load(archive, fonts[i]);
			font.setMaxLines(10);
			font.wrap("Mission accomplished. Well done, commander.", 0, 0, 100, false);
			// At 100 wide, the sentence must break into more than one line.
			assertTrue(font.lineHeight() > 0 && font.lineCount > 1);
			// a text ending in a space: its line ends at the text's end, not at a start left by the wrap above
			font.wrap("Mission accomplished. Well done, commander. ", 0, 0, 1000, false);
			assertEquals(font.stringWidth("Mission accomplished. Well done, commander.", 0, 0), font.lineWidth(0));
		}
		StringTable texts = StringTable.load(archive, 11);
		int[] ids = { 1, 2, 3, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 50, 51, 52, 53, 54, 60, 61, 100, 101, 102, 110,
				111, 112, 114, 200, 201, 202, 203, 204, 205, 206, 207, 208, 210, 211, 212, 213, 214, 215, 216, 217, 220,
				221, 222, 223, 224, 225, 226, 230, 231, 232, 240, 300, 302, 303, 308, 310, 311, 312, 313, 314, 315, 316,
				317, 318, 319, 320, 321, 322, 323, 324, 325, 404, 407, 410, 411, 413, 414, 415, 416, 417, 418, 419, 420,
				421, 500, 501, 502, 503, 504, 505, 511, 520, 521, 530, 531, 532, 533, 534, 600, 601, 602, 603, 700, 701,
				702, 710, 711, 712, 713, 715, 716, 717, 718, 719, 720, 2000, 2001, 2002, 2004, 2005, 2006, 2007, 2008,
				2010, 2011, 2012, 2013, 2100, 2101, 3000, 3001, 3002, 3003, 3004, 3005, 3006, 3007, 3008, 3009, 3010,
				3023, 3050, 3051, 3101, 3102, 3104, 3105, 3106, 3107, 3108, 3109, 3111, 3150 };
		for (int i = 0; i < ids.length; i++)
			assertNotNull("text " + ids[i], texts.getText(ids[i]));
		// Text 2000 must contain text 2002 as a substring.
		assertTrue(texts.getText(2000).indexOf(texts.getText(2002)) >= 0);
		PropertyMap settings = new PropertyMap(new DataInputStream(new ByteArrayInputStream(archive.readEntry(15))));
		// -99 is the default returned for a missing key, so every key from 1 to 132 has to be
		// present.
		for (int key = 1; key <= 132; key++)
			assertNotEquals("setting " + key, -99, settings.getInt(key, -99));
		assertEquals(1, new SpriteSheet(archive, 136, 137).getFrameCount(0));
		assertEquals(96, archive.loadImage(122).getWidth());
		// A standard MIDI file begins with the four bytes MThd.
		assertEquals("MThd", new String(archive.readEntry(167), 0, 4));
		assertEquals(43, archive.readEntry(16)[0]);
	}
}
