import javax.microedition.lcdui.Graphics;

/**
 * A message box over the menu page.
 */
public final class Popup
{
    public static void show(String text)
    {
    }

    public static void dismiss()
    {
    }

    /** One frame; non-zero once the popup is closed. */
    public static int update(int delta)
    {
        return 1;
    }

    public static void paint(Graphics graphics)
    {
    }

    public static void keyPressed(int keyCode, int type)
    {
    }

    public static void pointerPressed(int x, int y, int type)
    {
    }
}
