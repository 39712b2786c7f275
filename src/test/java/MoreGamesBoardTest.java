/*
 * Tests the more games board (FiestaScreen page 21) and the detail page alone, with a FiestaScreen
 * built on nulls. handleTick loads the board, onKeyInput and onPointerInput turn pages, and update
 * applies the change. The results are read from Board's static fields; calls are made directly,
 * with no game loop running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoreGamesBoardTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    private static void expectPage(FiestaScreen screen, int page)
    {
        // One 50 ms update is needed before Board shows the new page; the page must then be both
        // the shown index and the current page object.
        screen.update(21, 50);
        assertEquals(page, Board.shownPage);
        assertSame(Board.pages[page], Board.current);
    }

    @Test
    public void theBoardPagesWithKeysAndTapsOnTheArrows()
    {
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        // Tick on page 21 loads four pages.
        screen.handleTick(21, 0);
        assertEquals(4, Board.pageCount);
        assertEquals("http://example.com/game2", Board.links[1]);
        expectPage(screen, 0);
        // Key 6 goes forward; a tap at x 5 (left edge) goes back.
        screen.onKeyInput(21, Canvas.KEY_NUM6, 0);
        expectPage(screen, 1);
        screen.onPointerInput(21, 5, 100, 0);
        expectPage(screen, 0);
        // Key 4 from page 0 wraps to page 3; a tap at x 120 does not turn the page, and a tap at x
        // 235 (right edge) wraps to page 0.
        screen.onKeyInput(21, Canvas.KEY_NUM4, 0);
        expectPage(screen, 3);
        screen.onPointerInput(21, 120, 100, 0);
        expectPage(screen, 3);
        screen.onPointerInput(21, 235, 100, 0);
        expectPage(screen, 0);
    }

    @Test
    public void aTapOnTheDrawnConfirmItemOpensTheLink()
    {
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        screen.handleTick(21, 0);
        expectPage(screen, 0);
        Image image = Image.createImage(240, 320);
        screen.paintPage(21, image.getGraphics());
        // the selected confirm item's bar, near the right arrow
        int[] column = new int[320];
        // Finds the first row of the selected confirm item in column x 218 by its colour, then
        // taps 2 px into it.
        image.getRGB(column, 0, 1, 218, 0, 1, 320);
        int y = 0;
        while (y < 319 && (column[y] & 0xFFFFFF) != 0xFFE27A)
        {
            y++;
        }
        screen.onPointerInput(21, 218, y + 2, 0);
        screen.onPointerInput(21, 218, y + 2, 1);
        // Two updates let the tap act; with no phone to open the link, shownPage becomes -1.
        screen.update(21, 50);
        screen.update(21, 50);
        // no phone to open it here: the fallback page
        assertEquals(-1, Board.shownPage);
    }

    @Test
    public void theDetailPageShowsTheEntryTheDayPicksForEachCommand()
    {
        FiestaScreen screen = new FiestaScreen(null, null, null, null);
        String[] links = {"http://example.com/game1", "http://example.com/game2", "http://example.com/game3", "nolink"};
        // Page 65596 loads a single entry, the first link.
        screen.handleTick(65596, 0);
        assertEquals(1, Board.pageCount);
        assertEquals(links[0], Board.links[0]);
        int week = Calendar.getInstance().get(Calendar.DATE) / 7 * 3;
        for (int offset = 0; offset < 3; offset++)
        {
            // Commands -263, -264 and -265 pick the entries (week + offset) % 4. On the 10th the
            // week value is 3, so they pick entries 3, 0 and 1.
            screen.onAction(7, -263 - offset);
            screen.handleTick(65600, 0);
            assertEquals(links[(week + offset) % 4], Board.links[0]);
        }
    }
}
