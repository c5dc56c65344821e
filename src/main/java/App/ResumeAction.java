package App;

final class ResumeAction implements Callback
{
    // The parent menu is not kept
    ResumeAction(ProfileMenu uplink)
    {}
    
	public final void paintBackground(ChoiceDialog menu)
	{
    	final GameCanvas game = GameCanvas.instance;
    	game.drawScrollText(false, true);
	}
}
