import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside service behind the session pages.
 */
public final class SceneController
{
    public boolean extendedCharset;

    public boolean apply(int what)
    {
        return false;
    }

    public boolean isReady(int what)
    {
        return false;
    }

    public String getStatusText()
    {
        return null;
    }

    public void restart()
    {
    }

    public void stop()
    {
    }

    public int update(int delta)
    {
        return 1;
    }

    public void paint(Graphics graphics)
    {
    }

    public void keyPressed(int keyCode, int type)
    {
    }

    public void pointerPressed(int x, int y, int type)
    {
    }

    public void handleKey(int keyCode, int type)
    {
    }

    public void handlePointer(int x, int y, int type)
    {
    }
}
