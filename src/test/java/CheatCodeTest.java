/*
 * Keys a code in on the main menu of a phone started with application property 16 set, then checks
 * that no saved record is left once resources and camera are set up again, and that the overlay
 * field stays set until 5000 ms of updates have passed.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in its own phone, started as the README says, with application property 16 set. */
public class CheatCodeTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        // The JAD holds only the property line and is handed to the emulator as its properties
        // source.
        File jad = File.createTempFile("cheat", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("Property-16: 1\n");
        out.close();
        System.setProperty("java.awt.headless", "true");
        // Starts the Phone MIDlet in the emulator with no display and record stores kept in
        // memory.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Phone", "--propertiesjad", jad.getPath()});
        // Device is bound to the MIDlet the emulator has just started.
        Device.init(org.microemu.MIDletBridge.getCurrentMIDlet(), null);
    }

    @Test
    public void typingTheCodeOnTheMainMenuTurnsCheatsOnAndShowsTheOverlayForFiveSeconds() throws Exception
    {
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        String code = "268623";
        for (int i = 0; i < code.length(); i++)
        {
            screen.onKeyInput(7, code.charAt(i), 0);
        }
        DCFiesta2Go.initResources(new Object[3]);
        DCFiesta2Go.resetCamera();
        assertNull(Device.loadRecord("soapRs"));

        Field overlay = FiestaScreen.class.getDeclaredField("overlay");
        overlay.setAccessible(true);
        // 4990 ms, then 10 more: the overlay is still there just short of 5000 ms and gone once
        // the total reaches it.
        screen.update(7, 4990);
        assertNotNull(overlay.get(screen));
        screen.update(7, 10);
        assertNull(overlay.get(screen));
    }
}
