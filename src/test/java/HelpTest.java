/*
 * Drives help page 12 through the shared stage screen after opening stage 0, 1 as on a first play,
 * and checks the demo it plays, how a key, tap or pause ends it, what it saves, and that game mode
 * 4 runs the same demo; each test sets the game mode back to 0 afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The help page (GameScreen page 12), and the same demonstration behind the map's ending. */
public class HelpTest
{
    /**
     * The screen's shared state; slot 1 holds the help screen once page 12 is loaded, so it is
     * cleared before each test.
     */
    private Object[] shared;

    @Before
    public void firstPlay() throws Exception
    {
        // stage 2 (6 bubbles) is the stage chosen; the help's level is a copy of stage 1 (24)
        Stage.open(0, 1);
        shared = Stage.screen.sharedState;
        shared[1] = null;
        // as on the first Play, before any stage was loaded
        DCFiesta2Go.savedWorld = -1;
        DCFiesta2Go.autoRelease = false;
        DCFiesta2Go.resetCamera();
    }

    @After
    public void backToTheWorlds()
    {
        DCFiesta2Go.gameMode = 0;
    }

    /** Page 12 entered from the layout's pair 19 and loaded step by step. */
    private HelpScreen open()
    {
        Stage.screen.enterState(19, 12, null);
        // Loading runs one step per call, up to the page's own progress count.
        for (int step = 0; step < Stage.screen.getProgress(12); step++)
        {
            Stage.screen.loadStage(12, step);
        }
        return (HelpScreen) shared[1];
    }

    @Test
    public void theHelpPlaysItsDemoUntilAKeyEndsItAndSavesThatItWasSeen() throws Exception
    {
        HelpScreen help = open();
        assertEquals("the help's level", 24, Stage.count(-1));
        assertEquals("the demo starts in play, not on the world's title", 3, DCFiesta2Go.gameState);
        // 300 updates of 33 ms, about ten seconds, by which the demo must have shot at least one
        // of the 24 bubbles.
        for (int i = 0; i < 300; i++)
        {
            help.update(33);
        }
        assertTrue("the game shoots by itself", Stage.count(-1) < 24);
        assertNull("and shows no hints", DCFiesta2Go.dialogText);

        Image page = Image.createImage(240, 320);
        Stage.screen.paintPage(12, page.getGraphics());
        Image demo = Image.createImage(240, 320);
        DCFiesta2Go.drawScreen(demo.getGraphics());
        // One pixel at the centre of each image is compared; the page must draw its help topic
        // over the bare demo scene there.
        int[] pixels = new int[2];
        page.getRGB(pixels, 0, 1, 120, 160, 1, 1);
        demo.getRGB(pixels, 1, 1, 120, 160, 1, 1);
        assertTrue("a help topic over the demo", pixels[0] != pixels[1]);

        Stage.screen.onKeyInput(12, Canvas.KEY_NUM5, 0);
        Thread.sleep(25);
        assertEquals("on to the map", 1, Stage.screen.update(12, 0));
        assertTrue(DCFiesta2Go.hasFlag(1024));
        assertTrue("and saved", (Device.loadRecord("soapRs")[2] & 4) != 0);
        // Leaving page 12 for page 11 and refilling the shared state must load the chosen stage's
        // 6-bubble level, not the help's copy.
        Stage.screen.onRelease(12, 11);
        DCFiesta2Go.fillObjects(shared);
        assertEquals("later loads read their own levels", 6, Stage.count(-1));
    }

    @Test
    public void itsPauseCommandPausesItAndATapEndsItToo() throws Exception
    {
        open();
        // Key 9 as type 3 is the command the right soft key maps to, as checked in the next test.
        Stage.screen.onKeyInput(12, 9, 3);
        Thread.sleep(25);
        assertEquals("the pause menu", 2, Stage.screen.update(12, 0));
        Stage.screen.onPointerInput(12, 100, 100, 0);
        Thread.sleep(25);
        assertEquals(1, Stage.screen.update(12, 0));
    }

    @Test
    public void theDemoStartsOverWhenItsStageEndsAndRecordsNothing()
    {
        HelpScreen help = open();
        boolean played = false;
        // At most 6000 frames of 33 ms, stopping once the stage has ended (state 0) and the demo
        // is back in state 3.
        for (int i = 0; i < 6000 && !(played && DCFiesta2Go.gameState == 3); i++)
        {
            help.update(33);
            played |= DCFiesta2Go.gameState == 0;
            assertEquals("the right soft key pauses it all the time", 9, Device.commandOfKey(-7));
        }
        assertTrue(played);
        assertEquals("on its camera run again", 3, DCFiesta2Go.gameState);
        // The restarted demo has all 24 bubbles again, and its play leaves no coins, no result and
        // stage 2 still locked.
        assertEquals(24, Stage.count(-1));
        assertEquals(0, DCFiesta2Go.coins2);
        assertEquals("no result", 0, DCFiesta2Go.cellStates[1][0]);
        assertTrue(DCFiesta2Go.isStageLocked(0, 2));
    }

    @Test
    public void behindTheMapsEndingTheSameDemoRuns()
    {
        DCFiesta2Go.gameMode = 4;
        for (int step = 0; step < 100; step++)
        {
            DCFiesta2Go.handleEvent(shared, step);
        }
        assertNotNull(shared[1]);
        assertEquals(24, Stage.count(-1));
        assertEquals(3, DCFiesta2Go.gameState);
        // 120 frames of 33 ms, about four seconds, take the demo past its opening camera run.
        for (int i = 0; i < 120; i++)
        {
            DCFiesta2Go.update(shared, 33);
        }
        assertEquals("past its camera run", 0, DCFiesta2Go.gameState);
        DCFiesta2Go.paintScene(shared, Image.createImage(240, 320).getGraphics());
    }
}
