import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's reveal key (#), which acts only while cheats are on; a class of its own, as they stay on. */
public class MapCheatTest
{
    private Object[] state = new Object[3];

    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    private int frame(int delta)
    {
        int result = DCFiesta2Go.update(state, delta);
        ((int[]) state[2])[0] = 0;
        return result;
    }

    @Test
    public void theRevealKeyClearsTheChosenStageOrTheLastOpenWorld() throws Exception
    {
        DCFiesta2Go.initResources(state);
        DCFiesta2Go.clearProgress();
        DCFiesta2Go.gameMode = 1;
        DCFiesta2Go.currentWorld = 0;
        DCFiesta2Go.currentStage = 0;
        DCFiesta2Go.handleKeyEvent(state, Canvas.KEY_POUND, 0);
        frame(40);
        assertEquals(1, DCFiesta2Go.gameMode);

        DCFiesta2Go.enableCheats();
        DCFiesta2Go.handleKeyEvent(state, Canvas.KEY_POUND, 0);
        frame(40);
        assertEquals(2, DCFiesta2Go.gameMode);
        assertTrue(DCFiesta2Go.cellStates[0][0] > 0);
        frame(4000);
        assertEquals(1, DCFiesta2Go.gameMode);
        assertEquals(1, DCFiesta2Go.currentStage);
        // Stage 2 has a reward (Config.rewardTable): its form is open until OK.
        assertTrue(DCFiesta2Go.coins2 != 0);
        DCFiesta2Go.handleKeyEvent(state, 1, 3);
        // # on a stage cleared before opens none, so no form comes again
        DCFiesta2Go.currentStage = 0;
        DCFiesta2Go.handleKeyEvent(state, Canvas.KEY_POUND, 0);
        frame(40);
        frame(40);
        assertEquals(1, DCFiesta2Go.gameMode);
        assertEquals(0, DCFiesta2Go.coins2);

        DCFiesta2Go.handleKeyEvent(state, 5, 3);
        assertEquals(0, DCFiesta2Go.gameMode);
        DCFiesta2Go.handleKeyEvent(state, Canvas.KEY_POUND, 0);
        frame(40);
        assertEquals(3, DCFiesta2Go.gameMode);
        assertEquals(1, DCFiesta2Go.currentWorld);
        assertTrue(DCFiesta2Go.cellStates[4][0] > 0);
        frame(4000);
        assertEquals(0, DCFiesta2Go.gameMode);
        assertEquals("New world!|A new world is open.", MapTest.shown(DCFiesta2Go.activeForm));
    }
}
