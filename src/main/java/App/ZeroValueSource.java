/*
 * Selectable whose index is always 0. Its constructor ignores the GameWorld it is given.
 */
package App;

final class ZeroValueSource implements Selectable {

    ZeroValueSource(GameWorld gameRenderer) {
    }


    public final int index() {
        return 0;
    }
}
