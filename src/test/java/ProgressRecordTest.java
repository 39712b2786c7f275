import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressRecordTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Test
    public void savedProgressIsReadBackAtTheNextStart()
    {
        DCFiesta2Go.initResources(new Object[3]);
        DCFiesta2Go.cellStates[3] = new int[] {2, 450, 7, 61000};
        DCFiesta2Go.cellStates[12] = new int[] {1, 90, 3, -1};
        DCFiesta2Go.addKeyFlag(1024);
        DCFiesta2Go.bonusUnlocked = true;
        DCFiesta2Go.resetCamera();

        DCFiesta2Go.cellStates = null;
        DCFiesta2Go.bonusUnlocked = false;
        DCFiesta2Go.initResources(new Object[3]);

        assertArrayEquals(new int[] {2, 450, 7, 61000}, DCFiesta2Go.cellStates[3]);
        assertArrayEquals(new int[] {1, 90, 3, -1}, DCFiesta2Go.cellStates[12]);
        assertTrue(DCFiesta2Go.hasFlag(1024));
        assertTrue(DCFiesta2Go.bonusUnlocked);
        assertEquals(0, DCFiesta2Go.cellStates[4][0]);
    }
}
