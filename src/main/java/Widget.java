import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The form, list and text widget of the menus and of the game's own forms, with the static text
 * helpers. A text style is an Object[10] set up by setupItem.
 */
public final class Widget
{
    public int type;

    public int variant;

    public int itemCount;

    public int selectedIndex;

    /** Per-item values: a range's value, a choice's state. */
    public int[] itemStates = new int[16];

    /** Per-slot values the layout sets. */
    public int[] itemValues = new int[16];

    public int[] values = itemStates;

    public int[] keys = itemValues;

    public Theme theme;

    // ---- text styles ----

    public static void setupItem(Object[] style, Image image, byte[] fontData, Font font, int colour, int outline) throws IOException
    {
        style[0] = font;
        style[1] = new Integer(colour);
    }

    public static void createStyle(Object[] style, Image image, byte[] fontData, Font font, int colour, int outline) throws IOException
    {
        setupItem(style, image, fontData, font, colour, outline);
    }

    public static void init(Object[] style, Image image, byte[] fontData, Font font, int colour, int outline) throws IOException
    {
        setupItem(style, image, fontData, font, colour, outline);
    }

    public static void linkItems(Object[] plain, Object[] bold, Object[] highlight)
    {
    }

    private static Font fontOf(Object[] style)
    {
        return style != null && style[0] instanceof Font ? (Font) style[0] : Font.getDefaultFont();
    }

    public static int stringWidth(Object[] style, String text)
    {
        return fontOf(style).stringWidth(text);
    }

    public static int getHeaderHeight(Object[] style)
    {
        return fontOf(style).getHeight() + 4;
    }

    public static String[] wrapText(String text, Object[] style, int width)
    {
        return new String[] {text};
    }

    public static void fillBackground(Graphics graphics, int x, int y, int width, int height, int top, int bottom, int steps)
    {
        graphics.setColor(top);
        graphics.fillRect(x, y, width, height);
    }

    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int top, int bottom, int steps)
    {
        fillBackground(graphics, x, y, width, height, top, bottom, steps);
    }

    // ---- building ----

    public final void init(int type, int count, int variant)
    {
        this.type = type;
        this.variant = variant;
    }

    public final void setup(int type, int count, int variant)
    {
        init(type, count, variant);
    }

    public final void setLayout(int type, int count, int variant)
    {
        init(type, count, variant);
    }

    public final void setStyle(int style)
    {
    }

    public final void setMode(int mode)
    {
    }

    public final void select(int index)
    {
        selectedIndex = index;
    }

    public final void setContent(Object a, Object b)
    {
    }

    public final void setBuffers(Object[] plain, Object[] bold, Object[] highlight)
    {
    }

    public final void setData(Object[] plain, Object[] bold, Object[] highlight)
    {
    }

    public final void applyStyles(Object[] plain, Object[] bold, Object[] highlight)
    {
    }

    public final void setFonts(ImageLoader frames, ImageLoader icons)
    {
    }

    public final void setLoaders(ImageLoader frames, ImageLoader icons)
    {
    }

    public final void setTitle(String text, Image image, int anchor)
    {
    }

    public final void setTitle(String text, ImageLoader loader)
    {
    }

    public final void setTitleGraphic(String text, ImageLoader loader)
    {
    }

    public final void setImageTitle(String text, Image image, int anchor)
    {
    }

    public final void setLabel(String text, Image image, int anchor)
    {
    }

    public final void addItem(int item, int column, String text, Image[] images, int command)
    {
    }

    public final void addTextItem(int item, int column, String text, Image[] images, int command)
    {
    }

    public final void addTextItemImages(int item, int column, String text, Image[] images, int command)
    {
    }

    public final void setOption(int item, int column, String text, Image[] images, int command)
    {
    }

    public final void addTextItem(int item, int column, String text, ImageLoader loader, int command)
    {
    }

    public final void addGraphicItem(int item, int column, String text, ImageLoader loader, int command)
    {
    }

    public final void addSpriteItem(int item, int column, String text, ImageLoader loader, int command)
    {
    }

    public final void addRow(int item, int[] images, int[] anchors, String[] texts)
    {
    }

    public final void setOptions(int item, int[] images, int[] anchors, String[] texts)
    {
    }

    public final void addChoice(int item, String text, Image[] images, String[] options, Image[] optionImages, int command)
    {
    }

    public final void addListItemImages(int item, String text, Image[] images, String[] options, Image[] optionImages, int command)
    {
    }

    public final void addGraphicChoice(int item, String text, ImageLoader loader, String[] options, ImageLoader optionLoader, int command)
    {
    }

    public final void addListItem(int item, String text, ImageLoader loader, String[] options, ImageLoader optionLoader, int command)
    {
    }

    public final void addRange(int item, String text, Image[] images, int minimum, int maximum, int value)
    {
    }

    public final void addOptionItemImages(int item, String text, Image[] images, int slot, int minimum, int maximum)
    {
    }

    public final void addGraphicRange(int item, String text, ImageLoader loader, int minimum, int maximum, int value)
    {
    }

    public final void addOptionItem(int item, String text, ImageLoader loader, int slot, int minimum, int maximum)
    {
    }

    // ---- layout ----

    public final int measureWidth(int maximum)
    {
        return maximum;
    }

    public final int preferredWidth(int maximum)
    {
        return measureWidth(maximum);
    }

    public final int measureHeight(int width, int maximum)
    {
        return maximum;
    }

    public final int preferredHeight(int width, int maximum)
    {
        return measureHeight(width, maximum);
    }

    public final int fitHeight(int width, int maximum)
    {
        return measureHeight(width, maximum);
    }

    public final void setBounds(int x, int y, int width, int height)
    {
    }

    public final void layout(int width, int height, boolean animate)
    {
    }

    public final void placeAt(int width, int height, boolean animate)
    {
    }

    public final void open()
    {
    }

    public final void activate()
    {
    }

    public final void finish()
    {
    }

    public final void dispose()
    {
    }

    // ---- running ----

    /** One frame; returns {item, command} when an item was chosen, else null. */
    public final int[] update(int delta)
    {
        return null;
    }

    public final void advance(int delta)
    {
        update(delta);
    }

    public final void advanceTimer(int delta)
    {
        update(delta);
    }

    public final void keyPressed(int keyCode, int type)
    {
    }

    public final void keyEvent(int keyCode, int type)
    {
    }

    public final void handleKey(int keyCode, int type)
    {
    }

    public final void pointerPressed(int keyCode, int type)
    {
    }

    public final void pointerPressed(int x, int y, int type)
    {
    }

    public final void pointerEvent(int x, int y, int type)
    {
    }

    public final void pointerDragged(int x, int y, int type)
    {
    }

    public final void paint(Graphics graphics)
    {
    }

    public final void paintAt(Graphics graphics, int x, int y)
    {
    }
}
