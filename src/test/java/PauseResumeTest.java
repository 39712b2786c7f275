/*
 * Hiding the canvas or pausing the MIDlet must clear both Device.player and the game's frame loop.
 * Showing it or starting the app again must bring the loop back, and the start after a pause must
 * also set Renderer.fullRepaint. The phone boots once, so Launch.start runs against its lcdui and
 * media.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseResumeTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Test
    public void hidingOrPausingStopsTheSoundAndFramesShowingOrResumingGoesOn() throws Exception
    {
        Main main = new Main();
        DCFiesta2Go game = Launch.start(main);

        Device.playSound(65550, -1);
        assertNotNull(Device.player);
        game.hideNotify();
        assertNull("the sound stops", Device.player);
        assertNull("the frames stop", game.loop);
        game.showNotify();
        assertNotNull("the frames go on", game.loop);

        Device.playSound(65550, -1);
        main.pauseApp();
        assertNull(Device.player);
        assertNull(game.loop);
        // Cleared first, so the next assertion passes only if startApp sets it again.
        Renderer.fullRepaint = false;
        main.startApp();
        assertTrue("both layouts start afresh", Renderer.fullRepaint);
        assertNotNull(game.loop);
        main.pauseApp();
    }
}
