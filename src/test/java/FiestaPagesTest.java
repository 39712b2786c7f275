import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FiestaPagesTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Test
    public void thePopupStaysUntilItIsDismissed()
    {
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        screen.enterState(7, 20, null);
        screen.handleTick(20, 0);
        assertEquals(-1, screen.update(20, 50));
        screen.paintPage(20, Image.createImage(240, 320).getGraphics());
        screen.confirm();
        assertEquals(-3, screen.update(20, 50));
    }

    @Test
    public void theSessionPagesEndAtOnceWhileTheServiceCannotBeReached()
    {
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        GameScreen game = new GameScreen(null);
        assertNull(screen.getItemText(7, 107, 0));
        assertEquals("OK", screen.getItemText(0, 402, 0));
        assertFalse(screen.checkCondition(31));
        screen.handleTick(22, 0);
        assertEquals(-2, screen.update(22, 50));
        screen.handleTick(24, 0);
        assertEquals(-3, screen.update(24, 50));
        assertFalse(game.checkCondition(14));
        assertFalse(game.checkCondition(15));
        assertEquals(-2, game.update(7, 50));
    }

    @Test
    public void theCheatCodeDoesNothingWithoutTheProperty()
    {
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        String code = "268623";
        for (int i = 0; i < code.length(); i++)
        {
            screen.pointerPressed(7, code.charAt(i), 0);
        }
        DCFiesta2Go.initResources(new Object[3]);
        DCFiesta2Go.resetCamera();
        assertNotNull(Device.loadRecord("soapRs"));
    }
}
