import javax.microedition.lcdui.Graphics;

/**
 * The help page of the game's layout (GameScreen page 12), also shown behind the map's ending.
 * It is the play page's own game on the help's level (64), loaded by the play page's loading
 * steps and played by the game itself (autoRelease). The help page shows the help topics (texts
 * 62 to 77, a title and its text each) over it in turn, until a key or a tap ends it.
 */
public final class HelpScreen
{
    /** Set while the help's demonstration is loaded or played, so every load reads level 64. */
    public static boolean shown;

    /** Milliseconds each help topic stays up. */
    private static final int TOPIC_TIME = 6000;

    /** The topics: titles 62, 64 ... 76, each followed by its text. */
    private static final int TOPIC_COUNT = 8;

    /**
     * The page's action a key or a tap asks for: 1 the help ends, 2 its soft command (the play
     * page's Pause) pauses it. GameScreen clears it after each frame.
     */
    public int keyState;

    private Object[] sharedState;

    /** The topic shown, built by the help page's loading; none behind the map. */
    private Widget topicBox;

    private int topic, topicTime;

    public HelpScreen(Object[] sharedState)
    {
        this.sharedState = sharedState;
    }

    /** The page is entered: the demonstration's soft commands come back, as the play page's do. */
    public static void prepare()
    {
        DCFiesta2Go.refresh();
    }

    /** A loading step of the help page: the demonstration, then the first topic. */
    public final void load(int step)
    {
        onInput(step);
        if (step == 99)
        {
            topic = -1;
            showTopic();
        }
    }

    public final void unload()
    {
        topicBox = null;
    }

    /**
     * A loading step of the demonstration: the play page's own. It starts in play, since the
     * world's title (state 5) waits for the player's 5.
     */
    public final void onInput(int step)
    {
        if (step == 0)
        {
            topicBox = null;
        }
        shown = true;
        DCFiesta2Go.fillObjectsAt(sharedState, step);
        shown = false;
        DCFiesta2Go.soundEnabled = false;
    }

    /** One frame of the demonstration, played by the game; then the action keyState asks for. */
    public final int update(int delta)
    {
        shown = true;
        DCFiesta2Go.autoRelease = true;
        DCFiesta2Go.updateFrame(sharedState, delta);
        if (DCFiesta2Go.gameState == 1 || DCFiesta2Go.gameState == 2 || DCFiesta2Go.gameState == 4)
        {
            // The round's end (its clearing, the end forms) would take the Pause away and wait
            // for the player: the demonstration starts over at once instead.
            DCFiesta2Go.fillObjects(sharedState);
            DCFiesta2Go.clearEvents();
        }
        shown = false;
        if (topicBox != null)
        {
            topicBox.update(delta);
            if ((topicTime += delta) >= TOPIC_TIME)
            {
                showTopic();
            }
        }
        return keyState;
    }

    /** The next topic, opening in the middle of the screen. */
    private void showTopic()
    {
        topic = (topic + 1) % TOPIC_COUNT;
        topicTime = 0;
        topicBox = new Widget();
        topicBox.init(1, 2, 1);
        topicBox.setStyle(2);
        topicBox.setTitle(Device.getText(62 + (topic << 1)), null, 1);
        topicBox.addTextItemImages(0, 1, Device.getText(63 + (topic << 1)), null, -1);
        topicBox.addTextItemImages(1, 1, Device.getText(450), null, -1);
        topicBox.layout(Device.getWidth() * 90 / 100, Device.getHeight() / 2, true);
    }

    public final void paint(Graphics graphics)
    {
        DCFiesta2Go.drawScreen(graphics);
        if (topicBox != null)
        {
            topicBox.paint(graphics);
        }
    }

    public final void handleKey(int keyCode, int type)
    {
        if (type == 0)
        {
            keyState = 1;
        }
        else if (type == 3)
        {
            keyState = 2;
        }
    }

    public final void handlePointer(int type)
    {
        if (type == 0)
        {
            keyState = 1;
        }
    }
}
