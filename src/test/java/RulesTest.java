/*
 * Plays the bubble field through the Stage helper, which loads a stage and steps 33 ms frames,
 * then checks the game's static state after shots, pops, drops and the alarm. As the messages and
 * Stage's helpers read them, a bubble without flag 1 has popped and flag 2 marks a shot still in
 * flight. Positions are 16.16 fixed point, so shifting right by 16 gives pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules of play the play page rests on. */
public class RulesTest
{
    /**
     * The game keeps its state in static fields, so each test sets these here rather than inherit
     * them from the test before.
     */
    @Before
    public void freshGame()
    {
        Phone.boot();
        DCFiesta2Go.setInputMode(0);
        DCFiesta2Go.autoRelease = false;
    }

    /** Stage 1 with its bubbles taken away, so a test puts its own. */
    private static void emptyField() throws Exception
    {
        Stage.open(0, 0);
        Stage.play();
        // The reset comes after play, so the opening camera run is already over when the field is
        // emptied for a test's own bubbles.
        GameWorld.reset();
    }

    @Test
    public void shotsStickToOtherColoursPopTheirOwnAndBounceOffTheWalls() throws Exception
    {
        emptyField();
        Sprite other = Stage.bubble(2, 130, 150);
        Stage.bubble(1, 30, 60);
        DCFiesta2Go.currentType = 1;
        DCFiesta2Go.enemySpawnB = 1;
        Stage.tap(other);
        Stage.frames(40);
        Sprite shot = DCFiesta2Go.player;
        assertTrue("another colour: the shot sticks", shot.hasFlag(1) && !shot.hasFlag(2));
        // Both bubbles have radius 12, so a shot resting against its target sits about 12 + 12 =
        // 24 pixels away; the check allows 2 either way.
        assertEquals(24, DCFiesta2Go.approxDistance((shot.x - other.x) >> 16, (shot.y - other.y) >> 16), 2);
        Stage.frames(60);
        assertEquals("and settles", 0, shot.state);

        emptyField();
        // Spaced 24 apart, each bubble touches the next; the far one at 214 is 60 pixels past the
        // row's end, so no chain reaches it.
        Sprite[] row = {Stage.bubble(1, 106, 150), Stage.bubble(1, 130, 150), Stage.bubble(1, 154, 150)};
        Sprite far = Stage.bubble(1, 214, 150);
        Stage.shoot(row[1]);
        for (int i = 0; i < row.length; i++)
        {
            assertFalse("its colour: the touching ones pop", row[i].hasFlag(1));
        }
        assertTrue("one out of reach stays", far.hasFlag(1));

        emptyField();
        // cameraPos holds the aim, as the level-reader test also reads it; far left sends the shot
        // into the left wall.
        DCFiesta2Go.cameraPos = -112 << 16;
        Stage.key(Canvas.KEY_NUM5);
        Stage.frames(2);
        assertTrue(DCFiesta2Go.player.getVelocityX() < 0);
        Stage.frames(30);
        assertTrue("off the left wall", DCFiesta2Go.player.getVelocityX() > 0);
    }

    @Test
    public void aLoneBubbleHitByItsColourPopsAsTheTextsSay() throws Exception
    {
        emptyField();
        Sprite lone = Stage.bubble(3, 130, 150);
        DCFiesta2Go.currentType = 3;
        Stage.shoot(lone);
        assertFalse(lone.hasFlag(1));
        assertTrue(Device.getText(57).indexOf("A bubble hit by its colour pops") >= 0);
        assertTrue(Device.getText(63).indexOf("A bubble hit by a shot of its colour pops") >= 0);
    }

    @Test
    public void touchingBubblesInAdjacentRowsChain() throws Exception
    {
        emptyField();
        Sprite[] row = {Stage.bubble(2, 140, 150), Stage.bubble(2, 164, 150)};
        // diagonal neighbours a row apart, as the flow packs them: 10 across, 22 up
        Sprite above = Stage.bubble(2, 150, 128);
        DCFiesta2Go.currentType = 2;
        // From (150, 128) to (140, 150) is sqrt(100 + 484), about 24.2 pixels, so this passes only
        // if contact allows a little over two radii.
        Stage.shoot(row[0]);
        assertFalse(row[0].hasFlag(1) || row[1].hasFlag(1));
        assertFalse("the touching bubble in the row above pops with them", above.hasFlag(1));
    }

    @Test
    public void stagesEndByTheirDifficultyOrTheAlarm() throws Exception
    {
        Stage.open(0, 2);
        Stage.play();
        assertEquals(2, DCFiesta2Go.difficulty);
        // Each pass fires once and waits up to 900 frames for dropCounter to fall below the shot's
        // number; aims run from 7 * 20 - 80 = 60 down to -60 pixels.
        for (int shot = 7; shot > 0; shot--)
        {
            assertEquals(0, DCFiesta2Go.gameState);
            DCFiesta2Go.cameraPos = (shot * 20 - 80) << 16;
            // a press waits while a shot or a blast is under way
            Stage.key(Canvas.KEY_NUM5);
            for (int i = 0; i < 900 && DCFiesta2Go.dropCounter == shot; i++)
            {
                Stage.frames(1);
            }
        }
        for (int i = 0; i < 900 && DCFiesta2Go.gameState == 0; i++)
        {
            Stage.frames(1);
        }
        assertEquals("seven drops, then the end", 4, DCFiesta2Go.gameState);

        emptyField();
        Sprite near = Stage.bubble(1, 130, 215);
        Stage.frames(60);
        // Sixty frames of 33 ms is 1980 ms, under three seconds; one frame with the bubble away
        // breaks the count, and 60 plus 40 more frames, 3300 ms, lose.
        near.setPos(130, 100);
        Stage.frames(1);
        near.setPos(130, 215);
        Stage.frames(60);
        assertEquals("a quiet frame restarts the alarm's count", 0, DCFiesta2Go.gameState);
        Stage.frames(40);
        assertEquals("three seconds of alarm lose", 1, DCFiesta2Go.gameState);

        Stage.open(2, 1);
        Stage.play();
        // Removing every bonus sprite but the one at index 0 is enough for a single frame to end
        // the stage with state 4.
        for (int i = 1; i < DCFiesta2Go.bonusCount; i++)
        {
            DCFiesta2Go.removeSprite(DCFiesta2Go.bonusSprites[i]);
        }
        Stage.frames(1);
        assertEquals("the chain is gone", 4, DCFiesta2Go.gameState);
    }

    @Test
    public void theResultAddsCombosAndTimeLeft() throws Exception
    {
        emptyField();
        Sprite[] row = {Stage.bubble(1, 106, 150), Stage.bubble(1, 130, 150), Stage.bubble(1, 154, 150)};
        DCFiesta2Go.currentType = 1;
        Stage.shoot(row[1]);
        Stage.frames(2);
        assertEquals(4, DCFiesta2Go.gameState);
        Stage.frames(125);
        Stage.key(Canvas.KEY_NUM5);
        Stage.frames(1);
        // Stage 1 of world 0 keeps its record in row 0: the test reads the score from slot 1, the
        // best combo from slot 2 and the milliseconds played from slot 3.
        int[] result = DCFiesta2Go.cellStates[0];
        assertEquals("best combo: the two the hit one set off", 2, result[2]);
        // combo 2: 5 * 2 * 3; average combo 2: 25 * 2 * 3; 5 a second left of stage 1's 60
        assertEquals(30 + 150 + (60 - result[3] / 1000) * 5, result[1]);
        assertEquals("between stage 1's two thresholds", 1, DCFiesta2Go.getLevelState(0, 0, false));
    }

    @Test
    public void theLevelReaderBuildsTheStage() throws Exception
    {
        Stage.open(0, 1);
        assertEquals(240, DCFiesta2Go.viewWidth);
        assertEquals(260, DCFiesta2Go.viewHeight);
        assertEquals("the shooter", 130, DCFiesta2Go.aimX);
        assertEquals(250, DCFiesta2Go.aimY);
        int bubbles = 0;
        int walls = 0;
        for (int i = 0; i < GameWorld.spriteCount; i++)
        {
            Sprite sprite = GameWorld.sprites[i];
            if (sprite.shape == 3)
            {
                walls++;
                assertEquals(20, sprite.radius);
                assertEquals(80, sprite.height);
                assertEquals(110, sprite.y >> 16);
            }
            else
            {
                bubbles++;
                assertEquals(50, sprite.y >> 16);
                // This is 10 only when x - 10 is a multiple of 20, e.g. x = 50 gives 40 % 20 + 10
                // = 10.
                assertEquals(10, ((sprite.x >> 16) - 10) % 20 + 10);
            }
        }
        assertEquals(2, walls);
        assertEquals(6, bubbles);

        Stage.play();
        // Six bubbles read from the level plus eight from the spawner make 14.
        assertEquals("the spawner's first eight", 14, Stage.count(-1));
        Stage.key(Canvas.KEY_NUM4);
        Stage.frames(100);
        assertEquals("the aim stops at the level's bound", -120 << 16, DCFiesta2Go.cameraPos);

        // a path record with no path slot left is skipped whole, and the bubble after it read
        byte[] level = {0, 0, 0, 0, 4, 0, 0, 0, 0, 12, 13, 0, 0, 0, 0, 2,
            23, 1, 1, 1, 1, 2, 3, 4, 5, 6,
            1, 2, 3, 1, 0, 0, 0, 0};
        GameWorld.reset();
        // loadLevel is private, so it is found by its (byte[], int) signature and opened with
        // setAccessible.
        java.lang.reflect.Method load = DCFiesta2Go.class.getDeclaredMethod("loadLevel", new Class[] {byte[].class, int.class});
        load.setAccessible(true);
        load.invoke(null, new Object[] {level, new Integer(0)});
        Sprite bubble = GameWorld.sprites[GameWorld.spriteCount - 1];
        assertEquals(50, bubble.x >> 16);
        assertEquals(70, bubble.y >> 16);
    }
}
