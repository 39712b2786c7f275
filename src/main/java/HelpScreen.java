import javax.microedition.lcdui.Graphics;

/**
 * The help page of the game's layout (GameScreen page 12), also shown behind the map's ending.
 */
public final class HelpScreen
{
    /** Set while the help's demonstration level is played. */
    public static boolean shown;

    public int keyState;

    private Object[] sharedState;

    public HelpScreen(Object[] sharedState)
    {
        this.sharedState = sharedState;
    }

    public static void prepare()
    {
    }

    public final void load(int step)
    {
    }

    public final void unload()
    {
    }

    public final void onInput(int step)
    {
    }

    /** One frame; non-zero when the help ends. */
    public final int update(int delta)
    {
        return 0;
    }

    public final void paint(Graphics graphics)
    {
        Renderer.paintBackground(graphics);
    }

    public final void handleKey(int keyCode, int type)
    {
    }

    public final void handlePointer(int type)
    {
    }
}
