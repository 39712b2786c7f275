import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The cheat's key in play, which ends the stage at once; a class of its own, as cheats stay on. */
public class PlayCheatTest
{
    @Test
    public void withCheatsOnThePoundKeyEndsTheStageInPlay() throws Exception
    {
        Stage.open(0, 0);
        Stage.play();
        DCFiesta2Go.enableCheats();
        Stage.key(Canvas.KEY_POUND);
        Stage.frames(1);
        assertEquals("the stage clears", 4, DCFiesta2Go.gameState);
        Stage.frames(125);
        assertEquals("the result form", 2, DCFiesta2Go.gameState);
    }
}
