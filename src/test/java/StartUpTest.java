/*
 * Checks that the loading bar advances on every 40 ms step while the game initialises, and that it
 * takes six steps to reach the bar's first half.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartUpTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Test
    public void theBarMovesEachFrameWhileTheGameInitialisesThenTheMenusTakeOver()
    {
        DCFiesta2Go game = new DCFiesta2Go()
        {
        };
        Device.init(null, game);
        // Initialising fills the first half of the bar; a later fade of the pages the second.
        int half = (Device.getWidth() * 7 / 8 - 4) / 2;
        int frames = 0;
        int last = -1;
        int bar;
        while ((bar = Launch.loadingBar(game)) >= 0 && bar < half && frames < 20)
        {
            assertTrue("the bar moves every frame", bar > last);
            last = bar;
            game.step(40);
            frames++;
        }
        assertEquals(6, frames);
    }
}
