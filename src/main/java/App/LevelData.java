package App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item catalogue (archive entry 16) and the profile's state of every item in types: 0 hidden,
 * 1 researchable, 2 researched, 3 available in the shop and the tank panel. Entry 16 holds u8
 * count, then per item UTF name, UTF description, UTF tech name, u8 initial state, u8 category,
 * u16 price, u16 research cost, u8 unlock level (0 = from the start), then u8 category count and
 * the category titles.
 */
public final class LevelData {
    public static int count;
    public static short[] prices;
    public static short[] costs;
    /** All item ids ordered by category; the order of listNames and listIds. */
    public static int[] itemIds;

    public String[] names;
    public String[] descriptions;
    public String[] techIds;
    public String[] categoryTitles;
    public byte[] types;
    private byte[] initialStates;
    private byte[] unlockLevels;
    public Image[] tileImages;
    public Image overlayImage;
    private int[] researchable;
    private int[] available;

    public LevelData(GameCanvas canvas, DataInputStream in) throws IOException {
        // One unsigned byte, so at most 255 items; each new instance overwrites these static
        // arrays.
        count = in.readUnsignedByte();
        prices = new short[count];
        costs = new short[count];
        itemIds = new int[count];
        names = new String[count];
        descriptions = new String[count];
        techIds = new String[count];
        types = new byte[count];
        initialStates = new byte[count];
        unlockLevels = new byte[count];
        byte[] categories = new byte[count];
        for (int i = 0; i < count; i++) {
            names[i] = in.readUTF();
            descriptions[i] = in.readUTF();
            techIds[i] = in.readUTF();
            initialStates[i] = in.readByte();
            categories[i] = in.readByte();
            // Stored as short: values 32768..65535 become negative, e.g. 40000 reads back as
            // -25536.
            prices[i] = (short) in.readUnsignedShort();
            costs[i] = (short) in.readUnsignedShort();
            unlockLevels[i] = in.readByte();
            // insertion by category keeps the file order within a category
            int j = i;
            // Strict > makes the sort stable; categories 1,0,1 give itemIds 1,0,2.
            while (j > 0 && categories[itemIds[j - 1]] > categories[i]) {
                itemIds[j] = itemIds[j - 1];
                j--;
            }
            itemIds[j] = i;
        }
        categoryTitles = new String[in.readUnsignedByte()];
        for (int i = 0; i < categoryTitles.length; i++) {
            categoryTitles[i] = in.readUTF();
        }
        // At least 43 slots, so icon ids below 43 have a slot even with fewer items.
        tileImages = new Image[count > 43 ? count : 43];
        reset();
    }

    /** New-game states. */
    public final void reset() {
        // Overwrites every saved state; call before readFrom, not after.
        System.arraycopy(initialStates, 0, types, 0, count);
    }

    public final String getName(int id) {
        return names[id];
    }

    public final String getDescription(int id) {
        return descriptions[id];
    }

    /**
     * Names of the items whose state lies in min..max, in itemIds order, after reserved empty
     * leading slots that the caller fills.
     */
    public final String[] listNames(String[] reuse, boolean unused, byte min, byte max, int reserved) {
        int[] ids = listIds(null, min, max, reserved);
        String[] result = new String[ids.length];
        for (int i = reserved; i < ids.length; i++) {
            result[i] = names[ids[i]];
        }
        return result;
    }

    /**
     * Two passes: count first, so the result is exactly sized; the reserved leading entries stay
     * 0.
     */
    public final int[] listIds(int[] reuse, byte min, byte max, int reserved) {
        int n = reserved;
        for (int i = 0; i < count; i++) {
            if (types[itemIds[i]] >= min && types[itemIds[i]] <= max) {
                n++;
            }
        }
        int[] result = new int[n];
        n = reserved;
        for (int i = 0; i < count; i++) {
            if (types[itemIds[i]] >= min && types[itemIds[i]] <= max) {
                result[n++] = itemIds[i];
            }
        }
        return result;
    }

    /** The research under way: every item in state 2. */
    public final int[] getResearching() {
        return listIds(null, (byte) 2, (byte) 2, 0);
    }

    /** Research an item: 1 -> 2. */
    public final void startResearch(int id) {
        types[id] = 2;
    }

    /** Cancels research under way (2 -> 1); true when the cost is to be paid back. */
    public final boolean cancelResearch(int id) {
        // Any other state is left unchanged and nothing is paid back.
        if (types[id] != 2) {
            return false;
        }
        types[id] = 1;
        return true;
    }

    /**
     * Called once the next level is in stat 1: items whose unlock level it is become researchable
     * (or available at once when they cost no research), and the research under way becomes
     * available. Returns the newly researchable ids; getAvailable then returns the newly
     * available ones. Either is null when empty.
     */
    public final int[] unlockForLevel() {
        int level = GameCanvas.instance.gameRenderer.stats.getStat(1);
        int[] found = new int[count];
        int[] ready = new int[count];
        int nFound = 0;
        int nReady = 0;
        for (int i = 0; i < count; i++) {
            // Each item is visited once, so an item made researchable here stays 1 until a later
            // call.
            if (types[i] == 2) {
                types[i] = 3;
                ready[nReady++] = i;
            } else if (types[i] == 0 && unlockLevels[i] == level) {
                if (costs[i] > 0) {
                    types[i] = 1;
                    found[nFound++] = i;
                } else {
                    types[i] = 3;
                    ready[nReady++] = i;
                }
            }
        }
        // Both fields are replaced on every call; getAvailable reflects only the latest unlock.
        researchable = trim(found, nFound);
        available = trim(ready, nReady);
        return researchable;
    }

    public final int[] getAvailable() {
        return available;
    }

    private static int[] trim(int[] ids, int n) {
        if (n == 0) {
            return null;
        }
        int[] result = new int[n];
        System.arraycopy(ids, 0, result, 0, n);
        return result;
    }

    /** Draws the 24x24 icon of an item; 100 is money. Items without an icon draw nothing. */
    public final void drawIcon(Graphics g, int x, int y, int id) {
        // Id 100 always takes the overlay, whatever tileImages holds at that index.
        Image image = id == 100 ? overlayImage
                : id >= 0 && id < tileImages.length ? tileImages[id] : null;
        if (image != null) {
            // Anchor 0 is treated as TOP|LEFT.
            g.drawImage(image, x, y, 0);
        }
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // The saved count may differ from the catalogue: states past count are read and dropped;
        // items past n keep their current state. A save of 10 with count 12 leaves items 10 and 11
        // as before.
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            byte state = in.readByte();
            if (i < count) {
                types[i] = state;
            }
        }
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        // Fits one byte, since count was read as an unsigned byte.
        out.writeByte(count);
        out.write(types, 0, count);
    }

    public final void release() {
        // Only the images are dropped; names, prices and states stay usable.
        tileImages = null;
        overlayImage = null;
    }
}
