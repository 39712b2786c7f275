import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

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

    /** The MIDlet that asks the phone; none until the platform hands it over. */
    static MIDlet midlet;

    /** Asks the phone to open the link; false when it cannot. */
    public static boolean openLink(String link)
    {
        if (midlet == null)
        {
            return false;
        }
        try
        {
            midlet.platformRequest(link);
            return true;
        }
        catch (ConnectionNotFoundException e)
        {
            return false;
        }
    }
}
