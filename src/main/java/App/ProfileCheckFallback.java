package App;

/**
 * menuItems[1] of GameWorld: picked by loadProfile when the checksum folds to 1. Like
 * ZeroValueSource it only names its index, and loadProfile ignores the result.
 */
final class ProfileCheckFallback implements Selectable {

    ProfileCheckFallback(GameWorld world) {
    }

    public final int index() {
        // Always 1, the slot it fills in menuItems.
        return 1;
    }
}
