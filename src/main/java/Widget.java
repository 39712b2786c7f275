import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The form, list and text widget of the menus and of the game's own forms, with the static text
 * helpers. A form has a title and items, each under the id it was added with: text items (with a
 * picture or a frame of an ImageLoader above the text), rows of text columns, choices and ranges.
 * Keys and taps move the selection and change values; update hands back {item id, command} once
 * an item is chosen. Text is drawn with the style's system Font.
 * A text style is an Object[10] set up by setupItem: [0] Font, [1] colour, [2] outline colour (-1
 * none), [3] the style's image, [4] its font data, [5] the extra line spacing the font data gives.
 */
public final class Widget
{
    private static final int TEXT = 0, ROW = 1, CHOICE = 2, RANGE = 3;

    private static final int PAD = 4;

    /** Milliseconds a form laid out with animation takes to open. */
    private static final int OPEN_TIME = 200;

    /** The plain, bold and highlight styles new widgets start with, set by linkItems. */
    private static Object[] plainStyle, boldStyle, highlightStyle;

    public int type;

    public int variant;

    public int itemCount;

    /** Position of the selected item among the items added. */
    public int selectedIndex;

    /** Per-item values by item id: a range's value, a choice's option. */
    public int[] itemStates = new int[32];

    /** Per-item slot values by item id: the command a range issues when its value changes, -1 none. */
    public int[] itemValues = new int[32];

    public Theme theme;

    private Object[] plain = plainStyle, bold = boldStyle, highlight = highlightStyle;

    /** Frame 0 of frames marks the selected item; icons gives the pictures of rows by frame index. */
    private ImageLoader frames, icons;

    private int style;

    private String title;

    private Image titleImage;

    private ImageLoader titleLoader;

    private int titleAnchor;

    private int[] ids, kinds, columns, commands;

    private String[] texts;

    /** Per item: its Image[] or ImageLoader picture, and a choice's options or a row's columns. */
    private Object[] pictures, extras;

    private int x, y, width, height;

    /** Pixels the items are scrolled up by. */
    private int scroll;

    private int opened = OPEN_TIME;

    private int pressX, pressY, lastY;

    private boolean dragged;

    private int[] event;

    // ---- text styles ----

    /** Sets up a text style; the font data's first byte is the extra spacing between lines. */
    public static void setupItem(Object[] style, Image image, byte[] fontData, Font font, int colour, int outline) throws IOException
    {
        style[0] = font;
        style[1] = new Integer(colour);
        style[2] = new Integer(outline);
        style[3] = image;
        style[4] = fontData;
        style[5] = new Integer(fontData != null ? new DataInputStream(new ByteArrayInputStream(fontData)).readByte() : 0);
    }

    /** The plain, bold and highlight styles every widget starts with. */
    public static void linkItems(Object[] plain, Object[] bold, Object[] highlight)
    {
        plainStyle = plain;
        boldStyle = bold;
        highlightStyle = highlight;
    }

    private static Font fontOf(Object[] style)
    {
        return style != null && style[0] instanceof Font ? (Font) style[0] : Font.getDefaultFont();
    }

    static int lineHeight(Object[] style)
    {
        return fontOf(style).getHeight() + (style != null && style[5] != null ? ((Integer) style[5]).intValue() : 0);
    }

    public static int stringWidth(Object[] style, String text)
    {
        return fontOf(style).stringWidth(text);
    }

    public static int getHeaderHeight(Object[] style)
    {
        return lineHeight(style) + PAD;
    }

    /** Breaks text into lines no wider than width, at spaces and at '\n'. */
    public static String[] wrapText(String text, Object[] style, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (text != null && start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
            {
                end = text.length();
            }
            String line = "";
            int word = start;
            while (word < end)
            {
                int space = text.indexOf(' ', word);
                if (space < 0 || space > end)
                {
                    space = end;
                }
                String next = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                if (line.length() > 0 && stringWidth(style, next) > width)
                {
                    lines.addElement(line);
                    next = text.substring(word, space);
                }
                line = next;
                word = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Fills the area with steps bands running from colour top to colour bottom. */
    public static void fillBackground(Graphics graphics, int x, int y, int width, int height, int top, int bottom, int steps)
    {
        for (int i = 0; i < steps; i++)
        {
            int colour = 0;
            for (int shift = 0; shift < 24; shift += 8)
            {
                int from = top >> shift & 0xFF;
                colour |= from + ((bottom >> shift & 0xFF) - from) * i / Math.max(1, steps - 1) << shift;
            }
            graphics.setColor(colour);
            graphics.fillRect(x, y + height * i / steps, width, height * (i + 1) / steps - height * i / steps);
        }
    }

    static void drawText(Graphics graphics, Object[] style, String text, int x, int y, int anchor)
    {
        graphics.setFont(fontOf(style));
        int outline = style != null && style[2] != null ? ((Integer) style[2]).intValue() : -1;
        if (outline != -1)
        {
            graphics.setColor(outline);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(style != null && style[1] != null ? ((Integer) style[1]).intValue() : 0);
        graphics.drawString(text, x, y, anchor);
    }

    // ---- building ----

    /** Starts the widget over as a form of the type, room for count items and the variant. */
    public final void init(int type, int count, int variant)
    {
        this.type = type;
        this.variant = variant;
        itemCount = 0;
        selectedIndex = 0;
        scroll = 0;
        event = null;
        title = null;
        titleImage = null;
        titleLoader = null;
        ids = new int[Math.max(1, count)];
        kinds = new int[ids.length];
        columns = new int[ids.length];
        commands = new int[ids.length];
        texts = new String[ids.length];
        pictures = new Object[ids.length];
        extras = new Object[ids.length];
        for (int i = 0; i < itemValues.length; i++)
        {
            itemValues[i] = -1;
            itemStates[i] = 0;
        }
    }

    /** The look: 0 plain, any other value draws a frame around the widget. */
    public final void setStyle(int style)
    {
        this.style = style;
    }

    /** Selects the item at the position. */
    public final void setMode(int index)
    {
        selectedIndex = Math.max(0, Math.min(index, itemCount - 1));
        showSelection();
    }

    /** Sets the title and drops the items. */
    public final void setContent(String text, Image image)
    {
        setTitle(text, image, 1);
        itemCount = 0;
    }

    /** Replaces the styles that are not null. */
    public final void applyStyles(Object[] plain, Object[] bold, Object[] highlight)
    {
        this.plain = plain != null ? plain : this.plain;
        this.bold = bold != null ? bold : this.bold;
        this.highlight = highlight != null ? highlight : this.highlight;
    }

    public final void setFonts(ImageLoader frames, ImageLoader icons)
    {
        this.frames = frames;
        this.icons = icons;
    }

    /** A title of text or an image; anchor 1 centres it. */
    public final void setTitle(String text, Image image, int anchor)
    {
        title = text;
        titleImage = image;
        titleLoader = null;
        titleAnchor = anchor;
    }

    /** A title of text or of the loader's frame, centred. */
    public final void setTitle(String text, ImageLoader loader)
    {
        setTitle(text, null, 1);
        titleLoader = loader;
    }

    private int add(int item, int kind, int column, String text, Object picture, Object extra, int command)
    {
        if (itemCount == ids.length)
        {
            int[][] grown = {ids, kinds, columns, commands};
            for (int i = 0; i < grown.length; i++)
            {
                System.arraycopy(grown[i], 0, grown[i] = new int[itemCount * 2], 0, itemCount);
            }
            ids = grown[0];
            kinds = grown[1];
            columns = grown[2];
            commands = grown[3];
            Object[][] objects = {texts, pictures, extras};
            texts = new String[itemCount * 2];
            pictures = new Object[itemCount * 2];
            extras = new Object[itemCount * 2];
            System.arraycopy(objects[0], 0, texts, 0, itemCount);
            System.arraycopy(objects[1], 0, pictures, 0, itemCount);
            System.arraycopy(objects[2], 0, extras, 0, itemCount);
        }
        ids[itemCount] = item;
        kinds[itemCount] = kind;
        columns[itemCount] = column;
        texts[itemCount] = text;
        pictures[itemCount] = picture;
        extras[itemCount] = extra;
        commands[itemCount] = command;
        return itemCount++;
    }

    /** A text item with pictures; column 0 aligns it left, 1 centres it, 2 aligns it right. */
    public final void addTextItemImages(int item, int column, String text, Image[] images, int command)
    {
        add(item, TEXT, column, text, images, null, command);
    }

    /** A text item under the loader's current frame. */
    public final void addSpriteItem(int item, int column, String text, ImageLoader loader, int command)
    {
        add(item, TEXT, column, text, loader, null, command);
    }

    /**
     * A row of text columns. Anchor a places a column a quarters across the row: 0 aligns it to
     * the left edge, 4 to the right edge, 1 to 3 centre it there; an image index of -1 is none.
     */
    public final void addRow(int item, int[] images, int[] anchors, String[] texts)
    {
        add(item, ROW, 0, null, null, new Object[] {images, anchors, texts}, -1);
    }

    public final void addChoice(int item, String text, Image[] images, String[] options, Image[] optionImages, int command)
    {
        add(item, CHOICE, 0, text, images, options, command);
    }

    public final void addGraphicChoice(int item, String text, ImageLoader loader, String[] options, ImageLoader optionLoader, int command)
    {
        add(item, CHOICE, 0, text, loader, options, command);
    }

    public final void addRange(int item, String text, Image[] images, int minimum, int maximum, int value)
    {
        add(item, RANGE, 0, text, images, new int[] {minimum, maximum}, -1);
        itemStates[item] = value;
    }

    public final void addGraphicRange(int item, String text, ImageLoader loader, int minimum, int maximum, int value)
    {
        add(item, RANGE, 0, text, loader, new int[] {minimum, maximum}, -1);
        itemStates[item] = value;
    }

    // ---- layout ----

    private boolean choosable()
    {
        for (int k = 0; k < itemCount; k++)
        {
            if (commands[k] != -1 || kinds[k] >= CHOICE)
            {
                return true;
            }
        }
        return false;
    }

    private int titleHeight(int width)
    {
        int h = title != null ? wrapText(title, bold, width - 2 * PAD).length * lineHeight(bold) : 0;
        if (titleImage != null)
        {
            h = Math.max(h, titleImage.getHeight());
        }
        if (titleLoader != null)
        {
            h = Math.max(h, titleLoader.frameRect[3]);
        }
        return h > 0 ? h + PAD : 0;
    }

    /** Room at either side of the items, for the mark of the selected item. */
    private int margin()
    {
        return PAD + (frames != null ? frames.frameRect[2] + 2 : 0);
    }

    private int itemHeight(int k, int width)
    {
        int h = Math.max(lineHeight(plain), lineHeight(highlight));
        if (kinds[k] == TEXT)
        {
            h *= wrapText(texts[k], plain, width - 2 * margin()).length;
            if (pictures[k] instanceof ImageLoader)
            {
                h += ((ImageLoader) pictures[k]).frameRect[3];
            }
            else if (pictures[k] != null && ((Image[]) pictures[k])[0] != null)
            {
                h += ((Image[]) pictures[k])[0].getHeight();
            }
        }
        return h + PAD;
    }

    public final int measureWidth(int maximum)
    {
        int w = title != null ? stringWidth(bold, title) : 0;
        for (int k = 0; k < itemCount; k++)
        {
            int textWidth = texts[k] != null ? stringWidth(highlight, texts[k]) : 0;
            if (kinds[k] == ROW)
            {
                String[] row = (String[]) ((Object[]) extras[k])[2];
                for (int c = 0; c < row.length; c++)
                {
                    textWidth += stringWidth(plain, row[c]) + 2 * PAD;
                }
            }
            w = Math.max(w, kinds[k] >= CHOICE ? textWidth + maximum / 2 : textWidth);
        }
        return Math.min(maximum, w + 2 * PAD + 2 * margin());
    }

    public final int measureHeight(int width, int maximum)
    {
        int h = titleHeight(width) + 2 * PAD;
        for (int k = 0; k < itemCount; k++)
        {
            h += itemHeight(k, width);
        }
        return Math.min(maximum, h);
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        showSelection();
    }

    /** Sizes the widget to the width and at most the height, centred on the screen. */
    public final void layout(int width, int height, boolean animate)
    {
        height = measureHeight(width, height);
        setBounds(Device.getWidth() - width >> 1, Device.getHeight() - height >> 1, width, height);
        opened = animate ? 0 : OPEN_TIME;
    }

    /** Shows the widget at its selection, with no item chosen yet. */
    public final void open()
    {
        event = null;
        showSelection();
    }

    /** Ends the opening at once. */
    public final void finish()
    {
        opened = OPEN_TIME;
    }

    /** Drops the items and the title. */
    public final void dispose()
    {
        itemCount = 0;
        title = null;
        titleImage = null;
        titleLoader = null;
    }

    /** Scrolls the selected item into view. */
    private void showSelection()
    {
        if (!choosable() || width == 0)
        {
            return;
        }
        int top = 0;
        for (int k = 0; k < selectedIndex; k++)
        {
            top += itemHeight(k, width);
        }
        int view = height - titleHeight(width) - 2 * PAD;
        scroll = Math.min(top, Math.max(scroll, top + itemHeight(selectedIndex, width) - view));
    }

    private void scrollBy(int pixels)
    {
        int h = measureHeight(width, Integer.MAX_VALUE);
        scroll = Math.max(0, Math.min(scroll + pixels, h - height));
    }

    // ---- running ----

    /** One frame; returns {item id, command} when an item was chosen, else null. */
    public final int[] update(int delta)
    {
        opened = Math.min(OPEN_TIME, opened + delta);
        int[] chosen = event;
        event = null;
        return chosen;
    }

    /** Acts on the selected item: step 0 chooses it, -1 and 1 change a choice or a range. */
    private void act(int step)
    {
        if (itemCount == 0)
        {
            return;
        }
        int k = selectedIndex;
        int id = ids[k];
        if (kinds[k] == CHOICE)
        {
            int count = ((String[]) extras[k]).length;
            itemStates[id] = (itemStates[id] + (step == 0 ? 1 : step) + count) % count;
        }
        else if (kinds[k] == RANGE)
        {
            int[] bounds = (int[]) extras[k];
            int value = Math.max(bounds[0], Math.min(bounds[1], itemStates[id] + step));
            if (value == itemStates[id] || itemValues[id] == -1)
            {
                itemStates[id] = value;
                return;
            }
            itemStates[id] = value;
            event = new int[] {id, itemValues[id]};
            return;
        }
        else if (step != 0)
        {
            return;
        }
        if (kinds[k] < CHOICE || commands[k] != -1)
        {
            event = new int[] {id, commands[k]};
        }
    }

    /** A key: 0 press, 1 release, 2 repeat, 3 a soft command (category 0 selects, else back). */
    public final void keyPressed(int keyCode, int type)
    {
        if (type == 3)
        {
            if (Device.getKeyCategory(keyCode) == 0)
            {
                act(0);
            }
            else
            {
                event = new int[] {itemCount > 0 ? ids[selectedIndex] : -1, -3};
            }
            return;
        }
        if (type == 1 || itemCount == 0)
        {
            return;
        }
        int key = Device.mapKey(keyCode);
        if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)
        {
            if (choosable())
            {
                selectedIndex = (selectedIndex + (key == Canvas.KEY_NUM2 ? itemCount - 1 : 1)) % itemCount;
                showSelection();
            }
            else
            {
                scrollBy(key == Canvas.KEY_NUM2 ? -lineHeight(plain) : lineHeight(plain));
            }
        }
        else if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)
        {
            act(key == Canvas.KEY_NUM4 ? -1 : 1);
        }
        else if (key == Canvas.KEY_NUM5)
        {
            act(0);
        }
    }

    /** A tap: 0 press, 1 release, 2 drag. A drag scrolls; a release where it was pressed chooses. */
    public final void pointerEvent(int x, int y, int type)
    {
        if (type == 0)
        {
            pressX = x;
            pressY = lastY = y;
            dragged = false;
            return;
        }
        if (type == 2)
        {
            dragged |= Math.abs(y - pressY) > PAD;
            scrollBy(lastY - y);
            lastY = y;
            return;
        }
        if (dragged || x < this.x || x >= this.x + width || y < this.y || y >= this.y + height)
        {
            return;
        }
        int top = this.y + PAD + titleHeight(width) - scroll;
        for (int k = 0; k < itemCount; k++)
        {
            int h = itemHeight(k, width);
            if (pressY >= top && pressY < top + h)
            {
                selectedIndex = k;
                act(kinds[k] == RANGE || kinds[k] == CHOICE ? (pressX < this.x + width / 2 ? -1 : 1) : 0);
                return;
            }
            top += h;
        }
    }

    public final void paint(Graphics graphics)
    {
        paintAt(graphics, x, y);
    }

    /** Paints the widget placed at left, top, where taps then find it too. */
    public final void paintAt(Graphics graphics, int left, int top)
    {
        x = left;
        y = top;
        int shown = height * opened / OPEN_TIME;
        fillBackground(graphics, left, top, width, shown, theme != null ? theme.top : 0xFFFFFF, theme != null ? theme.bottom : 0xC8E4F6, 3);
        if (style != 0)
        {
            graphics.setColor(theme != null ? theme.frame : 0x2E5C8A);
            graphics.drawRect(left, top, width - 1, shown - 1);
        }
        int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
        graphics.clipRect(left, top, width, shown);
        int middle = left + width / 2;
        int at = top + PAD;
        if (titleLoader != null)
        {
            titleLoader.paint(graphics, middle - titleLoader.frameRect[2] / 2 + titleLoader.frameRect[0], at + titleLoader.frameRect[1]);
        }
        if (titleImage != null)
        {
            graphics.drawImage(titleImage, titleAnchor == 1 ? middle : left + PAD, at, Graphics.TOP | (titleAnchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
        }
        if (title != null)
        {
            String[] lines = wrapText(title, bold, width - 2 * PAD);
            for (int i = 0; i < lines.length; i++)
            {
                drawText(graphics, bold, lines[i], titleAnchor == 1 ? middle : left + PAD, at + i * lineHeight(bold), Graphics.TOP | (titleAnchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
            }
        }
        at += titleHeight(width);
        graphics.clipRect(left, at, width, top + shown - at);
        at -= scroll;
        boolean marked = choosable();
        for (int k = 0; k < itemCount; k++)
        {
            paintItem(graphics, k, left, at, marked && k == selectedIndex);
            at += itemHeight(k, width);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void paintItem(Graphics graphics, int k, int left, int top, boolean selected)
    {
        Object[] textStyle = selected ? highlight : plain;
        int h = itemHeight(k, width);
        int inner = width - 2 * margin();
        if (selected)
        {
            graphics.setColor(theme != null ? theme.bar : 0xFFE27A);
            graphics.fillRect(left + 2, top, width - 4, h - 2);
            if (frames != null)
            {
                frames.paint(graphics, left + 2 + frames.frameRect[0], top + (h - frames.frameRect[3]) / 2 + frames.frameRect[1]);
            }
        }
        left += margin();
        int middle = left + inner / 2;
        if (kinds[k] == TEXT)
        {
            if (pictures[k] instanceof ImageLoader)
            {
                ImageLoader loader = (ImageLoader) pictures[k];
                loader.paint(graphics, middle - loader.frameRect[2] / 2 + loader.frameRect[0], top + loader.frameRect[1]);
                top += loader.frameRect[3];
            }
            else if (pictures[k] != null && ((Image[]) pictures[k])[0] != null)
            {
                graphics.drawImage(((Image[]) pictures[k])[0], middle, top, Graphics.TOP | Graphics.HCENTER);
                top += ((Image[]) pictures[k])[0].getHeight();
            }
            String[] lines = wrapText(texts[k], plain, inner);
            int anchor = columns[k] == 1 ? Graphics.HCENTER : columns[k] == 2 ? Graphics.RIGHT : Graphics.LEFT;
            for (int i = 0; i < lines.length; i++)
            {
                drawText(graphics, textStyle, lines[i], columns[k] == 1 ? middle : columns[k] == 2 ? left + inner : left, top + i * lineHeight(plain), Graphics.TOP | anchor);
            }
            return;
        }
        if (kinds[k] == ROW)
        {
            Object[] row = (Object[]) extras[k];
            for (int c = 0; c < ((String[]) row[2]).length; c++)
            {
                int anchor = ((int[]) row[1])[c];
                int at = left + inner * anchor / 4;
                int align = anchor == 0 ? Graphics.LEFT : anchor == 4 ? Graphics.RIGHT : Graphics.HCENTER;
                if (((int[]) row[0])[c] >= 0 && icons != null)
                {
                    icons.setFrame(((int[]) row[0])[c], 1, false);
                    icons.paint(graphics, at + icons.frameRect[0] - (align == Graphics.LEFT ? 0 : align == Graphics.RIGHT ? icons.frameRect[2] : icons.frameRect[2] / 2), top + icons.frameRect[1]);
                }
                drawText(graphics, textStyle, ((String[]) row[2])[c], at, top, Graphics.TOP | align);
            }
            return;
        }
        drawText(graphics, textStyle, texts[k] != null ? texts[k] : "", left, top, Graphics.TOP | Graphics.LEFT);
        int id = ids[k];
        if (kinds[k] == CHOICE)
        {
            String[] options = (String[]) extras[k];
            drawText(graphics, textStyle, "< " + options[itemStates[id] % options.length] + " >", left + inner, top, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        // A range is a bar filled to its value.
        int[] bounds = (int[]) extras[k];
        int barWidth = inner / 3;
        int barHeight = lineHeight(plain) - 4;
        graphics.setColor(theme != null ? theme.frame : 0x2E5C8A);
        graphics.drawRect(left + inner - barWidth, top + 2, barWidth - 1, barHeight);
        graphics.fillRect(left + inner - barWidth, top + 2, (barWidth - 1) * (itemStates[id] - bounds[0]) / Math.max(1, bounds[1] - bounds[0]), barHeight);
    }
}
