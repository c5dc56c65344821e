/*
 * Runs its own frame loop until a key bit in its result mask arrives. show sizes a bricks frame to
 * the wrapped message; each frame then reads keys, scrolls one line on UP or DOWN, and repaints
 * only when something changed and the canvas asks for a redraw. close drops the texts and clears
 * keys.
 */
package App;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;

/**
 * A modal message on the canvas with a title and optional soft-key labels. UP/DOWN scroll a long
 * text; FIRE or a soft key closes it, and show() returns those key bits (0x2000 = accepted).
 */
public final class AlertDialog {
	private final GameCanvas game = GameCanvas.instance;
	private String title, message, leftLabel, rightLabel;

	public AlertDialog(String title, String message) {
		this(title, message, null, null);
	}

	public AlertDialog(String title, String message, String leftLabel, String rightLabel) {
		this.title = title;
		this.message = message;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
	}

	/** Dims the picture behind the dialog. */
	public final void prepare() {
		ChoiceDialog.dim(game.graphics);
	}

	public final int show() {
		BitmapFont font = game.scrollTextRenderer;
		int lh = font.lineHeight();
		int barHeight = leftLabel != null || rightLabel != null ? game.menuTextRenderer.lineHeight() + 6 : 0;
		int textTop = 20 + game.bricksHeight + game.menuTextRenderer.lineHeight() + 4;
		// Visible lines fit between the text top and the soft bar on the 320-pixel screen, and are
		// capped at the message's line count.
		int shown = (300 - barHeight - game.bricksHeight - 4 - textTop) / lh;
		font.wrap(message, -1, -1, 220 - 2 * game.bricksCellWidth - 8, false);
		if (shown > font.lineCount)
			shown = font.lineCount;
		int height = textTop - 20 + shown * lh + 4 + game.bricksHeight;
		int y = (320 - barHeight - height) / 2;
		game.resetKeys();
		int last = 0, result = 0, first = 0;
		boolean redraw = true;
		while (result == 0) {
			game.beginFrame();
			int keys = game.getKeyBits();
			// Only keys newly pressed since the last frame count, so holding UP scrolls just one
			// line.
			int fresh = keys & ~last;
			last = keys;
			// With a bar, a tap on it gives 0x2000 on the left half and 0x4000 on the right, and a
			// tap above it does nothing; without a bar, any tap counts as FIRE.
			if (game.isPointerPressed())
				fresh |= barHeight > 0 && game.pointerY >= 320 - barHeight ? game.pointerX < 120 ? 0x2000 : 0x4000
						: barHeight == 0 ? GameCanvas.FIRE_PRESSED : 0;
			if ((fresh & GameCanvas.UP_PRESSED) != 0 && first > 0) {
				--first;
				redraw = true;
			} else if ((fresh & GameCanvas.DOWN_PRESSED) != 0 && first + shown < font.lineCount) {
				++first;
				redraw = true;
			}
			result = fresh & 0x6100;
			if (redraw && game.needsRedraw()) {
				redraw = false;
				Graphics g = game.graphics;
				ProfileMenu.drawBricksFrame(10, y, 220, height);
				BitmapFont titleFont = game.menuTextRenderer;
				titleFont.drawString(g, (240 - titleFont.stringWidth(title, -1, -1)) / 2, y + game.bricksHeight + 2, title, -1, -1);
				// Wraps the message again before drawing, so the font's lines are this message's
				// lines.
				font.wrap(message, -1, -1, 220 - 2 * game.bricksCellWidth - 8, false);
				for (int i = 0; i < shown; ++i)
					font.drawLine(g, 14 + game.bricksCellWidth, y + textTop - 20 + i * lh, first + i);
				if (leftLabel != null)
					ChoiceDialog.drawButton(game, g, 0, 320 - barHeight, 120, barHeight, titleFont, leftLabel);
				if (rightLabel != null)
					ChoiceDialog.drawButton(game, g, 120, 320 - barHeight, 120, barHeight, titleFont, rightLabel);
				g.setClip(0, 0, 240, 320);
				game.flushGraphics();
			}
			game.endFrame();
		}
		return result;
	}

	public final void close() {
		title = message = null;
		game.resetKeys();
	}
}
