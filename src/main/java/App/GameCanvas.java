/*
 * Acts as the game's hub object: the constructor seeds persistent records, reads configuration
 * resources, allocates the shared sprite buffers and starts the sound player, and run, executed on
 * its own thread, then loads images, fonts, the text table and tuning values from the chunk
 * archive before handing control to the profile menu and game world loop. Other classes read the
 * public image fields and their precomputed cell sizes through the static instance. Helper methods
 * draw digit strips, animated rows and blinking or scrolling text on a 240 by 320 screen, and run
 * the dialogs that pick a shop table and submit a high score by SMS. Three checksum bytes are
 * mixed from keyBytes by the accessors and by sendMessage. When run leaves its menu loop,
 * releaseResources nulls what was loaded and the midlet is destroyed; any throwable in run instead
 * becomes an error alert whose dismiss command destroys the midlet.
 */
package App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.TextMessage;

import unnamed.ArrayUtil;
import unnamed.BitmapFont;
import unnamed.CanvasBase;
import unnamed.ChunkArchive;
import unnamed.Element;
import unnamed.EntryTable;
import unnamed.PropertyMap;
import unnamed.ShopItem;
import unnamed.SoundPlayer;
import unnamed.SpriteSheet;
import unnamed.StringTable;

public final class GameCanvas extends CanvasBase implements Runnable,
		CommandListener {
	/**
	 * Assigned in the constructor before initialize is called, so code reached from then on can
	 * find the canvas through this field.
	 */
	public static GameCanvas instance;
	private SoundPlayer soundPlayer;
	/**
	 * Starts true; run clears it only when activation is not required or when the stored
	 * activation record checks out, and any failure while reading that record sets it back to
	 * true.
	 */
	public static boolean demoMode = true;
	/**
	 * The archive named "data", opened in the constructor; every loadImage and readEntry index in
	 * this class refers to one of its entries, and releaseResources releases and nulls it.
	 */
	public static ChunkArchive imageBank;
	public StringTable textTable;
	/**
	 * Reset to 0 by run after the menu result 1 has run the game world from slot 0.
	 */
	public static int gameMode = 0;
	public static Image tileSheet;
	/**
	 * Number of 24-pixel tile columns in tileSheet, found by integer division of the sheet width,
	 * so a partial column at the right edge is ignored.
	 */
	private static int tileCols;
	/**
	 * Number of 24-pixel tile rows in tileSheet, found the same way from the sheet height.
	 */
	private static int tileRows;
	public static int tileCount;
	/**
	 * Two ints per tile, row-major: entry 2i is the tile's x and 2i+1 its y inside tileSheet, in
	 * pixels.
	 */
	public static int[] tileCoords;
	/**
	 * The five sprite arrays are allocated with 10000 entries each in the constructor, are static
	 * so every class shares one copy, and are nulled by releaseResources; entries at the same
	 * index belong together.
	 */
	public static short[] spriteX;
	public static short[] spriteY;
	public static short[] spriteFrame;
	public static short[] spriteType;
	public static byte[] spriteState;
	public static Image damageImage;
	public static Image fontImage;
	/**
	 * Width of one of the five equal cells in fontImage.
	 */
	public int fontCharWidth;
	/**
	 * Both cursor coordinates are reset to 0 once the font image has been loaded in run.
	 */
	public int cursorX;
	public int cursorY;
	public Image panelImage;
	public Image barImage;
	public Image iconsImage;
	public Image powerImage;
	public Image bonusImage;
	public Image bubbleImage;
	public Image keysImage;
	public Image arrowImage;
	public Image digitImage;
	public Image pipeImage;
	public Image numberImage;
	public Image lifeImage;
	public Image gemImage;
	public Image coinImage;
	public Image mushroomImage;
	public Image starImage;
	public Image bombImage;
	public Image shieldImage;
	public Image cloudImage;
	public Image ropeImage;
	public Image ballImage;
	public Image wallImage;
	public Image spikeImage;
	public Image tailImage;
	public Image flagImage;
	public Image doorImage;
	public Image rockImage;
	public Image waterImage;
	public Image leafImage;
	public Image ringImage;
	public Image fireImage;
	public Image iceImage;
	public Image sparkImage;
	public Image reactorImage;
	public Image gridImage;
	public Image pointerImage;
	public Image ledgeImage;
	public int panelWidth;
	public int panelHeight;
	public int barWidth;
	public int barHeight;
	public int iconsCellWidth;
	public int iconsHeight;
	public int powerWidth;
	public int powerHeight;
	public int bonusWidth;
	public int bonusHeight;
	public int bubbleWidth;
	public int bubbleHeight;
	public int keysCellWidth;
	public int keysHeight;
	public int arrowWidth;
	public int arrowHeight;
	public int digitCellWidth;
	public int digitHeight;
	public int pipeWidth;
	/**
	 * The pipe image holds three cells stacked vertically, so this is a third of its height.
	 */
	public int pipeCellHeight;
	/**
	 * The number image is a grid of 16 columns by 3 rows; the half sizes below are kept for
	 * centring a cell on a point.
	 */
	public int numberCellWidth;
	public int numberCellHeight;
	public int numberHalfWidth;
	public int numberHalfHeight;
	public int lifeWidth;
	public int lifeHeight;
	public int gemCellWidth;
	public int gemHeight;
	public int coinWidth;
	public int coinHeight;
	public int mushroomCellWidth;
	public int mushroomHeight;
	public int starWidth;
	public int starHeight;
	public int bombCellWidth;
	public int bombHeight;
	public int shieldWidth;
	public int shieldHeight;
	/**
	 * The cloud image is a grid of 3 columns by 8 rows.
	 */
	public int cloudCellWidth;
	public int cloudCellHeight;
	public int ropeCellWidth;
	public int ropeHeight;
	public int ballWidth;
	public int ballHeight;
	public int wallCellWidth;
	public int wallHeight;
	public int spikeCellWidth;
	public int spikeHeight;
	public int tailWidth;
	public int tailHeight;
	public int flagWidth;
	public int flagHeight;
	public int doorCellWidth;
	public int doorCellHeight;
	public int rockCellWidth;
	public int rockCellHeight;
	public int waterCellWidth;
	public int waterHeight;
	public int leafWidth;
	public int leafHeight;
	public int fireWidth;
	public int fireHeight;
	public int iceWidth;
	public int iceHeight;
	public int sparkCellWidth;
	public int sparkCellHeight;
	public int gridCellWidth;
	public int gridHeight;
	public int pointerCellWidth;
	public int pointerHeight;
	/**
	 * Four images loaded from entries 127 to 130, each a strip of five equal cells whose width and
	 * height are kept per index in hpCellWidths and hpHeights.
	 */
	public Image[] hpFrames;
	/**
	 * Four images loaded from entries 123 to 126, each a strip of five cells, sized per index in
	 * shotCellWidths and shotHeights.
	 */
	public Image[] shotFrames;
	public int[] hpCellWidths;
	public int[] hpHeights;
	public int[] shotCellWidths;
	public int[] shotHeights;
	/**
	 * Three strips whose entry numbers come from GameTables.waypointDeltas and whose cell widths
	 * are divided by the matching GameTables.counts value.
	 */
	Image[] bulletFrames;
	int[] bulletCellWidths;
	int[] bulletHeights;
	/**
	 * Four enemy images from entries 95 to 98 and four alternates from 99 to 102; full and half
	 * sizes are precomputed per index so a sprite can be drawn centred on its position without
	 * dividing each frame.
	 */
	Image[] enemyFrames;
	Image[] enemyAltFrames;
	int[] enemyWidths;
	int[] enemyHeights;
	int[] enemyHalfWidths;
	int[] enemyHalfHeights;
	int[] enemyAltWidths;
	int[] enemyAltHeights;
	int[] enemyAltHalfWidths;
	int[] enemyAltHalfHeights;
	/**
	 * A strip of three cells from entry 103; bossFaceImage, from entry 104, is a strip of nine
	 * cells.
	 */
	Image bossImage;
	Image bossFaceImage;
	int bossCellWidth;
	int bossHeight;
	int bossHalfWidth;
	int bossHalfHeight;
	int bossFaceCellWidth;
	int bossFaceHeight;
	int bossFaceHalfWidth;
	int bossFaceHalfHeight;
	/**
	 * Built from entries 137 and 136; releaseResources clears its sheet, frames and group
	 * coordinate arrays before dropping it.
	 */
	public SpriteSheet parallaxLayers;
	/**
	 * Backdrop drawn by drawIcon, with a glyph from scoreDigitsImage centred inside it.
	 */
	private Image dimImage;
	public Image frameImage;
	public Image bonusIconImage;
	public Image lifeIconImage;
	public Image menuImage;
	public Image cursorImage;
	public Image bannerImage;
	public Image hintImage;
	public Image heartImage;
	public Image coinsImage;
	public Image keyImage;
	public Image bootImage;
	public Image hatImage;
	public Image shadowImage;
	public Image skyImage;
	public Image groundImage;
	public Image trophyImage;
	public Image buttonImage;
	public Image headImage;
	public Image faceImage;
	public Image logoImage;
	public Image titleImage;
	public Image scoreImage;
	public Image timerImage;
	public Image shotImage;
	public Image hillImage;
	public Image bricksImage;
	public int dimWidth;
	public int dimHeight;
	public int bonusIconWidth;
	public int bonusIconHeight;
	/**
	 * Offsets of the form (24 - size) / 2 centre an image inside a 24-pixel cell; a 16-pixel-wide
	 * icon gives an offset of 4, and an image wider than 24 gives a negative offset.
	 */
	public int bonusIconOffsetX;
	public int bonusIconOffsetY;
	public int lifeIconWidth;
	public int lifeIconHeight;
	public int lifeIconOffsetX;
	public int lifeIconOffsetY;
	public int menuWidth;
	public int cursorWidth;
	public int bannerWidth;
	public int bannerHeight;
	public int heartWidth;
	public int heartHeight;
	public int coinsWidth;
	public int coinsHeight;
	public int keyWidth;
	public int keyHeight;
	public int bootWidth;
	public int bootHeight;
	public int hatWidth;
	public int hatHeight;
	public int shadowWidth;
	public int shadowHeight;
	public int skyWidth;
	public int skyHeight;
	public int groundHeight;
	public int trophyWidth;
	public int trophyHeight;
	public int buttonWidth;
	public int buttonHeight;
	public int headWidth;
	public int headHeight;
	public int headOffsetX;
	public int headOffsetY;
	public int faceWidth;
	public int faceHeight;
	public int faceOffsetX;
	public int faceOffsetY;
	public int logoWidth;
	public int logoHeight;
	public int titleWidth;
	public int titleHeight;
	public int scoreWidth;
	public int scoreHeight;
	public int timerHeight;
	public int timerWidth;
	/**
	 * One fifth of shotImage's width; drawScrollingRow shows cells 0 to 4 of that strip.
	 */
	public int shotCellWidth;
	public int hillWidth;
	/**
	 * One fifth of bricksImage's width; drawTiledBackground always shows cell 4.
	 */
	public int bricksCellWidth;
	public int bricksHeight;
	/**
	 * Three fonts: the menu font allows up to 250 wrapped lines, the small font 10 lines, and the
	 * scroll font 250 lines; the last two use a spacing of -1.
	 */
	BitmapFont menuTextRenderer;
	BitmapFont smallTextRenderer;
	BitmapFont scrollTextRenderer;
	/**
	 * A strip of 21 equal glyph cells: drawNumber draws decimal digits from cells 0 to 9 and the
	 * minus sign from cell 16, drawNumberAt places cell 10 between its two numbers, and drawIcon
	 * accepts any cell from 0 to 20.
	 */
	private Image scoreDigitsImage;
	public Image fuseImage;
	public Image capImage;
	public Image boltImage;
	public Image gearImage;
	public Image orbImage;
	public Image crateImage;
	public Image spinnerImage;
	public Image blockImage;
	public Image wheelImage;
	private Image hudSheetImage;
	public Image knobImage;
	public Image tokenImage;
	public Image scrollImage;
	public Image progressImage;
	public Image flameImage;
	public Image[] markerImages;
	public Image[] sparkleFrames;
	private int scoreDigitWidth;
	private int scoreDigitHeight;
	public int fuseCellWidth;
	public int fuseHeight;
	public int capWidth;
	public int capHeight;
	public int boltWidth;
	public int boltHeight;
	public int gearWidth;
	public int gearHeight;
	public int crateWidth;
	public int crateHeight;
	public int spinnerWidth;
	public int spinnerHeight;
	public int blockWidth;
	public int blockHeight;
	public int wheelCellWidth;
	public int wheelHeight;
	private int hudSheetWidth;
	/**
	 * Half the height of the HUD sheet, which is treated as two rows stacked vertically.
	 */
	private int hudSheetHalfHeight;
	public int knobWidth;
	public int knobHeight;
	public int knobOffsetX;
	public int knobOffsetY;
	public int tokenWidth;
	public int tokenHeight;
	public int tokenOffsetX;
	public int tokenOffsetY;
	public int scrollWidth;
	public int scrollHeight;
	public int progressCellWidth;
	public int progressHeight;
	public int progressHalfWidth;
	public int progressHalfHeight;
	public int[] markerWidths;
	public int[] markerHeights;
	public int[] markerOffsetX;
	public int[] markerOffsetY;
	public Image panelBgImage;
	public Image waveImage;
	public Image radarImage;
	public Image compassImage;
	public Image rangeImage;
	public Image meterImage;
	public Image dialImage;
	public Image gaugeImage;
	public Image dotImage;
	public Image mapImage;
	public Image glowImage;
	public Image overlayImage;
	public Image[] starFrames;
	public Image[] mineFrames;
	public Image[] touchIcons;
	public int[] touchIconWidths;
	public int[] touchIconHeights;
	/**
	 * Built in run from entry 16; run then fills its tile image slots 12 to 21 from entries 17 to
	 * 26 and slots 28 to 42 from entries 27 to 41.
	 */
	public LevelData levelData;
	/**
	 * Created in run with this canvas as its owner; releaseResources detaches the owner, marks its
	 * stats cursor stopped and nulls its arrays.
	 */
	public PlayerStats gameRenderer;
	/**
	 * This and the tuning fields that follow, through startAmmo, are filled in run by keyed reads
	 * from the property map built from entry 15.
	 */
	public int initialTimer;
	public int maxLives;
	public int speedLimit;
	public int playerLives;
	public short[] startDelays;
	public short[] accelLimits;
	public short[][] laneSpeeds;
	public byte[] rateTable;
	public byte[] angleTable;
	public byte[] timeTable;
	public byte[] gapTable;
	public byte[] flagTable;
	public byte[][] weightTable;
	public int[] colorTable;
	public int[] bonusValues;
	public byte maxHealth;
	public byte damage;
	public byte fireRate;
	public byte moveSpeed;
	public byte jumpPower;
	public byte armorValue;
	public byte reloadTime;
	public byte stunTime;
	public byte turnRate;
	public byte dashSpeed;
	public byte spawnWeight;
	public byte spawnRange;
	public byte lootRate;
	public byte hitbox;
	public byte hitboxOffset;
	public byte aimAngle;
	public byte bounceFactor;
	public byte fadeRate;
	public byte glowSize;
	public byte pulseRate;
	public byte tiltLimit;
	public byte trailLength;
	public byte ghostAlpha;
	public byte swayAmount;
	public byte bobAmount;
	public byte recoilAmount;
	public byte shakeAmount;
	public byte blinkRate;
	public byte zoomLevel;
	public int maxCombo;
	public int spawnInterval;
	public int mushroomSpawnRate;
	public int jumpHeight;
	public int fallSpeed;
	public int scrollSpeedLimit;
	public int enemyCount;
	public int shotCooldown;
	public int enemyHp;
	public int bossHp;
	public int hitStunFrames;
	public int powerupDuration;
	public int ammoMax;
	public int dropChance;
	public int gravity;
	public int startLevel;
	public int stepSize;
	public int stepDelay;
	public int cameraLag;
	public int fuseTimer;
	public int fuseRange;
	public int bubbleSize;
	public int bubbleLimit;
	public int ladderSpeed;
	public int ropeSpeed;
	public int ropeLength;
	public int hatChance;
	public int coinValue;
	public int bootSpeed;
	public int wheelCount;
	public int wheelSpeed;
	public int dropDelay;
	public int crateCount;
	public int spinnerSpeed;
	public int blockSize;
	public int timerLimit;
	public int maxPoints;
	public int ammoStart;
	public int bonusTimeLimit;
	public int startAmmo;
	/**
	 * Created in the constructor; its names and resourceVersion are filled from resources before
	 * loadDefaults is called, and run and loadInfraredData later read its activation flag, item
	 * codes, sums and URL.
	 */
	public AppConfig appConfig;
	/**
	 * resetInput sets checksumA and checksumB from keyBytes[32] and keyBytes[33]; checksumA then
	 * grows by keyBytes[35] on each getPlatform or getMessageText call and checksumB by
	 * keyBytes[36] on each getTextMessage call.
	 */
	byte checksumA;
	byte checksumB;
	/**
	 * Set by sendMessage to keyBytes[37] XOR the send result, and reset to 0 by resetInput.
	 */
	byte checksumC;
	/**
	 * Only indices 32 to 37 of these 39 bytes are read by this class.
	 */
	byte[] keyBytes = new byte[39];
	/**
	 * The message body built by sendMessage and returned by getMessageText.
	 */
	private String lastSmsText;
	public TextMessage incomingSms;
	/**
	 * sendMessage reads the first six entries as characters that precede the phone number in the
	 * SMS address.
	 */
	private byte[] nameBytes = {};
	/**
	 * Indexed by sendMessage's index argument and appended right after the shop item's keyword;
	 * index 5 is also the case that adds the encoded score packet.
	 */
	private String[] smsPrefixes;
	/**
	 * The shop table chosen by loadInfraredData; when it stays null, run skips the menu loop and
	 * goes straight to releasing resources.
	 */
	Element menuTable;
	/**
	 * Set true before the name prompt is shown; enterHighScore then polls every 100 ms until it
	 * turns false.
	 */
	boolean waitingForName;
	/**
	 * Cleared at the start of enterHighScore, so it is non-null only when a name was entered
	 * during that call; only then is the name saved after a successful send.
	 */
	String highScoreName;
	private NameListener nameListener;
	/**
	 * Defaults to 10; drawMemoryDebug draws nothing unless this is 0 or less.
	 */
	public int debugLevel;
	/**
	 * Scroll text state set by setScrollText: box width, text height, wrap width, blink counter
	 * and the text itself, consumed by drawScrollText.
	 */
	private int scrollAreaX;
	private int scrollTextHeight;
	private int scrollTextWidth;
	private int scrollFrame;
	private String scrollText;
	public boolean pointerHeld;
	public boolean gameRunning;
	public boolean showingHint;
	public boolean exitRequested;
	public Guard guard = new Guard();
	/**
	 * Started near the end of run's loading and joined by releaseResources.
	 */
	private Thread loaderThread;
	/**
	 * run sets this false before starting the loader thread, and releaseResources sets it true
	 * before joining that thread.
	 */
	boolean loading;

	/**
	 * Sets field defaults, publishes the instance, then prepares persistent records,
	 * configuration, shared buffers and the sound player; images and text are not loaded until
	 * run.
	 */
	public GameCanvas() {
		String[] blankEntries = { "", "", "", "", "", "" };
		this.smsPrefixes = new String[] { "", "", "", "", "+", "" };
		this.waitingForName = false;
		this.highScoreName = null;
		this.nameListener = new NameListener(this);
		this.debugLevel = 10;
		this.loading = false;
		GameCanvas.instance = this;
		this.initialize();
		// Only when no activation record exists yet, one is written holding a, a*b - c and b, with
		// a and b each 4 + randomInt(250) and c equal to 1 + randomInt(12). If randomInt(n) yields
		// 0 to n-1, c is at least 1, so run's check a*b == stored value fails and the game stays
		// in demo mode until the record is rewritten; for a=10, b=20, c=3 the record holds 10,
		// 197, 20 and 200 != 197.
		if (!RecordStoreUtil.exists("T2059.BLUETOOTH")) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			try {
				final int first = 4 + this.randomInt(250);
				final int second = 4 + this.randomInt(250);
				// With a and b at most 253 the product is at most 64009, so it and the subtracted
				// value fit the unsigned 16 bits that writeShort stores and run reads back with
				// readUnsignedShort.
				final int product = first * second - (1 + this.randomInt(12));
				dataOutputStream.writeShort(first);
				dataOutputStream.writeShort(product);
				dataOutputStream.writeShort(second);
				// A failed write leaves no record, and run's read of it then throws, which keeps
				// demoMode true.
				RecordStoreUtil.write("T2059.BLUETOOTH", byteArrayOutputStream);
			} catch (Exception ex) {
			}
		}
		this.appConfig = new AppConfig(MainApp.midlet);
		try {
			// Reads a table of names: a count, then for each name a length followed by that many
			// characters; every number is produced by passing one byte from read() to readVarInt.
			final ArrayUtil arrayUtil = new ArrayUtil(GameWorld.getTileData(), null);
			InputStream inputStream;
			if ((inputStream = this.getClass().getResourceAsStream("")) != null) {
				final int count = arrayUtil.readVarInt(inputStream.read());
				Thread.sleep(1000L);
				this.appConfig.names = new String[count];
				// Each name is built one character at a time, starting from an empty string so the
				// first append does not add the text "null".
				for (int i = 0; i < this.appConfig.names.length; ++i) {
					final int length = arrayUtil.readVarInt(inputStream.read());
					this.appConfig.names[i] = "";
					for (int j = 0; j < length; ++j) {
						final String[] names = this.appConfig.names;
						names[i] = new StringBuffer().append(names[i])
								.append((char) arrayUtil.readVarInt(inputStream.read()))
								.toString();
					}
				}
			}
			inputStream.close();
		} catch (Exception ex2) {
		}
		System.gc();
		try {
			// The resource version is stored as two bytes, high byte first; bytes 0x01 and 0x2C
			// give 300, and masking each read with 0xFF keeps a negative byte from spreading into
			// the upper bits.
			InputStream inputStream = this.getClass().getResourceAsStream("");
			this.appConfig.resourceVersion = (short) ((inputStream.read() & 0xFF) << 8 | (inputStream
					.read() & 0xFF));
			inputStream.close();
		} catch (Exception ex3) {
		}
		System.gc();
		// Called only after names and resourceVersion have been set, whether or not those reads
		// succeeded.
		this.appConfig.loadDefaults();
		GameCanvas.spriteState = new byte[10000];
		GameCanvas.spriteFrame = new short[10000];
		GameCanvas.spriteX = new short[10000];
		GameCanvas.spriteY = new short[10000];
		GameCanvas.spriteType = new short[10000];
		// Opened before the sound player is started; run loads the sound tracks from this same
		// archive later.
		GameCanvas.imageBank = new ChunkArchive("data", true);
		this.soundPlayer = new SoundPlayer();
		this.soundPlayer.start();
		try {
			final byte[] bytes;
			// The settings record stores the vibration flag in byte 0 and the touch flag in byte
			// 1; if it is missing or too short, the exception is swallowed and MainApp keeps its
			// current values.
			MainApp.vibro = (bytes = RecordStoreUtil.readBytes("T2059.CRUISER"))[0];
			MainApp.touch = bytes[1];
		} catch (Exception ex4) {
		}
	}

	/**
	 * Clears the whole screen, draws archive image n centred, shows it at once, collects garbage
	 * and blocks for n2 milliseconds; a 200 by 100 image is drawn at (20, 110).
	 */
	private void showSplash(final int n, final int n2) {
		final Image image = GameCanvas.imageBank.loadImage(n);
		this.graphics.setClip(0, 0, 240, 320);
		this.graphics.setColor(4156);
		this.graphics.fillRect(0, 0, 240, 320);
		this.graphics.drawImage(image, (240 - image.getWidth()) / 2,
				(320 - image.getHeight()) / 2, 0);
		this.flushGraphics();
		System.gc();
		System.gc();
		System.gc();
		try {
			Thread.sleep(n2);
		} catch (Exception ex) {
		}
	}

	/**
	 * Called only at the end of run, after loading finished, because it dereferences the fonts,
	 * text table, frame arrays and level data unconditionally. It raises loading and joins the
	 * loader thread first, so nothing below is freed while that thread still runs; then it
	 * releases the sound player, archive, text table and fonts and nulls image references so their
	 * memory can be reclaimed.
	 */
	private void releaseResources() {
		this.loading = true;
		try {
			this.loaderThread.join();
		} catch (Exception ex) {
		}
		this.soundPlayer.release();
		this.soundPlayer = null;
		GameCanvas.spriteState = null;
		GameCanvas.spriteX = null;
		GameCanvas.spriteY = null;
		GameCanvas.spriteFrame = null;
		GameCanvas.spriteType = null;
		GameCanvas.imageBank.release();
		GameCanvas.imageBank = null;
		this.textTable.release();
		this.textTable = null;
		this.ledgeImage = null;
		this.bricksImage = null;
		this.bonusIconImage = null;
		this.lifeIconImage = null;
		this.dimImage = null;
		this.frameImage = null;
		this.menuImage = null;
		this.cursorImage = null;
		this.bannerImage = null;
		this.hintImage = null;
		this.heartImage = null;
		this.coinsImage = null;
		this.keyImage = null;
		this.bootImage = null;
		this.hatImage = null;
		this.shadowImage = null;
		this.skyImage = null;
		this.groundImage = null;
		this.trophyImage = null;
		this.buttonImage = null;
		this.headImage = null;
		this.faceImage = null;
		this.logoImage = null;
		this.titleImage = null;
		this.scoreImage = null;
		this.timerImage = null;
		this.shotImage = null;
		this.hillImage = null;
		this.panelBgImage = null;
		this.waveImage = null;
		this.radarImage = null;
		this.compassImage = null;
		this.rangeImage = null;
		this.meterImage = null;
		this.dialImage = null;
		this.gaugeImage = null;
		this.dotImage = null;
		this.mapImage = null;
		this.glowImage = null;
		this.starFrames = null;
		this.mineFrames = null;
		this.overlayImage = null;
		this.smallTextRenderer.release();
		this.smallTextRenderer = null;
		this.scrollTextRenderer.release();
		this.scrollTextRenderer = null;
		this.menuTextRenderer.release();
		this.menuTextRenderer = null;
		this.scoreDigitsImage = null;
		this.numberImage = null;
		this.lifeImage = null;
		this.wheelImage = null;
		this.hudSheetImage = null;
		this.tokenImage = null;
		this.markerImages = null;
		this.markerWidths = null;
		this.markerHeights = null;
		this.markerOffsetX = null;
		this.markerOffsetY = null;
		this.scrollImage = null;
		this.progressImage = null;
		this.flameImage = null;
		// The fixed counts of 3 and 4 in these loops match the sizes run allocated for the bullet
		// and enemy arrays.
		for (int i = 0; i < 3; ++i) {
			this.bulletFrames[i] = null;
		}
		this.bulletFrames = null;
		this.bulletCellWidths = null;
		this.bulletHeights = null;
		this.ballImage = null;
		this.wallImage = null;
		this.bossImage = null;
		this.bossFaceImage = null;
		for (int j = 0; j < 4; ++j) {
			this.enemyFrames[j] = null;
			this.enemyAltFrames[j] = null;
		}
		this.enemyFrames = null;
		this.enemyAltFrames = null;
		this.enemyWidths = null;
		this.enemyHeights = null;
		this.enemyHalfWidths = null;
		this.enemyHalfHeights = null;
		this.enemyAltWidths = null;
		this.enemyAltHeights = null;
		this.enemyAltHalfWidths = null;
		this.enemyAltHalfHeights = null;
		this.spikeImage = null;
		this.fuseImage = null;
		this.capImage = null;
		this.boltImage = null;
		this.gearImage = null;
		this.spinnerImage = null;
		this.blockImage = null;
		this.orbImage = null;
		this.crateImage = null;
		for (int k = 0; k < this.sparkleFrames.length; ++k) {
			this.sparkleFrames[k] = null;
		}
		this.sparkleFrames = null;
		this.knobImage = null;
		GameCanvas.tileSheet = null;
		GameCanvas.tileCoords = null;
		this.shotFrames = null;
		this.shotHeights = null;
		this.shotCellWidths = null;
		this.hpFrames = null;
		this.hpHeights = null;
		this.hpCellWidths = null;
		GameCanvas.damageImage = null;
		GameCanvas.fontImage = null;
		this.panelImage = null;
		this.barImage = null;
		this.iconsImage = null;
		final SpriteSheet parallaxLayers;
		(parallaxLayers = this.parallaxLayers).sheet = null;
		parallaxLayers.frames = null;
		parallaxLayers.groupX = null;
		parallaxLayers.groupY = null;
		this.parallaxLayers = null;
		this.pipeImage = null;
		this.powerImage = null;
		this.bonusImage = null;
		this.bubbleImage = null;
		this.keysImage = null;
		this.arrowImage = null;
		this.gemImage = null;
		this.coinImage = null;
		this.mushroomImage = null;
		this.starImage = null;
		this.digitImage = null;
		this.bombImage = null;
		this.shieldImage = null;
		this.cloudImage = null;
		this.ropeImage = null;
		this.tailImage = null;
		this.flagImage = null;
		this.doorImage = null;
		this.rockImage = null;
		this.waterImage = null;
		this.leafImage = null;
		this.ringImage = null;
		this.fireImage = null;
		this.iceImage = null;
		this.sparkImage = null;
		this.pointerImage = null;
		// The overlay image is dropped explicitly before the level data releases the rest of its
		// content.
		this.levelData.overlayImage = null;
		this.levelData.release();
		this.levelData = null;
		final PlayerStats gameRenderer;
		(gameRenderer = this.gameRenderer).owner = null;
		final XorIntArray cursor;
		(cursor = gameRenderer.stats).stopped = true;
		gameRenderer.stats = null;
		gameRenderer.counts = null;
		this.gameRenderer = null;
		// Touch icons exist only on pointer devices, mirroring the condition under which run
		// loaded them.
		if (this.hasPointerEvents()) {
			this.touchIcons = null;
			this.touchIconWidths = null;
			this.touchIconHeights = null;
		}
	}

	/**
	 * Only the alert's dismiss command is handled; run registers this listener on its error alert,
	 * so dismissing the error ends the midlet.
	 */
	public final void commandAction(final Command command,
			final Displayable displayable) {
		if (command == Alert.DISMISS_COMMAND) {
			MainApp.midlet.destroyApp(false);
		}
	}

	/**
	 * Returns the microedition.platform system property, or an empty string when the device does
	 * not define it, and advances checksumA by keyBytes[35] as a side effect.
	 */
	public final String getPlatform() {
		this.checksumA += this.keyBytes[35];
		final String property;
		if ((property = System.getProperty("microedition.platform")) == null) {
			return "";
		}
		return property;
	}

	/**
	 * Returns the body of the most recent sendMessage call, null before the first one, and
	 * advances checksumA.
	 */
	public final String getMessageText() {
		this.checksumA += this.keyBytes[35];
		return this.lastSmsText;
	}

	/**
	 * Returns the stored incoming message and advances checksumB by keyBytes[36].
	 */
	final TextMessage getTextMessage() {
		this.checksumB += this.keyBytes[36];
		return this.incomingSms;
	}

	/**
	 * Builds an SMS for the shop item whose id is type: the keyword, smsPrefixes[index] and a
	 * device code from Hasher.digest, plus for index 5 an encoded score packet. The address is six
	 * nameBytes characters followed by the item's phone number. Sending runs on the sender's
	 * thread while this method blocks, checking once a second, and the sender's error code is
	 * returned; enterHighScore treats 0 as success.
	 */
	final int sendMessage(final int type, final int index, final int value,
			String s) {
		final ShopItem findItem = this.menuTable.findItem((byte) type);
		final SmsSender smsSender = new SmsSender();
		final StringBuffer append = new StringBuffer().append(findItem.keyword)
				.append(this.smsPrefixes[index]);
		final byte[] digest;
		// Combines the first four digest bytes little-endian; the bytes are signed, so a negative
		// byte subtracts, e.g. digest bytes 1, 2, 0, 0 give 1 + 512 = 513.
		final int deviceCode = (digest = Hasher.digest())[0] + 256 * digest[1]
				+ 65536 * digest[2] + 16777216 * digest[3];
		this.lastSmsText = append.append(
				new StringBuffer().append("").append(deviceCode).toString())
				.toString();
		smsSender.phoneNumber = findItem.phoneNumber;
		// For index 5 the packet is two zero bytes, the four-byte value, a length byte, the
		// encoded name and zero padding up to size bytes.
		if (index == 5) {
			if (s == null) {
				s = "";
			}
			final byte[] nameData = Hasher.encode(s);
			byte[] array = null;
			// size is ((8 + name length) * 4) / 3 + 1, enough room for the in-place 6-bit encoding
			// of the 8 + name length packet bytes; a 4-byte name gives a 12-byte packet, size 17,
			// and 16 encoded characters.
			final int size = (8 + nameData.length << 2) / 3 + 1;
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
					size);
			final DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			try {
				dataOutputStream.writeByte(0);
				dataOutputStream.writeByte(0);
				dataOutputStream.writeInt(value);
				dataOutputStream.writeByte(nameData.length);
				dataOutputStream.write(nameData, 0, nameData.length);
				// Padding the stream to size makes the array returned below long enough for
				// encodeBase64 to write its output over the packet.
				while (byteArrayOutputStream.size() < size) {
					dataOutputStream.writeByte(0);
				}
				array = byteArrayOutputStream.toByteArray();
				// last byte of the packet is an XOR checksum of the preceding bytes
				for (int i = 0; i < 7 + nameData.length; ++i) {
					// The checksum position is the first padding byte, so it starts at 0 and ends
					// up as the XOR of the 7 + name length bytes before it.
					array[7 + nameData.length] ^= array[i];
				}
			} catch (Exception ex) {
			}
			// The encoder overwrites the front of the array with one character per byte, which is
			// why the loop below reads the encoded count, not the packet length.
			final int encodedLength = this.encodeBase64(array, 0,
					8 + nameData.length);
			this.lastSmsText = new StringBuffer().append(this.lastSmsText)
					.append(" ").toString();
			for (int j = 0; j < encodedLength; ++j) {
				this.lastSmsText = new StringBuffer().append(this.lastSmsText)
						.append((char) array[j]).toString();
			}
		}
		// The address begins with six characters from nameBytes, each byte cast to a char,
		// followed by the phone number's text.
		smsSender.address = "";
		for (int k = 0; k < 6; ++k) {
			smsSender.address = new StringBuffer().append(smsSender.address)
					.append((char) this.nameBytes[k]).toString();
		}
		smsSender.address = new StringBuffer().append(smsSender.address)
				.append(smsSender.phoneNumber.toString()).toString();
		// A body shorter than five characters is not sent and yields error code 1; the wait loop
		// below ends only when the sender clears its sending flag.
		if (this.lastSmsText.length() >= 5) {
			if (smsSender.thread == null) {
				smsSender.sending = true;
				smsSender.thread = new Thread(smsSender);
				smsSender.thread.start();
			} else {
				smsSender.errorCode = 10;
			}
			while (smsSender.sending) {
				Thread.yield();
				try {
					Thread.sleep(1000L);
				} catch (Exception ex2) {
				}
			}
		} else {
			smsSender.errorCode = 1;
		}
		final int result = smsSender.errorCode;
		// Records the outcome mixed with keyBytes[37] before returning it.
		this.checksumC = (byte) (this.keyBytes[37] ^ result);
		return result;
	}

	/**
	 * Packs each group of up to three bytes into 24 bits, high byte first, and emits group size +
	 * 1 six-bit indices into alphabet with no padding characters, so 1, 2 and 3 input bytes give
	 * 2, 3 and 4 output characters. Bytes 0x01, 0x02 give bits 0x010200 and indices 0, 16, 8. The
	 * result is copied over the start of array and the character count returned; a length of 0 or
	 * less returns 0 with the array untouched.
	 */
	private int encodeBase64(final byte[] array, final int offset, final int length) {
		final byte[] alphabet = {};
		if (length <= 0) {
			return 0;
		}
		int count = 0;
		final byte[] encoded = new byte[(length << 2) / 3 + 1];
		for (int i = 0; i <= (length - 1) / 3; ++i) {
			final int remaining = length - i * 3;
			// Full groups take three bytes; the final group takes whatever remains, one or two.
			final int groupSize = remaining > 1 ? remaining < 3 ? remaining : 3 : 1;
			int bits = 0;
			for (int j = 0; j < groupSize; ++j) {
				bits += (array[i * 3 + j] & 0xFF) << 16 - j * 8;
			}
			for (int k = 0; k <= groupSize; ++k) {
				encoded[count] = alphabet[bits >> 18 - k * 6 & 0x3F];
				++count;
			}
		}
		for (int l = 0; l < count; ++l) {
			array[l + 0] = encoded[l];
		}
		return count;
	}

	/**
	 * Returns the integer whose square lies closest to n, and 0 for zero or negative n. The loop
	 * finds the smallest root with root * root >= n, then steps down when n is nearer the square
	 * below: n=10 gives root 4, and 10-9=1 < 16-10=6 moves it to 3; n=14 keeps 4 because 14-9=5 is
	 * not less than 2. An exact tie cannot occur, since the midpoint between two consecutive
	 * squares is never an integer.
	 */
	public static final int ceilSqrt(final int n) {
		if (n <= 0) {
			return 0;
		}
		if (n == 1) {
			return 1;
		}
		int root;
		for (root = 1; root * root < n; ++root) {
		}
		if (n - (root - 1) * (root - 1) < root * root - n && root > 1) {
			--root;
		}
		return root;
	}

	/**
	 * Draws a row of shotImage cells animated by phase. Phase 200 or more fills the area from x to
	 * x + width with cell 4; phases 0 to 199 draw columns outward in both directions from x +
	 * offset; a negative phase draws nothing. Each column j shows cell frame - j, capped at 4 and
	 * skipped when negative.
	 */
	public final void drawScrollingRow(final int x, final int y, final int width,
			final int height, final int offset, final int columns, final int phase) {
		if (phase >= 200) {
			final int frameOffset = 4 * this.shotCellWidth;
			for (int i = x; i < x + width; i += this.shotCellWidth) {
				int clipWidth = this.shotCellWidth;
				if (i + clipWidth > x + width) {
					clipWidth = x + width - i;
				}
				this.graphics.setClip(i, y, clipWidth, height);
				// Drawing the strip shifted left by frameOffset inside a one-cell clip shows only
				// that cell; the clip is narrowed at the right edge so nothing spills past x +
				// width.
				this.graphics.drawImage(this.shotImage, i - frameOffset, y, 0);
			}
			return;
		}
		if (phase >= 0) {
			int frame = 0;
			int left;
			int right = left = x + offset;
			// Phases 0 to 99 open the row with frame = phase; phases 100 to 199 close it with
			// frame = columns + 104 - phase. With 3 columns, phase 2 gives cells 2, 1, 0; phase
			// 100 gives frame 7, so all cells show 4; phase 107 gives frame 0, showing only column
			// 0; phase 108 and later draw nothing.
			if (phase >= 100) {
				frame = columns + 5 - phase + 100 - 1;
			} else if (phase >= 0) {
				frame = phase;
			}
			for (int j = 0; j < columns; ++j) {
				int step;
				if ((step = frame - j) > 4) {
					step = 4;
				}
				if (step >= 0) {
					final int frameOffset = this.shotCellWidth * step;
					int clipX = left;
					int clipWidth = this.shotCellWidth;
					// Left-hand copies are clipped only against the left edge x, and right-hand
					// copies below only against x + width, since each set moves away from the
					// start position in one direction.
					if (clipX + clipWidth > x) {
						if (clipX < x) {
							clipWidth -= x - clipX;
							clipX = x;
						}
						this.graphics.setClip(clipX, y, clipWidth, height);
						this.graphics.drawImage(this.shotImage, left - frameOffset, y, 0);
					}
					int rightWidth = this.shotCellWidth;
					if (right < x + width) {
						if (right + rightWidth > x + width) {
							rightWidth = x + width - right;
						}
						this.graphics.setClip(right, y, rightWidth, height);
						this.graphics.drawImage(this.shotImage, right - frameOffset, y, 0);
					}
				}
				// Both copies start at x + offset, so column 0 is drawn twice at the same place;
				// after that the left copy moves one cell left and the right copy one cell right
				// per column.
				left -= this.shotCellWidth;
				right += this.shotCellWidth;
			}
		}
	}

	/**
	 * Covers the 240 by 320 screen with cell 4 of bricksImage, one clipped cell at a time,
	 * starting at the top-left corner.
	 */
	public final void drawTiledBackground() {
		final int frameOffset = this.bricksCellWidth << 2;
		for (int i = 0; i < 320; i += this.bricksHeight) {
			for (int j = 0; j < 240; j += this.bricksCellWidth) {
				this.graphics.setClip(j, i, this.bricksCellWidth, this.bricksHeight);
				this.graphics.drawImage(this.bricksImage, j - frameOffset, i, 0);
			}
		}
	}

	/**
	 * Draws the backdrop at (x, y) with glyph cell digit centred on it, but only for cells 0 to 20
	 * and only when some part of the backdrop lies on screen. A 30 by 30 backdrop with 10 by 14
	 * glyphs puts the glyph at (x + 10, y + 8).
	 */
	public final void drawIcon(final int x, final int y, final int digit) {
		if (digit >= 0 && digit < 21 && x + this.dimWidth > 0 && x < 240
				&& y + this.dimHeight > 0 && y < 320) {
			this.graphics.setClip(0, 0, 240, 320);
			this.graphics.drawImage(this.dimImage, x, y, 0);
			final int digitX = x + (this.dimWidth - this.scoreDigitWidth) / 2;
			final int digitY = y + (this.dimHeight - this.scoreDigitHeight) / 2;
			this.graphics.setClip(digitX, digitY, this.scoreDigitWidth,
					this.scoreDigitHeight);
			this.graphics.drawImage(this.scoreDigitsImage, digitX - digit
					* this.scoreDigitWidth, digitY, 0);
		}
	}

	/**
	 * With single set, draws cell value at x and returns x + glyph width - 1. Otherwise draws the
	 * decimal value right to left, stepping glyph width - 1 so neighbouring digits overlap by one
	 * pixel, prefixes a minus for negative values, and returns the x just past the last digit.
	 * With width 8, -25 from x=0 moves x to 7 for the sign and to 14 for the tens, draws 5 at 14,
	 * 2 at 7 and the minus at 0, and returns 21.
	 */
	public final int drawNumber(int x, final int y, final int value,
			final boolean single) {
		int end;
		if (!single) {
			int magnitude = value;
			final boolean negative = value < 0;
			if (negative) {
				magnitude = -value;
				x += this.scoreDigitWidth - 1;
			}
			// Moves x to the leftmost position of the last digit, one step per extra digit, so the
			// loop below can draw from the units digit leftward.
			for (; magnitude >= 10; magnitude /= 10) {
				x += this.scoreDigitWidth - 1;
			}
			int drawX = x;
			end = x + (this.scoreDigitWidth - 1);
			int remaining = negative ? -value : value;
			while (true) {
				final int current = remaining;
				this.graphics.setClip(drawX, y, this.scoreDigitWidth,
						this.scoreDigitHeight);
				this.graphics.drawImage(this.scoreDigitsImage, drawX - current % 10
						* this.scoreDigitWidth, y, 0);
				drawX -= this.scoreDigitWidth - 1;
				// Testing after drawing guarantees that a value of 0 still draws one digit.
				if (current < 10) {
					break;
				}
				remaining = current / 10;
			}
			if (negative) {
				// frame 16 of the digit strip is the minus sign
				this.graphics.setClip(drawX, y, this.scoreDigitWidth,
						this.scoreDigitHeight);
				this.graphics.drawImage(this.scoreDigitsImage, drawX - 16
						* this.scoreDigitWidth, y, 0);
			}
			return end;
		}
		this.graphics.setClip(x, y, this.scoreDigitWidth, this.scoreDigitHeight);
		this.graphics.drawImage(this.scoreDigitsImage, x - value
				* this.scoreDigitWidth, y, 0);
		end = x + (this.scoreDigitWidth - 1);
		return end;
	}

	/**
	 * Draws first and second as two fields, each padded with a leading 0 glyph when below 10,
	 * separated by glyph cell 10, and returns the x after the second field; 5 and 7 draw 0, 5,
	 * cell 10, 0, 7.
	 */
	public final int drawNumberAt(int x, final int y, final int first,
			final int second) {
		if (first < 10) {
			x = this.drawNumber(x, y, 0, true);
		}
		int next = this.drawNumber(this.drawNumber(x, y, first, false), y, 10, true);
		if (second < 10) {
			next = this.drawNumber(next, y, 0, true);
		}
		return this.drawNumber(next, y, second, false);
	}

	/**
	 * Blanks the screen and hands a non-empty url to platformRequest. Under MIDP, a true result
	 * from platformRequest means the midlet must exit before the request is handled, so this
	 * method returns true only when the call succeeded and returned true, and run then leaves its
	 * menu loop. When the url is missing or the call throws, a dialog shows s and the url with
	 * text 3 as its single option.
	 */
	private boolean openUrl(final String url, final String s) {
		boolean opened = false;
		boolean accepted = false;
		if (url != null && url.length() > 0) {
			try {
				this.graphics.setClip(0, 0, 240, 320);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 240, 320);
				this.flushGraphics();
				accepted = MainApp.midlet.platformRequest(url);
				opened = true;
			} catch (Throwable t) {
				opened = false;
			}
		}
		if (!opened) {
			final ChoiceDialog dialog = new ChoiceDialog(new StringBuffer()
					.append(s).append(" ").append(url).toString(),
					new String[] { this.textTable.getText(3) }, 0, true, -1, 0,
					-1, true);
			dialog.show(null, null);
			dialog.close();
			System.gc();
		}
		if (opened && accepted) {
			return true;
		}
		return false;
	}

	/**
	 * Picks the shop table in three steps: a table saved in the INFRARED record, then a built-in
	 * two-item table when activation is not required, then an interactive choice among the entries
	 * of a bundled resource, which is saved to the record once confirmed. The decoder is passed to
	 * every read and write, and init is called on it before each of them.
	 */
	private void loadInfraredData() throws Exception {
		DebugLog.log("1511");
		final byte[] key = {};
		final String base = "";
		System.gc();
		int factor = 2;
		System.gc();
		final String scrambled = new StringBuffer().append(base).append("").toString();
		final int[] order = {};
		final char[] chars = new char[scrambled.length()];
		// Builds the decoder's string by placing, at each position i, the character found at index
		// order[i] of the source string.
		for (int i = 0; i < scrambled.length(); ++i) {
			chars[i] = scrambled.charAt(order[i]);
			if (factor <= 4) {
				factor *= factor;
			}
		}
		new StringBuffer().append("").append(factor).toString();
		final ArrayUtil arrayUtil = new ArrayUtil(key, new String(chars));
		final String resourceName = "";
		System.gc();
		final String resourcePath = new StringBuffer().append("/").append(resourceName).toString();
		this.menuTable = null;
		System.gc();
		// A stored table is used only if it reads without error and has a name; otherwise
		// menuTable is left null so the later steps run.
		if (RecordStoreUtil.exists("T2059.INFRARED")) {
			try {
				arrayUtil.init();
				final DataInputStream stream = new DataInputStream(
						RecordStoreUtil.openStream("T2059.INFRARED"));
				this.menuTable = new Element();
				this.menuTable.read(stream, arrayUtil);
				if (this.menuTable.name == null) {
					this.menuTable = null;
				}
			} catch (Exception ex) {
				this.menuTable = null;
			}
		}
		System.gc();
		// The built-in table holds two items made from the configured codes and sums, with numeric
		// arguments 1000 and 2500 and type ids 2 and 3.
		if (!this.appConfig.requiresActivation && this.menuTable == null) {
			this.menuTable = new Element();
			this.menuTable.name = "int";
			this.menuTable.description = "";
			this.menuTable.items = new ShopItem[2];
			this.menuTable.items[0] = new ShopItem((byte) 2, this.appConfig.firstItemCode,
					this.appConfig.firstItemSum, String.valueOf(new char[] {}),
					500 << 1, (byte) 1);
			this.menuTable.items[1] = new ShopItem((byte) 3, this.appConfig.secondItemCode,
					this.appConfig.secondItemSum, String.valueOf(new char[] {}),
					5000 / 2, (byte) 1);
		}
		if (this.menuTable == null) {
			arrayUtil.init();
			final EntryTable entryTable = new EntryTable();
			final DataInputStream stream = new DataInputStream(
					this.getClass().getResourceAsStream(resourcePath));
			try {
				entryTable.read(stream, arrayUtil);
				final String[] names = new String[entryTable.entries.length];
				for (int i = 0; i < entryTable.entries.length; ++i) {
					names[i] = entryTable.entries[i].name;
				}
				boolean accepted;
				// Repeats choose-then-confirm until the user accepts; a selection is confirmed
				// when the AlertDialog result has bit 0x2000 set.
				do {
					this.graphics.setClip(0, 0, 240, 320);
					this.graphics.setColor(0);
					this.graphics.fillRect(0, 0, 240, 320);
					final ChoiceDialog choiceDialog = new ChoiceDialog(
							this.textTable.getText(50), names, 0, true, 4, -1,
							-1, true);
					final int selected = choiceDialog.show(null, null);
					choiceDialog.close();
					System.gc();
					this.menuTable = entryTable.entries[selected];
					String text = new StringBuffer().append(this.menuTable.name)
							.append("\r\n\r\n").toString();
					if (!this.menuTable.description.equals("")) {
						text = new StringBuffer().append(text)
								.append(this.textTable.getText(51))
								.append("\r\n\r\n")
								.append(this.menuTable.description)
								.append("\r\n\r\n").toString();
					}
					final String message = new StringBuffer().append(text)
							.append(this.textTable.getText(52)).toString();
					this.graphics.setClip(0, 0, 240, 320);
					this.graphics.setColor(0);
					this.graphics.fillRect(0, 0, 240, 320);
					final AlertDialog alertDialog = new AlertDialog(
							this.textTable.getText(53), message,
							this.textTable.getText(54),
							this.textTable.getText(208));
					accepted = (alertDialog.show() & 0x2000) != 0;
					if (accepted) {
						for (int i = 0; i < this.menuTable.items.length; ++i) {
							final ShopItem shopItem = this.menuTable.items[i];
							shopItem.keyword = new StringBuffer()
									.append(shopItem.keyword).append("").toString();
						}
						// The old record is deleted before the new one is written; if the write
						// fails, menuTable becomes null while accepted stays true, so the method
						// returns with no table and run skips the game loop.
						RecordStoreUtil.delete("T2059.INFRARED");
						final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						final DataOutputStream dataOutputStream = new DataOutputStream(
								byteArrayOutputStream);
						try {
							arrayUtil.init();
							this.menuTable.write(dataOutputStream, arrayUtil);
							RecordStoreUtil.write("T2059.INFRARED", byteArrayOutputStream);
						} catch (Exception ex) {
							this.menuTable = null;
						}
						byteArrayOutputStream.close();
					}
				} while (!accepted);
				return;
			} catch (Exception ex2) {
				DebugLog.log("Country");
				DebugLog.log(ex2.toString());
				this.menuTable = null;
				throw ex2;
			}
		}
	}

	/**
	 * Restores the three checksum bytes to their starting values: keyBytes[32], keyBytes[33] and
	 * 0.
	 */
	public final void resetInput() {
		this.checksumA = this.keyBytes[32];
		this.checksumB = this.keyBytes[33];
		this.checksumC = 0;
	}

	/**
	 * Compares n with the stored best and, only when n is higher, stores n and returns true. The
	 * record holds a random mask and the score XOR that mask, so reading XORs the second int back:
	 * mask 0x00ABCDEF and score 500 store 0x00ABCDEF and 500 ^ 0x00ABCDEF. An unreadable record is
	 * deleted and treated as 0, so any n of 1 or more then counts as new.
	 */
	public final boolean checkAntigravScore(final int n) {
		boolean b = false;
		int stored = 0;
		try {
			final DataInputStream dataInputStream = new DataInputStream(
					RecordStoreUtil.openStream("T2059.ANTIGRAV"));
			final int mask = dataInputStream.readInt();
			stored = dataInputStream.readInt() ^ mask;
			dataInputStream.close();
		} catch (Exception ex) {
			RecordStoreUtil.delete("T2059.ANTIGRAV");
		}
		if (stored < n) {
			b = true;
			try {
				final int mask = this.randomInt(16777215);
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						16);
				final DataOutputStream dataOutputStream = new DataOutputStream(
						byteArrayOutputStream);
				dataOutputStream.writeInt(mask);
				dataOutputStream.writeInt(n ^ mask);
				RecordStoreUtil.write("T2059.ANTIGRAV", byteArrayOutputStream);
				dataOutputStream.close();
			} catch (Exception ex2) {
			}
		}
		return b;
	}

	/**
	 * When a stored best exists, offers three choices with the score substituted into text 720:
	 * choice 0 starts enterHighScore and deletes the record only if submission succeeds, choice 2
	 * deletes it, and choice 1 keeps it. A read failure deletes the record and leaves score at -1,
	 * which skips the dialog.
	 */
	public final void showAntigravScore() {
		if (RecordStoreUtil.exists("T2059.ANTIGRAV")) {
			int score = -1;
			try {
				final DataInputStream dataInputStream = new DataInputStream(
						RecordStoreUtil.openStream("T2059.ANTIGRAV"));
				final int mask = dataInputStream.readInt();
				score = dataInputStream.readInt() ^ mask;
				dataInputStream.close();
			} catch (Exception ex) {
				RecordStoreUtil.delete("T2059.ANTIGRAV");
			}
			if (score >= 0) {
				final String text = this.replace(this.textTable.getText(720),
						"(score)", new StringBuffer().append("").append(score)
								.toString());
				final String[] options = { this.textTable.getText(712),
						this.textTable.getText(713),
						this.textTable.getText(719) };
				final ChoiceDialog dialog = new ChoiceDialog(text, options, 0, true,
						3, -1, -1, true);
				final int choice = dialog.show(null, null);
				dialog.close();
				System.gc();
				if (choice == 0) {
					if (this.enterHighScore(score)) {
						RecordStoreUtil.delete("T2059.ANTIGRAV");
						return;
					}
				} else if (choice == 2) {
					RecordStoreUtil.delete("T2059.ANTIGRAV");
				}
			}
		}
	}

	/**
	 * Submits score n by SMS after letting the user set a name, and returns true only when
	 * sendMessage reports 0. The first id in itemIds that menuTable contains selects the shop
	 * item; with none found, nothing is shown and false is returned. A saved name from the
	 * HIGHSCORE_NAME record is offered as the starting value.
	 */
	private boolean enterHighScore(final int n) {
		boolean b = false;
		this.highScoreName = null;
		final byte[] itemIds = {};
		ShopItem item = null;
		for (int i = 0; i < itemIds.length
				&& (item = this.menuTable.findItem(itemIds[i])) == null; ++i) {
		}
		if (item != null) {
			String s = "";
			try {
				final DataInputStream inputStream = new DataInputStream(
						RecordStoreUtil.openStream("T2059.HIGHSCORE_NAME"));
				s = inputStream.readUTF();
			} catch (Exception ex) {
			}
			System.gc();
			final String s2 = new StringBuffer().append("").append(n).toString();
			final String[] options = { this.textTable.getText(711),
					this.textTable.getText(712),
					this.textTable.getText(713) };
			int choice;
			// Choice 0 prompts for a name and loops; choice 1 with a name under two characters
			// shows a warning and is turned into -1 so the loop repeats; choice 1 with a valid
			// name, or choice 2, leaves the loop. The default selection is 0 when no name is known
			// yet and 1 otherwise.
			do {
				final String text = this.replace(this.replace(this.replace(
						this.textTable.getText(710), "(recname)",
						s.equals("") ? "?" : s), "(recvalue)", s2), "(sum)",
						item.sum);
				final ChoiceDialog dialog = new ChoiceDialog(text, options,
						s.equals("") ? 0 : 1, true, 3, -1, 2, true);
				choice = dialog.show(null, null);
				dialog.close();
				System.gc();
				if (choice == 0) {
					this.waitingForName = true;
					PromptDialog.show(this.textTable.getText(715), 2, 15, s, 0,
							this.nameListener, MainApp.display);
					// The prompt runs on the display outside this thread, so this thread sleeps in
					// 100 ms steps until waitingForName turns false.
					while (this.waitingForName) {
						try {
							Thread.sleep(100L);
						} catch (Exception ex3) {
						}
					}
					if (this.highScoreName != null) {
						s = this.highScoreName;
					}
					System.gc();
				}
				if (choice == 1 && s.length() < 2) {
					final ChoiceDialog warning = new ChoiceDialog(
							this.textTable.getText(702),
							new String[] { this.textTable.getText(3) }, 0, true,
							0, 0, -1, true);
					warning.show(null, null);
					warning.close();
					System.gc();
					choice = -1;
				}
			} while (choice <= 0);
			// Choice 2 skips this block and returns false without sending.
			if (choice == 1) {
				final ChoiceDialog progress = new ChoiceDialog(
						this.textTable.getText(716), null, -1, true, 0, -1, -1,
						true);
				progress.show(null, null);
				progress.close();
				final int result;
				b = (result = this.sendMessage(item.id, 5, n, s)) == 0;
				final String message = result == 0 ? this.textTable.getText(717)
						: this.replace(this.textTable.getText(718), "(err)",
								new StringBuffer().append("").append(result)
										.toString());
				final ChoiceDialog report = new ChoiceDialog(message,
						new String[] { this.textTable.getText(3) }, 0, true, 0,
						0, -1, true);
				report.show(null, null);
				report.close();
				// The name is saved only after a successful send and only when it was entered
				// during this call.
				if (result == 0 && this.highScoreName != null) {
					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					final DataOutputStream dataOutputStream = new DataOutputStream(
							byteArrayOutputStream);
					try {
						dataOutputStream.writeUTF(this.highScoreName);
						RecordStoreUtil.write("T2059.HIGHSCORE_NAME",
								byteArrayOutputStream);
					} catch (Exception ex4) {
					}
				}
				System.gc();
			}
		}
		return b;
	}

	/**
	 * When debugLevel is 0 or less, writes total, free and used heap, each divided by 1000, in the
	 * top-left corner of the given graphics.
	 */
	public final void drawMemoryDebug(final Graphics graphics) {
		if (this.debugLevel <= 0) {
			final Runtime runtime = Runtime.getRuntime();
			final long totalMemory = runtime.totalMemory() / 1000L;
			final long freeMemory = runtime.freeMemory() / 1000L;
			final String s = new StringBuffer().append("").append(totalMemory)
					.append("").append(freeMemory).append("")
					.append(totalMemory - freeMemory).toString();
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16711422);
			graphics.drawString(s, 0, 0, 0);
		}
	}

	/**
	 * Shows a blocking alert with text 3000 as title and text n + 3000 as body, then clears key
	 * state once it closes.
	 */
	public final void showMessage(final int n) {
		final AlertDialog alertDialog;
		(alertDialog = new AlertDialog(this.textTable.getText(3000),
				this.textTable.getText(n + 3000))).show();
		alertDialog.close();
		this.resetKeys();
	}

	/**
	 * Prepares text n + 3000 for drawScrollText: the box is 230 wide and the text wraps at 190,
	 * leaving 20 pixels of margin on each side, and the height adds 12 pixels above and below the
	 * lines, so 3 lines of height 14 give 66. Resetting scrollFrame restarts the blink.
	 */
	public final void setScrollText(final int n) {
		this.scrollText = this.textTable.getText(n + 3000);
		this.scrollAreaX = 230;
		this.scrollTextWidth = this.scrollAreaX - 20 - 20;
		this.scrollTextRenderer.wrap(this.scrollText, -1, -1,
				this.scrollTextWidth, true);
		this.scrollTextHeight = 24 + this.scrollTextRenderer.lineCount
				* this.scrollTextRenderer.lineHeight();
		this.scrollFrame = 0;
	}

	/**
	 * Draws the prepared text in a brick frame at the top (y = 5) when b is set, or ending 5
	 * pixels above the bottom edge. During the first 16 calls the counter runs 1 to 16 and text is
	 * hidden on odd counts, so it blinks eight times before staying visible. b2 rewraps first,
	 * which is needed when the shared scroll font has since been wrapped for other text, as
	 * showImageText does.
	 */
	public final void drawScrollText(final boolean b, final boolean b2) {
		boolean visible = true;
		if (this.scrollFrame < 16) {
			++this.scrollFrame;
			// the text blinks during the first frames
			if (this.scrollFrame % 2 > 0) {
				visible = false;
			}
		}
		// 315 - height places the box's bottom at y = 315, matching the 5-pixel margin of the top
		// position.
		int y = b ? 5 : 315 - this.scrollTextHeight;
		ProfileMenu.drawBricksFrame(5, y, this.scrollAreaX, this.scrollTextHeight);
		if (visible) {
			y += 12;
			final int lineHeight = this.scrollTextRenderer.lineHeight();
			if (b2) {
				this.scrollTextRenderer.wrap(this.scrollText, -1, -1,
						this.scrollTextWidth, true);
			}
			for (int j = 0; j < this.scrollTextRenderer.lineCount; ++j) {
				this.scrollTextRenderer.drawLine(this.graphics, 25, y, j);
				y += lineHeight;
			}
		}
	}

	/**
	 * Shows image n centred with text s over it. Text taller than the 320-pixel screen scrolls up
	 * one pixel per frame from y = 320 until it has passed the top, and a key in mask 0x6100 or a
	 * true resetInputFlags ends it early; 30 lines of 12 pixels scroll for up to 680 frames.
	 * Shorter text is drawn centred once, and the method then waits in waitForKeyRelease. Any
	 * exception is swallowed.
	 */
	public final void showImageText(final int n, final String s) {
		try {
			final BitmapFont bitmapFont = this.scrollTextRenderer;
			bitmapFont.wrap(s, -1, -1, 230, true);
			final Image loadImage = GameCanvas.imageBank.loadImage(n);
			if (bitmapFont.lineHeight() * bitmapFont.lineCount > 320) {
				int i = 320;
				final int lineHeight = bitmapFont.lineHeight();
				this.resetKeys();
				this.resetInputFlags();
				while (i > -lineHeight * bitmapFont.lineCount) {
					this.beginFrame();
					if ((this.getKeyStates() & 0x6100) != 0
							|| this.resetInputFlags()) {
						break;
					}
					--i;
					// The position advances every frame, but the screen is redrawn only when
					// needsRedraw allows, so skipped frames keep the scroll speed constant.
					if (this.needsRedraw()) {
						this.graphics.setClip(0, 0, 240, 320);
						this.graphics.setColor(0);
						this.graphics.fillRect(0, 0, 240, 320);
						this.graphics.drawImage(loadImage, (240 - loadImage
								.getWidth()) / 2, (320 - loadImage
								.getHeight()) / 2, 0);
						int lineY = i;
						for (int j = 0; j < bitmapFont.lineCount; ++j) {
							// Lines wholly above or below the screen are skipped rather than drawn
							// outside the clip.
							if (lineY + lineHeight > 0 && lineY < 320) {
								final int lineX = (240 - bitmapFont.lineWidth(j)) / 2;
								bitmapFont.drawLine(this.graphics, lineX, lineY, j);
							}
							lineY += lineHeight;
						}
						this.flushGraphics();
					}
					this.endFrame();
				}
			} else {
				this.graphics.setClip(0, 0, 240, 320);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, 240, 320);
				this.graphics.drawImage(loadImage, (240 - loadImage.getWidth())
						/ 2, (320 - loadImage.getHeight()) / 2, 0);
				int lineY = (320 - bitmapFont.lineHeight() * bitmapFont.lineCount) / 2;
				for (int k = 0; k < bitmapFont.lineCount; ++k) {
					final int lineX = (240 - bitmapFont.lineWidth(k)) / 2;
					bitmapFont.drawLine(this.graphics, lineX, lineY, k);
					lineY += bitmapFont.lineHeight();
				}
				this.flushGraphics();
				this.setBusy(false);
				this.waitForKeyRelease();
				this.setBusy(false);
			}
			System.gc();
		} catch (Exception ex) {
		}
	}

	/**
	 * When nothing is playing and MainApp.sound is 1, starts a random track at volume 50; when
	 * something is playing and sound is 0, stops it. A failure to start playback is ignored until
	 * the next call.
	 */
	public final void updateSound() {
		if (!this.soundPlayer.isPlaying()) {
			if (MainApp.sound == 1) {
				final int track = this.randomInt(this.soundPlayer.getTrackCount());
				try {
					this.soundPlayer.play(track, MainApp.sound);
					this.soundPlayer.setVolume(50);
				} catch (Exception ex) {
					return;
				}
			}
		} else if (MainApp.sound == 0) {
			this.soundPlayer.stop();
		}
	}

	/**
	 * Loops, sleeping 10 ms between checks, until some key state is non-zero or resetInputFlags
	 * reports true.
	 */
	private void waitForKeyRelease() {
		boolean b;
		do {
			b = this.getKeyStates() != 0 || this.resetInputFlags();
			try {
				Thread.sleep(10L);
			} catch (Throwable t) {
			}
		} while (!b);
	}

	/**
	 * Runs the whole session on this thread: loads assets and tuning in a fixed order, asks about
	 * sound, shows splashes, sets demo mode, chooses a shop table, runs the menu loop, then
	 * releases everything and destroys the midlet. The menu font and the text table are loaded
	 * first because the sound dialog needs both.
	 */
	public final void run() {
		try {
			this.setFrameRate(20);
			this.menuTextRenderer = BitmapFont.load(GameCanvas.imageBank, 0);
			this.menuTextRenderer.setMaxLines(250);
			this.trophyImage = GameCanvas.imageBank.loadImage(1);
			this.trophyWidth = this.trophyImage.getWidth();
			this.trophyHeight = this.trophyImage.getHeight();
			this.buttonImage = GameCanvas.imageBank.loadImage(2);
			this.buttonWidth = this.buttonImage.getWidth();
			this.buttonHeight = this.buttonImage.getHeight();
			this.headImage = GameCanvas.imageBank.loadImage(3);
			this.headWidth = this.headImage.getWidth();
			this.headHeight = this.headImage.getHeight();
			this.headOffsetX = (24 - this.headWidth) / 2;
			this.headOffsetY = (24 - this.headHeight) / 2;
			this.faceImage = GameCanvas.imageBank.loadImage(4);
			this.faceWidth = this.faceImage.getWidth();
			this.faceHeight = this.faceImage.getHeight();
			this.faceOffsetX = (24 - this.faceWidth) / 2;
			this.faceOffsetY = (24 - this.faceHeight) / 2;
			this.logoImage = GameCanvas.imageBank.loadImage(5);
			this.logoWidth = this.logoImage.getWidth();
			this.logoHeight = this.logoImage.getHeight();
			this.titleImage = GameCanvas.imageBank.loadImage(6);
			this.titleWidth = this.titleImage.getWidth();
			this.titleHeight = this.titleImage.getHeight();
			this.scoreImage = GameCanvas.imageBank.loadImage(7);
			this.scoreWidth = this.scoreImage.getWidth();
			this.scoreHeight = this.scoreImage.getHeight();
			this.timerImage = GameCanvas.imageBank.loadImage(8);
			this.timerWidth = this.timerImage.getWidth();
			this.timerHeight = this.timerImage.getHeight();
			this.shotImage = GameCanvas.imageBank.loadImage(9);
			// shotImage is a strip of five cells; only the cell width is kept, since
			// drawScrollingRow takes its height as an argument.
			this.shotCellWidth = this.shotImage.getWidth() / 5;
			this.shotImage.getHeight();
			this.bricksImage = GameCanvas.imageBank.loadImage(10);
			this.bricksCellWidth = this.bricksImage.getWidth() / 5;
			this.bricksHeight = this.bricksImage.getHeight();
			this.textTable = StringTable.load(GameCanvas.imageBank, 11);
			this.graphics.setClip(0, 0, 240, 320);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, 240, 320);
			final ChoiceDialog choiceDialog = new ChoiceDialog(
					this.textTable.getText(60), new String[] {
							this.textTable.getText(61),
							this.textTable.getText(214) }, -1, true, 1, 0, 1,
					true);
			// The dialog returns the selected index, so option 0 (text 61) sets sound to 1 and
			// option 1 (text 214) sets it to 0.
			MainApp.sound = (byte) (1 - choiceDialog.show(null, null));
			choiceDialog.close();
			System.gc();
			// Splash 12 stays for three seconds, splash 13 for 100 ms.
			this.showSplash(12, 3000);
			this.showSplash(13, 100);
			this.ledgeImage = GameCanvas.imageBank.loadImage(14);
			// Entry 15 holds the keyed tuning values; each read passes a key followed by a second
			// value, and the tables below are indexed by position within their group of keys.
			final PropertyMap propertyMap = new PropertyMap(new DataInputStream(
					new ByteArrayInputStream(GameCanvas.imageBank.readEntry(15))));
			this.initialTimer = propertyMap.getInt(1, 100);
			this.speedLimit = propertyMap.getInt(131, 10);
			this.playerLives = propertyMap.getInt(132, 10);
			this.maxLives = propertyMap.getInt(130, 100);
			propertyMap.getShort(2, (short) 30000);
			this.startDelays = new short[3];
			this.accelLimits = new short[3];
			// Keys 6 to 8 fill startDelays and keys 3 to 5 fill accelLimits, passing the matching
			// GameTables entries.
			for (int i = 0; i < 3; ++i) {
				this.startDelays[i] = propertyMap.getShort(i + 6,
						GameTables.thresholds[i]);
				this.accelLimits[i] = propertyMap.getShort(i + 3,
						GameTables.limits[i]);
			}
			this.rateTable = new byte[4];
			this.laneSpeeds = new short[2][4];
			this.gapTable = new byte[12];
			this.colorTable = new int[4];
			this.flagTable = new byte[4];
			// Keys 9 to 12 fill rateTable, 13 to 16 and 17 to 20 the two lane speed rows, 44 to 47
			// colorTable and 48 to 51 flagTable.
			for (int j = 0; j < 4; ++j) {
				this.rateTable[j] = propertyMap.getByte(j + 9, (byte) 10);
				this.laneSpeeds[0][j] = propertyMap.getShort(j + 13, (short) 1);
				this.laneSpeeds[1][j] = propertyMap.getShort(j + 17, (short) 1);
				this.colorTable[j] = propertyMap.getInt(j + 44,
						GameTables.dropTimes[j]);
				this.flagTable[j] = propertyMap.getByte(j + 48, (byte) 0);
			}
			// The 12 gap keys are not contiguous: 21 to 24, then 114 to 121; their second values
			// cycle through the four levelDelays entries via k % 4.
			final int[] array = { 21, 22, 23, 24, 114, 115, 116, 117, 118, 119,
					120, 121 };
			for (int k = 0; k < array.length; ++k) {
				this.gapTable[k] = propertyMap.getByte(array[k],
						GameTables.levelDelays[k % 4]);
			}
			// Keys 25 to 27 fill the first weight row and 28 to 30 the second.
			this.weightTable = new byte[2][3];
			for (int l = 0; l < 3; ++l) {
				this.weightTable[0][l] = propertyMap.getByte(l + 25, (byte) 1);
				this.weightTable[1][l] = propertyMap.getByte(l + 28, (byte) 1);
			}
			this.angleTable = new byte[2];
			this.angleTable[0] = propertyMap.getByte(31, (byte) 1);
			this.angleTable[1] = propertyMap.getByte(32, (byte) 1);
			this.timeTable = new byte[2];
			this.timeTable[0] = propertyMap.getByte(33, (byte) 1);
			this.timeTable[1] = propertyMap.getByte(34, (byte) 1);
			this.maxHealth = propertyMap.getByte(35, (byte) 5);
			this.damage = propertyMap.getByte(36, (byte) 2);
			this.fireRate = propertyMap.getByte(37, (byte) 5);
			this.moveSpeed = propertyMap.getByte(38, (byte) 4);
			this.maxCombo = propertyMap.getInt(39, 200);
			this.spawnInterval = propertyMap.getInt(40, 8);
			this.jumpPower = propertyMap.getByte(41, (byte) 5);
			this.mushroomSpawnRate = propertyMap.getInt(42, 200);
			this.armorValue = propertyMap.getByte(43, (byte) 5);
			this.jumpHeight = propertyMap.getInt(52, 200);
			this.fallSpeed = propertyMap.getInt(53, 30);
			this.scrollSpeedLimit = propertyMap.getInt(54, 60);
			this.enemyCount = propertyMap.getInt(55, 200);
			this.shotCooldown = propertyMap.getInt(56, 3);
			this.enemyHp = propertyMap.getInt(57, 6);
			this.bossHp = propertyMap.getInt(58, 20);
			this.hitStunFrames = propertyMap.getInt(59, 9);
			this.powerupDuration = propertyMap.getInt(60, 9);
			this.ammoMax = propertyMap.getInt(61, 3);
			this.dropChance = propertyMap.getInt(62, 10);
			this.gravity = propertyMap.getInt(63, 10);
			this.startLevel = propertyMap.getInt(64, 20);
			this.reloadTime = propertyMap.getByte(65, (byte) 2);
			this.turnRate = propertyMap.getByte(66, (byte) 40);
			this.stunTime = propertyMap.getByte(67, (byte) 20);
			this.stepSize = propertyMap.getInt(68, 20);
			propertyMap.getInt(69, 100);
			this.stepDelay = propertyMap.getInt(70, 3);
			this.cameraLag = propertyMap.getInt(71, 10);
			this.fuseTimer = propertyMap.getInt(72, 10);
			this.fuseRange = propertyMap.getInt(73, 20);
			this.dashSpeed = propertyMap.getByte(74, (byte) 1);
			this.spawnWeight = propertyMap.getByte(75, (byte) 50);
			this.spawnRange = propertyMap.getByte(76, (byte) 20);
			this.bubbleSize = propertyMap.getInt(77, 20);
			this.bubbleLimit = propertyMap.getInt(78, 25);
			this.ladderSpeed = propertyMap.getInt(79, 12);
			this.ropeSpeed = propertyMap.getInt(80, 81);
			this.ropeLength = propertyMap.getInt(81, 3);
			this.hatChance = propertyMap.getInt(82, 10);
			this.coinValue = propertyMap.getInt(83, 10);
			this.bootSpeed = propertyMap.getInt(84, 20);
			this.lootRate = propertyMap.getByte(85, (byte) 1);
			this.hitbox = propertyMap.getByte(86, (byte) 80);
			this.hitboxOffset = propertyMap.getByte(87, (byte) 20);
			this.wheelCount = propertyMap.getInt(88, 20);
			this.wheelSpeed = propertyMap.getInt(89, 25);
			this.dropDelay = propertyMap.getInt(90, 3);
			this.crateCount = propertyMap.getInt(91, 10);
			this.spinnerSpeed = propertyMap.getInt(92, 10);
			this.blockSize = propertyMap.getInt(93, 20);
			this.aimAngle = propertyMap.getByte(94, (byte) 6);
			this.bounceFactor = propertyMap.getByte(95, (byte) 2);
			this.glowSize = propertyMap.getByte(97, (byte) 20);
			this.timerLimit = propertyMap.getInt(99, 16);
			this.fadeRate = propertyMap.getByte(96, (byte) 5);
			this.pulseRate = propertyMap.getByte(98, (byte) 30);
			this.maxPoints = propertyMap.getInt(100, 16);
			this.tiltLimit = propertyMap.getByte(101, (byte) 40);
			this.trailLength = propertyMap.getByte(102, (byte) 10);
			this.ghostAlpha = propertyMap.getByte(103, (byte) 40);
			this.swayAmount = propertyMap.getByte(104, (byte) 5);
			this.bobAmount = propertyMap.getByte(105, (byte) 100);
			this.recoilAmount = propertyMap.getByte(106, (byte) 20);
			this.ammoStart = propertyMap.getInt(107, 60);
			this.bonusTimeLimit = propertyMap.getInt(108, 64);
			propertyMap.getInt(109, 12);
			this.blinkRate = propertyMap.getByte(111, (byte) 80);
			this.shakeAmount = propertyMap.getByte(110, (byte) 3);
			this.startAmmo = propertyMap.getInt(113, 6);
			this.zoomLevel = propertyMap.getByte(112, (byte) 100);
			// Keys 122 to 129 fill the eight bonus values, passing 0 as each one's second value.
			this.bonusValues = new int[8];
			for (int n = 0; n < 8; ++n) {
				this.bonusValues[n] = propertyMap.getInt(n + 122, 0);
			}
			this.levelData = new LevelData(this, new DataInputStream(
					new ByteArrayInputStream(GameCanvas.imageBank.readEntry(16))));
			// Entries 17 to 26 go to tile slots 12 to 21, and entries 27 to 41 to slots 28 to 42.
			for (int n2 = 17; n2 <= 26; ++n2) {
				this.levelData.tileImages[n2 - 17 + 12] = GameCanvas.imageBank
						.loadImage(n2);
			}
			for (int n3 = 27; n3 <= 41; ++n3) {
				this.levelData.tileImages[n3 - 27 + 28] = GameCanvas.imageBank
						.loadImage(n3);
			}
			this.levelData.overlayImage = GameCanvas.imageBank.loadImage(44);
			this.bonusIconImage = GameCanvas.imageBank.loadImage(42);
			this.bonusIconWidth = this.bonusIconImage.getWidth();
			this.bonusIconHeight = this.bonusIconImage.getHeight();
			this.bonusIconOffsetX = (24 - this.bonusIconWidth) / 2;
			this.bonusIconOffsetY = (24 - this.bonusIconHeight) / 2;
			this.lifeIconImage = GameCanvas.imageBank.loadImage(43);
			this.lifeIconWidth = this.lifeIconImage.getWidth();
			this.lifeIconHeight = this.lifeIconImage.getHeight();
			this.lifeIconOffsetX = (24 - this.lifeIconWidth) / 2;
			this.lifeIconOffsetY = (24 - this.lifeIconHeight) / 2;
			this.dimImage = GameCanvas.imageBank.loadImage(45);
			this.dimWidth = this.dimImage.getWidth();
			this.dimHeight = this.dimImage.getHeight();
			this.frameImage = GameCanvas.imageBank.loadImage(46);
			this.menuImage = GameCanvas.imageBank.loadImage(47);
			this.menuWidth = this.menuImage.getWidth();
			this.menuImage.getHeight();
			this.cursorImage = GameCanvas.imageBank.loadImage(48);
			this.cursorWidth = this.cursorImage.getWidth();
			this.bannerImage = GameCanvas.imageBank.loadImage(49);
			this.bannerWidth = this.bannerImage.getWidth();
			this.bannerHeight = this.bannerImage.getHeight();
			this.hintImage = GameCanvas.imageBank.loadImage(50);
			this.hintImage.getHeight();
			this.heartImage = GameCanvas.imageBank.loadImage(51);
			this.heartWidth = this.heartImage.getWidth();
			this.heartHeight = this.heartImage.getHeight();
			this.coinsImage = GameCanvas.imageBank.loadImage(52);
			this.coinsWidth = this.coinsImage.getWidth();
			this.coinsHeight = this.coinsImage.getHeight();
			this.keyImage = GameCanvas.imageBank.loadImage(53);
			this.keyWidth = this.keyImage.getWidth();
			this.keyHeight = this.keyImage.getHeight();
			this.bootImage = GameCanvas.imageBank.loadImage(54);
			this.bootWidth = this.bootImage.getWidth();
			this.bootHeight = this.bootImage.getHeight();
			this.hatImage = GameCanvas.imageBank.loadImage(55);
			this.hatWidth = this.hatImage.getWidth();
			this.hatHeight = this.hatImage.getHeight();
			this.shadowImage = GameCanvas.imageBank.loadImage(56);
			this.shadowWidth = this.shadowImage.getWidth();
			this.shadowHeight = this.shadowImage.getHeight();
			this.skyImage = GameCanvas.imageBank.loadImage(57);
			this.skyWidth = this.skyImage.getWidth();
			this.skyHeight = this.skyImage.getHeight();
			this.groundImage = GameCanvas.imageBank.loadImage(58);
			this.groundHeight = this.groundImage.getWidth();
			this.groundHeight = this.groundImage.getHeight();
			this.hillImage = GameCanvas.imageBank.loadImage(59);
			this.hillWidth = this.hillImage.getWidth();
			this.hillImage.getHeight();
			this.panelBgImage = GameCanvas.imageBank.loadImage(60);
			this.panelBgImage.getWidth();
			this.panelBgImage.getHeight();
			this.starFrames = new Image[4];
			for (int n4 = 0; n4 < 4; ++n4) {
				this.starFrames[n4] = GameCanvas.imageBank.loadImage(n4 + 61);
			}
			this.waveImage = GameCanvas.imageBank.loadImage(65);
			this.radarImage = GameCanvas.imageBank.loadImage(66);
			this.compassImage = GameCanvas.imageBank.loadImage(67);
			this.rangeImage = GameCanvas.imageBank.loadImage(68);
			this.meterImage = GameCanvas.imageBank.loadImage(69);
			this.dialImage = GameCanvas.imageBank.loadImage(70);
			this.gaugeImage = GameCanvas.imageBank.loadImage(71);
			this.dotImage = GameCanvas.imageBank.loadImage(72);
			this.mapImage = GameCanvas.imageBank.loadImage(73);
			this.glowImage = GameCanvas.imageBank.loadImage(74);
			this.mineFrames = new Image[3];
			for (int n5 = 0; n5 < 3; ++n5) {
				this.mineFrames[n5] = GameCanvas.imageBank.loadImage(n5 + 75);
			}
			this.overlayImage = GameCanvas.imageBank.loadImage(78);
			this.smallTextRenderer = BitmapFont.load(GameCanvas.imageBank, 79);
			this.smallTextRenderer.setMaxLines(10);
			this.smallTextRenderer.spacing = -1;
			this.scrollTextRenderer = BitmapFont.load(GameCanvas.imageBank, 80);
			this.scrollTextRenderer.setMaxLines(250);
			this.scrollTextRenderer.spacing = -1;
			this.scoreDigitsImage = GameCanvas.imageBank.loadImage(81);
			// The digit strip has 21 cells, which bounds the indices drawIcon accepts.
			this.scoreDigitWidth = this.scoreDigitsImage.getWidth() / 21;
			this.scoreDigitHeight = this.scoreDigitsImage.getHeight();
			this.numberImage = GameCanvas.imageBank.loadImage(82);
			this.numberCellWidth = this.numberImage.getWidth() / 16;
			this.numberCellHeight = this.numberImage.getHeight() / 3;
			this.numberHalfWidth = this.numberCellWidth / 2;
			this.numberHalfHeight = this.numberCellHeight / 2;
			this.lifeImage = GameCanvas.imageBank.loadImage(83);
			this.lifeWidth = this.lifeImage.getWidth();
			this.lifeHeight = this.lifeImage.getHeight();
			this.scrollImage = GameCanvas.imageBank.loadImage(84);
			this.scrollWidth = this.scrollImage.getWidth();
			this.scrollHeight = this.scrollImage.getHeight();
			this.wheelImage = GameCanvas.imageBank.loadImage(85);
			this.wheelCellWidth = this.wheelImage.getWidth() / 8;
			this.wheelHeight = this.wheelImage.getHeight();
			this.hudSheetImage = GameCanvas.imageBank.loadImage(86);
			this.hudSheetWidth = this.hudSheetImage.getWidth();
			this.hudSheetHalfHeight = this.hudSheetImage.getHeight() / 2;
			this.tokenImage = GameCanvas.imageBank.loadImage(87);
			this.tokenWidth = this.tokenImage.getWidth();
			this.tokenHeight = this.tokenImage.getHeight();
			this.tokenOffsetX = (24 - this.tokenWidth) / 2;
			this.tokenOffsetY = (24 - this.tokenHeight) / 2;
			this.markerImages = new Image[2];
			this.markerWidths = new int[2];
			this.markerHeights = new int[2];
			this.markerOffsetX = new int[2];
			this.markerOffsetY = new int[2];
			// Marker entry numbers come from GameTables.bonusIds; each marker gets its size and
			// its offsets for centring in a 24-pixel cell.
			for (int n6 = 0; n6 < 2; ++n6) {
				this.markerImages[n6] = GameCanvas.imageBank
						.loadImage(GameTables.bonusIds[n6]);
				this.markerWidths[n6] = this.markerImages[n6].getWidth();
				this.markerHeights[n6] = this.markerImages[n6].getHeight();
				this.markerOffsetX[n6] = (24 - this.markerWidths[n6]) / 2;
				this.markerOffsetY[n6] = (24 - this.markerHeights[n6]) / 2;
			}
			this.progressImage = GameCanvas.imageBank.loadImage(90);
			this.progressCellWidth = this.progressImage.getWidth() / 8;
			this.progressHeight = this.progressImage.getHeight();
			this.progressHalfWidth = this.progressCellWidth / 2;
			this.progressHalfHeight = this.progressHeight / 2;
			this.flameImage = GameCanvas.imageBank.loadImage(91);
			this.bulletFrames = new Image[3];
			this.bulletCellWidths = new int[3];
			this.bulletHeights = new int[3];
			for (int n7 = 0; n7 < 3; ++n7) {
				this.bulletFrames[n7] = GameCanvas.imageBank
						.loadImage(GameTables.waypointDeltas[n7]);
				this.bulletCellWidths[n7] = this.bulletFrames[n7].getWidth()
						/ GameTables.counts[n7];
				this.bulletHeights[n7] = this.bulletFrames[n7].getHeight();
			}
			this.ballImage = GameCanvas.imageBank.loadImage(93);
			this.ballWidth = this.ballImage.getWidth();
			this.ballHeight = this.ballImage.getHeight();
			this.wallImage = GameCanvas.imageBank.loadImage(94);
			this.wallCellWidth = this.wallImage.getWidth() / 11;
			this.wallHeight = this.wallImage.getHeight();
			this.enemyFrames = new Image[4];
			this.enemyAltFrames = new Image[4];
			this.enemyWidths = new int[4];
			this.enemyHeights = new int[4];
			this.enemyAltWidths = new int[4];
			this.enemyAltHeights = new int[4];
			this.enemyHalfWidths = new int[4];
			this.enemyHalfHeights = new int[4];
			this.enemyAltHalfWidths = new int[4];
			this.enemyAltHalfHeights = new int[4];
			for (int n8 = 0; n8 < 4; ++n8) {
				this.enemyFrames[n8] = GameCanvas.imageBank.loadImage(n8 + 95);
				this.enemyWidths[n8] = this.enemyFrames[n8].getWidth();
				this.enemyHeights[n8] = this.enemyFrames[n8].getHeight();
				this.enemyHalfWidths[n8] = this.enemyWidths[n8] / 2;
				this.enemyHalfHeights[n8] = this.enemyHeights[n8] / 2;
				this.enemyAltFrames[n8] = GameCanvas.imageBank.loadImage(n8 + 99);
				this.enemyAltWidths[n8] = this.enemyAltFrames[n8].getWidth();
				this.enemyAltHeights[n8] = this.enemyAltFrames[n8].getHeight();
				this.enemyAltHalfWidths[n8] = this.enemyAltWidths[n8] / 2;
				this.enemyAltHalfHeights[n8] = this.enemyAltHeights[n8] / 2;
			}
			this.bossImage = GameCanvas.imageBank.loadImage(103);
			this.bossCellWidth = this.bossImage.getWidth() / 3;
			this.bossHeight = this.bossImage.getHeight();
			this.bossHalfWidth = this.bossCellWidth / 2;
			this.bossHalfHeight = this.bossHeight / 2;
			this.bossFaceImage = GameCanvas.imageBank.loadImage(104);
			this.bossFaceCellWidth = this.bossFaceImage.getWidth() / 9;
			this.bossFaceHeight = this.bossFaceImage.getHeight();
			this.bossFaceHalfWidth = this.bossFaceCellWidth / 2;
			this.bossFaceHalfHeight = this.bossFaceHeight / 2;
			this.spikeImage = GameCanvas.imageBank.loadImage(105);
			this.spikeCellWidth = this.spikeImage.getWidth() / 5;
			this.spikeHeight = this.spikeImage.getHeight();
			this.fuseImage = GameCanvas.imageBank.loadImage(108);
			this.fuseCellWidth = this.fuseImage.getWidth() / 5;
			this.fuseHeight = this.fuseImage.getHeight();
			this.capImage = GameCanvas.imageBank.loadImage(109);
			this.capWidth = this.capImage.getWidth();
			this.capHeight = this.capImage.getHeight();
			this.boltImage = GameCanvas.imageBank.loadImage(110);
			this.boltWidth = this.boltImage.getWidth();
			this.boltHeight = this.boltImage.getHeight();
			this.gearImage = GameCanvas.imageBank.loadImage(111);
			this.gearWidth = this.gearImage.getWidth();
			this.gearHeight = this.gearImage.getHeight();
			this.orbImage = GameCanvas.imageBank.loadImage(112);
			this.orbImage.getWidth();
			this.orbImage.getHeight();
			this.crateImage = GameCanvas.imageBank.loadImage(113);
			this.crateWidth = this.crateImage.getWidth();
			this.crateHeight = this.crateImage.getHeight();
			this.spinnerImage = GameCanvas.imageBank.loadImage(114);
			this.spinnerWidth = this.spinnerImage.getWidth();
			this.spinnerHeight = this.spinnerImage.getHeight();
			this.blockImage = GameCanvas.imageBank.loadImage(115);
			this.blockWidth = this.blockImage.getWidth();
			this.blockHeight = this.blockImage.getHeight();
			this.sparkleFrames = new Image[4];
			for (int n9 = 0; n9 < 4; ++n9) {
				this.sparkleFrames[n9] = GameCanvas.imageBank.loadImage(n9 + 117);
			}
			this.knobImage = GameCanvas.imageBank.loadImage(121);
			this.knobWidth = this.knobImage.getWidth();
			this.knobHeight = this.knobImage.getHeight();
			this.knobOffsetX = (24 - this.knobWidth) / 2;
			this.knobOffsetY = (24 - this.knobHeight) / 2;
			// The tile sheet is cut into 24-pixel squares; a 120 by 48 sheet gives 5 columns, 2
			// rows, 10 tiles and 20 coordinates, with tile 6 at (24, 24).
			GameCanvas.tileSheet = GameCanvas.imageBank.loadImage(122);
			GameCanvas.tileCols = GameCanvas.tileSheet.getWidth() / 24;
			GameCanvas.tileRows = GameCanvas.tileSheet.getHeight() / 24;
			System.gc();
			int n10 = 0;
			GameCanvas.tileCount = GameCanvas.tileCols * GameCanvas.tileRows;
			GameCanvas.tileCoords = new int[GameCanvas.tileCount << 1];
			// Rows are the outer loop, so tile indices run left to right, then top to bottom.
			for (int n11 = 0; n11 < GameCanvas.tileRows; ++n11) {
				for (int n12 = 0; n12 < GameCanvas.tileCols; ++n12) {
					GameCanvas.tileCoords[n10++] = n12 * 24;
					GameCanvas.tileCoords[n10++] = n11 * 24;
				}
			}
			this.shotFrames = new Image[4];
			this.shotCellWidths = new int[4];
			this.shotHeights = new int[4];
			for (int n13 = 0; n13 < 4; ++n13) {
				this.shotFrames[n13] = GameCanvas.imageBank.loadImage(n13 + 123);
				this.shotCellWidths[n13] = this.shotFrames[n13].getWidth() / 5;
				this.shotHeights[n13] = this.shotFrames[n13].getHeight();
			}
			this.hpFrames = new Image[4];
			this.hpCellWidths = new int[4];
			this.hpHeights = new int[4];
			for (int n14 = 0; n14 < 4; ++n14) {
				this.hpFrames[n14] = GameCanvas.imageBank.loadImage(n14 + 127);
				this.hpCellWidths[n14] = this.hpFrames[n14].getWidth() / 5;
				this.hpHeights[n14] = this.hpFrames[n14].getHeight();
			}
			GameCanvas.damageImage = GameCanvas.imageBank.loadImage(131);
			GameCanvas.fontImage = GameCanvas.imageBank.loadImage(132);
			this.fontCharWidth = GameCanvas.fontImage.getWidth() / 5;
			GameCanvas.fontImage.getHeight();
			this.cursorX = 0;
			this.cursorY = 0;
			this.panelImage = GameCanvas.imageBank.loadImage(133);
			this.panelWidth = this.panelImage.getWidth();
			this.panelHeight = this.panelImage.getHeight();
			this.barImage = GameCanvas.imageBank.loadImage(134);
			this.barWidth = this.barImage.getWidth();
			this.barHeight = this.barImage.getHeight();
			this.iconsImage = GameCanvas.imageBank.loadImage(135);
			this.iconsCellWidth = this.iconsImage.getWidth() / 5;
			this.iconsHeight = this.iconsImage.getHeight();
			this.parallaxLayers = new SpriteSheet(GameCanvas.imageBank, 137, 136);
			this.pipeImage = GameCanvas.imageBank.loadImage(138);
			this.pipeWidth = this.pipeImage.getWidth();
			this.pipeCellHeight = this.pipeImage.getHeight() / 3;
			this.powerImage = GameCanvas.imageBank.loadImage(139);
			this.powerWidth = this.powerImage.getWidth();
			this.powerHeight = this.powerImage.getHeight();
			this.bonusImage = GameCanvas.imageBank.loadImage(140);
			this.bonusWidth = this.bonusImage.getWidth();
			this.bonusHeight = this.bonusImage.getHeight();
			this.bubbleImage = GameCanvas.imageBank.loadImage(141);
			this.bubbleWidth = this.bubbleImage.getWidth();
			this.bubbleHeight = this.bubbleImage.getHeight();
			this.keysImage = GameCanvas.imageBank.loadImage(142);
			this.keysCellWidth = this.keysImage.getWidth() / 16;
			this.keysHeight = this.keysImage.getHeight();
			this.arrowImage = GameCanvas.imageBank.loadImage(143);
			this.arrowWidth = this.arrowImage.getWidth();
			this.arrowHeight = this.arrowImage.getHeight();
			this.gemImage = GameCanvas.imageBank.loadImage(144);
			this.gemCellWidth = this.gemImage.getWidth() / 16;
			this.gemHeight = this.gemImage.getHeight();
			this.coinImage = GameCanvas.imageBank.loadImage(145);
			this.coinWidth = this.coinImage.getWidth();
			this.coinHeight = this.coinImage.getHeight();
			this.mushroomImage = GameCanvas.imageBank.loadImage(146);
			this.mushroomCellWidth = this.mushroomImage.getWidth() / 16;
			this.mushroomHeight = this.mushroomImage.getHeight();
			this.starImage = GameCanvas.imageBank.loadImage(147);
			this.starWidth = this.starImage.getWidth();
			this.starHeight = this.starImage.getHeight();
			this.digitImage = GameCanvas.imageBank.loadImage(148);
			this.digitCellWidth = this.digitImage.getWidth() / 5;
			this.digitHeight = this.digitImage.getHeight();
			this.bombImage = GameCanvas.imageBank.loadImage(149);
			this.bombCellWidth = this.bombImage.getWidth() / 16;
			this.bombHeight = this.bombImage.getHeight();
			this.shieldImage = GameCanvas.imageBank.loadImage(150);
			this.shieldWidth = this.shieldImage.getWidth();
			this.shieldHeight = this.shieldImage.getHeight();
			this.cloudImage = GameCanvas.imageBank.loadImage(151);
			this.cloudCellWidth = this.cloudImage.getWidth() / 3;
			this.cloudCellHeight = this.cloudImage.getHeight() / 8;
			this.ropeImage = GameCanvas.imageBank.loadImage(152);
			this.ropeCellWidth = this.ropeImage.getWidth() / 3;
			this.ropeHeight = this.ropeImage.getHeight();
			this.tailImage = GameCanvas.imageBank.loadImage(153);
			this.tailWidth = this.tailImage.getWidth();
			this.tailHeight = this.tailImage.getHeight();
			this.flagImage = GameCanvas.imageBank.loadImage(154);
			this.flagWidth = this.flagImage.getWidth();
			this.flagHeight = this.flagImage.getHeight();
			this.doorImage = GameCanvas.imageBank.loadImage(155);
			this.doorCellWidth = this.doorImage.getWidth() / 3;
			this.doorCellHeight = this.doorImage.getHeight() / 4;
			this.rockImage = GameCanvas.imageBank.loadImage(156);
			this.rockCellWidth = this.rockImage.getWidth() / 5;
			this.rockCellHeight = this.rockImage.getHeight() / 4;
			this.waterImage = GameCanvas.imageBank.loadImage(157);
			this.waterCellWidth = this.waterImage.getWidth() / 3;
			this.waterHeight = this.waterImage.getHeight();
			this.leafImage = GameCanvas.imageBank.loadImage(158);
			this.leafWidth = this.leafImage.getWidth();
			this.leafHeight = this.leafImage.getHeight();
			this.ringImage = GameCanvas.imageBank.loadImage(159);
			this.fireImage = GameCanvas.imageBank.loadImage(160);
			this.fireWidth = this.fireImage.getWidth();
			this.fireHeight = this.fireImage.getHeight();
			this.iceImage = GameCanvas.imageBank.loadImage(161);
			this.iceWidth = this.iceImage.getWidth();
			this.iceHeight = this.iceImage.getHeight();
			this.sparkImage = GameCanvas.imageBank.loadImage(162);
			this.sparkCellWidth = this.sparkImage.getWidth() / 4;
			this.sparkCellHeight = this.sparkImage.getHeight() / 4;
			this.reactorImage = GameCanvas.imageBank.loadImage(164);
			this.gridImage = GameCanvas.imageBank.loadImage(165);
			this.gridCellWidth = this.gridImage.getWidth() / 16;
			this.gridHeight = this.gridImage.getHeight();
			this.pointerImage = GameCanvas.imageBank.loadImage(166);
			this.pointerCellWidth = this.pointerImage.getWidth() / 16;
			this.pointerHeight = this.pointerImage.getHeight();
			this.gameRenderer = new PlayerStats(this);
			try {
				// With activation required, the record written by the constructor is read in the
				// same order, a, product, b; the game is unlocked only when a * b equals the
				// stored product, and any read failure keeps demo mode.
				if (!this.appConfig.requiresActivation) {
					GameCanvas.demoMode = false;
				} else {
					// the activation record holds a, a * b - c and b
					final DataInputStream dataInputStream = new DataInputStream(
							RecordStoreUtil.openStream("T2059.BLUETOOTH"));
					final int first = dataInputStream.readUnsignedShort();
					final int product = dataInputStream.readUnsignedShort();
					GameCanvas.demoMode = first * dataInputStream.readUnsignedShort() != product;
				}
			} catch (Exception ex4) {
				GameCanvas.demoMode = true;
			}
			// Sound tracks come from entries 167 and 168, loaded into the player the constructor
			// already started.
			this.soundPlayer.load(GameCanvas.imageBank, new int[] { 167, 168 });
			// The 13 touch icons, entries 169 to 181, are loaded only on devices with pointer
			// events; releaseResources checks the same condition.
			if (this.hasPointerEvents()) {
				this.touchIcons = new Image[13];
				this.touchIconWidths = new int[13];
				this.touchIconHeights = new int[13];
				for (int n22 = 0; n22 < 13; ++n22) {
					this.touchIcons[n22] = GameCanvas.imageBank.loadImage(n22 + 169);
					this.touchIconWidths[n22] = this.touchIcons[n22].getWidth();
					this.touchIconHeights[n22] = this.touchIcons[n22].getHeight();
				}
			}
			// Shows text 1 centred in a strip along the bottom edge and waits for input before the
			// shop table is chosen.
			final String string = this.textTable.getText(1);
			final int n23 = (240 - this.menuTextRenderer.stringWidth(string, -1, -1)) / 2;
			this.graphics.setClip(0, 0, 240, 320);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 320 - this.menuTextRenderer.lineHeight() - 1,
					240, this.menuTextRenderer.lineHeight() + 1);
			this.menuTextRenderer.drawString(this.graphics, n23,
					320 - this.menuTextRenderer.lineHeight(), string, -1, -1);
			this.flushGraphics();
			this.waitForKeyRelease();
			this.setBusy(false);
			this.loadInfraredData();
			DebugLog.log("2215");
			// Without a shop table the menu loop is skipped and the session ends at once.
			if (this.menuTable != null) {
				DebugLog.log("2218");
				// loading is lowered before the loader thread starts; releaseResources raises it
				// again before joining the thread.
				this.loading = false;
				this.loaderThread = new LoaderThread(this);
				this.loaderThread.start();
				DebugLog.log("2221");
				final GameWorld gameWorld = new GameWorld();
				final ProfileMenu profileMenu = new ProfileMenu();
				DebugLog.log("2225");
				int n24;
				// Menu results: 0 runs the game in the chosen slot, 1 clears the run, exit and
				// hint flags and runs slot 0, 4 opens the configured URL and turns into 5 when
				// platformRequest requires exit, and 5 ends the loop; any other value shows the
				// menu again.
				do {
					if ((n24 = profileMenu.runLoop(gameWorld)) == 0) {
						gameWorld.run(profileMenu.chosenSlot);
					} else if (n24 == 1) {
						this.gameRunning = false;
						this.exitRequested = false;
						this.showingHint = false;
						gameWorld.run(0);
						GameCanvas.gameMode = 0;
					} else if (n24 == 4
							&& this.openUrl(this.appConfig.getUrl(),
									this.textTable.getText(2))) {
						n24 = 5;
					}
				} while (n24 != 5);
				// The menu's references are cleared so its images and the game it holds can be
				// collected before the world and the canvas release theirs.
				profileMenu.graphics = null;
				profileMenu.ledgeImage = null;
				System.gc();
				profileMenu.labelX = null;
				profileMenu.labels = null;
				profileMenu.progressImage = null;
				profileMenu.game = null;
				gameWorld.release();
			} else {
				DebugLog.log("2250");
			}
			this.releaseResources();
			MainApp.midlet.destroyApp(false);
		} catch (Throwable t) {
			final String s = new StringBuffer().append("Class: ")
					.append(t.getClass().getName()).append("\nMsg: ")
					.append(t.getMessage()).append("")
					.append(Runtime.getRuntime().totalMemory()).append("")
					.append(Runtime.getRuntime().freeMemory()).toString();
			String report = new StringBuffer().append(s).append("\nDebug Log:\n")
					.toString();
			final String[] entries;
			if ((entries = DebugLog.getEntries()) != null && entries.length > 0) {
				for (int i = entries.length - 1; i >= 0; --i) {
					report = report.concat(new StringBuffer().append(entries[i])
							.append("\n").toString());
				}
			}
			final Alert alert = new Alert("Error", report, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			alert.setCommandListener(this);
			MainApp.display.setCurrent(alert);
		}
	}
}
