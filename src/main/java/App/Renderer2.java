package App;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder component: every setter and paint call is a no-op, so it never draws or stores
 * layout.
 */
public class Renderer2
{

    public Renderer2(GameContext gamecontext)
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

    GameContext owner;
    String label;
}
