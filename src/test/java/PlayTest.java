/*
 * Drives whole stages through the Stage helper (open, play, key, release, frames, shoot, tap,
 * command) and asserts on DCFiesta2Go's static fields after each step. Because that state is
 * static, every test starts from freshGame's input mode 0 with autoRelease off, and tests that
 * turn the tutorial or autoRelease on turn them off again. The gameState values used are those the
 * assertion messages name: 5 waiting on a first visit, 0 in play, 4 cleared, 2 result form, 1
 * lost, 3 restarted. Screen changes are read with Stage.screen.update(6, 0) after a short sleep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The play page, from loading a stage to its end. */
public class PlayTest
{
    /**
     * Runs before every test, so a test cannot inherit the input mode or autoRelease another one
     * left behind.
     */
    @Before
    public void freshGame()
    {
        Phone.boot();
        DCFiesta2Go.setInputMode(0);
        DCFiesta2Go.autoRelease = false;
    }

    @Test
    public void aStageIsAimedShotClearedAndScored() throws Exception
    {
        // Indices are zero-based while the messages count from one: 0, 0 is stage 1-1 and 1, 1 is
        // stage 2-2.
        Stage.open(0, 0);
        assertEquals("a first visit waits for 5", 5, DCFiesta2Go.gameState);
        // count(-1) serves throughout as the number of live bubbles of every type; 24 is this
        // stage's starting field.
        assertEquals(24, Stage.count(-1));
        Stage.play();
        assertEquals(0, DCFiesta2Go.gameState);

        // cameraPos holds the aim angle: holding 4 for five frames must lower it, and five more
        // frames after the release must leave it unchanged.
        int angle = DCFiesta2Go.cameraPos;
        Stage.key(Canvas.KEY_NUM4);
        Stage.frames(5);
        Stage.release(Canvas.KEY_NUM4);
        int turned = DCFiesta2Go.cameraPos;
        assertTrue("4 turns the aim left", turned < angle);
        Stage.frames(5);
        assertEquals("it stops when 4 is let go", turned, DCFiesta2Go.cameraPos);

        // enemySpawnB holds the next bubble, so # must exchange it with currentType in both
        // directions.
        int current = DCFiesta2Go.currentType;
        int next = DCFiesta2Go.enemySpawnB;
        Stage.key(Canvas.KEY_POUND);
        Stage.frames(1);
        assertEquals("# swaps the bubbles", next, DCFiesta2Go.currentType);
        assertEquals(current, DCFiesta2Go.enemySpawnB);

        // Read again after the swap, since each shot moves the next bubble up into currentType.
        next = DCFiesta2Go.enemySpawnB;
        Stage.shoot(Stage.nearest(DCFiesta2Go.currentType));
        assertEquals("the next bubble moves up", next, DCFiesta2Go.currentType);
        // Each shot aims at the nearest bubble of the current colour; the cap of 20 makes a shot
        // that pops nothing fail the assertion below instead of looping forever.
        for (int shot = 0; shot < 20 && Stage.count(-1) > 0; shot++)
        {
            Stage.shoot(Stage.nearest(DCFiesta2Go.currentType));
        }
        assertEquals("each shot pops a band of its colour", 0, Stage.count(-1));
        assertEquals(4, DCFiesta2Go.gameState);

        // 125 frames is the wait from the cleared state 4 to the result form 2; the same wait
        // after setState(4) loads the next sub-stage in other tests.
        Stage.frames(125);
        assertEquals("the result form", 2, DCFiesta2Go.gameState);
        assertNotNull(DCFiesta2Go.activeForm);
        // 5 leaves the result form; after the sleep, update(6, 0) reports screen 4, the map, as in
        // the quit test.
        Stage.key(Canvas.KEY_NUM5);
        Thread.sleep(25);
        assertEquals(4, Stage.screen.update(6, 0));
        // cellStates row 0 is stage 1-1's saved row; its first three ints are the stars, score and
        // best combo the messages name.
        assertTrue("stars", DCFiesta2Go.cellStates[0][0] > 0);
        assertTrue("score", DCFiesta2Go.cellStates[0][1] > 0);
        assertTrue("best combo", DCFiesta2Go.cellStates[0][2] > 1);
        // Clearing stage 1-1 unlocks world 0, stage 1.
        assertFalse("the next stage opens", DCFiesta2Go.isStageLocked(0, 1));
    }

    /**
     * Each tap lands on a bubble spawned 80 units left or right of cameraOriginX at y 150, and the
     * sign of the shot's horizontal velocity two frames later shows that the aim followed the tap.
     */
    @Test
    public void aTapAimsWhereItLandsOnEitherSideAndShooterEdge() throws Exception
    {
        // stage 1-1 shoots up (bounds -120..120), stage 2-2 down from the top (156..356)
        int[][] stages = {{0, 0}, {1, 1}};
        for (int i = 0; i < stages.length; i++)
        {
            Stage.open(stages[i][0], stages[i][1]);
            Stage.play();
            Stage.frames(40);
            int x = DCFiesta2Go.cameraOriginX;
            Stage.tap(Stage.bubble(1, x - 80, 150));
            Stage.frames(2);
            assertTrue("a tap on the left shoots left", DCFiesta2Go.player.getVelocityX() < 0);
            Stage.frames(40);
            Stage.tap(Stage.bubble(1, x + 80, 150));
            Stage.frames(2);
            assertTrue("a tap on the right shoots right", DCFiesta2Go.player.getVelocityX() > 0);
        }
    }

    /**
     * Stage 1-3 (difficulty 2) limits the shots. With every sprite removed, no shot can hit
     * anything, so each one must end by itself for dropCounter to run out and the stage to reach
     * state 4.
     */
    @Test
    public void shotsThatHitNothingEndSoAnEmptiedShotsStageEnds() throws Exception
    {
        Stage.open(0, 2);
        Stage.play();
        assertEquals("stage 1-3 counts shots", 2, DCFiesta2Go.difficulty);
        for (int i = 0; i < GameWorld.spriteCount; i++)
        {
            DCFiesta2Go.removeSprite(GameWorld.sprites[i]);
        }
        // The 2000-press cap turns a shot that never ends into a failed assertion rather than a
        // hang.
        for (int i = 0; i < 2000 && DCFiesta2Go.gameState == 0; i++)
        {
            Stage.key(Canvas.KEY_NUM5);
            Stage.frames(1);
            Stage.release(Canvas.KEY_NUM5);
        }
        assertTrue("the shots are spent", DCFiesta2Go.dropCounter <= 0);
        assertEquals("and the stage ends", 4, DCFiesta2Go.gameState);
    }

    /**
     * Stage 3-3 starts in bossPhase 10, where bubbles send shots back until the boss is hit.
     */
    @Test
    public void shotsThatBounceOffTheBossesShieldEndEachInTurn() throws Exception
    {
        Stage.open(2, 2);
        Stage.play();
        assertEquals("stage 3-3: its bubbles send shots back until the boss is hit", 10, DCFiesta2Go.bossPhase);
        // Three shots at -75 << 16 (the angle sits shifted left by 16, as 128 << 16 does in the
        // renderer tests) go at the left-hand bubbles; 45 frames after each shot and 50 at the end
        // give them time to bounce and expire.
        for (int shot = 0; shot < 3; shot++)
        {
            // at the bubbles on the left, away from the lane up to the boss
            DCFiesta2Go.cameraPos = -75 << 16;
            Stage.key(Canvas.KEY_NUM5);
            Stage.frames(1);
            Stage.release(Canvas.KEY_NUM5);
            Stage.frames(45);
        }
        Stage.frames(50);
        // abilityState stays 0 until the boss is hit; the next test sees it turn to 1.
        assertEquals("the boss is not hit", 0, DCFiesta2Go.abilityState);
        // A sprite still carrying flag 2 after these frames fails the message's 3000 ms limit on a
        // shot's flight.
        for (int i = 0; i < GameWorld.spriteCount; i++)
        {
            assertFalse("no shot flies past 3000 ms", GameWorld.sprites[i].hasFlag(2));
        }
    }

    /**
     * Aim 0 goes straight up between the chains and hits the boss within 30 frames; after that, a
     * shot at the nearest bubble of the current colour must lower the live count.
     */
    @Test
    public void stage3Dash3sBossIsReachedFromTheStartAndItsBubblesThenPop() throws Exception
    {
        Stage.open(2, 2);
        Stage.play();
        // straight up, between the chains its spawners hang from the boss
        DCFiesta2Go.cameraPos = 0;
        Stage.key(Canvas.KEY_NUM5);
        Stage.frames(1);
        Stage.release(Canvas.KEY_NUM5);
        Stage.frames(30);
        assertEquals("the boss is hit", 1, DCFiesta2Go.abilityState);
        int live = Stage.count(-1);
        Stage.shoot(Stage.nearest(DCFiesta2Go.currentType));
        assertTrue("and for a while shots pop bubbles", Stage.count(-1) < live);
    }

    /**
     * Clearing cellOffsets makes 3-3 load with nothing kept from an earlier stage; more than 12
     * bubbles after 30 frames shows the spawners hung theirs from the boss.
     */
    @Test
    public void stage3Dash3LoadsAsTheFirstStageOfARun() throws Exception
    {
        // as on the map of a run started with saved progress: no stage was loaded yet
        GameWorld.cellOffsets = null;
        Stage.open(2, 2);
        Stage.play();
        Stage.frames(30);
        assertEquals(0, DCFiesta2Go.gameState);
        assertTrue("its spawners hang their bubbles from the boss", Stage.count(-1) > 12);
    }

    /**
     * With no input the bubbles advance until state 1; 4000 frames caps each wait. After 100
     * frames, command 23 must restart (state 3 with the 24 starting bubbles), and in the second
     * round command 13 must go to screen 4, the map.
     */
    @Test
    public void aLostStageOffersRestartAndQuit() throws Exception
    {
        Stage.open(0, 0);
        Stage.play();
        for (int i = 0; i < 4000 && DCFiesta2Go.gameState == 0; i++)
        {
            Stage.frames(1);
        }
        assertEquals("the bubbles reach the shooter", 1, DCFiesta2Go.gameState);
        Stage.frames(100);
        Stage.command(23);
        Stage.frames(1);
        assertEquals("restarted", 3, DCFiesta2Go.gameState);
        assertEquals(24, Stage.count(-1));

        Stage.play();
        for (int i = 0; i < 4000 && DCFiesta2Go.gameState == 0; i++)
        {
            Stage.frames(1);
        }
        Stage.frames(100);
        Stage.command(13);
        Thread.sleep(25);
        assertEquals("quit to the map", 4, Stage.screen.update(6, 0));
    }

    /**
     * Command 9 leaves play for the game menu (screen 2). Its action 9 restarts the stage and must
     * rebuild all 24 starting sprites, even though one shot has already been fired.
     */
    @Test
    public void pauseLeavesThePageAndTheGameMenuRestarts() throws Exception
    {
        Stage.open(0, 0);
        Stage.play();
        Stage.shoot(Stage.nearest(DCFiesta2Go.currentType));
        Stage.command(9);
        Thread.sleep(25);
        assertEquals("to the game menu", 2, Stage.screen.update(6, 0));
        Stage.screen.onAction(0, 9);
        assertEquals("restarted", 3, DCFiesta2Go.gameState);
        assertEquals(24, GameWorld.spriteCount);
    }

    /**
     * Stage 1-5's first sub-stage is phase 0. Each live sprite is removed with advanceTime(1)
     * after it; clearing then reaches state 4, and 125 frames later sub-stage 1 loads in place in
     * phase 3 (the seesaw), still in play or restarting rather than on the result form.
     */
    @Test
    public void aClearedSubStageLoadsTheNextInPlace() throws Exception
    {
        Stage.open(0, 4);
        Stage.play();
        assertEquals(0, DCFiesta2Go.bossPhase);
        for (int i = 0; i < GameWorld.spriteCount; i++)
        {
            if (GameWorld.sprites[i].isAlive())
            {
                DCFiesta2Go.removeSprite(GameWorld.sprites[i]);
                DCFiesta2Go.advanceTime(1);
            }
        }
        Stage.frames(2);
        assertEquals(4, DCFiesta2Go.gameState);
        Stage.frames(125);
        assertEquals(1, DCFiesta2Go.currentSubStage);
        assertEquals("the seesaw", 3, DCFiesta2Go.bossPhase);
        assertTrue("in play, not the result", DCFiesta2Go.gameState == 3 || DCFiesta2Go.gameState == 0);
    }

    /**
     * A type 12 bubble with variant 0 acts as a special. Shooting it clears its flag 1 and leaves
     * lockKindB at 0 (the colour bomb waiting). The next target is moved to the special's spot at
     * 130, 150, so the second shot lands there, pops every bubble of its colour and returns
     * actionType to -1.
     */
    @Test
    public void aSpecialQueuesItsCommandForTheNextShot() throws Exception
    {
        Stage.open(0, 0);
        Stage.play();
        Sprite special = Stage.bubble(12, 130, 150);
        special.radius = 17;
        special.variant = 0;
        Stage.shoot(special);
        assertFalse(special.hasFlag(1));
        assertEquals("the colour bomb waits", 0, DCFiesta2Go.lockKindB);

        Sprite target = Stage.nearest(DCFiesta2Go.currentType);
        int type = target.type;
        target.setPos(130, 150);
        Stage.shoot(target);
        assertEquals("every bubble of the colour hit pops", 0, Stage.count(type));
        assertEquals(-1, DCFiesta2Go.actionType);
    }

    /**
     * Variant 2 sets actionType 2 on the shot itself. Three bubbles stacked on x 130 lie on the
     * straight-up aim (cameraPos 0); holding 5 for 40 frames must clear flag 1 on each of them,
     * and 60 more frames must bring actionType back to -1.
     */
    @Test
    public void theLaserShootsAlongTheAimForAWhile() throws Exception
    {
        Stage.open(0, 0);
        Stage.play();
        Sprite special = Stage.bubble(12, 130, 150);
        special.radius = 17;
        special.variant = 2;
        Stage.shoot(special);
        assertEquals("the laser is on at once", 2, DCFiesta2Go.actionType);
        Sprite[] line = {Stage.bubble(1, 130, 170), Stage.bubble(2, 130, 140), Stage.bubble(3, 130, 110)};
        DCFiesta2Go.cameraPos = 0;
        Stage.key(Canvas.KEY_NUM5);
        Stage.frames(40);
        for (int i = 0; i < line.length; i++)
        {
            assertFalse("it knocks out the bubbles on the aim, one by one", line[i].hasFlag(1));
        }
        Stage.frames(60);
        assertEquals("and ends", -1, DCFiesta2Go.actionType);
    }

    /**
     * Runs every world, stage and sub-stage in Config.stageTable and marks each bossPhase and
     * difficulty it sees. The arrays hold 13 phases and 4 difficulties, so a value out of range
     * fails with an index error and a value never reached fails at the end.
     */
    @Test
    public void everyDifficultyAndPhaseIsReachedAndRuns() throws Exception
    {
        boolean[] phases = new boolean[13];
        boolean[] difficulties = new boolean[4];
        for (int world = 0; world < Config.stageTable.length; world++)
        {
            for (int stage = 0; stage < Config.stageTable[world].length; stage++)
            {
                Stage.open(world, stage);
                Stage.play();
                // autoRelease is on only while this stage runs and is switched off after its last
                // sub-stage, the setting freshGame gives the other tests.
                DCFiesta2Go.autoRelease = true;
                for (int sub = 0; sub < Config.stageTable[world][stage].length; sub++)
                {
                    phases[DCFiesta2Go.bossPhase] = true;
                    difficulties[DCFiesta2Go.difficulty] = true;
                    // The first bonus sprite is treated as the boss. Its position is taken before
                    // 400 frames and any change counts as movement; phases below 8 and sub-stages
                    // without bonus sprites are exempt.
                    Sprite boss = DCFiesta2Go.bonusSprites == null ? null : DCFiesta2Go.bonusSprites[0];
                    int bossX = boss == null ? 0 : boss.x;
                    int bossY = boss == null ? 0 : boss.y;
                    boolean moved = false;
                    for (int i = 0; i < 400; i++)
                    {
                        Stage.frames(1);
                        moved |= boss != null && (boss.x != bossX || boss.y != bossY);
                    }
                    assertTrue("the boss moves in phase " + DCFiesta2Go.bossPhase, moved || boss == null || DCFiesta2Go.bossPhase < 8);
                    // Every sub-stage but the last is ended by forcing state 4 and waiting the 125
                    // frames that load the next one, which play then starts.
                    if (sub + 1 < Config.stageTable[world][stage].length)
                    {
                        DCFiesta2Go.setState(4);
                        Stage.frames(125);
                        Stage.play();
                    }
                }
                DCFiesta2Go.autoRelease = false;
            }
        }
        for (int i = 0; i < phases.length; i++)
        {
            assertTrue("phase " + i, phases[i]);
        }
        for (int i = 0; i < difficulties.length; i++)
        {
            assertTrue("difficulty " + i, difficulties[i]);
        }
    }

    /**
     * Three checks on spawner bubbles, the ones carrying flag 8. First, stage 1-4 runs unattended
     * for up to 6000 frames: a spawner must appear, the stage must be lost, and the most sprites
     * alive at once must stay below 120.
     */
    @Test
    public void spawnerBubblesCanNotFillThePool() throws Exception
    {
        Stage.open(0, 3);
        Stage.play();
        Sprite spawner = null;
        int most = 0;
        for (int i = 0; i < 6000 && DCFiesta2Go.gameState == 0; i++)
        {
            Stage.frames(1);
            most = Math.max(most, GameWorld.spriteCount);
            for (int j = 0; j < GameWorld.spriteCount && spawner == null; j++)
            {
                spawner = GameWorld.sprites[j].hasFlag(8) ? GameWorld.sprites[j] : null;
            }
        }
        assertNotNull("stage 1-4 spawns spawner bubbles", spawner);
        assertEquals("the flood reaches the danger zone: lost", 1, DCFiesta2Go.gameState);
        assertTrue(most < 120);

        Stage.open(0, 3);
        Stage.play();
        // Second, a type 9 bubble made a spawner and given nextType 1, state 4 and timer -2 takes
        // the recolour path; five frames later it must be type 1 without flag 8.
        spawner = Stage.bubble(9, 130, 100);
        spawner.setFlag(8, true);
        // recoloured as the recolour bubble and the colour blasts do
        spawner.nextType = 1;
        spawner.state = 4;
        spawner.timer = -2;
        Stage.frames(5);
        assertEquals(1, spawner.type);
        assertFalse("a recoloured spawner bubble spawns no more", spawner.hasFlag(8));

        // stage 2-5's third spawner counts its group; a delay of 0 blocks it all the same
        Stage.open(1, 4);
        Stage.play();
        // Third, reflection reaches row 2 of the private unitTable for stage 2-5. Entry 14 reads 2
        // for the spawner that counts its group; with entries 4 and 5 set to 0 and entry 12 to
        // 100, the next frame must add no sprite.
        java.lang.reflect.Field field = DCFiesta2Go.class.getDeclaredField("unitTable");
        field.setAccessible(true);
        int[] area = ((int[][]) field.get(null))[2];
        assertEquals(2, area[14]);
        area[5] = 0;
        area[4] = 0;
        area[12] = 100;
        int count = GameWorld.spriteCount;
        Stage.frames(1);
        assertEquals(count, GameWorld.spriteCount);
    }

    /**
     * Stage 2-1 runs phase 4. Two type 2 links that share no bubble get the same radii in swapped
     * order (12 and 20 against 20 and 12), so equal lengths after one frame show that the rest
     * length depends on both ends' radii.
     */
    @Test
    public void aPhaseFourLinkRestsAtTheRadiiOfBothItsBubbles() throws Exception
    {
        Stage.open(1, 0);
        Stage.play();
        assertEquals(4, DCFiesta2Go.bossPhase);
        Link[] pair = new Link[2];
        for (int i = 0; i < GameWorld.linkCount && pair[1] == null; i++)
        {
            Link link = GameWorld.links[i];
            // A second link is taken only if neither of its ends is either end of the first.
            if (link.type == 2 && (pair[0] == null || link.first != pair[0].second && link.second != pair[0].first
                    && link.first != pair[0].first && link.second != pair[0].second))
            {
                pair[pair[0] == null ? 0 : 1] = link;
            }
        }
        pair[0].first.radius = 12;
        pair[0].second.radius = 20;
        pair[1].first.radius = 20;
        pair[1].second.radius = 12;
        Stage.frames(1);
        assertEquals(pair[0].length, pair[1].length);
    }

    /**
     * Every stage and sub-stage runs 600 frames without input and must still be in state 0; the
     * message names the stage and phase that failed.
     */
    @Test
    public void noStageIsLostInItsFirstTwentySecondsWithoutInput() throws Exception
    {
        for (int world = 0; world < Config.stageTable.length; world++)
        {
            for (int stage = 0; stage < Config.stageTable[world].length; stage++)
            {
                Stage.open(world, stage);
                for (int sub = 0; sub < Config.stageTable[world][stage].length; sub++)
                {
                    if (sub > 0)
                    {
                        DCFiesta2Go.setState(4);
                        Stage.frames(125);
                    }
                    Stage.play();
                    Stage.frames(600);
                    assertEquals("stage " + (world + 1) + "-" + (stage + 1) + ", phase " + DCFiesta2Go.bossPhase, 0,
                            DCFiesta2Go.gameState);
                }
            }
        }
    }

    /**
     * Input mode 1 turns on the tutorial, which opens from 2, 3 with currentWorld 0. Its first 12
     * bubbles are all of types 1 to 3, and after 470 frames Renderer.alertTimer must show the
     * faster pace; mode 0 turns the tutorial off again.
     */
    @Test
    public void theTutorialRampsUpItsColoursAndPace() throws Exception
    {
        DCFiesta2Go.setInputMode(1);
        Stage.open(2, 3);
        assertTrue(DCFiesta2Go.isTutorial);
        assertEquals(0, DCFiesta2Go.currentWorld);
        Stage.play();
        assertEquals("the first spawns", 12, Stage.count(-1));
        assertEquals("in three colours", 12, Stage.count(1) + Stage.count(2) + Stage.count(3));
        Stage.frames(470);
        assertTrue("a faster pace is shown after 15 s", Renderer.alertTimer > 0);
        DCFiesta2Go.setInputMode(0);
        assertFalse(DCFiesta2Go.isTutorial);
    }

    /**
     * A restart through the game menu must keep both isTutorial and quickMode. Forcing state 1 and
     * then command 13 must reach screen -2, the main menu, rather than the map.
     */
    @Test
    public void theTutorialsEndGoesToTheMainMenuAndARestartKeepsIt() throws Exception
    {
        DCFiesta2Go.setInputMode(1);
        Stage.open(2, 3);
        Stage.play();
        Stage.screen.onAction(0, 9);
        assertTrue("a restart from the game menu keeps the tutorial", DCFiesta2Go.isTutorial && DCFiesta2Go.quickMode);
        DCFiesta2Go.setState(1);
        Stage.frames(100);
        Stage.command(13);
        Thread.sleep(25);
        assertEquals("Tutorial over, then Quit: the main menu", -2, Stage.screen.update(6, 0));
        DCFiesta2Go.setInputMode(0);
    }
}
