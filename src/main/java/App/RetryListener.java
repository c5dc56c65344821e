/*
 * Handles a yes/no result for the GameWorld. Yes may start a mission, after a stock check; no
 * returns the world to state 1 and shows that screen.
 */
package App;

final class RetryListener
    implements ResultCallback
{

    RetryListener(GameWorld gamescreen)
    {
        controller = gamescreen;
    }

    public final void onResult(ScreenContext gamecontext, boolean flag)
    {
        boolean flag1;
        if(flag)
        {
            // The context is switched to 3 before the stock check. When the dialog is shown, the
            // context is set back to its stateCode afterwards.
            gamecontext.setCurrent(3);
            // Not ready yet: ask the user, then reapply the current state
            if(!(flag1 = controller.game.gameRenderer.store.hasStock()))
            {
                // With no stock, the mission goes ahead only if the user picks the first option
                // (index 0) of the two-choice dialog.
                flag1 = (new ChoiceDialog(controller.game.textTable.getText(230), new String[] {
    controller.game.textTable.getText(231), controller.game.textTable.getText(232)
}, 1, true, -1, 0, 1, true)).show(null, null) == 0;
                gamecontext.setCurrent(gamecontext.stateCode);
            }
            if(flag1)
            {
                // In game mode 0 the profile is saved before the mission starts.
                if(GameCanvas.gameMode == 0)
                    controller.saveProfile();
                controller.startMission();
            }
            return;
        } else
        {
            controller.state = 1;
            controller.showScreen(controller.state);
            return;
        }
    }

    private final GameWorld controller;
}
