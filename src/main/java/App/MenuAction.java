package App;

/**
 * What the shop does with a money pack once its purchase has been tried: the pack's amount is
 * passed in.
 */
interface MenuAction {
    /**
     * Receives the amount of the money pack whose purchase was just tried.
     */
    void apply(int amount);
}
