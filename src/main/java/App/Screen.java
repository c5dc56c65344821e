package App;

import javax.microedition.lcdui.Graphics;

/**
 * A panel of the between-level hub. Its ScreenContext lays it out, paints it, passes it the keys
 * every tick and the taps in its area; the base does nothing with them.
 */
public class Screen
{

    /**
     * Subclasses set label; the hub's header shows it.
     */
    public Screen(ScreenContext gamecontext)
    {
        context = gamecontext;
    }

    /**
     * setCurrent passes the area between the header and the soft-key bar.
     */
    public void setBounds(int i, int j, int k, int l)
    {
    }

    public void paint(Graphics g, int i, int j, int k, int l)
    {
    }

    public void setState(int i)
    {
    }

    public void handlePointer(int i, int j)
    {
    }

    ScreenContext context;
    String label;
}
