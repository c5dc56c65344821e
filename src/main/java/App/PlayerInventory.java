/*
 * Tracks one vehicle's loadout, selections and wear, and moves stock between the shared item
 * counts in gameRenderer and a Consumption request. consume draws items from those counts into the
 * request, up to per-kind limits. restore returns what a request still holds and takes back its
 * levels. capacityOf and isSlotEmpty tell the shop which items the current loadout and selection
 * accept. buildSummary, repairCost and describe price what is missing or worn. read and write
 * serialise the same fields in the same order behind a "TANKINV" header, and all tables are read
 * from GameCanvas.instance.
 */
package App;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PlayerInventory {

    /**
     * One row per loadout value, giving the units for each of four lanes; lane i draws from item
     * 18+i. loadout indexes this table, so it has to stay within 0..11.
     */
    public static final byte[][] SLOT_UNITS = { new byte[]{1, 0, 0, 0}, new byte[]{2, 0, 0, 0}, new byte[]{0, 1, 0, 0}, new byte[]{0, 2, 0, 0}, new byte[]{0, 0, 1, 0}, new byte[]{0, 0, 2, 0}, new byte[]{0, 0, 0, 1}, new byte[]{0, 0, 0, 2}, new byte[]{2, 2, 0, 0}, new byte[]{2, 0, 2, 0}, new byte[]{0, 2, 2, 0}, new byte[]{0, 0, 2, 2}};
    /**
     * For each of the three selection groups, this maps a selection value to an item index, with
     * entry 0 (-1) meaning nothing is selected. selection[g] has to stay within its row, so 0..2,
     * 0..3 and 0..1.
     */
    private static int slotItems[][] = { {-1, 22, 23}, {-1, 24, 25, 26}, {-1, 27} };


    public boolean active;
    public byte loadout;
    public byte[] selection;
    public byte tier;
    /**
     * Per-lane levels, restored to startDelays[grade]; startLevel is restored to
     * accelLimits[tier].
     */
    private short[] levels;
    private short startLevel;
    public byte rank;
    public boolean alarmed;
    public boolean warned;
    public boolean locked;
    public boolean ready;
    public byte kind;
    public byte grade;
    public int totalCost;
    public String summary;


    /**
     * The arrays are allocated before reset because reset writes levels. grade is still 0 here, so
     * startDelays[0] is used.
     */
    public PlayerInventory() {
        this.selection = new byte[3];
        this.levels = new short[4];
        reset(true);
    }

    /**
     * grade and selection are not touched. tier is zeroed before startLevel is read, so startLevel
     * always comes from accelLimits[0].
     */
    public final void reset(boolean full) {
        this.active = true;
        this.loadout = (byte) 0;
        this.tier = (byte) 0;
        this.rank = (byte) 0;
        for (int slot = 0; slot < 4; slot++) {
            this.levels[slot] = GameCanvas.instance.startDelays[this.grade];
        }
        this.startLevel = GameCanvas.instance.accelLimits[this.tier];
        this.alarmed = false;
        this.warned = false;
        this.locked = false;
        this.ready = false;
        this.kind = 0;
    }

    /**
     * Returns 2 when nothing was drawn at all, 1 when something was drawn but at least one source
     * held less than its limit, and 0 when every limit was met in full. A zero stock counts as
     * short but draws nothing.
     */
    public final byte consume(Consumption request) {
        int drawn = 0;
        boolean shortfall = false;

        int slot;
        for (slot = 0; slot < 4; ++slot) {
            request.slotUnits[slot] = SLOT_UNITS[this.loadout][slot];
        }

        request.maxUnits = 0;

        for (slot = 0; slot < request.slotUnits.length; ++slot) {
            if (request.slotUnits[slot] > request.maxUnits) {
                request.maxUnits = request.slotUnits[slot];
            }

            request.slotSpent[slot] = 0;
            // slotCap is the lane's full limit scaled by its rate, whether or not the loadout uses
            // that lane.
            request.slotCap[slot] = (short)(GameCanvas.instance.laneSpeeds[this.kind][slot] * GameCanvas.instance.rateTable[slot]);
            int count = 0;
            // Only lanes this loadout uses draw from counts[18+slot]. For example, a limit of 4
            // with 10 in stock takes 4, leaves 6 and stores slotValue as 4 × rate; the other lanes
            // store 0.
            if (SLOT_UNITS[this.loadout][slot] > 0) {
                count = GameCanvas.instance.gameRenderer.counts[18 + slot];
                if (count >= GameCanvas.instance.laneSpeeds[this.kind][slot]) {
                    count = GameCanvas.instance.laneSpeeds[this.kind][slot];
                } else {
                    shortfall = true;
                }

                if (count > 0) {
                    drawn = 1;
                    GameCanvas.instance.gameRenderer.counts[18 + slot] -= count;
                }
            }

            request.slotValue[slot] = (short)(count * GameCanvas.instance.rateTable[slot]);
        }

        request.slotUnitLimit = request.maxUnits;

        // Each group draws up to its weightTable limit from the selected item. Selection 0 maps to
        // -1, which draws nothing and does not count as a shortfall.
        for (slot = 0; slot < 3; ++slot) {
            request.selection[slot] = this.selection[slot];
            int itemIndex = slotItems[slot][this.selection[slot]];
            int count = 0;
            if (itemIndex >= 0) {
                count = GameCanvas.instance.gameRenderer.counts[itemIndex];
                if (count >= GameCanvas.instance.weightTable[this.kind][slot]) {
                    count = GameCanvas.instance.weightTable[this.kind][slot];
                } else {
                    shortfall = true;
                }

                if (count > 0) {
                    drawn = 1;
                    GameCanvas.instance.gameRenderer.counts[itemIndex] -= count;
                }
            }

            request.counts[slot] = count;
        }

        for (slot = 0; slot < request.partTargets.length; ++slot) {
            request.partTargets[slot] = -1;
        }

        request.startIndex = 0;
        request.slotCount = 4;
        request.tier = this.tier;

        for (slot = 0; slot < 4; ++slot) {
            request.levels[slot] = this.levels[slot];
        }

        request.startLevel = this.startLevel;
        request.rank = this.rank;
        // Time units come from counts[29] and angle units from counts[28], each capped by the
        // kind's table entry in the same way as the lanes.
        request.timeUnits = GameCanvas.instance.gameRenderer.counts[29];
        if (request.timeUnits >= GameCanvas.instance.timeTable[this.kind]) {
            request.timeUnits = GameCanvas.instance.timeTable[this.kind];
        } else {
            shortfall = true;
        }

        if (request.timeUnits > 0) {
            drawn = 1;
            GameCanvas.instance.gameRenderer.counts[29] -= request.timeUnits;
        }

        request.angleUnits = GameCanvas.instance.gameRenderer.counts[28];
        if (request.angleUnits >= GameCanvas.instance.angleTable[this.kind]) {
            request.angleUnits = GameCanvas.instance.angleTable[this.kind];
        } else {
            shortfall = true;
        }

        if (request.angleUnits > 0) {
            drawn = 1;
            GameCanvas.instance.gameRenderer.counts[28] -= request.angleUnits;
        }

        request.alarmed = this.alarmed;
        request.locked = this.locked;
        request.twin = (this.kind == 1);
        request.warned = this.warned;
        request.ready = this.ready;
        request.mode = this.grade;
        request.state = -1;
        // finish runs only after every request field has been filled.
        request.finish();
        if (drawn == 0) {
            return 2;
        } else {
            return (byte)(shortfall ? 1 : 0);
        }
    }

    /**
     * Lane values are turned back into units by dividing by the rate, so the remainder is dropped:
     * value 25 at rate 10 returns 2. Group counts go to the item of the current selection, which
     * is a different item if the selection changed since consume. levels and startLevel are
     * overwritten from the request.
     */
    public final void restore(Consumption refund) {
        int index;
        int restored;
        for (index = 0; index < refund.slotUnits.length; ++index) {
            restored = refund.slotValue[index] / GameCanvas.instance.rateTable[index];
            if (restored > 0) {
                GameCanvas.instance.gameRenderer.counts[18 + index] += restored;
            }
        }

        for (index = 0; index < 3; ++index) {
            restored = refund.counts[index];
            int targetIndex = slotItems[index][this.selection[index]];
            if (restored > 0 && targetIndex >= 0) {
                GameCanvas.instance.gameRenderer.counts[targetIndex] += restored;
            }
        }

        for (index = 0; index < 4; ++index) {
            this.levels[index] = refund.levels[index];
        }

        this.startLevel = refund.startLevel;
        if (refund.timeUnits > 0) {
            GameCanvas.instance.gameRenderer.counts[29] += refund.timeUnits;
        }

        if (refund.angleUnits > 0) {
            GameCanvas.instance.gameRenderer.counts[28] += refund.angleUnits;
        }

    }

    /**
     * Returns how many of the item the current setup takes, or Integer.MIN_VALUE when none apply.
     * Lane items 18–21 count only if the loadout uses that lane, and items 22–27 only if they are
     * their group's current selection. For example, selection[1] == 2 accepts item 25 at
     * weightTable[kind][1]. Items 28 and 29 always apply.
     */
    public final int capacityOf(int itemIndex) {
        if (itemIndex >= 18 && itemIndex <= 21) {
            for (int index = 0; index < 4; ++index) {
                if (SLOT_UNITS[this.loadout][index] > 0 && itemIndex - 18 == index) {
                    return GameCanvas.instance.laneSpeeds[this.kind][index];
                }
            }
        } else {
            if (itemIndex >= 22 && itemIndex <= 23 && this.selection[0] == 1 + itemIndex - 22) {
                return GameCanvas.instance.weightTable[this.kind][0];
            }

            if (itemIndex >= 24 && itemIndex <= 26 && this.selection[1] == 1 + itemIndex - 24) {
                return GameCanvas.instance.weightTable[this.kind][1];
            }

            if (itemIndex == 27 && this.selection[2] == 1) {
                return GameCanvas.instance.weightTable[this.kind][2];
            }

            if (itemIndex == 28) {
                return GameCanvas.instance.angleTable[this.kind];
            }

            if (itemIndex == 29) {
                return GameCanvas.instance.timeTable[this.kind];
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * True for lane items the loadout does not use and for group items that are not selected.
     * Every other index, including 28 and 29, gives false.
     */
    public final boolean isSlotEmpty(int itemIndex) {
        if (itemIndex >= 18 && itemIndex <= 21) {
            return SLOT_UNITS[this.loadout][itemIndex - 18] > 0 == false;
        } else if (itemIndex >= 22 && itemIndex <= 23) {
            return this.selection[0] != 1 + itemIndex - 22;
        } else if (itemIndex >= 24 && itemIndex <= 26) {
            return this.selection[1] != 1 + itemIndex - 24;
        } else {
            return itemIndex == 27 ? this.selection[2] != 1 : false;
        }
    }

    public final int repairCost() {
        // Each term is a price scaled by the share of the full level used up. For example, price
        // 200 with limit 100 and startLevel 70 gives 200 × 30 / 100 = 60. The lane term uses the
        // lowest lane level: price 300 with full 50 and lowest 20 gives 180, for a total of 240.
        int propellantLoss = LevelData.prices[29] * (GameCanvas.instance.accelLimits[this.tier] - this.startLevel) / GameCanvas.instance.accelLimits[this.tier];
        short minSlotWear = Short.MAX_VALUE;
        for (int slot = 0; slot < this.levels.length; ++slot) {
            if (this.levels[slot] < minSlotWear) {
                minSlotWear = this.levels[slot];
            }
        }
        int slotRepairCost = 0;
        // The lane term is skipped when every lane level equals Short.MAX_VALUE.
        if (minSlotWear < 32767) {
            slotRepairCost = LevelData.prices[28] * (GameCanvas.instance.startDelays[this.grade] - minSlotWear) / GameCanvas.instance.startDelays[this.grade];
        }

        return propellantLoss + slotRepairCost;
    }

    /**
     * Computes the same costs as repairCost plus percentages, filled into the tags of text
     * 413; keep both formulas in step. 100 × 30 / 50 gives 60 percent.
     */
    public final String describe() {
        int propellantLoss = LevelData.prices[29] * (GameCanvas.instance.accelLimits[this.tier] - this.startLevel) / GameCanvas.instance.accelLimits[this.tier];
        String propellantPct = String.valueOf(100 * (GameCanvas.instance.accelLimits[this.tier] - this.startLevel) / GameCanvas.instance.accelLimits[this.tier]);
        short minSlotWear = 32767;

        for (int slot = 0; slot < this.levels.length; ++slot) {
            if (this.levels[slot] < minSlotWear) {
                minSlotWear = this.levels[slot];
            }
        }

        int slotCost = 0;
        String slotWearPct = "0";
        if (minSlotWear < 32767) {
            slotCost = LevelData.prices[28] * (GameCanvas.instance.startDelays[this.grade] - minSlotWear) / GameCanvas.instance.startDelays[this.grade];
            slotWearPct = String.valueOf(100 * (GameCanvas.instance.startDelays[this.grade] - minSlotWear) / GameCanvas.instance.startDelays[this.grade]);
        }

        String text = GameCanvas.replace(GameCanvas.instance.textTable.getText(413), "(hc)", propellantPct);
        text = GameCanvas.replace(text, "(hp)", String.valueOf(propellantLoss));
        text = GameCanvas.replace(text, "(sc)", slotWearPct);
        text = GameCanvas.replace(text, "(sp)", String.valueOf(slotCost));
        return text;
    }

    /**
     * For every listed item of type 3, the amount still missing is priced and appended as "name: n
     * x $price", joined with ", ". For example, 3 missing at 50 adds 150 to totalCost.
     */
    public final void buildSummary() {
        this.summary = "";
        this.totalCost = 0;
        LevelData levels = GameCanvas.instance.levelData;
        PlayerStats counts = GameCanvas.instance.gameRenderer;
        int i = 0;

        while (true) {
            if (i >= LevelData.itemIds.length) {
                break;
            }

            int itemIndex = LevelData.itemIds[i];
            if (levels.types[itemIndex] == 3) {
                int missing = this.capacityOf(itemIndex) - counts.counts[itemIndex];
                // The MIN_VALUE check is needed because MIN_VALUE minus a positive count wraps to
                // a large positive number.
                if (missing > 0 && this.capacityOf(itemIndex) != Integer.MIN_VALUE) {
                    String name = levels.getName(itemIndex);
                    short price = LevelData.prices[itemIndex];
                    if (this.summary.equals("")) {
                        this.summary = this.summary + name + ": " + missing + " x $" + price;
                    } else {
                        this.summary = this.summary + ", " + name + ": " + missing + " x $" + price;
                    }

                    this.totalCost += missing * price;
                }
            }

            ++i;
        }

    }

    /**
     * Setting startLevel back to full makes the first term of repairCost zero.
     */
    public final void refuel() {
        this.startLevel = GameCanvas.instance.accelLimits[this.tier];
    }

    /**
     * Resetting every lane to startDelays[grade] makes the lane term of repairCost zero.
     */
    public final void repairArmour() {
        for (int slot = 0; slot < 4; ++slot) {
            this.levels[slot] = GameCanvas.instance.startDelays[this.grade];
        }

    }

    /**
     * True if any lane the loadout uses has stock in counts[18+slot].
     */
    public final boolean hasStock() {
        int total = 0;

        for (int slot = 0; slot < 4; ++slot) {
            if (SLOT_UNITS[this.loadout][slot] > 0) {
                total += GameCanvas.instance.gameRenderer.counts[18 + slot];
            }
        }

        return total > 0;
    }

    /**
     * Fields are read only when the header matches, in exactly the order write uses. Bytes and
     * shorts are read unsigned and cast back, so they return to their written signed values. Any
     * exception is swallowed, and fields read before the failure keep their new values.
     */
    public final void read(DataInputStream in) {
        try {
            String magic;
            if ((magic = in.readUTF()).equals("TANKINV")) {
                this.active = in.readBoolean();
                this.loadout = (byte)in.readUnsignedByte();

                int i;
                for (i = 0; i < 3; ++i) {
                    this.selection[i] = (byte)in.readUnsignedByte();
                }

                this.tier = (byte)in.readUnsignedByte();
                this.grade = (byte)in.readUnsignedByte();

                for (i = 0; i < 4; ++i) {
                    this.levels[i] = (short)in.readUnsignedShort();
                }

                this.startLevel = (short)in.readUnsignedShort();
                this.rank = (byte)in.readUnsignedByte();
                this.alarmed = in.readBoolean();
                this.warned = in.readBoolean();
                this.locked = in.readBoolean();
                this.ready = in.readBoolean();
                this.kind = in.readByte();
            }
        } catch (Exception e) {
        }

    }

    /**
     * The field order has to match read. writeByte and writeShort keep only the low 8 and 16 bits.
     */
    public final void write(DataOutputStream out) {
        try {
            out.writeUTF("TANKINV");
            out.writeBoolean(this.active);
            out.writeByte(this.loadout);

            int i;
            for (i = 0; i < 3; ++i) {
                out.writeByte(this.selection[i]);
            }

            out.writeByte(this.tier);
            out.writeByte(this.grade);

            for (i = 0; i < 4; ++i) {
                out.writeShort(this.levels[i]);
            }

            out.writeShort(this.startLevel);
            out.writeByte(this.rank);
            out.writeBoolean(this.alarmed);
            out.writeBoolean(this.warned);
            out.writeBoolean(this.locked);
            out.writeBoolean(this.ready);
            out.writeByte(this.kind);
        } catch (Exception e) {
        }

    }
}
