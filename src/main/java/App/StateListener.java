/*
 * Handles a yes/no result for the GameWorld. Yes on screen stateCode 3 may start a mission; yes on
 * any other screen moves the world to state 3; no opens the options menu.
 */
package App;

final class StateListener
    implements ResultCallback
{

    StateListener(GameWorld gamescreen)
    {
        controller = gamescreen;
    }

    public final void onResult(ScreenContext gamecontext, boolean flag)
    {
        boolean flag1;
        if(flag)
        {
            // This branch returns early, so the context is not reset to its stateCode afterwards.
            if(controller.screen.stateCode == 3)
            {
                // Not ready yet: ask the user whether to continue
                if(!(flag1 = controller.game.gameRenderer.store.hasStock()))
                {
                    // With no stock, picking option index 0 counts as choosing to continue.
                    flag1 = (new ChoiceDialog(controller.game.textTable.getText(230), new String[] {
    controller.game.textTable.getText(231), controller.game.textTable.getText(232)
}, 1, true, -1, 0, 1, true)).show(null, null) == 0;
                }
                if(flag1)
                {
                    if(GameCanvas.gameMode == 0)
                        controller.saveProfile();
                    controller.startMission();
                }
                return;
            }
            // On this path the context is then reset to its own stateCode; the no branch returns
            // before that reset.
            controller.state = 3;
            controller.showScreen(controller.state);
        } else
        {
            controller.showOptionsMenu();
            return;
        }
        gamecontext.setCurrent(gamecontext.stateCode);
    }

    private final GameWorld controller;
}
