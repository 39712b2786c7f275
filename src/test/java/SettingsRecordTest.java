/*
 * Saves a language and volume through the options screen, then changes both on the device and
 * builds a fresh screen, checking that construction reads the saved pair back, texts included.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsRecordTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Test
    public void theChosenLanguageAndVolumeAreReadBackAtTheNextStart()
    {
        DCFiesta2Go game = new DCFiesta2Go()
        {
        };
        FiestaScreen options = new FiestaScreen(game, null, null, null);
        Widget languages = new Widget();
        options.loadImages(3, languages, 1);
        languages.selectedIndex = 1;
        Device.setVolume(2);
        options.onAction(3, 18);

        // Changing both after the save shows the final values came from the record, not from the
        // last set.
        Device.selectLanguage(0);
        Device.setVolume(3);
        new FiestaScreen(game, null, null, null);

        assertEquals(1, Device.getLanguage());
        assertEquals(2, Device.getVolume());
        assertEquals("Fase", Device.getText(58));
    }
}
