/*
 * Checks that the exit action on the main menu stops the playing sound, clears the game loop and
 * leaves the emulator on a different MIDlet.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Test
    public void theExitCommandEndsTheMidlet() throws Exception
    {
        Main main = new Main();
        DCFiesta2Go game = Launch.start(main);
        // A sound is started first so that its stopping can be seen.
        Device.playSound(65550, -1);

        new FiestaScreen(game, null, null, null).onAction(7, 15);

        assertNull(Device.player);
        assertNull(game.loop);
        assertNotSame(main, MIDletBridge.getCurrentMIDlet());
    }
}
