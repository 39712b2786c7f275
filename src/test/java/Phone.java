import javax.microedition.midlet.MIDlet;

/**
 * Boots MicroEmulator's headless phone once, so the tests run the game's code with the phone's
 * lcdui, RMS (in memory) and media. The MIDlet it starts does nothing; tests drive the game.
 */
public class Phone extends MIDlet
{
    private static boolean booted;

    public static synchronized void boot()
    {
        if (!booted)
        {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Phone"});
            booted = true;
        }
    }

    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
