/*
 * Paints into 240x320 off-screen images and samples pixels to check what the play page, the stage
 * map and the world picker show, and that pointer handling hits the spots the painter used. start
 * gives every test the same field, camera and cleared renderer. bubble spawns actors, paint and
 * paintMap render the two pages, and at and changed compare pixels with alpha dropped. Time moves
 * only through explicit camera.tick and camera.update steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RendererTest
{
    /**
     * Passed to initResources, paintScene and the pointer handlers; JUnit builds a new instance,
     * and so a new array, for each test.
     */
    private Object[] state = new Object[3];

    private Renderer camera;

    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    /** A 240x320 view at zoom 1 whose top-left is world 0, 0; a field of 200x300 with the aim at 120, 250. */
    @Before
    public void start()
    {
        // 256 is scale 1: positions are scaled by zoomScale >> 8, as the zoom test computes the
        // button.
        Config.zoomScale = 256;
        DCFiesta2Go.initBuffers();
        DCFiesta2Go.initResources(state);
        Renderer.clearAll();
        Renderer.handleIndex(0);
        camera = DCFiesta2Go.camera;
        camera.setBounds(0, 0, 1000, 1000);
        camera.setTarget(120, 160);
        camera.setOffset(120, 160);
        DCFiesta2Go.viewWidth = 200;
        DCFiesta2Go.viewHeight = 300;
        DCFiesta2Go.aimX = 120;
        DCFiesta2Go.aimY = 250;
        DCFiesta2Go.cameraPos = 0;
        DCFiesta2Go.gameState = 0;
        DCFiesta2Go.coins2 = 0;
        DCFiesta2Go.difficulty = 0;
        DCFiesta2Go.cameraX = 0;
        DCFiesta2Go.dialogText = null;
    }

    private static Sprite bubble(int type, int x, int y)
    {
        Sprite s = GameWorld.spawnActor(1, 1000);
        s.radius = 8;
        s.type = (byte) type;
        s.setPos(x, y);
        return s;
    }

    private Image paint()
    {
        Image image = Image.createImage(240, 320);
        DCFiesta2Go.drawScreen(image.getGraphics());
        return image;
    }

    private Image paintMap()
    {
        Image image = Image.createImage(240, 320);
        DCFiesta2Go.paintScene(state, image.getGraphics());
        return image;
    }

    private static int at(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB yields ARGB; masking off alpha lets pixels compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    /**
     * Counts the pixels in the rectangle that differ between the two images, so 0 means the region
     * looks unchanged.
     */
    private static int changed(Image a, Image b, int x, int y, int w, int h)
    {
        int n = 0;
        for (int j = y; j < y + h; j++)
        {
            for (int i = x; i < x + w; i++)
            {
                n += at(a, i, j) != at(b, i, j) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Twelve types in a 6x2 grid must paint twelve distinct centre colours. The test also samples
     * the block, a pixel just past the 200-wide field, the current bubble at the lead point and
     * the next one 24, 16 beyond it, the aim colour up-left of the lead point, white 24 above it,
     * the current colour in the top HUD row and white text on the bottom row.
     */
    @Test
    public void playPageShowsFieldBubblesAimAndHud()
    {
        for (int t = 1; t <= 12; t++)
        {
            // Type t goes to column (t - 1) % 6 and row (t - 1) / 6; type 7, for example, lands at
            // 20, 100.
            bubble(t, 20 + (t - 1) % 6 * 30, 60 + (t - 1) / 6 * 40);
        }
        Sprite block = GameWorld.spawnActor(3, 10);
        block.radius = 40;
        block.height = 10;
        block.setPos(20, 150);
        DCFiesta2Go.currentType = 3;
        DCFiesta2Go.enemySpawnB = 5;
        DCFiesta2Go.difficulty = 1;
        DCFiesta2Go.dialogText = "WWWWWW";
        DCFiesta2Go.displayMode = 2;
        DCFiesta2Go.hintCount = 10;
        Image image = paint();

        int[] colours = new int[13];
        for (int t = 1; t <= 12; t++)
        {
            colours[t] = at(image, 20 + (t - 1) % 6 * 30, 60 + (t - 1) / 6 * 40);
            for (int u = 1; u < t; u++)
            {
                assertNotEquals("types " + u + " and " + t, colours[u], colours[t]);
            }
        }
        assertEquals(0x8B6B4B, at(image, 40, 155));
        assertEquals(0x303030, at(image, 202, 100));
        int lx = DCFiesta2Go.getLeadX(true, true);
        int ly = DCFiesta2Go.getLeadY(true, true);
        assertEquals(colours[3], at(image, lx, ly));
        assertEquals(colours[5], at(image, lx + 24, ly + 16));
        assertEquals(0x305070, at(image, lx - 15, ly - 15));
        assertEquals(0xFFFFFF, at(image, lx, ly - 24));
        // The top HUD row is half a bold small-font height down. The bottom text row, half a
        // height plus 2 above 320, is scanned over x 10 to 59 so that any white pixel of the text
        // counts.
        int fh = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        assertEquals(colours[3], at(image, 112, (fh >> 1) + 1));
        boolean text = false;
        for (int x = 10; x < 60; x++)
        {
            text |= at(image, x, 320 - fh / 2 - 2) == 0xFFFFFF;
        }
        assertTrue(text);
    }

    /**
     * A particle at 60, 100 (coordinates shifted left by 16) and an effect at 160, 100 both change
     * their 60x60 areas after 200 ticks. clearLayers removes only the particle, and the effect is
     * gone once 500 ticks have passed in all.
     */
    @Test
    public void effectsShowUntilTheyAreClearedOrRunOut()
    {
        Image before = paint();
        camera.spawnParticle(3, 60 << 16, 100 << 16, 1, 0, 0);
        camera.playEffect(4 | 2 << 8, 160, 100, 10, 1, true);
        camera.tick(200);
        Image during = paint();
        assertTrue(changed(before, during, 30, 70, 60, 60) > 0);
        assertTrue(changed(before, during, 130, 70, 60, 60) > 0);
        camera.clearLayers();
        Image particlesGone = paint();
        assertEquals(0, changed(before, particlesGone, 30, 70, 60, 60));
        assertTrue(changed(before, particlesGone, 130, 70, 60, 60) > 0);
        camera.tick(300);
        assertEquals(0, changed(before, paint(), 130, 70, 60, 60));
    }

    /**
     * chainRangeScale is private, so reflection sets it to 128. Each exploding bubble has a
     * same-type neighbour to its right, and the 14x12 patch 26 to 40 units past that neighbour's
     * centre must change only beside the radius 25 neighbour, not the radius 12 one.
     */
    @Test
    public void aBigBubbleBurstsFurtherThanASmallOne() throws Exception
    {
        java.lang.reflect.Field range = DCFiesta2Go.class.getDeclaredField("chainRangeScale");
        range.setAccessible(true);
        range.setInt(null, 128);
        bubble(2, 60, 200).radius = 12;
        DCFiesta2Go.explode(bubble(2, 44, 200));
        bubble(3, 150, 200).radius = 25;
        DCFiesta2Go.explode(bubble(3, 120, 200));
        camera.tick(400);
        Image bursts = paint();
        camera.clearLayers();
        Image none = paint();
        assertEquals("the small one's burst stays near it", 0, changed(bursts, none, 60 + 26, 194, 14, 12));
        assertTrue("the big one's reaches past its rim", changed(bursts, none, 150 + 26, 194, 14, 12) > 0);
    }

    /**
     * shake must move the pixels around a bubble, and 400 ticks settle them back. In state 5 after
     * setTarget(-1), the green at 5, 5 drops on each of the first 25 paints and then holds, so the
     * fade advances once per paint call, not per tick.
     */
    @Test
    public void shakeSettlesAndStateFiveFadesInBySteps()
    {
        bubble(2, 60, 100);
        Image still = paint();
        camera.shake();
        assertTrue(changed(still, paint(), 40, 80, 40, 40) > 0);
        camera.tick(400);
        assertEquals(0, changed(still, paint(), 40, 80, 40, 40));

        DCFiesta2Go.gameState = 5;
        Renderer.setTarget(-1);
        int last = 0xFF;
        for (int call = 1; call <= 30; call++)
        {
            int green = at(paint(), 5, 5) >> 8 & 0xFF;
            assertTrue(call <= 25 ? green < last : green == last);
            last = green;
        }
    }

    /**
     * With stage 0 of world 0 done and stage 1 selected, icons 0 and 1 are green, icon 2 is grey
     * and both arrows are white. A tap 7 units inside the left arrow sets input flag 1, and one 15
     * units up and left of icon 0 still selects stage 0.
     */
    @Test
    public void mapShowsStagesAndArrowsWhereTheTapCodeReadsThem()
    {
        DCFiesta2Go.gameMode = 1;
        DCFiesta2Go.currentWorld = 0;
        DCFiesta2Go.currentStage = 1;
        DCFiesta2Go.cameraOffset = 1 << 16;
        DCFiesta2Go.cellStates = new int[90][4];
        DCFiesta2Go.cellStates[0][0] = 1;
        Image image = paintMap();
        int y = camera.arrowY();
        assertEquals(0x30A030, at(image, camera.stageIconX(0), y));
        assertEquals(0x30A030, at(image, camera.stageIconX(1), y));
        assertEquals(0x808080, at(image, camera.stageIconX(2), y));
        assertEquals(0xFFFFFF, at(image, Renderer.leftArrowX(), y));
        assertEquals(0xFFFFFF, at(image, Renderer.rightArrowX(), y));

        DCFiesta2Go.inputFlags = 0;
        DCFiesta2Go.handlePointerAction(state, Renderer.leftArrowX() + 7, y + 7, 0);
        assertEquals(1, DCFiesta2Go.inputFlags & 1);
        DCFiesta2Go.handlePointerAction(state, camera.stageIconX(0) - 15, y - 15, 0);
        assertEquals(0, DCFiesta2Go.currentStage);

        // With cameraOffset at 2 << 16, the centre pixel shows the grey of a locked icon.
        DCFiesta2Go.cameraOffset = 2 << 16;
        assertEquals(0x808080, at(paintMap(), 120, y));
    }

    /**
     * Counts pure yellow pixels across the full 240 width in rows y to y + h - 1.
     */
    private static int yellow(Image image, int y, int h)
    {
        int n = 0;
        for (int j = y; j < y + h; j++)
        {
            for (int i = 0; i < 240; i++)
            {
                n += at(image, i, j) == 0xFFFF00 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * After handleEvent(state, 99) with currentText cleared, yellow must appear in the 16 rows
     * starting 48 above the arrow row. In tutorial mode, loading step 0 must put yellow in the 24
     * rows just under the score line.
     */
    @Test
    public void theStageStripShowsItsHeadingAndTheTutorialItsInstruction()
    {
        DCFiesta2Go.currentText = null;
        DCFiesta2Go.handleEvent(state, 99);
        DCFiesta2Go.gameMode = 1;
        DCFiesta2Go.cellStates = new int[90][4];
        assertTrue("the heading over the strip", yellow(paintMap(), camera.arrowY() - 48, 16) > 0);

        DCFiesta2Go.setInputMode(1);
        DCFiesta2Go.fillObjectsAt(state, 0);
        Image tutorial = paint();
        DCFiesta2Go.setInputMode(0);
        int top = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 4;
        assertTrue("the instruction under the score line", yellow(tutorial, top, 24) > 0);
    }

    /**
     * At the picker's middle row, world 0 paints 0x4CAF50 at x 160; locked world 1 is veiled, with
     * its red below 0xE0 but not black. slideOffset moves toward 0 by 1 per update unit and stops
     * at 0 from either side: -300 plus 100 is -200, another 250 stops at 0, and +300 minus 350
     * stops at 0. Taps on the right picker arrow and on the centre set input flags 2 and 16.
     */
    @Test
    public void worldPickerSlidesBackToRestAndVeilsLockedWorlds()
    {
        DCFiesta2Go.gameMode = 0;
        DCFiesta2Go.currentWorld = 0;
        DCFiesta2Go.cellStates = new int[90][4];
        int y = Renderer.pickerTop() + (Renderer.pickerHeight() >> 1);
        assertEquals(0x4CAF50, at(paintMap(), 160, y));
        DCFiesta2Go.currentWorld = 1;
        int locked = at(paintMap(), 160, y);
        assertTrue((locked & 0xFF0000) < 0xE00000 && locked != 0);

        Renderer.slideOffset = -300;
        camera.update(100);
        assertEquals(-200, Renderer.slideOffset);
        camera.update(250);
        assertEquals(0, Renderer.slideOffset);
        Renderer.slideOffset = 300;
        camera.update(350);
        assertEquals(0, Renderer.slideOffset);

        paintMap();
        DCFiesta2Go.inputFlags = 0;
        DCFiesta2Go.handlePointerAction(state, Renderer.pickerRightX(), Renderer.pickerArrowY(), 0);
        assertEquals(2, DCFiesta2Go.inputFlags & 2);
        DCFiesta2Go.handlePointerAction(state, 120, y, 0);
        assertEquals(16, DCFiesta2Go.inputFlags & 16);
    }

    /**
     * With the cache cleared, loading step 0 leaves Renderer inactive and step 1 loads world 1's
     * art, whose colour shows at 220, 200. clearScreen drops ready and setupViews sets it again.
     */
    @Test
    public void loadingStepsLoadTheWorldsArt()
    {
        Renderer.clearCache();
        DCFiesta2Go.currentWorld = 1;
        DCFiesta2Go.fillObjectsAt(state, 0);
        assertFalse(Renderer.active);
        DCFiesta2Go.fillObjectsAt(state, 1);
        assertTrue(Renderer.active);
        assertEquals(0x5E3E2E, at(paint(), 220, 200));
        Renderer.clearScreen();
        assertFalse(Renderer.ready);
        camera.setupViews();
        assertTrue(Renderer.ready);
    }

    /**
     * From 800, at speed 110 toward a target at 500, 3000 ticks in steps of 33 must leave clipX
     * (shifted left by 16) between 785 and 800, so it moves no more than 15 units. A far offset
     * clamps to 2000 - 240 on x and 0 on y, and bounds 100 wide, narrower than the view, centre it
     * at 50 - 120 = -70. After setupViews, elapsed sums ticks of 1000 and 2500 to 3500, and
     * countdown reaches 0.
     */
    @Test
    public void cameraClosesOnItsGoalAtItsSpeedInsideTheBounds()
    {
        camera.setBounds(0, 0, 2000, 2000);
        camera.setTarget(500, 500);
        camera.setSpeed(110);
        camera.setOffset(800, 500);
        for (int t = 0; t < 3000; t += 33)
        {
            camera.tick(33);
        }
        assertTrue(Renderer.clipX >> 16 >= 785 && Renderer.clipX >> 16 <= 800);

        camera.setOffset(5000, -50);
        camera.tick(1000);
        assertEquals(2000 - 240, Renderer.viewX);
        assertEquals(0, Renderer.viewY);
        camera.setBounds(0, 0, 100, 1000);
        assertEquals(50 - 120, Renderer.viewX);

        camera.setupViews();
        camera.tick(1000);
        camera.tick(2500);
        assertEquals(3500, camera.elapsed);
        assertEquals(0, camera.countdown);
    }

    /**
     * In state 3 the camera sits around the lead point at angle 128: the x offset is sine * 96 >>
     * 12 and the y offset is cosine * 128 >> 12 (the lookups are scaled by 4096), each within 1
     * unit.
     */
    @Test
    public void stateThreeSendsTheCameraAroundTheLeadPoint()
    {
        DCFiesta2Go.aimX = 500;
        DCFiesta2Go.aimY = 500;
        DCFiesta2Go.cameraPos = 128 << 16;
        camera.setupViews();
        DCFiesta2Go.setState(3);
        int lx = DCFiesta2Go.getLeadX(true, true);
        int ly = DCFiesta2Go.getLeadY(true, false);
        assertEquals(lx + (DCFiesta2Go.sineLookup(128) * 96 >> 12), camera.scrollX >> 16, 1);
        assertEquals(ly - (DCFiesta2Go.cosineLookup(128) * 128 >> 12), camera.scrollY >> 16, 1);
    }

    /**
     * setZoom(120) followed by 20 ticks settles zoomScale at 307, which is 256 * 120 / 100 = 307.2
     * truncated. The touch button is found by scaling the lead point by zoomScale >> 8 and
     * subtracting the view origin. A touch 10, 10 from it sets exactly 0x200, and one 40 to its
     * right sets 0x10.
     */
    @Test
    public void zoomScalesTheViewAndTheTouchButtonFollows()
    {
        camera.setZoom(120);
        for (int t = 0; t < 20; t++)
        {
            camera.tick(33);
        }
        assertEquals(307, Config.zoomScale);
        paint();
        int bx = (DCFiesta2Go.getLeadX(true, true) * Config.zoomScale >> 8) - Renderer.viewX;
        int by = (DCFiesta2Go.getLeadY(true, true) * Config.zoomScale >> 8) - Renderer.viewY;
        DCFiesta2Go.inputFlags = 0;
        DCFiesta2Go.handlePointerEvent(bx + 10, by + 10, 0);
        assertEquals(0x200, DCFiesta2Go.inputFlags);
        DCFiesta2Go.handlePointerEvent(bx + 40, by, 0);
        assertEquals(0x10, DCFiesta2Go.inputFlags & 0x10);
    }
}
