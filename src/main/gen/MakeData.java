/*
 * Compiles the plain-text sources of a data directory into numbered binary entries, then writes
 * them out as XOR-masked chunk files plus an index. main runs each builder in turn. Each builder
 * parses its source, encodes a byte array with DataOutputStream (images and fonts also as PNG
 * through ImageIO) and stores it with put in the shared 256-slot entries table, which refuses a
 * second write to the same id. Level files are handled in sorted name order. write runs last and
 * lays out whatever the table then holds, in id order.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the resource archive /data.idx + /data.NNN (read by unnamed.ChunkArchive) from the plain
 * sources in src/main/data. Run by the Maven build: java MakeData.java <data dir> <output dir>.
 */
public class MakeData {

	/**
	 * Largest unmasked size a chunk reaches, unless a single entry is bigger than this; write then
	 * gives that entry a chunk of its own, which is still limited to 65535 bytes by its u16
	 * length.
	 */
	static final int CHUNK_LIMIT = 16384;
	/**
	 * Repeating XOR mask applied to every chunk; it is also written into each chunk header.
	 */
	static final byte[] KEY = { 0x5A, 0x17, (byte) 0xC3, 0x09 };

	/**
	 * Indexed by entry id, so ids must lie in 0..255; null slots below the highest used id become
	 * empty entries in write.
	 */
	static byte[][] entries = new byte[256][];
	/**
	 * Source directory, set in main before any builder reads from it.
	 */
	static File dir;

	public static void main(String[] args) throws Exception {
		dir = new File(args[0]);
		File out = new File(args[1]);
		images();
		fonts();
		texts();
		settings();
		items();
		sprites();
		sounds();
		// Only .txt files count as levels; listFiles returns null when the folder is missing, and
		// the sort then throws.
		File[] levels = new File(dir, "levels").listFiles((d, name) -> name.endsWith(".txt"));
		// Sorting fixes the processing order only; each entry id comes from the level's own
		// header.
		Arrays.sort(levels);
		for (File f : levels)
			level(f);
		write(out);
	}

	/**
	 * Skips comment lines, trims the rest and splits it on runs of whitespace, so "  3  7 " gives
	 * ["3", "7"].
	 */
	static List<String[]> lines(String name) throws IOException {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.US_ASCII)) {
			if (comment(line))
				continue;
			list.add(line.trim().split("\\s+"));
		}
		return list;
	}

	/** Blank lines and lines starting with "# " are comments ('#' alone is the wall in legend.txt). */
	static boolean comment(String line) {
		// The "# " test is made on the untrimmed line, so an indented "# " line is treated as
		// data.
		return line.trim().isEmpty() || line.startsWith("# ");
	}

	/**
	 * A second write to the same id stops the build instead of silently replacing the first; ids
	 * outside 0..255 throw from the array.
	 */
	static void put(int id, byte[] data) {
		if (entries[id] != null)
			throw new IllegalStateException("entry " + id + " written twice");
		entries[id] = data;
	}

	/** "a" or "a-b" -> ids. */
	static int[] range(String s) {
		// "5-8" splits into first 5 and last 8 and gives 5,6,7,8; a plain "5" has one part, so
		// first and last are both 5.
		String[] p = s.split("-");
		int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[p.length - 1]);
		int[] r = new int[b - a + 1];
		for (int i = 0; i < r.length; i++)
			r[i] = a + i;
		return r;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/**
	 * images.txt: ids WxH[/CxR] colour,colour,... (RRGGBB, AARRGGBB, or "-" = transparent); cells
	 * take the colours in turn.
	 */
	static void images() throws IOException {
		for (String[] l : lines("images.txt")) {
			// E.g. "32x16/2x1" is a 32x16 image cut into 2 columns by 1 row of cells; without "/"
			// one cell fills the image.
			String[] size = l[1].split("/");
			String[] wh = size[0].split("x");
			String[] cr = (size.length > 1 ? size[1] : "1x1").split("x");
			int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
			int cols = Integer.parseInt(cr[0]), rows = Integer.parseInt(cr[1]);
			String[] colours = l[2].split(",");
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int c = 0; c < cols * rows; c++) {
				// Colours repeat when there are fewer of them than cells: with 4 cells and
				// "FF0000,00FF00", cells 0 and 2 are red.
				String col = colours[c % colours.length];
				// Eight hex digits go through Long so that an alpha byte of 0x80 or more does not
				// overflow parseInt; six digits get full alpha added; "-" is fully transparent.
				int argb = col.equals("-") ? 0 : col.length() > 6 ? (int) Long.parseLong(col, 16) : 0xFF000000 | Integer.parseInt(col, 16);
				// Cell c sits at column c % cols and row c / cols; integer division makes uneven
				// splits still cover the image, e.g. width 10 in 3 columns gives x ranges 0-2,
				// 3-5, 6-9.
				for (int y = c / cols * h / rows; y < (c / cols + 1) * h / rows; y++)
					for (int x = c % cols * w / cols; x < (c % cols + 1) * w / cols; x++)
						img.setRGB(x, y, argb);
			}
			// The same PNG bytes are stored under every id of the range.
			byte[] data = png(img);
			for (int id : range(l[0]))
				put(id, data);
		}
	}

	/**
	 * fonts.txt: id family size colour. Glyphs '!'..'~' (no space, so words wrap at spaces) are
	 * drawn 16 to a row into the atlas that BitmapFont reads.
	 */
	static void fonts() throws IOException {
		// 94 glyphs, '!' through '~', fill (94 + 15) / 16 = 6 atlas rows.
		StringBuilder charset = new StringBuilder();
		for (char c = '!'; c <= '~'; c++)
			charset.append(c);
		int n = charset.length();
		for (String[] l : lines("fonts.txt")) {
			Font font = new Font(l[1], Font.PLAIN, Integer.parseInt(l[2]));
			// The 1x1 scratch image only supplies a Graphics to measure the font with.
			FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
			// Every cell is as wide as 'W' plus one pixel, and every row is ascent plus descent
			// tall.
			int h = fm.getAscent() + fm.getDescent(), cell = fm.charWidth('W') + 1;
			BufferedImage atlas = new BufferedImage(16 * cell, (n + 15) / 16 * h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = atlas.createGraphics();
			// With antialiasing off, glyph pixels are drawn in the set colour without blended
			// edges.
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(font);
			g.setColor(new Color(Integer.parseInt(l[3], 16)));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			// Entry layout: u8 space width, u16 glyph count, the charset as UTF, then u16 x, y,
			// width and height per glyph, then u16 PNG length and the PNG.
			out.writeByte(fm.charWidth(' '));
			out.writeShort(n);
			out.writeUTF(charset.toString());
			for (int i = 0; i < n; i++) {
				int x = i % 16 * cell, y = i / 16 * h;
				// drawString places text by its baseline, so ascent is added to reach the top of
				// the cell.
				g.drawString(charset.substring(i, i + 1), x, y + fm.getAscent());
				out.writeShort(x);
				out.writeShort(y);
				// The glyph's own advance width, which may be narrower than the cell.
				out.writeShort(fm.charWidth(charset.charAt(i)));
				out.writeShort(h);
			}
			// The PNG is encoded only after all glyphs are drawn and their positions written, and
			// goes at the end of the entry.
			byte[] data = png(atlas);
			out.writeShort(data.length);
			out.write(data);
			put(Integer.parseInt(l[0]), b.toByteArray());
		}
	}

	/** A text: "\n" in the source is a line break, written as CR LF. */
	static String text(String s) {
		// Replaces the two characters backslash and n: "A\nB" in a source becomes A, CR, LF, B.
		return s.replace("\\n", "\r\n");
	}

	/** texts.txt: id text. Entry 11: u16 count, count x {u16 id, UTF text}. */
	static void texts() throws IOException {
		// Read directly rather than through lines, so the text after the id keeps its inner
		// spacing.
		List<String> src = Files.readAllLines(new File(dir, "texts.txt").toPath(), StandardCharsets.US_ASCII);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		List<String> list = new ArrayList<>();
		for (String line : src)
			if (!comment(line))
				list.add(line);
		out.writeShort(list.size());
		for (String line : list) {
			// The first space separates the id from the text; a line without a space makes indexOf
			// -1, and substring then throws.
			int sp = line.indexOf(' ');
			out.writeShort(Integer.parseInt(line.substring(0, sp)));
			out.writeUTF(text(line.substring(sp + 1)));
		}
		put(11, b.toByteArray());
	}

	/** settings.txt: key value. Entry 15: u16 count, {s16 key, u8 type, UTF (type 0) or u16}. */
	static void settings() throws IOException {
		List<String[]> list = lines("settings.txt");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(list.size());
		for (String[] l : list) {
			// writeShort keeps only the low 16 bits of the key.
			out.writeShort(Integer.parseInt(l[0]));
			// Every value must parse as an int; values in 0..65535 are written as type 1 with a
			// u16, others such as -5 or 70000 as type 0 with their decimal text.
			int v = Integer.parseInt(l[1]);
			if (v < 0 || v > 65535) {
				out.writeByte(0);
				out.writeUTF(l[1]);
			} else {
				out.writeByte(1);
				out.writeShort(v);
			}
		}
		put(15, b.toByteArray());
	}

	/**
	 * items.txt: "item state category price researchCost unlockLevel | name | description | tech"
	 * and "category title". Entry 16 in the format LevelData reads.
	 */
	static void items() throws IOException {
		List<String[]> items = new ArrayList<>(), titles = new ArrayList<>();
		// Read raw: only lines starting with "item " or "category " are used, and every other
		// line, comments included, is ignored.
		for (String line : Files.readAllLines(new File(dir, "items.txt").toPath(), StandardCharsets.US_ASCII)) {
			if (line.startsWith("item "))
				items.add(line.substring(5).split("\\s*\\|\\s*"));
			else if (line.startsWith("category "))
				titles.add(new String[] { line.substring(9) });
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Counts are single bytes, so writeByte keeps only the low 8 bits of each list size.
		out.writeByte(items.size());
		for (String[] it : items) {
			// Field 0 holds the numbers; the split trims spaces around each '|', so fields 1 to 3
			// are name, description (line breaks converted) and tech.
			String[] v = it[0].trim().split("\\s+");
			out.writeUTF(it[1]);
			out.writeUTF(text(it[2]));
			out.writeUTF(it[3]);
			// Numbers in order: state and category as bytes, price and research cost as u16,
			// unlock level as a byte.
			out.writeByte(Integer.parseInt(v[0]));
			out.writeByte(Integer.parseInt(v[1]));
			out.writeShort(Integer.parseInt(v[2]));
			out.writeShort(Integer.parseInt(v[3]));
			out.writeByte(Integer.parseInt(v[4]));
		}
		out.writeByte(titles.size());
		for (String[] t : titles)
			out.writeUTF(t[0]);
		put(16, b.toByteArray());
	}

	/** sprites.txt: one group a line: x y rows cols, then 6 values per frame. Entry 136. */
	static void sprites() throws IOException {
		List<String[]> list = lines("sprites.txt");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Only the group count is written; the values of all groups follow back to back with no
		// per-group length.
		out.writeShort(list.size());
		// Negative values go out in two's complement, so -1 becomes 0xFFFF.
		for (String[] l : list)
			for (String v : l)
				out.writeShort(Integer.parseInt(v) & 0xFFFF);
		put(136, b.toByteArray());
	}

	/** sounds.txt: id ticksPerNote note note ... -> a one-track MIDI file (format 0). */
	static void sounds() throws IOException {
		for (String[] l : lines("sounds.txt")) {
			// Length of every note in ticks, at the 96 ticks per quarter note set in the header.
			int len = Integer.parseInt(l[1]);
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			// Delta 0, then a program change on channel 0 to program 0.
			t.write(new byte[] { 0, (byte) 0xC0, 0 });
			for (int i = 2; i < l.length; i++) {
				int note = Integer.parseInt(l[i]);
				// Note on at delta 0 with velocity 96.
				t.write(new byte[] { 0, (byte) 0x90, (byte) note, 96 });
				// Note off after len ticks; the delta is a two-byte MIDI variable-length number,
				// the high 7 bits with the continuation bit and then the low 7 bits, covering
				// 0..16383; e.g. 192 gives 0x81 0x40.
				t.write(new byte[] { (byte) (0x80 | len >> 7), (byte) (len & 0x7F), (byte) 0x80, (byte) note, 0 });
			}
			// End-of-track meta event.
			t.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			// Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
			out.writeBytes("MThd");
			out.writeInt(6);
			out.writeShort(0);
			out.writeShort(1);
			out.writeShort(96);
			out.writeBytes("MTrk");
			out.writeInt(t.size());
			out.write(t.toByteArray());
			put(Integer.parseInt(l[0]), b.toByteArray());
		}
	}

	/** Level n is entry n+186; the attract map 1000 is 184, the tutorial 123/124 is 185/186. */
	static int levelEntry(int level) {
		// Level 5 maps to 191; 1000, 123 and 124 take 184..186 instead of 1186, 309 and 310; any
		// other level above 69 lands past entry 255 and put throws.
		return level == 1000 ? 184 : level == 123 ? 185 : level == 124 ? 186 : level + 186;
	}

	/**
	 * A level file (format in src/main/data/levels/README): header lines, "slot" lines, the map
	 * between "map" and "end" (one legend character a cell), then "rec kind | member | member".
	 */
	static void level(File f) throws IOException {
		List<String> src = Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII);
		java.util.Map<String, String> head = new java.util.HashMap<>();
		List<int[]> slots = new ArrayList<>();
		List<String> map = new ArrayList<>(), recs = new ArrayList<>();
		java.util.Map<Character, int[]> legend = new java.util.HashMap<>();
		// The legend is read again for each level; each character maps to three bytes, one per map
		// layer.
		for (String[] l : lines("legend.txt"))
			legend.put(l[0].charAt(0), new int[] { Integer.parseInt(l[1]), Integer.parseInt(l[2]), Integer.parseInt(l[3]) });
		// Inside a map block, lines are kept verbatim after trimming, so '#' rows are not taken as
		// comments; only "end" closes the block.
		boolean inMap = false;
		for (String line : src) {
			if (inMap) {
				if (line.trim().equals("end"))
					inMap = false;
				else
					map.add(line.trim());
				continue;
			}
			if (comment(line))
				continue;
			int sp = line.indexOf(' ');
			// A key with no value, such as "map", gets an empty value.
			String k = sp < 0 ? line.trim() : line.substring(0, sp), v = sp < 0 ? "" : line.substring(sp + 1).trim();
			// Any key other than map, slot and rec is a header field; a repeated key keeps its
			// last value.
			if (k.equals("map"))
				inMap = true;
			else if (k.equals("slot"))
				slots.add(Arrays.stream(v.split("\\s+")).mapToInt(Integer::parseInt).toArray());
			else if (k.equals("rec"))
				recs.add(v);
			else
				head.put(k, v);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Every header field used here must be present: a missing one gives null, which fails in
		// writeUTF or parseInt.
		out.writeUTF(head.get("name"));
		out.writeUTF(text(head.get("nick")));
		out.writeShort(Integer.parseInt(head.get("award")));
		out.writeShort(Integer.parseInt(head.get("bonus")));
		out.writeByte(Integer.parseInt(head.get("next")));
		out.writeByte(Integer.parseInt(head.get("required")));
		out.writeShort(Integer.parseInt(head.get("time")));
		// Each slot line's numbers go out as bytes, back to back, with no per-slot length.
		out.writeByte(slots.size());
		for (int[] s : slots)
			for (int v : s)
				out.writeByte(v);
		// Width comes from the first row and is checked against every row; a map with no rows
		// throws on get(0).
		int w = map.get(0).length(), h = map.size();
		out.writeByte(w);
		out.writeByte(h);
		// Three whole planes follow: layer 0 for all cells, then layer 1, then layer 2; e.g. the
		// row "#." writes #[0] .[0] #[1] .[1] #[2] .[2].
		for (int layer = 0; layer < 3; layer++)
			for (String row : map) {
				if (row.length() != w)
					throw new IllegalStateException(f + ": map rows differ in length");
				for (char c : row.toCharArray())
					out.writeByte(legend.get(c)[layer]);
			}
		out.writeByte(recs.size());
		for (String r : recs) {
			// Splitting on '|' means quoted text inside a member cannot contain '|'.
			String[] members = r.split("\\|");
			out.writeByte(Integer.parseInt(members[0].trim()));
			out.writeByte(members.length - 1);
			for (int m = 1; m < members.length; m++)
				member(out, members[m].trim());
		}
		// The entry id comes from the "level" header field, not from the file name.
		put(levelEntry(Integer.parseInt(head.get("level"))), b.toByteArray());
	}

	/** Numbers are written as bytes; "quoted text" as UTF. */
	static void member(DataOutputStream out, String s) throws IOException {
		// Reads left to right: spaces are skipped, a quote starts text that runs to the next
		// quote, and any other run up to a space is a number; e.g. 3 "Go\nnow" 7 writes byte 3,
		// UTF Go CR LF now, then byte 7.
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == ' ') {
				i++;
			} else if (c == '"') {
				int end = s.indexOf('"', i + 1);
				out.writeUTF(text(s.substring(i + 1, end)));
				i = end + 1;
			} else {
				int end = s.indexOf(' ', i);
				if (end < 0)
					end = s.length();
				out.writeByte(Integer.parseInt(s.substring(i, end)));
				i = end;
			}
		}
	}

	/**
	 * Packs entries in id order into chunks of at most CHUNK_LIMIT bytes; each chunk: u16 length,
	 * u8 key length, key, data XOR key. The index: u16 buffer size, u16 count, {u8 chunk, u16 offset,
	 * u16 size}.
	 */
	static void write(File outDir) throws IOException {
		outDir.mkdirs();
		// count is one past the highest used id, so empty ids at the end are left out of the index
		// while gaps below it stay in.
		int count = 0;
		for (int i = 0; i < entries.length; i++)
			if (entries[i] != null)
				count = i + 1;
		List<ByteArrayOutputStream> chunks = new ArrayList<>();
		int[][] index = new int[count][3];
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		chunks.add(chunk);
		for (int i = 0; i < count; i++) {
			// A missing entry takes an index slot of size zero at the current offset.
			byte[] e = entries[i] == null ? new byte[0] : entries[i];
			// A new chunk opens only when the current one already holds data and this entry would
			// take it past CHUNK_LIMIT; e.g. with 16000 bytes held, a 500-byte entry starts the
			// next chunk at offset 0.
			if (chunk.size() > 0 && chunk.size() + e.length > CHUNK_LIMIT)
				chunks.add(chunk = new ByteArrayOutputStream());
			// Index triple: chunk number, offset inside the unmasked chunk, and size.
			index[i] = new int[] { chunks.size() - 1, chunk.size(), e.length };
			chunk.write(e);
		}
		int bufSize = 0;
		for (int c = 0; c < chunks.size(); c++) {
			byte[] plain = chunks.get(c).toByteArray();
			if (plain.length > 65535)
				throw new IllegalStateException("chunk " + c + " too large");
			// bufSize is the largest chunk, so one buffer of that size can hold any chunk.
			bufSize = Math.max(bufSize, plain.length);
			// Chunks go to data.000, data.001 and so on; the index stores the chunk number in a
			// single byte.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(outDir, String.format("data.%03d", c))));
			out.writeShort(plain.length);
			out.writeByte(KEY.length);
			out.write(KEY);
			for (int n = 0; n < plain.length; n++)
				out.writeByte(plain[n] ^ KEY[n % KEY.length]);
			out.close();
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(outDir, "data.idx")));
		// Index header: largest chunk size, then the entry count.
		out.writeShort(bufSize);
		out.writeShort(count);
		for (int[] e : index) {
			out.writeByte(e[0]);
			out.writeShort(e[1]);
			out.writeShort(e[2]);
		}
		out.close();
	}
}
