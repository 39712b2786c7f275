/*
 * Sets stage records in cellStates row by row, column 0 marking a clear, and checks which worlds,
 * stages and keys open. Private methods of the game are reached by reflection through one helper.
 * Every test starts from reloaded resources and cleared progress, so earlier records never leak
 * in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Which worlds, stages and keys the saved stage records open. */
public class UnlockRulesTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Before
    public void start()
    {
        DCFiesta2Go.initResources(new Object[3]);
        DCFiesta2Go.clearProgress();
    }

    /**
     * A null type picks the method with no parameters; otherwise it takes one argument of that
     * type.
     */
    private static Object call(String name, Class type, Object argument) throws Exception
    {
        Method method = type == null ? DCFiesta2Go.class.getDeclaredMethod(name, new Class[0])
                : DCFiesta2Go.class.getDeclaredMethod(name, new Class[] {type});
        method.setAccessible(true);
        return method.invoke(null, type == null ? new Object[0] : new Object[] {argument});
    }

    private static int lastUnlockedWorld() throws Exception
    {
        return ((Integer) call("lastUnlockedWorld", null, null)).intValue();
    }

    private static boolean isUnlocked(int key) throws Exception
    {
        return ((Boolean) call("isUnlocked", Integer.TYPE, new Integer(key))).booleanValue();
    }

    @Test
    public void aWorldOpensOnlyWhenTheLastStageOfTheWorldBeforeIsCleared() throws Exception
    {
        assertFalse(DCFiesta2Go.isWorldLocked(0));
        for (int s = 0; s < 4; s++)
        {
            DCFiesta2Go.cellStates[s][0] = 1;
        }
        assertTrue(DCFiesta2Go.isWorldLocked(1));
        assertEquals(0, lastUnlockedWorld());
        // Any value set here counts as a clear, not just 1: row 4, world 0's last stage, opens
        // world 1.
        DCFiesta2Go.cellStates[4][0] = 2;
        assertFalse(DCFiesta2Go.isWorldLocked(1));
        assertTrue(DCFiesta2Go.isWorldLocked(2));
        assertEquals(1, lastUnlockedWorld());
        DCFiesta2Go.cellStates[14][0] = 1;
        assertEquals(2, lastUnlockedWorld());
    }

    @Test
    public void eachClearedStageOpensOneMoreStageOfItsWorldUpToItsLast()
    {
        assertEquals(1, DCFiesta2Go.countUnlockedStages(0));
        assertTrue(DCFiesta2Go.isStageLocked(0, 1));
        // Clearing row 3 rather than row 0 still opens stage 1, so the count follows how many
        // stages are cleared, not which.
        DCFiesta2Go.cellStates[3][0] = 1;
        assertEquals(2, DCFiesta2Go.countUnlockedStages(0));
        assertFalse(DCFiesta2Go.isStageLocked(0, 1));
        assertTrue(DCFiesta2Go.isStageLocked(0, 2));
        assertEquals(1, DCFiesta2Go.countUnlockedStages(1));
        for (int s = 0; s < 5; s++)
        {
            DCFiesta2Go.cellStates[s][0] = 1;
        }
        // Five clears give 5, not 6: the count stops at the world's stage count.
        assertEquals(5, DCFiesta2Go.countUnlockedStages(0));
        assertFalse(DCFiesta2Go.isStageLocked(0, 4));
    }

    @Test
    public void aKeyOpensByTheFirstUnlockRowForItOnceItsWorldHasMoreStagesOpen() throws Exception
    {
        Config.unlockTable = new int[][] {{1, 2, 7}, {0, 0, 7}, {0, 0, 9}};
        assertFalse(isUnlocked(5));
        assertFalse(isUnlocked(7));
        assertTrue(isUnlocked(9));
        DCFiesta2Go.cellStates[4][0] = 1;
        DCFiesta2Go.cellStates[10][0] = 1;
        // Row {0, 0, 9} opens key 9 at once, so row {0, 0, 7} would open key 7 too if it were
        // read; key 7 stays shut because only its first row, {1, 2, 7}, decides.
        assertFalse(isUnlocked(7));
        DCFiesta2Go.cellStates[11][0] = 1;
        assertTrue(isUnlocked(7));
    }
}
