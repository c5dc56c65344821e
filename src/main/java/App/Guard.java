package App;

/**
 * The token saveProfile writes into each profile record; loadProfile hands the stored value back
 * to validate, which is true only when it matches.
 */
public final class Guard {
    /**
     * Public and mutable, so changing it changes which stored values validate accepts.
     */
    public int token = 0x2059;

    public final boolean validate(int seed) {
        return seed == token;
    }
}
