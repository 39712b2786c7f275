/*
 * Runs the whole game from a newly built DCFiesta2Go with key, soft key and tap events, then steps
 * frames until a given Screen and page are on. The private layout array is read by reflection:
 * slot 7 holds the Screen, slot 14 its page, and slot 16 the page's form. reach() records each
 * page it passes in seen, and start() empties it, so a test can check which pages never appeared.
 * start(false) wipes the record stores and resets the volume, and start(true) keeps them to test a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus, run from the start of the game with keys, soft keys and taps. */
public class MenuTest
{
    /**
     * BACK is not a key code: it is sent as onKeyEvent(5, 3), apart from the number keys.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, BACK = 5;

    /**
     * Replaced by each start(), so each test or restart runs a new game.
     */
    private DCFiesta2Go game;

    /** Pages that were on while reach ran. */
    private Vector seen = new Vector();

    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    private void start(boolean keepRecords) throws Exception
    {
        // With the stores wiped, the volume is set to 3, the value the options test expects to get
        // back.
        if (!keepRecords)
        {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++)
            {
                RecordStore.deleteRecordStore(names[i]);
            }
            Device.setVolume(3);
        }
        game = new DCFiesta2Go()
        {
        };
        // seen is cleared at every start, so after a restart it holds only the second run's pages.
        seen.removeAllElements();
    }

    private Object[] layout() throws Exception
    {
        Field field = DCFiesta2Go.class.getDeclaredField("argBuffer2");
        field.setAccessible(true);
        return (Object[]) field.get(game);
    }

    private int page() throws Exception
    {
        // -1 while no layout exists; reach() keeps stepping then.
        return layout() == null ? -1 : ((int[]) layout()[14])[0];
    }

    private Widget form() throws Exception
    {
        return (Widget) layout()[16];
    }

    /** Runs frames until the page of the Screen is on; GameScreen ticks on the clock. */
    private void reach(Class screen, int page) throws Exception
    {
        // Keeps stepping while there is no layout, the page differs, or another Screen runs it; up
        // to 3000 frames of 40 ms, sleeping 1 ms each.
        for (int i = 0; i < 3000 && (layout() == null || page() != page || !screen.isInstance(layout()[7])); i++)
        {
            game.step(40);
            Thread.sleep(1);
            if (layout() != null && !seen.contains(new Integer(page())))
            {
                seen.addElement(new Integer(page()));
            }
        }
        // Fails when 3000 frames pass without the page.
        assertTrue(screen.isInstance(layout()[7]));
        assertEquals(page, page());
    }

    private void key(int code)
    {
        // Press and release come with no frame between; the page acts on the frames that follow,
        // within reach().
        game.onKeyEvent(code, 0);
        game.onKeyEvent(code, 1);
    }

    private void tap(int x, int y)
    {
        game.onPointerEvent(x, y, 0);
        game.onPointerEvent(x, y, 1);
    }

    /** Taps item k of a full-screen form whose title and items are one line each. */
    private void tapItem(int k)
    {
        // One line is the small system font's height plus 5. Item k's middle is 4 + (k + 1) lines
        // + half a line, the extra line being the title's; with a 15 px font a line is 20, and
        // item 2 is at y 74.
        int line = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1 + 4;
        tap(120, 4 + (k + 1) * line + line / 2);
    }

    private void mainMenu() throws Exception
    {
        start(false);
        reach(FiestaScreen.class, 3);
        key(FIRE);
        reach(FiestaScreen.class, 17);
        key(FIRE);
        reach(FiestaScreen.class, 18);
        // A tap on page 18 moves on as fire does.
        tap(100, 100);
        reach(FiestaScreen.class, 7);
    }

    @Test
    public void firstStartAsksTheLanguageOnceThenShowsTheSplash() throws Exception
    {
        start(false);
        reach(FiestaScreen.class, 3);
        // Down on the language page sets language 1 at once, before fire.
        key(DOWN);
        assertEquals(1, Device.getLanguage());
        key(FIRE);
        // Steps until Launch.loadingBar sees a bar (not -1), at most 100 frames.
        for (int i = 0; i < 100 && Launch.loadingBar(game) < 0; i++)
        {
            game.step(40);
        }
        assertEquals("no soft command over the main menu's loading", -1, Device.commandOfKey(-6));
        reach(FiestaScreen.class, 17);
        // Byte 0 of the "settings" record saves the language.
        assertEquals(1, Device.loadRecord("settings")[0]);
        tap(100, 100);
        reach(FiestaScreen.class, 18);
        key(FIRE);
        reach(FiestaScreen.class, 7);

        // The restart keeps the records, so the language page 3 is skipped and the splash (17)
        // comes first.
        start(true);
        reach(FiestaScreen.class, 17);
        key(FIRE);
        reach(FiestaScreen.class, 18);
        key(FIRE);
        reach(FiestaScreen.class, 7);
        assertFalse(seen.contains(new Integer(3)));
        assertEquals(1, Device.getLanguage());
    }

    @Test
    public void mainMenuMovesEntersAndGoesBack() throws Exception
    {
        mainMenu();
        // Play, More games, Game of the week, Options, Help, Exit: the service's status line stays hidden.
        assertEquals(6, form().itemCount);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        reach(FiestaScreen.class, 1);
        game.onKeyEvent(BACK, 3);
        reach(FiestaScreen.class, 7);
        assertEquals(3, form().selectedIndex);
        // Item 4 is Help, page 8.
        tapItem(4);
        reach(FiestaScreen.class, 8);
        game.onKeyEvent(BACK, 3);
        reach(FiestaScreen.class, 7);
        assertEquals(4, form().selectedIndex);
    }

    @Test
    public void optionsChangeSoundVolumeAndLanguageAndSaveThem() throws Exception
    {
        mainMenu();
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        reach(FiestaScreen.class, 1);
        // Volume, Language, Sound
        tapItem(2);
        reach(FiestaScreen.class, 2);
        key(DOWN);
        key(FIRE);
        reach(FiestaScreen.class, 1);
        assertEquals(0, Device.getVolume());
        key(FIRE);
        reach(FiestaScreen.class, 2);
        key(UP);
        key(FIRE);
        reach(FiestaScreen.class, 1);
        assertEquals(3, Device.getVolume());
        // Up from Sound to Language opens page 4, where the second language gives 1.
        key(UP);
        key(FIRE);
        reach(FiestaScreen.class, 4);
        key(DOWN);
        key(FIRE);
        reach(FiestaScreen.class, 1);
        assertEquals(1, Device.getLanguage());
        // Up again to Volume; right raises it from 3 to 4 after a frame.
        key(UP);
        key(RIGHT);
        game.step(40);
        assertEquals(4, Device.getVolume());
        game.onKeyEvent(BACK, 3);
        reach(FiestaScreen.class, 7);
        // Back saves language and volume as bytes 0 and 1.
        byte[] settings = Device.loadRecord("settings");
        assertEquals(1, settings[0]);
        assertEquals(4, settings[1]);
    }

    @Test
    public void resumingAfterAHideKeepsTheSelectedItem() throws Exception
    {
        mainMenu();
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        reach(FiestaScreen.class, 1);
        key(DOWN);
        key(DOWN);
        // App event 1 and then 4 hide the game and show it again; the cursor left on Sound must
        // survive.
        game.onAppEvent(1);
        game.onAppEvent(4);
        reach(FiestaScreen.class, 1);
        assertEquals("Sound", 2, form().selectedIndex);
    }

    @Test
    public void moreGamesEndsByItsBackSoftKey() throws Exception
    {
        mainMenu();
        key(DOWN);
        key(FIRE);
        reach(FiestaScreen.class, 21);
        game.step(40);
        // -7 is a soft key sent as a key press; it ends page 21 and returns to item 1, More games.
        game.keyPressed(-7);
        reach(FiestaScreen.class, 7);
        assertEquals(1, form().selectedIndex);
    }

    @Test
    public void theGameOfTheWeekShowsThePickedEntryAlone() throws Exception
    {
        mainMenu();
        key(DOWN);
        key(DOWN);
        key(FIRE);
        reach(FiestaScreen.class, 16);
        // The game of the week shows one entry: links[DATE / 7 * 3 % 4]. On the 15th that is 2 * 3
        // % 4 = 2, the third.
        assertEquals(1, Board.pageCount);
        String[] links = {"http://example.com/game1", "http://example.com/game2", "http://example.com/game3", "nolink"};
        assertEquals(links[Calendar.getInstance().get(Calendar.DATE) / 7 * 3 % 4], Board.links[0]);
    }

    @Test
    public void helpTopicsOpenFromTheListAndCloseBackToIt() throws Exception
    {
        mainMenu();
        // Up twice from Play wraps to Exit, then to Help.
        key(UP);
        key(UP);
        key(FIRE);
        reach(FiestaScreen.class, 8);
        // Seven topics; the eighth item stays out.
        assertEquals(7, form().itemCount);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        // Topic 3 opens page 11 with a single item; fire goes back with topic 3 still chosen.
        reach(FiestaScreen.class, 11);
        assertEquals(1, form().itemCount);
        key(FIRE);
        reach(FiestaScreen.class, 8);
        assertEquals(3, form().selectedIndex);
        // Topic 6, the last of seven, opens page 14.
        tapItem(6);
        reach(FiestaScreen.class, 14);
        game.onKeyEvent(BACK, 3);
        reach(FiestaScreen.class, 8);
    }

    @Test
    public void playHandsOverToTheGameWhoseMenuEntersItsPagesAndHandsBack() throws Exception
    {
        mainMenu();
        // With progress cleared the help flag is not set, so Start leads to the game's help (page
        // 12).
        DCFiesta2Go.clearProgress();
        key(FIRE);
        // Play offers Start and Tutorial.
        reach(FiestaScreen.class, 0);
        assertEquals(2, form().itemCount);
        key(FIRE);
        // The first play opens the game's help.
        reach(GameScreen.class, 12);
        // App event 1 alone opens the game's menu, page 0.
        game.onAppEvent(1);
        reach(GameScreen.class, 0);
        // Continue, Volume, Help, Main menu
        assertEquals(4, form().itemCount);
        // Down to Volume; left lowers it from 3 to 2 after a frame.
        key(DOWN);
        key(LEFT);
        game.step(40);
        assertEquals(2, Device.getVolume());
        // Continue returns to the page that was on, here the help page 12 again.
        key(UP);
        key(FIRE);
        reach(GameScreen.class, 12);
        game.onAppEvent(1);
        reach(GameScreen.class, 0);
        // Up from Continue wraps to Main menu, the last item.
        key(UP);
        key(FIRE);
        reach(FiestaScreen.class, 7);
        assertEquals("the way back to the main menu leaves no Back", -1, Device.commandOfKey(-7));
        assertEquals(2, Device.loadRecord("settings")[1]);

        // With the help flag set, Start goes straight to the map (page 11).
        DCFiesta2Go.addKeyFlag(1024);
        key(FIRE);
        reach(FiestaScreen.class, 0);
        key(FIRE);
        reach(GameScreen.class, 11);
        game.onAppEvent(1);
        reach(GameScreen.class, 0);
        // The menu comes back on the item chosen last, Main menu.
        key(DOWN);
        key(FIRE);
        reach(GameScreen.class, 11);
    }

    /** Play, then Tutorial, from a fresh main menu, up to its play page. */
    private void tutorial() throws Exception
    {
        mainMenu();
        DCFiesta2Go.clearProgress();
        key(FIRE);
        reach(FiestaScreen.class, 0);
        key(DOWN);
        key(FIRE);
        // Down chooses Tutorial, which opens GameScreen's play page 6 directly.
        reach(GameScreen.class, 6);
    }

    @Test
    public void theTutorialGoesStraightToItsPlay() throws Exception
    {
        tutorial();
        assertTrue(DCFiesta2Go.isTutorial);
        assertFalse("no help first", seen.contains(new Integer(12)));
        assertFalse("no map", seen.contains(new Integer(11)));
    }

    @Test
    public void aHideInPlayKeepsTheStageForContinue() throws Exception
    {
        tutorial();
        // Fires each frame, with 20 ms sleeps, until lastCheckpoint reaches 1000, at most 300
        // frames.
        for (int i = 0; i < 300 && DCFiesta2Go.lastCheckpoint < 1000; i++)
        {
            key(FIRE);
            game.step(40);
            Thread.sleep(20);
        }
        assertTrue(DCFiesta2Go.lastCheckpoint >= 1000);
        for (int hide = 0; hide < 2; hide++)
        {
            // Kept before each of two hides, so Continue must return to the same clock and the
            // same number of sprites.
            int clock = DCFiesta2Go.lastCheckpoint;
            int bubbles = GameWorld.spriteCount;
            // the phone hides the game and shows it again, as MicroEmulator does by pauseApp and startApp
            game.onAppEvent(1);
            game.onAppEvent(4);
            reach(GameScreen.class, 0);
            key(FIRE);
            reach(GameScreen.class, 6);
            assertTrue("the clock goes on", DCFiesta2Go.lastCheckpoint >= clock);
            assertEquals("the same board", bubbles, GameWorld.spriteCount);
        }
    }

    @Test
    public void exitEndsTheGame() throws Exception
    {
        mainMenu();
        // Starts the loop thread whose field must be null once Exit is done.
        game.start();
        // Up from Play wraps to Exit.
        key(UP);
        key(FIRE);
        // Waits up to about 2 s for the loop to stop.
        for (int i = 0; i < 100 && game.loop != null; i++)
        {
            Thread.sleep(20);
        }
        assertNull(game.loop);
    }
}
