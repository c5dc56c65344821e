package App;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;

/**
 * A modal list drawn on the canvas: a text, up to `rows` visible options (-1 as many as fit, 0
 * none) and soft keys that pick the options leftOption and rightOption (-1: the left soft key
 * takes the highlighted option, the right one does nothing). show() returns the index chosen, or
 * -1 at once when there are no options.
 */
public final class ChoiceDialog {
	private final GameCanvas game = GameCanvas.instance;
	private String text;
	private String[] options;
	public int selected;
	private final boolean wrap, dim;
	private final int rows, leftOption, rightOption;
	private int top, frameX = 10, frameY, frameWidth = 220, frameHeight, textLines, visible, barHeight;

	public ChoiceDialog(String text, String[] options, int initial, boolean wrap, int rows,
			int leftOption, int rightOption, boolean dim) {
		this.text = text;
		this.options = options;
		this.selected = initial;
		this.wrap = wrap;
		this.rows = rows;
		this.leftOption = leftOption;
		this.rightOption = rightOption;
		this.dim = dim;
	}

	/** log: a DebugLog to record the text in; background: painted behind the dialog each frame. */
	public final int show(Object log, Callback background) {
		// Logs only when log is a DebugLog.
		if (log instanceof DebugLog)
			DebugLog.log(text);
		BitmapFont font = game.menuTextRenderer;
		int lh = font.lineHeight();
		int count = options == null ? 0 : options.length;
		// Negative rows, or rows above the option count, show every option. With null options none
		// are shown.
		visible = rows < 0 || rows > count ? count : rows;
		// The bar exists only when a soft key picks an option.
		barHeight = leftOption >= 0 || rightOption >= 0 ? lh + 6 : 0;
		font.wrap(text, -1, -1, frameWidth - 2 * game.bricksCellWidth - 8, false);
		// 310 px less the bar, two brick borders and 8 px padding.
		int room = 310 - barHeight - 2 * game.bricksHeight - 8;
		// Drops option rows until one text line fits beside them, but never below one row.
		while (visible > 1 && visible * lh + lh / 2 > room - lh)
			--visible;
		textLines = font.lineCount;
		// Text lines that do not fit are cut off, not scrolled.
		if (textLines * lh + (visible > 0 ? visible * lh + lh / 2 : 0) > room)
			textLines = (room - (visible > 0 ? visible * lh + lh / 2 : 0)) / lh;
		frameHeight = 2 * game.bricksHeight + 8 + textLines * lh + (visible > 0 ? visible * lh + lh / 2 : 0);
		frameY = (320 - barHeight - frameHeight) / 2;
		// With a background, paint dims after each repaint instead.
		if (dim && background == null)
			dim(game.graphics);
		paint(background);
		// With no options the dialog is drawn once and returns without waiting for a key.
		if (options == null)
			return -1;
		game.resetKeys();
		// -2 means nothing chosen yet.
		int last = 0, result = -2;
		while (result == -2) {
			game.beginFrame();
			int keys = game.getKeyBits();
			int fresh = keys & ~last;
			last = keys;
			if (game.isPointerPressed())
				fresh |= pointerKeys();
			// FIRE needs shown rows and a selection. The left soft key gives leftOption, or the
			// highlighted row when leftOption is -1. The right soft key needs rightOption of 0 or
			// more.
			if ((fresh & GameCanvas.UP_PRESSED) != 0)
				move(-1);
			else if ((fresh & GameCanvas.DOWN_PRESSED) != 0)
				move(1);
			else if ((fresh & GameCanvas.FIRE_PRESSED) != 0 && visible > 0 && selected >= 0)
				result = selected;
			else if ((fresh & 0x2000) != 0 && (leftOption >= 0 || selected >= 0))
				result = leftOption >= 0 ? leftOption : selected;
			else if ((fresh & 0x4000) != 0 && rightOption >= 0)
				result = rightOption;
			if (game.needsRedraw())
				paint(background);
			game.endFrame();
		}
		return result;
	}

	/** A tap on a row picks it; a tap on a soft button counts as that soft key. */
	private int pointerKeys() {
		int x = game.pointerX, y = game.pointerY;
		if (barHeight > 0 && y >= 320 - barHeight)
			return x < 120 ? 0x2000 : 0x4000;
		int lh = game.menuTextRenderer.lineHeight();
		// Must match paint: the border, 4 px, the text lines, then a half-line gap.
		int rowY = frameY + game.bricksHeight + 4 + textLines * lh + lh / 2;
		if (x >= frameX && x < frameX + frameWidth && y >= rowY && y < rowY + visible * lh) {
			// The tap also acts as FIRE, so it picks the row in the same frame.
			selected = top + (y - rowY) / lh;
			return GameCanvas.FIRE_PRESSED;
		}
		return 0;
	}

	private void move(int step) {
		int count = options.length;
		// From no selection (-1), either direction lands on 0.
		selected = selected < 0 ? 0 : selected + step;
		if (selected < 0)
			selected = wrap ? count - 1 : 0;
		if (selected >= count)
			selected = wrap ? 0 : count - 1;
		// Scrolls the window to keep the selection in view. With visible 4 and selected 6, top
		// becomes 3.
		if (selected < top)
			top = selected;
		if (selected >= top + visible)
			top = selected - visible + 1;
	}

	private void paint(Callback background) {
		Graphics g = game.graphics;
		BitmapFont font = game.menuTextRenderer;
		int lh = font.lineHeight();
		if (background != null) {
			background.paintBackground(this);
			if (dim)
				dim(g);
		}
		ProfileMenu.drawBricksFrame(frameX, frameY, frameWidth, frameHeight);
		font.wrap(text, -1, -1, frameWidth - 2 * game.bricksCellWidth - 8, false);
		int y = frameY + game.bricksHeight + 4;
		// Each text line is centred on the 240 px screen.
		for (int i = 0; i < textLines; ++i, y += lh)
			font.drawLine(g, (240 - font.lineWidth(i)) / 2, y, i);
		y += lh / 2;
		for (int i = top; i < top + visible; ++i, y += lh) {
			// The highlight strip goes behind the selected row.
			if (i == selected)
				game.drawScrollingRow(frameX + game.bricksCellWidth, y, frameWidth - 2 * game.bricksCellWidth, lh, 0, 0, 200);
			font.drawString(g, (240 - font.stringWidth(options[i], -1, -1)) / 2, y, options[i], -1, -1);
		}
		if (leftOption >= 0)
			drawButton(game, g, 0, 320 - barHeight, 120, barHeight, font, options[leftOption]);
		// ResearchScreen's notice 223 has one option and right soft index 1: no label to show
		if (rightOption >= 0 && rightOption < options.length)
			drawButton(game, g, 120, 320 - barHeight, 120, barHeight, font, options[rightOption]);
		g.setClip(0, 0, 240, 320);
		game.flushGraphics();
	}

	public final void close() {
		options = null;
		text = null;
		game.resetKeys();
	}

	/** Darkens the picture on screen by blacking out every other line. */
	static void dim(Graphics g) {
		// Blackens rows 0, 2, ..., 318.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		for (int y = 0; y < 320; y += 2)
			g.drawLine(0, y, 239, y);
	}

	public static void drawFrame(GameCanvas game, Graphics g, int x, int y, int w, int h) {
		ListMenu.drawFrame(game, g, x, y, w, h);
	}

	/** A bar of the highlight strip with the label centred on it. */
	public static void drawButton(GameCanvas game, Graphics g, int x, int y, int w, int h, BitmapFont font, String label) {
		// Clipped so the strip stays inside the button.
		g.setClip(x, y, w, h);
		g.setColor(0);
		g.fillRect(x, y, w, h);
		game.drawScrollingRow(x, y, w, h, 0, 0, 200);
		if (label != null)
			font.drawString(g, x + (w - font.stringWidth(label, -1, -1)) / 2, y + (h - font.lineHeight()) / 2, label, -1, -1);
		g.setClip(0, 0, 240, 320);
	}
}
