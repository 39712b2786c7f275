import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The canvas base of the game: runs the frame loop and routes the phone's key, pointer, command,
 * visibility and size events to the game's hooks.
 */
public abstract class InputState extends Canvas implements Runnable, CommandListener
{
    /** While false, keys and taps are dropped. */
    public static boolean enabled = true;

    /** Press and drag state of the pointer. */
    public static final Tracker pointer = new Tracker();

    /** Keys held down. */
    public static final Tracker keys = new Tracker();

    /** The soft commands' pending press. */
    public static final Tracker commandBar = new Tracker();

    private volatile boolean running;

    private long lastFrame;

    /** Event type 0 press, 1 release, 2 repeat or drag, 3 soft command (code is its id). */
    public abstract void onPointerPressed(int keyCode, int type);

    public abstract void onPointerDragged(int x, int y, int type);

    /** 1 the game was hidden, 4 stop, 5 leave. */
    public abstract void onKeyAction(int event);

    /** One frame of delta milliseconds. */
    protected abstract void step(int delta);

    protected abstract void resized();

    public final void start()
    {
        if (running)
        {
            return;
        }
        running = true;
        lastFrame = System.currentTimeMillis();
        setCommandListener(this);
        new Thread(this).start();
    }

    public final void stop()
    {
        running = false;
    }

    public void run()
    {
        while (running)
        {
            long now = System.currentTimeMillis();
            int delta = (int) (now - lastFrame);
            lastFrame = now;
            step(delta);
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

    protected void keyPressed(int keyCode)
    {
        if (enabled)
        {
            keys.down |= 1;
            onPointerPressed(keyCode, 0);
        }
    }

    protected void keyReleased(int keyCode)
    {
        if (enabled)
        {
            keys.down = 0;
            onPointerPressed(keyCode, 1);
        }
    }

    protected void keyRepeated(int keyCode)
    {
        if (enabled)
        {
            onPointerPressed(keyCode, 2);
        }
    }

    protected void pointerPressed(int x, int y)
    {
        if (enabled)
        {
            pointer.down = 1;
            onPointerDragged(x, y, 0);
        }
    }

    protected void pointerReleased(int x, int y)
    {
        if (enabled)
        {
            pointer.down = 0;
            onPointerDragged(x, y, 1);
        }
    }

    protected void pointerDragged(int x, int y)
    {
        if (enabled && pointer.down != 0)
        {
            onPointerDragged(x, y, 2);
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (enabled)
        {
            onPointerPressed(Device.commandId(command), 3);
        }
    }

    protected void hideNotify()
    {
        onKeyAction(1);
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
