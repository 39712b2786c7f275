import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Opens links outside the game through MIDlet.platformRequest.
 */
public final class Platform
{
    /** Set once the more-games board has run. */
    public static boolean active;

    /** The board view; marked dirty to be rebuilt. */
    public static Platform view = new Platform();

    public boolean dirty;

    /** Asks the phone to open the link; false when it cannot. */
    public static boolean openLink(String link)
    {
        MIDlet midlet = Device.getMidlet();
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
