/*
 * Background thread that calls game.updateSound once a second until the game's loading flag
 * becomes true, then ends.
 */
package App;

final class LoaderThread extends Thread {

    private final GameCanvas game;

    LoaderThread(GameCanvas game) {
        this.game = game;
    }

    public final void run() {
        while (!game.loading) {
            game.updateSound();
            try {
                sleep(1000L);
            } catch (Exception ex) {
            }
        }
    }
}
