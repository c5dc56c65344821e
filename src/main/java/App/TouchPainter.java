package App;

/**
 * Dialog background that previews the selected touch layout.
 */
final class TouchPainter implements Callback
{
    private final ProfileMenu owner;
    
    TouchPainter(ProfileMenu instance)
    {
    	owner = instance;
    }

    // Draw touch layout preview
    public final void paintBackground(ChoiceDialog menu)
	{
		owner.graphics.setClip(0, 0, 240, 320);
		owner.graphics.setColor(0);
		owner.graphics.fillRect(0, 0, 240, 320);
		
		// Draw touch layout preview
		if(!owner.game.hasPointerEvents() || menu.selected != 2 || MainApp.touch < 0)
			return;
		try
		{
			owner.graphics.setClip(0, 0, 240, 320);
			// Entries below zero in touchIconIds are skipped; each entry i has four touchRects values:
			// x, y, width and height.
			for(int i=0; i < GameTables.touchIconIds[MainApp.touch].length; ++i)
			{
				int layout = GameTables.touchIconIds[MainApp.touch][i];
				if(layout < 0) continue;
				int touchX = GameTables.touchRects[MainApp.touch][i << 2];
				int touchY = GameTables.touchRects[MainApp.touch][(i << 2) + 1];
				int touchW = GameTables.touchRects[MainApp.touch][(i << 2) + 2];
				int touchH = GameTables.touchRects[MainApp.touch][(i << 2) + 3];
				// Draw touch region for gesture icons
				if(layout == 8 || layout == 9 || layout == 10 || layout == 11 || layout == 12)
				{
					owner.graphics.setColor(0x4fe700); // green
					owner.graphics.drawRect(touchX, touchY, touchW - 1, touchH - 1);
					touchX += (touchW - owner.game.touchIconWidths[layout]) / 2;
					touchY += (touchH - owner.game.touchIconHeights[layout]) / 2;
				}
				// Draw touch icon
				owner.graphics.drawImage(owner.game.touchIcons[layout], touchX, touchY, 0);
			}
		}
		catch(Exception e) 
		{ }
	}
}
