import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The more-games board: one page per named entry, each with a link, paged with left and right.
 * Its data (resource 393216) is text, one entry a line: the name (empty for an unused slot), then,
 * tab-separated, value tables 0 to 3: the picture's image id, the description's text id, the
 * link's text id (the link, or "nolink" for an entry without one) and the confirm label's text id.
 */
public final class Board
{
    private static final int DATA = 393216;

    private static final int LEFT_ARROW = 393217;

    private static final int RIGHT_ARROW = 393218;

    public static String[] links = new String[0];

    public static Widget[] pages;

    /** Shown when a link cannot be opened; closing it ends the board. */
    public static Widget fallbackPage;

    /** Shown for an entry without a link; closing it returns to that entry's page. */
    public static Widget noLinkPage;

    public static Widget current;

    /** The data's lines, each a String[] of its fields; read when first asked for. */
    public static String[][] entries;

    public static Image leftArrow;

    public static Image rightArrow;

    public static String link;

    public static int page;

    public static int shownPage;

    public static int savedPage;

    public static int pageCount;

    public static int elapsed;

    /** The command of the pages' confirm item: it opens the page's link. */
    public static int confirmCode;

    /** Builds the whole board. */
    public static void start()
    {
        show(getValues(1), getValues(3), getValues(0), getValues(2), getNames(), 34, 5);
    }

    /** The entries' names; null for an unused slot. */
    public static String[] getNames()
    {
        read();
        String[] names = new String[entries.length];
        for (int i = 0; i < names.length; i++)
        {
            String name = entries[i][0];
            names[i] = name.length() > 0 ? name : null;
        }
        return names;
    }

    /** Value table 0 to 3 of the entries. */
    public static int[] getValues(int table)
    {
        read();
        int[] values = new int[entries.length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = Integer.parseInt(entries[i][table + 1].trim());
        }
        return values;
    }

    /**
     * Builds one page for each named entry, titled by its name, from its description, confirm
     * label, picture and link (ids), with the confirm item selected and giving command, and starts
     * at the first page. The caller's mode (34) selects nothing more.
     */
    public static void show(int[] texts, int[] labels, int[] images, int[] linkTexts, String[] names, int mode, int command)
    {
        confirmCode = command;
        leftArrow = Device.loadImage(LEFT_ARROW);
        rightArrow = Device.loadImage(RIGHT_ARROW);
        pageCount = 0;
        for (int i = 0; i < names.length; i++)
        {
            if (names[i] != null)
            {
                pageCount++;
            }
        }
        pages = new Widget[pageCount];
        links = new String[pageCount];
        // With more than one page the arrows take their width plus 5 px on either side.
        int width = Device.getWidth();
        if (pageCount > 1)
        {
            width -= 2 * (rightArrow.getWidth() + 5);
        }
        for (int i = 0, n = 0; i < names.length; i++)
        {
            if (names[i] == null)
            {
                continue;
            }
            Widget entry = new Widget();
            entry.init(1, 3, 1);
            entry.setTitle(names[i], null, 1);
            entry.addTextItemImages(0, 1, "", new Image[] {Device.loadImage(images[i])}, -1);
            entry.addTextItemImages(1, 1, Device.getText(texts[i]), null, -1);
            entry.addTextItemImages(2, 1, Device.getText(labels[i]), null, command);
            entry.setMode(2);
            entry.setBounds(0, 0, width, Device.getHeight());
            links[n] = Device.getText(linkTexts[i]);
            pages[n++] = entry;
        }
        // The way out: Back, which a page hands on as no link (-3), so the board ends and goes back.
        Device.addCommand(5, 0);
        fallbackPage = message(400, command);
        noLinkPage = message(401, command);
        page = 0;
    }

    /** A page of one text and an OK item. */
    private static Widget message(int text, int command)
    {
        Widget message = new Widget();
        message.init(1, 2, 1);
        message.addTextItemImages(0, 1, Device.getText(text), null, -1);
        message.addTextItemImages(1, 1, Device.getText(402), null, command);
        message.setMode(1);
        message.setBounds(0, 0, Device.getWidth(), Device.getHeight());
        return message;
    }

    private static void read()
    {
        if (entries != null)
        {
            return;
        }
        byte[] data = Device.loadResource(DATA);
        String[] lines = split(data != null ? new String(data) : "", '\n');
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i].indexOf('\t') >= 0)
            {
                rows.addElement(split(lines[i], '\t'));
            }
        }
        entries = new String[rows.size()][];
        rows.copyInto(entries);
    }

    private static String[] split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1)
        {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
