/*
 * Reacts to a yes/no result on the GameWorld. Yes sets state 4 and has the store consume the
 * player's HUD; no opens the options menu.
 */
package App;

final class ProceedListener
    implements ResultCallback
{

    ProceedListener(GameWorld gamescreen)
    {
        controller = gamescreen;
    }

    public final void onResult(ScreenContext gamecontext, boolean flag)
    {
        if(flag)
        {
            controller.state = 4;
            controller.game.gameRenderer.store.consume(controller.player.hud);
            return;
        } else
        {
            controller.showOptionsMenu();
            return;
        }
    }

    private final GameWorld controller;
}
