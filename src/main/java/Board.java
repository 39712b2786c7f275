import javax.microedition.lcdui.Image;

/**
 * The more-games board: pages of entries, each with a link, built from the board's data.
 */
public final class Board
{
    public static String[] links = new String[0];

    public static Widget[] pages;

    public static Widget fallbackPage;

    public static Widget noLinkPage;

    public static Widget current;

    public static Object[] entries;

    public static Image leftArrow;

    public static Image rightArrow;

    public static String link;

    public static int page;

    public static int shownPage;

    public static int savedPage;

    public static int pageCount;

    public static int elapsed;

    public static int confirmCode;

    public static void start()
    {
    }

    public static String[] getNames()
    {
        return new String[0];
    }

    public static int[] getValues(int table)
    {
        return new int[0];
    }

    public static void show(int[] first, int[] second, int[] third, int[] fourth, String[] names, int title, int command)
    {
    }
}
