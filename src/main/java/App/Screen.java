package App;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder component: every setter and paint call is a no-op, so it never draws or stores
 * layout.
 */
public class Screen
{

    public Screen(ScreenContext gamecontext)
    {
        owner = gamecontext;
        label = "STUB";
    }

    public void setBounds(int i, int j, int k, int l)
    {
    }

    public void paintArea(Graphics g, int i, int j, int k, int l)
    {
    }

    public void setState(int i)
    {
    }

    public void setPosition(int i, int j)
    {
    }

    ScreenContext owner;
    String label;
}
