/*
 * Keeps the player's per-level counts, inventory and display text, and serializes the counts and
 * inventory. readFrom always clears first, then reads the counts and inventory only after an "INV"
 * tag. writeTo writes the same layout, so the two methods must change together. Exceptions in
 * either method are swallowed, leaving whatever was read or written up to that point.
 */
package App;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PlayerStats {

    public int awardScore;
    public int bonusRound;
    public int[] counts;
    public PlayerInventory store;
    public XorIntArray stats;
    public String statusText;
    public String name;
    public String nick;
    public String infoText;
    public String infoTitle;
    public GameCanvas owner;

    public PlayerStats(GameCanvas canvas) {
        owner = canvas;
        // A XorIntArray of size 7 is started on its own thread and then kept as stats.
        XorIntArray thread = new XorIntArray(7);
        new Thread(thread).start();
        stats = thread;
        // counts has one slot per level, sized from LevelData.count at construction.
        counts = new int[LevelData.count];
        store = new PlayerInventory();
        clear();
    }

    /**
     * Joins the non-blank name, the award line (text 240, " $" and the score, when awardScore is
     * positive) and the non-blank nick, putting a blank line between the parts present.
     */
    public final String buildText(boolean showName, boolean showGold, boolean showTitle) {
        String result = "";
        if (name != null && !name.trim().equals("")) {
            result = new StringBuffer().append(result).append(name).toString();
        }
        if (awardScore > 0) {
            if (!result.equals("")) {
                result = new StringBuffer().append(result).append("\r\n\r\n").toString();
            }
            result = new StringBuffer().append(result).append(GameCanvas.instance.textTable.getText(240)).append(" $").append(awardScore).toString();
        }
        if (nick != null && !nick.trim().equals("")) {
            if (!result.equals("")) {
                result = new StringBuffer().append(result).append("\r\n\r\n").toString();
            }
            result = new StringBuffer().append(result).append(nick).toString();
        }
        return result;
    }

    public final void clear() {
        for (int i = 0; i < LevelData.count; i++) {
            counts[i] = 0;
        }
        store.reset(true);
    }

    public final void readFrom(DataInputStream in) {
        try {
            clear();

            String magic = in.readUTF();
            if (magic.equals("INV")) {
                for (int i = 0; i < LevelData.count; i++) {
                    // Each count is stored as an unsigned 16-bit value. writeShort keeps only the
                    // low 16 bits, so only values from 0 to 65535 read back unchanged.
                    counts[i] = in.readUnsignedShort();
                }
                store.read(in);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Combines checksumC with the length of the config note, then five times ORs the low bit with
     * the value shifted right by one. The resulting low bit, XORed with keyBytes[37], is stored
     * back into checksumC.
     */
    public static void recomputeKey() {
        int flag = GameCanvas.instance.checksumC;
        flag ^= GameCanvas.instance.appConfig.note.length();
        for (int i = 0; i < 5; i++) {
            flag = (flag & 1) | (flag >> 1);
        }
        GameCanvas.instance.checksumC = (byte) ((flag & 1) ^ GameCanvas.instance.keyBytes[37]);
    }

    public final void writeTo(DataOutputStream out) {
        try {
            out.writeUTF("INV");
            for (int i = 0; i < LevelData.count; i++) {
                out.writeShort(counts[i]);
            }
            store.write(out);
        } catch (Exception ex) {
        }
    }
}
