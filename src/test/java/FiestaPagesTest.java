/*
 * Checks page behaviour against a phone booted once for the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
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
        // Page 20 is entered from page 7; update gives -1 while the popup is open and -3 only
        // after the select key.
        screen.enterState(7, 20, null);
        screen.handleTick(20, 0);
        assertEquals(-1, screen.update(20, 50));
        screen.paintPage(20, Image.createImage(240, 320).getGraphics());
        screen.onKeyInput(20, Canvas.KEY_NUM5, 0);
        assertEquals(-3, screen.update(20, 50));
    }

    @Test
    public void theCheatCodeDoesNothingWithoutTheProperty()
    {
        // With application property 16 unset, the same keys leave the saved record in place, the
        // opposite of the case where it is set.
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        String code = "268623";
        for (int i = 0; i < code.length(); i++)
        {
            screen.onKeyInput(7, code.charAt(i), 0);
        }
        DCFiesta2Go.initResources(new Object[3]);
        DCFiesta2Go.resetCamera();
        assertNotNull(Device.loadRecord("soapRs"));
    }
}
