/*
 * Callback interface whose single method receives a ScreenContext and a completion flag.
 */
package App;

public interface ResultCallback {

    void onResult(ScreenContext gameContext, boolean completed);
}
