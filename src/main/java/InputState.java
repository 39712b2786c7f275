import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

/**
 * The canvas base of the game: a full-screen canvas that runs the frame loop, draws each frame
 * with the soft commands over it, and routes the phone's key, pointer, soft key, visibility and
 * size events to the game's hooks.
 */
public abstract class InputState extends Canvas implements Runnable
{
    /** While false, keys and taps are dropped. */
    public static boolean enabled = true;

    /** Press and drag state of the pointer. */
    public static final Tracker pointer = new Tracker();

    /** Keys held down. */
    public static final Tracker keys = new Tracker();

    /** The soft commands' pending press. */
    public static final Tracker commandBar = new Tracker();

    /** The thread of the frame loop, null while it is stopped. */
    volatile Thread loop;

    private long lastFrame;

    /** Event type 0 press, 1 release, 2 repeat or drag, 3 soft command (code is its id). */
    public abstract void onKeyEvent(int keyCode, int type);

    public abstract void onPointerEvent(int x, int y, int type);

    /** 1 the phone hid or paused the game, 4 the phone resumed it, 5 the phone ends it. */
    public abstract void onAppEvent(int event);

    /** One frame of delta milliseconds. */
    protected abstract void step(int delta);

    protected abstract void resized();

    /** The phone shows the game again. */
    protected abstract void shown();

    protected InputState()
    {
        setFullScreenMode(true);
    }

    /** Draws the frame: the game's page, then the soft commands. */
    protected final void paint(Graphics graphics)
    {
        draw(graphics);
        Device.paintCommands(graphics);
    }

    /** The game's page. */
    public abstract void draw(Graphics graphics);

    public final void start()
    {
        if (loop != null)
        {
            return;
        }
        lastFrame = System.currentTimeMillis();
        loop = new Thread(this);
        loop.start();
    }

    public final void stop()
    {
        loop = null;
    }

    public void run()
    {
        while (loop == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            int delta = (int) (now - lastFrame);
            lastFrame = now;
            step(delta);
            if (loop != Thread.currentThread())
            {
                // The game stopped or asked to exit in this frame: the display may be gone.
                break;
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try
            {
                Thread.sleep(Math.max(5, 40 - spent));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /** The soft keys give the command shown above them. */
    protected void keyPressed(int keyCode)
    {
        int command = Device.commandOfKey(keyCode);
        if (enabled && command >= 0)
        {
            onKeyEvent(command, 3);
        }
        else if (enabled)
        {
            keys.down = 1;
            onKeyEvent(keyCode, 0);
        }
    }

    /** Releases and repeats of keys pressed before keys.reset() are dropped. */
    protected void keyReleased(int keyCode)
    {
        if (enabled && keys.down != 0)
        {
            onKeyEvent(keyCode, 1);
        }
    }

    protected void keyRepeated(int keyCode)
    {
        if (enabled && keys.down != 0)
        {
            onKeyEvent(keyCode, 2);
        }
    }

    /** A tap on a soft command's label gives the command. */
    protected void pointerPressed(int x, int y)
    {
        int command = Device.commandAt(x, y);
        if (enabled && command >= 0)
        {
            onKeyEvent(command, 3);
        }
        else if (enabled)
        {
            pointer.down = 1;
            onPointerEvent(x, y, 0);
        }
    }

    protected void pointerReleased(int x, int y)
    {
        if (enabled && pointer.down != 0)
        {
            pointer.down = 0;
            onPointerEvent(x, y, 1);
        }
    }

    protected void pointerDragged(int x, int y)
    {
        if (enabled && pointer.down != 0)
        {
            onPointerEvent(x, y, 2);
        }
    }

    /** The phone hid the game: the page pauses, the sound and the frames stop. */
    protected void hideNotify()
    {
        onAppEvent(1);
        Device.stopSound();
        stop();
    }

    protected void showNotify()
    {
        start();
        shown();
    }

    protected void sizeChanged(int width, int height)
    {
        resized();
    }

    /** A small piece of input state that the game can clear. */
    public static final class Tracker
    {
        int down;

        public final void reset()
        {
            down = 0;
        }

        public final void resetInput()
        {
            down = 0;
        }
    }
}
