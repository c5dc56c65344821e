package App;

final class ResumeAction implements Callback
{
    // The parent menu is not kept
    ResumeAction(ProfileMenu uplink)
    {}
    
	public final void paintBackground(ChoiceDialog menu)
	{
    	final Game game = Game.instance;
    	game.drawScrollText(false, true);
	}
}
