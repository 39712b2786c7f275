/**
 * Opens links outside the game through MIDlet.platformRequest.
 */
public final class Platform
{
    /** Set while the more-games board runs. */
    public static boolean active;

    /** The board view; marked dirty to be rebuilt. */
    public static Platform view = new Platform();

    public boolean dirty;

    public static boolean openLink(String link)
    {
        return false;
    }
}
