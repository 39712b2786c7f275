/*
 * Drives the map in two ways. The first test builds a game and steps it frame by frame with real
 * sleeps, reading the private layout array by reflection to see which Screen and page are on. The
 * other tests call DCFiesta2Go's static methods directly on a shared state array: fresh() resets
 * the static fields, clear() plays a stage to a win, frame() runs one map update, and close()
 * dismisses a form. All of this state is static and shared by every test, so each later test calls
 * fresh() before anything else.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The world and stage map (GameScreen page 11): choosing, what follows a cleared stage, the saved progress. */
public class MapTest
{
    /**
     * The number keys 4, 6 and 5; KeysTest checks that they give the same codes as the left, right
     * and fire actions.
     */
    private static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5;

    /** The game's reward rows; fresh() empties them. */
    private static final int[][] REWARDS = Config.rewardTable;

    /**
     * Passed to every static call. Slot 2 holds an int[] whose first entry each frame clears after
     * an update, and one test expects slot 1 to hold a HelpScreen.
     */
    private Object[] state = new Object[3];

    /**
     * Used only by the first test, which steps it through the real page machine.
     */
    private DCFiesta2Go game;

    @BeforeClass
    public static void boot()
    {
        // Runs once, before any test builds a game or calls the static methods.
        Phone.boot();
    }

    // ---- the map from the start, through the page machine ----

    /** The layout's page and the page being entered, or -1, -1 while another Screen's layout runs. */
    private int[] pages(Class screen) throws Exception
    {
        // The field is looked up by name, so renaming it breaks these tests only when they run.
        Field field = DCFiesta2Go.class.getDeclaredField("argBuffer2");
        field.setAccessible(true);
        Object[] layout = (Object[]) field.get(game);
        // layout[7] is the Screen running the layout and layout[14] its {page on, page being
        // entered}; the {-1, -1} answer keeps reach() stepping.
        return layout == null || !screen.isInstance(layout[7]) ? new int[] {-1, -1} : (int[]) layout[14];
    }

    /** Frames until the Screen's page is on (or, entering, is being entered); GameScreen ticks on the clock. */
    private void reach(Class screen, int page, boolean entering) throws Exception
    {
        // Steps at most 3000 frames of 40 ms each. With entering set it also stops when the page
        // is only being entered: reach(GameScreen.class, 6, true) stops while [0] is still 11 and
        // [1] is 6.
        for (int i = 0; i < 3000 && pages(screen)[0] != page && (!entering || pages(screen)[1] != page); i++)
        {
            step();
        }
        // Fails here when 3000 frames pass without the page.
        assertTrue(pages(screen)[0] == page || entering && pages(screen)[1] == page);
    }

    private void step() throws Exception
    {
        // Advances game time by 40 ms; the sleep lets real time pass as well, for the Screen that
        // ticks on the clock.
        game.step(40);
        Thread.sleep(25);
    }

    /** A key held for a few frames, as a person presses it. */
    private void hold(int code) throws Exception
    {
        // Event type 0 starts the hold and type 1 ends it, with two frames in between; the 15
        // frames after it give the page time to act before the test checks.
        game.onKeyEvent(code, 0);
        step();
        step();
        game.onKeyEvent(code, 1);
        for (int i = 0; i < 15; i++)
        {
            step();
        }
    }

    private void tap(int x, int y) throws Exception
    {
        // Press and release come with no frame between them; the 15 frames that follow let the tap
        // take effect.
        game.onPointerEvent(x, y, 0);
        game.onPointerEvent(x, y, 1);
        for (int i = 0; i < 15; i++)
        {
            step();
        }
    }

    @Test
    public void theMapChoosesAWorldAndAStageByKeysAndTapsAndEntersIt() throws Exception
    {
        // Deletes every record store, so saved progress or settings from an earlier run cannot
        // change the start path.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
        {
            RecordStore.deleteRecordStore(names[i]);
        }
        game = new DCFiesta2Go()
        {
        };
        // With no records, the start goes through pages 3, 17 and 18 to the main menu on page 7,
        // with fire on each page.
        reach(FiestaScreen.class, 3, false);
        hold(FIRE);
        reach(FiestaScreen.class, 17, false);
        hold(FIRE);
        reach(FiestaScreen.class, 18, false);
        hold(FIRE);
        reach(FiestaScreen.class, 7, false);
        // Play, then Start, with the help seen and the welcome shown.
        DCFiesta2Go.addKeyFlag(1024 | 2048);
        hold(FIRE);
        reach(FiestaScreen.class, 0, false);
        hold(FIRE);
        // Page 11 is the map; gameMode 0 is choosing a world there.
        reach(GameScreen.class, 11, false);
        assertEquals(0, DCFiesta2Go.gameMode);

        // Right moves from world 0 to 1. Fire on world 1 does not leave mode 0, whereas the tap at
        // (120, 160) after going back to world 0 opens its stages (mode 1).
        hold(RIGHT);
        assertEquals(1, DCFiesta2Go.currentWorld);
        hold(FIRE);
        assertEquals(0, DCFiesta2Go.gameMode);
        // Tapping the picker's left arrow goes back one world.
        tap(Renderer.pickerLeftX(), Renderer.pickerArrowY());
        assertEquals(0, DCFiesta2Go.currentWorld);
        tap(120, 160);
        assertEquals(1, DCFiesta2Go.gameMode);

        // Left from stage 0 wraps to stage 4, the last of five. Fire there keeps mode 1, and right
        // wraps back to stage 0.
        hold(LEFT);
        assertEquals(4, DCFiesta2Go.currentStage);
        hold(FIRE);
        assertEquals(1, DCFiesta2Go.gameMode);
        hold(RIGHT);
        assertEquals(0, DCFiesta2Go.currentStage);
        // The arrows and the stage icons share this row, so the taps below use the same y.
        int y = DCFiesta2Go.camera.arrowY();
        tap(Renderer.rightArrowX(), y);
        assertEquals(1, DCFiesta2Go.currentStage);
        // A tap on an icon that is not chosen only chooses it.
        tap(DCFiesta2Go.camera.stageIconX(0), y);
        assertEquals(0, DCFiesta2Go.currentStage);
        // Tapping the chosen stage again enters it: the play page is entered next.
        game.onPointerEvent(DCFiesta2Go.camera.stageIconX(0), y, 0);
        reach(GameScreen.class, 6, true);
    }

    // ---- what follows a cleared stage, run on the map's and the play page's own calls ----

    private void fresh()
    {
        // Reloads the resources into state and wipes progress. The statics below reset forms,
        // modes and the slide, so the order in which tests run does not matter.
        DCFiesta2Go.initResources(state);
        DCFiesta2Go.clearProgress();
        DCFiesta2Go.coins2 = 0;
        DCFiesta2Go.activeForm = null;
        DCFiesta2Go.gameMode = 0;
        Renderer.slideOffset = 0;
        // An empty table means no reward form comes unless a test sets rows of its own.
        Config.rewardTable = new int[0][];
    }

    /** One map frame as GameScreen runs it. */
    private int frame(int delta)
    {
        // clear() expects 3 from the frame that enters a stage, and the last-stage test expects 0,
        // then 2, from the fade.
        int result = DCFiesta2Go.update(state, delta);
        ((int[]) state[2])[0] = 0;
        return result;
    }

    /**
     * Chooses the world and the stage on the map and enters it, ends it won and takes the result
     * form's OK as the play page does, then runs the map's loading steps as GameScreen does on
     * coming back to page 11.
     */
    private void clear(int world, int stage)
    {
        // Each frame sees inputFlags 16 and acts on the current choice: the first takes the world
        // (mode 0 to 1) and the second enters the stage, returning 3.
        DCFiesta2Go.gameMode = 0;
        DCFiesta2Go.currentWorld = world;
        DCFiesta2Go.inputFlags = 16;
        frame(40);
        DCFiesta2Go.currentStage = stage;
        DCFiesta2Go.inputFlags = 16;
        assertEquals(3, frame(40));
        // The play page's loading keeps the world it loads.
        DCFiesta2Go.savedWorld = world;
        // State 2 and command (1, 3) are how the play page ends a won stage and takes its OK;
        // updateFrame must then return 2.
        DCFiesta2Go.setState(2);
        DCFiesta2Go.handleCommand(state, 1, 3);
        assertEquals(2, DCFiesta2Go.updateFrame(state, 40));
        ((int[]) state[2])[0] = 0;
        // Runs the handleEvent steps 0 to 99 in order, as GameScreen does when it loads the map
        // again.
        for (int j = 0; j < 100; j++)
        {
            DCFiesta2Go.handleEvent(state, j);
        }
    }

    /** Lets the open form come in, then closes it with fire. */
    private void close()
    {
        // One 1000 ms frame lets the form come in before fire closes it; the asserts check that no
        // form and no pending reward are left.
        frame(1000);
        DCFiesta2Go.handleKeyEvent(state, FIRE, 0);
        DCFiesta2Go.handleKeyEvent(state, FIRE, 1);
        assertNull(DCFiesta2Go.activeForm);
        assertEquals(0, DCFiesta2Go.coins2);
    }

    private static Object get(Object object, String name) throws Exception
    {
        // getDeclaredField looks only in the object's own class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The title and the texts of a form, joined by |; a row gives its columns. */
    static String shown(Widget form) throws Exception
    {
        // Items whose extras entry is an Object[] give the String[] in its slot 2 as columns;
        // other items give their text, and null or empty parts are skipped. A stage button can
        // give "Stage 1 - 2|Not played".
        StringBuffer out = new StringBuffer(String.valueOf(get(form, "title")));
        String[] texts = (String[]) get(form, "texts");
        Object[] extras = (Object[]) get(form, "extras");
        for (int k = 0; k < form.itemCount; k++)
        {
            String[] row = extras[k] instanceof Object[] ? (String[]) ((Object[]) extras[k])[2] : new String[] {texts[k]};
            for (int c = 0; c < row.length; c++)
            {
                if (row[c] != null && row[c].length() > 0)
                {
                    out.append('|').append(row[c]);
                }
            }
        }
        return out.toString();
    }

    @Test
    public void aClearedStageRevealsTheNextOverFourSecondsThenItsRewardForm() throws Exception
    {
        // World 0's five stages are marked cleared, so world 1 is open. A cell's index is world *
        // 10 + stage, so clearing world 1 stage 0 reveals cell 10.
        fresh();
        for (int s = 0; s < 5; s++)
        {
            DCFiesta2Go.cellStates[s][0] = 1;
        }
        // One reward row, which here yields the sticky bubble form after this clear.
        Config.rewardTable = new int[][] {{1, 1, 4}};
        clear(1, 0);
        assertTrue(DCFiesta2Go.cellStates[10][0] > 0);
        assertEquals(2, DCFiesta2Go.gameMode);
        assertEquals(1, DCFiesta2Go.currentWorld);
        // 3999 ms is one short of the reveal; the next 1 ms ends it, choosing stage 1 and opening
        // the reward form.
        frame(3999);
        assertEquals(2, DCFiesta2Go.gameMode);
        frame(1);
        assertEquals(1, DCFiesta2Go.gameMode);
        assertEquals(1, DCFiesta2Go.currentStage);
        assertEquals("New power-up!|Sticky bubble|Your next bubble takes a colour from the board and sticks where it hits, popping nothing.",
                shown(DCFiesta2Go.activeForm));
        close();
        // Once the form is closed, right moves from stage 1 on to the newly revealed stage 2.
        DCFiesta2Go.handleKeyEvent(state, RIGHT, 0);
        frame(40);
        assertEquals(2, DCFiesta2Go.currentStage);
    }

    @Test
    public void theLastStageOfAWorldRevealsTheNextWorldThenSaysSo() throws Exception
    {
        fresh();
        // Stages 0 to 3 are cleared, so clearing stage 4 is the world's last new clear and reveals
        // world 1 (mode 3) instead of a stage.
        for (int s = 0; s < 4; s++)
        {
            DCFiesta2Go.cellStates[s][0] = 1;
        }
        clear(0, 4);
        assertEquals(3, DCFiesta2Go.gameMode);
        assertEquals(1, DCFiesta2Go.currentWorld);
        frame(4000);
        assertEquals(0, DCFiesta2Go.gameMode);
        assertEquals("New world!|A new world is open.", shown(DCFiesta2Go.activeForm));
        close();
        // Fire on the new world opens its stages.
        DCFiesta2Go.handleKeyEvent(state, FIRE, 0);
        frame(40);
        assertEquals(1, DCFiesta2Go.gameMode);
    }

    @Test
    public void playingThroughTheWorldsShowsEachRewardFormOnce() throws Exception
    {
        fresh();
        // The game's own reward rows, kept before fresh() emptied the table.
        Config.rewardTable = REWARDS;
        StringBuffer forms = new StringBuffer();
        for (int world = 0; world < 3; world++)
        {
            for (int stage = 0; stage < 5; stage++)
            {
                // Fifteen clears, world by world, give the 13 forms expected below, so two clears
                // show none.
                clear(world, stage);
                frame(4000);
                if (DCFiesta2Go.activeForm != null)
                {
                    // its title and first text
                    String form = shown(DCFiesta2Go.activeForm);
                    // end is the second '|', so "New power-up!|Sticky bubble|Your next…" is cut to
                    // "New power-up!|Sticky bubble", and a form with one text is kept whole.
                    int end = form.indexOf('|', form.indexOf('|') + 1);
                    forms.append(end < 0 ? form : form.substring(0, end)).append(';');
                    close();
                }
            }
        }
        assertEquals("New power-up!|Colour bomb;New power-up!|Laser;New power-up!|Paint bubble;New power-up!|Ice bubble;"
                + "New world!|A new world is open.;New power-up!|Blast shot;New power-up!|Colour burst;New power-up!|Triple beam;"
                + "New power-up!|Sticky bubble;New world!|A new world is open.;New power-up!|Fireball;Special prize!|You earned a rare prize.;"
                + "Well done!|You cleared every world. Play any stage again to beat your best.;",
                forms.toString());
    }

    @Test
    public void theLastStageEndsOverTheHelpScreenThenFadesOut() throws Exception
    {
        fresh();
        for (int w = 0; w < 3; w++)
        {
            for (int s = 0; s < 5; s++)
            {
                // Marks all fifteen stages; cell 24 (world 2, stage 4) is then unmarked so that
                // clear(2, 4) is the game's first full completion.
                DCFiesta2Go.cellStates[w * 10 + s][0] = 1;
            }
        }
        DCFiesta2Go.cellStates[24][0] = 0;
        clear(2, 4);
        assertEquals(4, DCFiesta2Go.gameMode);
        // The win is saved at once: byte 11 of the "soapRs" record is 1.
        assertEquals(1, Device.loadRecord("soapRs")[11]);
        assertTrue(state[1] instanceof HelpScreen);
        // Paints once over the help screen before the timed frames.
        DCFiesta2Go.paintScene(state, Image.createImage(240, 320).getGraphics());
        // The form comes only at 5000 ms, not at 4999.
        frame(4999);
        assertNull(DCFiesta2Go.activeForm);
        frame(1);
        assertEquals("Well done!|You cleared every world. Play any stage again to beat your best.", shown(DCFiesta2Go.activeForm));
        close();
        // After the form, mode 6 fades out: 1499 ms returns 0, and the 1500th returns 2.
        assertEquals(6, DCFiesta2Go.gameMode);
        assertEquals(0, frame(1499));
        assertEquals(2, frame(1));
    }

    @Test
    public void theFirstPlayShowsTheWelcomeOnceThenTheWorlds() throws Exception
    {
        fresh();
        // Event 99 after input mode 0 starts the welcome (mode 5) and sets bit 8 of the saved byte
        // 2, which keeps it from showing again.
        DCFiesta2Go.setInputMode(0);
        DCFiesta2Go.handleEvent(state, 99);
        assertEquals(5, DCFiesta2Go.gameMode);
        assertTrue((Device.loadRecord("soapRs")[2] & 8) != 0);
        // The welcome lasts 5000 ms before the world picker and its form.
        frame(4999);
        assertEquals(5, DCFiesta2Go.gameMode);
        frame(1);
        assertEquals(0, DCFiesta2Go.gameMode);
        assertEquals("Welcome!|Choose a world and a stage, then press 5 to play.", shown(DCFiesta2Go.activeForm));
    }

    @Test
    public void aClearedStageStaysClearedAfterARestartAndTheButtonsShowEachStage() throws Exception
    {
        fresh();
        clear(0, 0);
        // Dropping cellStates and the state array makes initResources rebuild progress from the
        // record store, which is what this test checks.
        DCFiesta2Go.cellStates = null;
        state = new Object[3];
        DCFiesta2Go.initResources(state);
        DCFiesta2Go.coins2 = 0;
        DCFiesta2Go.gameMode = 0;
        DCFiesta2Go.currentWorld = 0;
        DCFiesta2Go.inputFlags = 16;
        frame(40);
        assertEquals(1, DCFiesta2Go.gameMode);
        // Clearing stage 0 unlocks stage 1, while stage 2 stays locked.
        assertFalse(DCFiesta2Go.isStageLocked(0, 1));
        assertEquals("Stage 1 - 1|Score|" + DCFiesta2Go.cellStates[0][1], shown(DCFiesta2Go.levelButtons[0]));
        assertEquals("Stage 1 - 2|Not played", shown(DCFiesta2Go.levelButtons[1]));
        assertEquals("Stage 1 - 3|Locked", shown(DCFiesta2Go.levelButtons[2]));
        // The chosen stage's button shows under the strip.
        Image image = Image.createImage(240, 320);
        DCFiesta2Go.paintScene(state, image.getGraphics());
        int[] pixel = new int[1];
        // One pixel 40 below the arrow row at x 120, where the chosen stage's button is drawn.
        image.getRGB(pixel, 0, 1, 120, DCFiesta2Go.camera.arrowY() + 40, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0x5DE1FB);
    }
}
