import javax.microedition.lcdui.Graphics;

/**
 * A message box over the menu page: the text and an OK item, centred.
 */
public final class Popup
{
    /** The box on screen, or null once it is closed. */
    private static Widget box;

    public static void show(String text)
    {
        box = new Widget();
        box.init(1, 2, 1);
        box.addTextItemImages(0, 1, text, null, -1);
        box.addTextItemImages(1, 1, Device.getText(402), null, 0);
        box.setMode(1);
        int width = box.measureWidth(Device.getWidth() - 12);
        int height = box.measureHeight(width, Device.getHeight());
        box.setBounds(Device.getWidth() - width >> 1, Device.getHeight() - height >> 1, width, height);
        box.open();
    }

    public static void dismiss()
    {
        box = null;
    }

    /** One frame; non-zero once the popup is closed. */
    public static int update(int delta)
    {
        if (box != null && box.update(delta) != null)
        {
            dismiss();
        }
        return box == null ? 1 : 0;
    }

    public static void paint(Graphics graphics)
    {
        if (box != null)
        {
            box.paint(graphics);
        }
    }

    public static void keyPressed(int keyCode, int type)
    {
        if (box != null)
        {
            box.keyPressed(keyCode, type);
        }
    }

    public static void pointerPressed(int x, int y, int type)
    {
        if (box != null)
        {
            box.pointerEvent(x, y, type);
        }
    }
}
