package App;

/**
 * Holds ints XORed with a key that run keeps changing; getStat returns the plain value. setStat
 * ignores out-of-range indices and getStat returns 0 for them.
 */
public final class XorIntArray implements Runnable {
    private boolean busy;
    boolean stopped;
    private int[] values;
    private int key = 0;

    /**
     * A length of zero or less gives one slot.
     */
    public XorIntArray(int length) {
        if (length <= 0) {
            length = 1;
        }

        this.values = new int[length];

        for(int i = 0; i < length; ++i) {
            this.values[i] = 0;
        }

        this.busy = false;
        this.key = 0;
        this.stopped = false;
    }

    /**
     * Waits in 100 ms steps while run is re-keying; run re-keys only while holding this object's
     * lock, so a read or write never meets a half re-keyed array.
     */
    public final synchronized void setStat(int index, int value) {
        if (index >= 0 && index < this.values.length) {
            while(this.busy) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }

            this.values[index] = value ^ this.key;
        }
    }

    public final synchronized int getStat(int index) {
        if (index < 0 || index >= this.values.length) {
            return 0;
        } else {
            while(this.busy) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }

            return this.values[index] ^ this.key;
        }
    }

    // re-keys all stored values every two seconds
    public final void run() {
        while(!this.stopped) {
            try {
                Thread.sleep(2000L);
                synchronized (this) {
                    this.busy = true;
                    int newKey = (int)(System.currentTimeMillis() % 2147483647L);

                    // Moves each entry from value ^ key to value ^ newKey. With value 5 and key 3
                    // the entry holds 6; with newKey 9, 6 ^ 3 ^ 9 = 12, and 12 ^ 9 = 5.
                    for(int i = 0; i < this.values.length; ++i) {
                        this.values[i] ^= this.key;
                        this.values[i] ^= newKey;
                    }

                    this.key = newKey;
                    this.busy = false;
                }
            } catch (Exception e) {
            }
        }

    }
}
