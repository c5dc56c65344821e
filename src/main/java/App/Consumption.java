package App;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;

/**
 * What the tank carries into a mission and the HUD that shows it. PlayerInventory.consume fills
 * it from the stock at the start and restore gives back what is left at the end; in between the
 * player spends it.
 */
public final class Consumption {
    /** Gun size per lane; lane k points to (dir + k) & 3. */
    public byte[] slotUnits = new byte[4];
    public int maxUnits;
    public int[] slotSpent = new int[4];
    /** Lane capacity and loaded shots, both in shots (stock units times rateTable). */
    public short[] slotCap = new short[4];
    public short[] slotValue = new short[4];
    public int slotUnitLimit;
    /** Equipped part per part slot, and its loaded count: 0 missiles, 1 mines or blasts, 2 quakes. */
    public byte[] selection = new byte[3];
    public int[] counts = new int[3];
    public int[] partTargets = new int[3];
    public int startIndex;
    public int slotCount;
    public byte tier;
    /** Armour per lane, and fuel (spent one unit per tile). */
    public short[] levels = new short[4];
    public short startLevel;
    public byte rank;
    /** Fuel cans and repair kits carried. */
    public int timeUnits;
    public int angleUnits;
    /** Gadgets: alarmed = radar, warned = one boost, ready = one freeze. */
    public boolean alarmed;
    public boolean locked;
    public boolean twin;
    public boolean warned;
    public boolean ready;
    /** The hull grade; 1 drives over ice (tile 5) like rough ground and ignores mines. */
    public byte mode;
    /** The part slot that key 1 fires, -1 for none. */
    public int state;
    /** Off-screen units are shown at the view edge. */
    public boolean active;
    private GameWorld world;
    private String message;
    private int messageTicks;

    public Consumption(GameWorld world) {
        this.world = world;
    }

    /** Called by consume once every field is filled. */
    public final void finish() {
        // The off-screen markers are on only when the tank carries the radar.
        active = alarmed;
        hide();
        message = null;
        messageTicks = 0;
    }

    /** Moves the selection on to the next part slot that still holds something, or to -1. */
    public final void hide() {
        // Steps start at 1 so the current slot is tried last. With state -1 the slots are tried in
        // the order 0, 1, 2; with state 0 the order is 1, 2, 0.
        for (int i = 1; i <= 3; i++) {
            if (counts[(state + i) % 3] > 0) {
                state = (state + i) % 3;
                return;
            }
        }
        state = -1;
    }

    public final void showMessage(String text) {
        message = text;
        // advance counts this down once per frame, so the text stays up for 40 frames.
        messageTicks = 40;
    }

    /**
     * Takes as much of a picked-up item into the running loadout as it has room for and returns
     * that amount; the rest goes to the stock.
     */
    public final int costOf(int kind, int amount) {
        GameCanvas game = GameCanvas.instance;
        int variant = twin ? 1 : 0;
        int taken = 0;
        if (kind >= 18 && kind <= 21) {
            int lane = kind - 18;
            if (slotUnits[lane] > 0) {
                // The room is counted in whole stock units. Example: cap 50, loaded 20 and rate 10
                // give 3 units; a partial unit of room is dropped.
                taken = (slotCap[lane] - slotValue[lane]) / game.rateTable[lane];
                taken = taken < amount ? taken : amount;
                slotValue[lane] += taken * game.rateTable[lane];
            }
        } else if (kind >= 22 && kind <= 27) {
            // Kinds 22-23 are parts 1-2 of slot 0, kinds 24-26 are parts 1-3 of slot 1, and kind
            // 27 is part 1 of slot 2. A pick-up counts only if that part is the one equipped.
            int slot = kind < 24 ? 0 : kind < 27 ? 1 : 2;
            int part = kind < 24 ? kind - 21 : kind < 27 ? kind - 23 : 1;
            if (selection[slot] == part) {
                taken = game.weightTable[variant][slot] - counts[slot];
                taken = taken < amount ? taken : amount;
                counts[slot] += taken;
                // A pick-up made while nothing is selected selects the first slot that now holds
                // something.
                if (state < 0) {
                    hide();
                }
            }
        } else if (kind == 28 && angleUnits < game.angleTable[variant]) {
            taken = 1;
            angleUnits++;
        } else if (kind == 29 && timeUnits < game.timeTable[variant]) {
            taken = 1;
            timeUnits++;
        }
        // The amount is clamped to 0 when a lane or slot already holds more than its table limit.
        return taken < 0 ? 0 : taken;
    }

    /**
     * Draws the HUD once per frame: armour, fuel and ammunition bars with the selected part and
     * its count at the bottom left, and the last message above the middle.
     */
    public final void advance() {
        GameCanvas game = GameCanvas.instance;
        int row = game.wheelHeight + 1;
        // The four HUD rows sit 10 px above the bottom of the view.
        int y = world.viewHeight - 10 - 4 * row;
        // The armour bar shows the weakest of the four lanes.
        int armour = Short.MAX_VALUE;
        int shots = 0;
        int room = 0;
        for (int i = 0; i < 4; i++) {
            if (levels[i] < armour) {
                armour = levels[i];
            }
            if (slotUnits[i] > 0) {
                shots += slotValue[i];
                room += slotCap[i];
            }
        }
        // Full armour is startDelays[mode] and full fuel is accelLimits[tier]; each bar is a
        // percentage of that value.
        world.drawGauge(0, 100, 100 * armour / game.startDelays[mode], 10, y);
        world.drawGauge(1, 100, 100 * startLevel / game.accelLimits[tier], 10, y + row);
        // Testing room first keeps a tank with no guns from dividing by zero.
        world.drawGauge(2, 100, room > 0 ? 100 * shots / room : 0, 10, y + 2 * row);
        if (state >= 0) {
            Graphics g = world.graphics;
            g.setClip(10, y + 3 * row, game.wheelCellWidth, game.wheelHeight);
            // Cell 3 + state of the wheel strip is the icon for the selected part slot.
            g.drawImage(game.wheelImage, 10 - (3 + state) * game.wheelCellWidth, y + 3 * row, 0);
            game.drawNumber(12 + game.wheelCellWidth, y + 3 * row, counts[state], false);
        }
        if (messageTicks > 0) {
            messageTicks--;
            BitmapFont font = game.smallTextRenderer;
            // The clip is widened back to the whole view because the wheel icon above narrowed it.
            world.graphics.setClip(0, 0, world.viewWidth, world.viewHeight);
            font.drawString(world.graphics, (world.viewWidth - font.stringWidth(message, 0, message.length())) / 2,
                    world.viewHeight / 3, message, -1, -1);
        }
    }

    public final void release() {
        world = null;
        message = null;
    }
}
