/*
 * Holds rectangular zones that show a title and a message once, when the player's tile enters
 * them. Zones load with status 1. handleEvent activates any zone whose five trigger bytes match an
 * event. For an active zone (status 2) containing the player, update shows the title and an alert
 * with the message, sends event 7, and sets status 4 so the zone does not fire again.
 */
package App;

import java.io.DataInputStream;

public final class MessageZones extends Actor {

    private int[] cols;
    private int[] rows;
    private String[] titles;
    private int[] widths;
    private int[] heights;
    private String[] messages;

    public MessageZones(GameWorld gameWorld) {
        super(gameWorld);
        typeId = 20;
    }

    public final boolean load(DataInputStream dis) {
        boolean ret = true;
        if (!(ret = super.load(dis)) || count <= 0) {
            return ret;
        }
        xs = cols = new int[count];
        ys = rows = new int[count];
        widths = new int[count];
        heights = new int[count];
        titles = new String[count];
        messages = new String[count];
        status = new byte[count];
        triggers = new byte[count * 5];
        int i = 0;
        int j = 0;
        try {
            for (; j < count; j++) {
                cols[j] = dis.readUnsignedByte();
                rows[j] = dis.readUnsignedByte();
                widths[j] = dis.readUnsignedByte();
                // The anchor is shifted left by the first byte, and the width becomes first +
                // second + 1. For example, column 10 with bytes 2 and 3 gives column 8 and width
                // 6, covering columns 8 to 13.
                cols[j] -= widths[j];
                widths[j] += dis.readUnsignedByte() + 1;
                heights[j] = dis.readUnsignedByte();
                rows[j] -= heights[j];
                heights[j] += dis.readUnsignedByte() + 1;
                status[j] = 1;
                // i runs across all zones, so zone j's five trigger bytes start at j * 5, matching
                // base in handleEvent.
                for (int k = 0; k < 5; k++) {
                    triggers[i++] = dis.readByte();
                }
                messages[j] = dis.readUTF();
                // Empty strings become null so that update skips them.
                if (messages[j].length() <= 0) {
                    messages[j] = null;
                }
                titles[j] = dis.readUTF();
                if (titles[j].length() <= 0) {
                    titles[j] = null;
                }
            }
        } catch (Exception ex) {
            // A read error returns false, and the zones not yet read keep their default values.
            ret = false;
        }
        return ret;
    }

    public final void reset() {
        super.reset();
        widths = null;
        heights = null;
        titles = null;
        messages = null;
    }

    public final void handleEvent(byte[] event) {
        int base = 0;
        for (int i = 0; i < count; i++) {
            if (status[i] == 1) {
                if (isTriggered(event, base)) {
                    activate(i);
                }
            }
            // base advances for every zone, waiting or not, to stay aligned with the trigger
            // array.
            base += 5;
        }
    }

    public final void update() {
        Player player = world.player;
        for (int i = 0; i < count; i++) {
            if (status[i] == 2
                    && player.tileX >= cols[i] && player.tileX < cols[i] + widths[i]
                    && player.tileY >= rows[i] && player.tileY < rows[i] + heights[i]) {
                // The info title and text are cleared for each firing zone, so text from an
                // earlier zone never remains.
                world.game.gameRenderer.infoTitle = "";
                if (titles[i] != null) {
                    world.showMessage(titles[i], 60);
                    world.game.gameRenderer.infoTitle = titles[i];
                }
                world.game.gameRenderer.infoText = "";
                if (messages[i] != null) {
                    world.game.gameRenderer.infoText = messages[i];
                    String title = titles[i] != null ? titles[i] : "";
                    AlertDialog dialog = new AlertDialog(title, messages[i], null, null);
                    dialog.prepare();
                    dialog.show();
                    System.gc();
                    // The canvas key state is reset after the blocking dialog returns.
                    world.game.resetKeys();
                }
                world.sendEvent((byte) 7, typeId, i, 0, 0);
                status[i] = 4;
            }
        }
    }
}
