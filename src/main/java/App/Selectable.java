/*
 * Interface for objects that report a single integer index.
 */
package App;

public interface Selectable {

    int index();
}
