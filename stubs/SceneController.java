import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside online service behind the session: its status line on the main menu
 * (item 0), its checks (menu condition 31, game conditions 14 and 15) and its own pages (menu
 * pages 22 to 24, game pages 7 and 8). It answers as the service does when it cannot be reached:
 * no status, every check false, and its pages end at once with 2 (4 would report the extended
 * charset).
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

    /** One frame of its page; non-zero when the page ends. */
    public int update(int delta)
    {
        return 2;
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
