import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game's canvas and sets it going.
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
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp()
    {
        game.onKeyAction(1);
        game.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.stop();
    }
}
