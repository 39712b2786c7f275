import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game's canvas and sets it going. A later startApp
 * resumes the paused game.
 */
public class Main extends MIDlet
{
    private DCFiesta2Go game;

    protected void startApp()
    {
        if (game == null)
        {
            game = new DCFiesta2Go()
            {
            };
            Device.init(this, game);
            Display.getDisplay(this).setCurrent(game);
        }
        else
        {
            game.onAppEvent(4);
        }
        game.start();
    }

    protected void pauseApp()
    {
        game.onAppEvent(1);
        Device.stopSound();
        game.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.onAppEvent(5);
        DCFiesta2Go.shutdown();
    }
}
