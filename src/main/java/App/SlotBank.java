package App;

import java.io.DataInputStream;

/**
 * Holds up to 100 pool entries and a bar of 10 slots. Each slot refers to
 * one pool entry and keeps two integer values with it.
 */
public final class SlotBank {
    // --- Pool tables (100 entries) ---
    public byte entryCount;
    private byte[] keys   = new byte[100]; // key
    private byte[] groups = new byte[100]; // group
    private byte[] ranks  = new byte[100]; // rank
    byte[] costs  = new byte[100];
    private byte[] powers = new byte[100];
    private byte[] usedFlags = new byte[100]; // usedFlags: 0=unused, 1=in a slot, 2=removed, 3=pushed out of the last slot

    // --- Active slot bar (10 slots) ---
    byte[] slots = new byte[10]; // slots: pool index (-1=empty)
    int[] slotArgs = new int[10];
    int[] slotTimes = new int[10];

    public SlotBank() {
        resetSlots();
    }

    /**
     * Parse slot definition tables from stream.
     * Format: byte count, then count × 5 bytes:
     *   (key, group, rank, costs, powers)
     */
    public final void load(DataInputStream stream) {
        try {
            this.resetSlots();
            // Entries past the 100th are still read so the stream stays aligned, but they are
            // discarded.
            int count = stream.readUnsignedByte();
            SlotBank.this.entryCount = 0;
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    int key    = stream.readUnsignedByte();
                    int group  = stream.readUnsignedByte();
                    int rank   = stream.readUnsignedByte();
                    int costs  = stream.readUnsignedByte();
                    int powers = stream.readUnsignedByte();
                    if (entryCount < 100) {
                        this.keys[entryCount]    = (byte)key;
                        this.groups[entryCount]  = (byte)group;
                        this.ranks[entryCount]   = (byte)rank;
                        this.costs[entryCount]   = (byte)costs;
                        this.powers[entryCount]  = (byte)powers;
                        this.usedFlags[entryCount] = 0;
                        entryCount++;
                    }
                }
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /** Reset all slot positions to -1 (empty). */
    private void resetSlots() {
        for (int i = 0; i < 10; ++i) {
            this.slots[i] = -1;
        }
    }

    /**
     * Read a field from the pool entry occupying slot 'slot'.
     * @param field 0=costs, 1=powers
     * @return field value, or -1 if the entry is not in use or the field is unknown
     */
    public final byte readSlot(byte field, byte slot) {
        if (slot >= 0 && slot < 10) {
            if (this.slots[slot] < 0 || this.usedFlags[this.slots[slot]] != 1) {
                return -1;
            }
            if (field == 1) {
                return this.powers[this.slots[slot]];
            }
            if (field == 0) {
                return this.costs[this.slots[slot]];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Remove the entry at slot, shift remaining slots up.
     */
    public final void removeSlot(int slot) {
        if (slot >= 0 && slot < 10) {
            byte idx;
            if ((idx = this.slots[slot]) >= 0 && idx < this.entryCount && this.usedFlags[idx] == 1) {
                this.usedFlags[idx] = 2;
            }
            // Later slots move up one place and the last slot becomes empty. Its args and time
            // keep their old values.
            if (slot < 9) {
                for (int i = slot; i < 9; ++i) {
                    this.slots[i]     = this.slots[i + 1];
                    this.slotArgs[i]  = this.slotArgs[i + 1];
                    this.slotTimes[i] = this.slotTimes[i + 1];
                }
            }
            this.slots[9] = -1;
        }
    }

    /**
     * Put matching entries into the top slot.
     *
     * Scans entries for unused (state=0) entries matching the given key, group,
     * and rank. For each match:
     *   - If the bottom slot (9) holds a used entry, mark it state 3
     *   - Shift all slots down by one (slot 9 falls off)
     *   - Insert the entry at top (slot 0) with given arg and time
     *   - Mark the entry as used (state=1)
     *
     * @return total number of entries matched
     */
    public final int addSlot(int key, int group, int rank, int arg, int time) {
        int added = 0;
        for (int idx = 0; idx < this.entryCount; ++idx) {
            // Every unused entry that matches is inserted, so a single call can push up to ten
            // older slots off the bar; later matches land above earlier ones.
            if (this.usedFlags[idx] != 0 || this.keys[idx] != key || this.groups[idx] != group || this.ranks[idx] != rank) continue;
            // An entry pushed out of the last slot is marked 3 so it is never reinserted.
            if (this.slots[9] >= 0 && this.slots[9] < this.entryCount && this.usedFlags[this.slots[9]] == 1) {
                this.usedFlags[this.slots[9]] = 3;
            }
            for (int i = 9; i > 0; --i) {
                this.slots[i]     = this.slots[i - 1];
                this.slotArgs[i]  = this.slotArgs[i - 1];
                this.slotTimes[i] = this.slotTimes[i - 1];
            }
            this.slots[0]     = (byte)idx;
            this.slotArgs[0]  = arg;
            this.slotTimes[0] = time;
            this.usedFlags[idx] = 1;
            usedFlags[idx] = 1;
            ++added;
        }
        return added;
    }
}
