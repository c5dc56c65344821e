package App;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.ArrayUtil;
import unnamed.BitmapFont;
import unnamed.Element;
import unnamed.ShopItem;

/**
 * Runs the real MIDlet App.MainApp in MicroEmulator inside the test JVM, set up as
 * org.microemu.app.Headless does (no window), on the 240x320 "large" device with in-memory
 * record stores and the system class loader, so tests see the game's statics.
 *
 * Use: Emu emu = new Emu(); emu.operator(); (optional: a stored operator choice)
 * emu.start(); emu.until("sound question", () -> emu.at("ChoiceDialog.show", "GameCanvas.run"));
 * emu.key(Emu.SOFT1); ... then assert on MainApp/GameCanvas.instance fields or records
 * (RecordStoreUtil). at(...) matches the game thread's stack, innermost call first.
 * The game keeps its state in statics: surefire runs each test class in a fresh JVM, so put one
 * start per test class.
 */
public final class Emu {
	public static final int UP = -1, DOWN = -2, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	/** The URL last passed to platformRequest; set failLinks to make platformRequest fail. */
	public String link;
	public boolean failLinks;
	/** The MIDlet descriptor the game sees. */
	public final Properties descriptor = new Properties();
	private final Common common;

	public interface Check {
		boolean ok() throws Exception;
	}

	public Emu() throws Exception {
		// Same default as AboutTest reads, so the version it looks for is the one shown.
		descriptor.setProperty("MIDlet-Version", System.getProperty("midlet.version", "1.0.0"));
		descriptor.setProperty("MIDlet-Info-URL", "http://localhost/game");
		common = new Common(new EmulatorContext() {
			private final NoUiDisplayComponent component = new NoUiDisplayComponent();
			private final J2SEInputMethod input = new J2SEInputMethod();
			private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
			private final J2SEFontManager fonts = new J2SEFontManager();

			public org.microemu.DisplayComponent getDisplayComponent() { return component; }
			public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
			public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display; }
			public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				// Resources load from the MIDlet's own class, as the jar would supply them.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				link = url;
				// Throwing here lets a test see the game handle a failed platformRequest.
				if (failLinks)
					throw new RuntimeException("no browser");
				return true;
			}
		}) {
			public String getAppProperty(String key) {
				return descriptor.getProperty(key);
			}
		};
		// With the system class loader, tests and game share one copy of each class and its
		// statics. Record stores live in memory only.
		common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"App.MainApp")), new DeviceEntry("Large device", null,
				"org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
	}

	/** Stores an operator choice (record T2059.INFRARED) with one item of each type 0..4. */
	public void operator() throws Exception {
		Element table = new Element();
		table.name = "Test operator";
		table.description = "";
		table.items = new ShopItem[5];
		for (int i = 0; i < 5; ++i)
			table.items[i] = new ShopItem((byte) i, "100" + i, i + " EUR", "K" + i, 100 * (i + 1), (byte) 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		table.write(new DataOutputStream(bytes), new ArrayUtil(new byte[0], ""));
		RecordStoreUtil.write("T2059.INFRARED", bytes);
	}

	public void start() {
		common.initMIDlet(true);
	}

	/** Starts with a stored operator choice, answers the sound question and waits for the menu. */
	public void startToMenu(int soundKey) throws Exception {
		operator();
		start();
		until("sound question", () -> at("ChoiceDialog.show", "GameCanvas.run"));
		key(soundKey);
		until("press a key", () -> at("GameCanvas.waitForKeyRelease", "GameCanvas.run"));
		key(FIRE);
		until("main menu", this::inMenu);
	}

	/** In the main menu, no dialog open. */
	public boolean inMenu() {
		return at("ProfileMenu.runLoop") && !at("ChoiceDialog.show") && !at("AlertDialog.show");
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MainApp.midlet).getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Presses and releases a key, after giving a screen just entered time to take keys. */
	public void key(int code) throws InterruptedException {
		// The pauses let a screen just entered start reading keys and see the press before the
		// release.
		Thread.sleep(200);
		display().keyPressed(code);
		Thread.sleep(150);
		display().keyReleased(code);
		Thread.sleep(150);
	}

	public void tap(int x, int y) throws InterruptedException {
		Thread.sleep(200);
		display().pointerPressed(x, y);
		Thread.sleep(150);
		display().pointerReleased(x, y);
		Thread.sleep(150);
	}

	/** Waits up to 20 s for the check. */
	public void until(String what, Check check) throws Exception {
		// Polls every 50 ms. On timeout it reports where the game thread is and any alert text.
		for (long end = System.currentTimeMillis() + 20000; !check.ok(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; game thread at " + stack()
						+ (current() instanceof Alert ? "; screen: " + ((Alert) current()).getString() : ""));
	}

	/** True when the game thread is inside these calls (Class.method, innermost first). */
	public boolean at(String... calls) {
		String s = stack();
		int from = 0;
		// Each call is searched after the previous match, and stack text lists innermost frames
		// first, so calls must be given innermost first.
		for (String call : calls)
			if ((from = s.indexOf("App." + call + "(", from)) < 0)
				return false;
		return true;
	}

	private static String stack() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			String s = Arrays.toString(e.getValue());
			// The game thread is the one running GameCanvas.run.
			if (s.contains("App.GameCanvas.run("))
				return s;
		}
		return "(no game thread)";
	}

	/** The picture on screen, 240x320 RGB. */
	public static int[] screen() {
		// 240x320 is the large device's screen.
		Image image = Image.createImage(240, 320);
		display().paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** The text the font last wrapped (a dialog's text or message). */
	public static String wrapped(BitmapFont font) throws Exception {
		Field text = BitmapFont.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(font);
	}

	/** True once the MIDlet has ended (the emulator went back to its launcher). */
	public static boolean ended() {
		return MainApp.main == null && !(MIDletBridge.getCurrentMIDlet() instanceof MainApp);
	}
}
