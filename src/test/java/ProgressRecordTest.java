/*
 * Checks the saved progress record, which initResources reads and resetCamera writes through
 * Device.loadRecord and saveRecord under the name soapRs in the phone's in-memory RMS. The first
 * test writes stage rows, a flag and the bonus, wipes the statics and reloads them. The second
 * saves a short record by hand, checks that only the rows it holds are filled, then reads the full
 * record back int by int.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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

        // Wiping these means the assertions pass only if the reload restores them; row 4 was never
        // set, so it reads back as zero.
        DCFiesta2Go.cellStates = null;
        DCFiesta2Go.bonusUnlocked = false;
        DCFiesta2Go.initResources(new Object[3]);

        assertArrayEquals(new int[] {2, 450, 7, 61000}, DCFiesta2Go.cellStates[3]);
        assertArrayEquals(new int[] {1, 90, 3, -1}, DCFiesta2Go.cellStates[12]);
        assertTrue(DCFiesta2Go.hasFlag(1024));
        assertTrue(DCFiesta2Go.bonusUnlocked);
        assertEquals(0, DCFiesta2Go.cellStates[4][0]);
    }

    /** Flags, bestScore2, the bonus (1 true), then four ints a stage row: 363 ints; a short record fills what it holds. */
    @Test
    public void theRecordHoldsFlagsBestBonusThenFourIntsAStageRow() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] head = {2048, 77, 1, 2, 450, 7, 61000};
        for (int i = 0; i < head.length; i++)
        {
            out.writeInt(head[i]);
        }
        Device.saveRecord("soapRs", bytes.toByteArray(), 0);
        DCFiesta2Go.initResources(new Object[3]);
        assertArrayEquals(new int[] {2, 450, 7, 61000}, DCFiesta2Go.cellStates[0]);
        assertArrayEquals(new int[] {0, 0, 0, 0}, DCFiesta2Go.cellStates[1]);

        DCFiesta2Go.cellStates[89] = new int[] {1, 5, 6, -1};
        DCFiesta2Go.resetCamera();
        byte[] record = Device.loadRecord("soapRs");
        // 363 ints: 3 header ints, then 90 rows of 4.
        assertEquals(363 * 4, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        for (int i = 0; i < head.length; i++)
        {
            assertEquals(head[i], in.readInt());
        }
        // Row 89 starts at int 3 + 89 * 4 = 359; seven ints have been read, so 352 ints (1408
        // bytes) are skipped.
        in.skipBytes((3 + 89 * 4 - head.length) * 4);
        assertEquals(1, in.readInt());
        assertEquals(5, in.readInt());
        assertEquals(6, in.readInt());
        assertEquals(-1, in.readInt());
    }
}
