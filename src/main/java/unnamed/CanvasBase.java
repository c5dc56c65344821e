package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas with latched keys (game action bits plus 0x2000 left soft, 0x4000 right soft
 * and 0x8000 for a digit, whose code is kept in pendingKey), pointer state and a paced frame loop.
 */
public class CanvasBase extends GameCanvas {
	public Graphics graphics;
	/** Frames per second; tick counters divided by it give seconds. */
	public int frameRate = 20;
	public int pendingKey;
	public int pointerX, pointerY;
	public boolean confirmPressed, backPressed;
	/** Set by the '0' key (mission info) and by the canvas being hidden (options); cleared with the keys. */
	public boolean hasInfo, menuLocked;
	private final Random random = new Random();
	private int keysHeld, keysLatched, keysSinceFrame, frameKeys;
	private boolean pointerDown, pointerTapped, pointerLifted, touched;
	private boolean frameTouching, framePressed, frameReleased;
	private boolean confirmLatch, backLatch;
	private boolean busy;
	private long frameStart, lateBy;
	private int skipped;

	protected CanvasBase() {
		// false keeps key events flowing, so keyPressed and keyReleased below are called.
		super(false);
	}

	public final void initialize() {
		setFullScreenMode(true);
		graphics = getGraphics();
		resetKeys();
	}

	/** Sets the frame rate: one frame every 1000/fps ms. */
	public final void setFrameRate(int fps) {
		frameRate = fps;
		frameStart = System.currentTimeMillis();
	}

	public final int randomInt(int n) {
		// >>> 1 clears the sign bit, so the result is 0..n-1. n must be positive, or the % throws.
		return (random.nextInt() >>> 1) % n;
	}

	public static String replace(String text, String tag, String value) {
		int at;
		while ((at = text.indexOf(tag)) >= 0)
			text = text.substring(0, at) + value + text.substring(at + tag.length());
		return text;
	}

	/**
	 * Soft keys -6 and -7 return only their own bit and never a game action bit.
	 */
	private int keyBit(int keyCode) {
		if (keyCode == -6)
			return 0x2000;
		if (keyCode == -7)
			return 0x4000;
		int bit = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 0x8000 : 0;
		try {
			// getGameAction can throw for codes it does not know; the key then has no action bit.
			int action = getGameAction(keyCode);
			if (action != 0)
				bit |= 1 << action;
		} catch (Exception e) {
		}
		return bit;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		if ((bit & 0x8000) != 0)
			pendingKey = keyCode;
		if ((bit & FIRE_PRESSED) != 0)
			confirmLatch = true;
		if (keyCode == -8 || keyCode == -11)
			backLatch = true;
		if (keyCode == KEY_NUM0)
			hasInfo = true;
		// Three copies with different lifetimes: held ends on release, latched on getKeyStates,
		// sinceFrame on beginFrame. A press released between two frames still shows in one frame.
		keysHeld |= bit;
		keysLatched |= bit;
		keysSinceFrame |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		keysHeld &= ~keyBit(keyCode);
	}

	protected synchronized void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDown = pointerTapped = touched = true;
	}

	protected synchronized void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	protected synchronized void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDown = false;
		pointerLifted = true;
	}

	/** Keys held now or pressed since the last call. */
	public synchronized int getKeyStates() {
		int keys = keysLatched;
		// Refilled from the held keys, so a key kept down keeps reporting.
		keysLatched = keysHeld;
		return keys;
	}

	/** Keys of the current frame (held at beginFrame or pressed since the frame before). */
	public final int getKeyBits() {
		return frameKeys;
	}

	public final boolean isKeyPressed(int mask) {
		return (frameKeys & mask) != 0;
	}

	/** Forgets every press so far; keys still held count again only when pressed anew. */
	public final synchronized void resetKeys() {
		keysHeld = keysLatched = keysSinceFrame = frameKeys = 0;
		pointerTapped = pointerLifted = touched = false;
		framePressed = frameReleased = frameTouching = false;
		confirmPressed = backPressed = confirmLatch = backLatch = false;
		hasInfo = menuLocked = false;
		pendingKey = 0;
	}

	/** True when the screen was touched since the last call. */
	public final synchronized boolean resetInputFlags() {
		boolean was = touched;
		touched = false;
		return was;
	}

	public final boolean isPointerHeld() {
		return frameTouching;
	}

	public final boolean isPointerPressed() {
		return framePressed;
	}

	public final boolean isTouchReleased() {
		return frameReleased;
	}

	/** Starts a frame: takes this frame's keys and pointer events. */
	public final synchronized void beginFrame() {
		frameStart = System.currentTimeMillis();
		// beginFrame holds the lock, so input arriving during a frame belongs to the next frame.
		frameKeys = keysHeld | keysSinceFrame;
		keysSinceFrame = 0;
		// A tap released before this frame started still counts as touching for one frame.
		frameTouching = pointerDown || pointerTapped;
		framePressed = pointerTapped;
		frameReleased = pointerLifted;
		pointerTapped = pointerLifted = false;
		confirmPressed = confirmLatch;
		backPressed = backLatch;
		confirmLatch = backLatch = false;
	}

	/** False while busy and on frames skipped to catch up after slow ones (at most 4 in a row). */
	public final boolean needsRedraw() {
		// Reads as busy || (lateBy > period && skipped < 4). At 20 fps the period is 50 ms, so a
		// frame that ended 80 ms late makes the next one skip its redraw.
		if (busy || lateBy > 1000 / frameRate && skipped < 4) {
			skipped++;
			return false;
		}
		skipped = 0;
		return true;
	}

	/** Ends a frame: waits for the rest of the frame period. */
	public final void endFrame() {
		// Measured from beginFrame, so the frame's own work counts against the period. frameRate
		// must not be 0.
		long wait = frameStart + 1000 / frameRate - System.currentTimeMillis();
		lateBy = wait < 0 ? -wait : 0;
		if (wait > 0)
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
	}

	/** Busy mode skips redraws; leaving it restarts the frame clock. */
	public final void setBusy(boolean busy) {
		this.busy = busy;
		// Restarting the clock keeps time spent busy or hidden from counting as lateness.
		frameStart = System.currentTimeMillis();
		lateBy = 0;
	}

	/** Resets translation and clip to the whole screen before a modal screen draws. */
	public final void prepare() {
		// translate adds to the current offset, so moving by minus the current offset brings it
		// back to 0.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	protected void hideNotify() {
		menuLocked = true;
		setBusy(true);
	}

	protected void showNotify() {
		setBusy(false);
	}
}
