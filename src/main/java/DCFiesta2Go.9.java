/*
 * Holds the shared static state of the game and the logic that reads and updates it. This covers
 * collision handling between sprites, game-state and mode changes, score and reward arithmetic,
 * mapping key events to bit flags, building the level-select buttons and painting the scene.
 * Almost every member is static, so methods pass information through fields such as gameState,
 * gameMode, bossPhase, actionType, inputFlags, coinCount and accumulator rather than through
 * parameters. resolveCollision feeds destroyUnit, advanceTime and recordEvent, which update the
 * counters that canAct and computeReward read later. setState and setMode run the per-state and
 * per-mode entry work, and each then clears input state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DCFiesta2Go extends InputState
{
    private Object[] bufferB;
    private Object[] argBuffer2;
    private Object[] activeBuffer;
    private boolean finished;
    private FiestaScreen renderer;
    private GameScreen effects;
    public static boolean soundEnabled;
    /**
     * Indexed by currentWorld in setMode to choose the starting currentStage for that world.
     */
    private static int[] colorTable = new int[4];
    public static int currentLevel;
    public static int score;
    private static int elapsedMs;
    public static int cameraMode;
    private static boolean gameOver;
    public static int flashCooldown;
    public static Widget[] levelButtons;
    public static int panelWidth;
    public static int coins;
    public static boolean bonusUnlocked;
    private static boolean battleMode;
    /**
     * Drives the fade in paintScene for mode 6, and handleKeyEvent sets it to zero when entering
     * that mode so the fade starts from its full value.
     */
    private static int bonusTimer;
    private static int actionTimer;
    private static boolean bossActive2;
    private static int bestScore2;
    /**
     * One row per stage, indexed world * 10 + stage. Column 0 being zero picks the plain label in
     * initLevelButtons; otherwise column 1 is shown as the best value.
     */
    public static int[][] cellStates;
    public static int coins2;
    public static Widget activeForm;
    private static int activeCount;
    private static int stageTimer;
    public static int difficulty;
    private static boolean hudVisible;
    public static Sprite player;
    public static int viewWidth;
    public static int viewHeight;
    private static Object[] objectPool;
    public static Object[] activeObjects;
    public static Object[] argBuffer;
    /**
     * Per-type counters. The shown loops read only indices 1 to 6, and use them to pick the most
     * common or first remaining types.
     */
    private static int[] eventCounters = new int[13];
    public static int screenWidth;
    public static int screenHeight;
    private static int coinCount;
    private static int dropTimer;
    private static int eventCount;
    public static int currentType;
    private static int[][] unitTable;
    private static Sprite[] activeSprites;
    private static int[] layerOrder;
    private static int buildingCount;
    private static int originX;
    private static int originY;
    public static int currentWorld = 0;
    public static int lastKey = -1;
    public static int currentStage = 0;
    public static int cameraOffset;
    public static int currentSubStage = 0;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static int gameMode;
    public static int gameState;
    private static int frameTicks;
    public static int rewardType;
    public static Camera camera;
    public static int inputFlags;
    private static int inputLatch;
    public static boolean isTutorial;
    private static int saveSlot;
    private static int saveTimer;
    public static byte abilityState;
    public static byte ammo;
    public static int bossPhase;
    private static int baseCost;
    /**
     * Lowered by advanceTime by cost times count and clamped so it never goes below zero.
     */
    private static int accumulator;
    public static int bonusCount;
    public static Sprite[] bonusSprites;
    /**
     * Selects which special rule resolveCollision applies to a hit. Values 0, 1, 3, 5, 6 and 8 are
     * handled, and -1 matches none of them.
     */
    public static int actionType = -1;
    private static int commandTimer;
    private static int commandDelay;
    private static int bestCombo;

    /**
     * Returns false when a special rule has consumed the hit and true when no rule stopped it.
     * Positions are fixed-point values with 16 fractional bits, so they are shifted right by 16
     * before going to spawnEffect and approxDistance.
     */
    public static final boolean resolveCollision(Sprite a, Sprite b)
    {
        // Flag bit 2 marks the acting sprite. Only pairs where at least one sprite has it go
        // through the main rules.
        int ra = (a.flags & 2) != 0 ? 1 : 0;
        int rb = (b.flags & 2) != 0 ? 1 : 0;
        
        if (ra != 0 || rb != 0)
        {
            Sprite sb;
            Sprite sa;
            int r, len, i, j;
            
            // If both sprites carry bit 2, a becomes the actor sa and b the target sb.
            if (ra != 0)
            {
                sa = a;
                sb = b;
            }
            else
            {
                sa = b;
                sb = a;
            }
            
            if (sb.state == 8)
            {
                // target is in state 8: clear every sprite in that state at once
                r = 0;
                len = 0;
                
                for (i = 0; i < GameWorld.spriteCount; ++i)
                {
                    if ((sa = GameWorld.sprites[i]).state == 8)
                    {
                        // Each cleared sprite adds one through advanceTime, so clearing three
                        // sprites raises coinCount by three.
                        advanceTime(1);
                        destroyUnit(sa);
                        
                        // len is used as a once-only switch, so the layers are cleared and flushed
                        // only for the first match and not for each sprite.
                        if (len == 0)
                        {
                            camera.clearLayers();
                            camera.flush();
                            len = 1;
                        }
                        
                        ++r;
                    }
                }
                
                // r is the number of sprites cleared. For example, three state-8 sprites give
                // recordEvent(3), and the hit itself is consumed.
                recordEvent(r);
                return false;
            }
            else
            {
                // Bonus stages add rules keyed by bossPhase that can end the hit before the
                // general rules run.
                if (isBonusStage())
                {
                    if (bossPhase == 8 && !isBossStage() && sb.type == (byte)11)
                    {
                        return false;
                    }
                    
                    // This is true unless the target is bonusSprites[1] in phase 8 or
                    // bonusSprites[0] in phase 9. Those two pairings go to the abilityState branch
                    // below.
                    if ((bossPhase != 8 || sb != bonusSprites[1]) && (bossPhase != 9 || sb != bonusSprites[0]))
                    {
                        if (bossPhase == 12)
                        {
                            if (isBossStage())
                            {
                                if ((bossPhase == 12 && sb == bonusSprites[1] || bossPhase != 12 && (sb == activeSprites[0] || sb == activeSprites[1])) && abilityState == 0)
                                {
                                    camera.clearEffects();
                                    setFlipMode((byte) 1);
                                    sa.setFlag(1, false);
                                    // The effect id puts the actor's type in bits 8 and above and
                                    // the variant in the low byte. For example, type 3 gives 0x304
                                    // here and 0x307 for the target.
                                    r = sa.type << 8;
                                    camera.spawnEffect(r | 4, sa.x >> 16, sa.y >> 16, 10, 1, true);
                                    r = sa.type << 8;
                                    camera.spawnEffect(r | 7, sb.x >> 16, sb.y >> 16, 10, 1, true);
                                    return false;
                                }
                                
                                // In phase 12 the hit continues only when ammo is 2 and the
                                // target's bufferLevel is zero; every other case returns true
                                // here.
                                if (bossPhase != 12 || ammo != 2 || sb.bufferLevel != 0)
                                {
                                    return true;
                                }
                            }
                            
                            if (sb == activeSprites[0] || sb == activeSprites[1] || sb == activeSprites[2])
                            {
                                return false;
                            }
                        }
                    }
                    else if (abilityState == 0)
                    {
                        // The designated bonus sprite was hit while abilityState is zero: effects
                        // are played on both sprites, the actor loses flag 1 and the hit is
                        // consumed. A nonzero abilityState returns true instead.
                        camera.clearEffects();
                        setFlipMode((byte) 1);
                        sa.setFlag(1, false);
                        r = sa.type << 8;
                        camera.spawnEffect(r | 4, sa.x >> 16, sa.y >> 16, 10, 1, true);
                        r = sa.type << 8;
                        camera.spawnEffect(r | 7, sb.x >> 16, sb.y >> 16, 10, 1, true);
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                    
                    // Boss stages then end most hits on targets other than type 11 according to
                    // the phase. Phase 9 continues only when the target's bufferLevel is nonzero.
                    if (isBossStage() && sb.type != (byte)11)
                    {
                        if (bossPhase == 9)
                        {
                            if (sb.bufferLevel == 0)
                            {
                                return false;
                            }
                        }
                        else if (bossPhase == 10)
                        {
                            return true;
                        }
                        else
                        {
                            if (bossPhase == 8)
                            {
                                return false;
                            }
                            
                            if (bossPhase == 12 && (bossPhase != 12 || ammo != 2 || sb.bufferLevel != 0))
                            {
                                return false;
                            }
                        }
                    }
                }
                
                // A type-12 target takes particle 8. Both sprites lose flag 1, the actor also
                // loses bit 2, and applyDamage receives the target's slot.
                if (sb.type == (byte)12)
                {
                    camera.spawnParticle(8, sb.x, sb.y, sb.slot, 0, 0);
                    sb.setFlag(1, false);
                    sa.setFlag(2, false);
                    sa.setFlag(1, false);
                    r = sa.type << 8;
                    camera.spawnEffect(r | 4, sa.x >> 16, sa.y >> 16, 10, 1, true);
                    applyDamage(sb.slot);
                    return false;
                }
                
                // actionType 3 destroys a target that is alive or of type 10 and counts it once.
                // Every target is consumed, whether or not it was destroyed.
                if (actionType == 3)
                {
                    if (sb.isAlive() || sb.type == (byte)10)
                    {
                        destroyUnit(sb);
                        camera.clearLayers();
                        camera.flush();
                        advanceTime(1);
                    }
                    
                    return false;
                }
                
                // actionType 0 spreads from a living target. Every side-1 sprite of the same type,
                // or every living side-1 sprite when the type is -1, is set to state 6.
                if (actionType == 0)
                {
                    if (sb.isAlive())
                    {
                        sa.setFlag(2, false);
                        sa.setFlag(1, false);
                        // Variables are reused here: r keeps the target's type, i and j its
                        // position, and len is reset to count the affected sprites.
                        len = sb.type;
                        i = sb.x;
                        j = sb.y;
                        r = len;
                        len = 0;
                        
                        for (int k = 0; k < GameWorld.spriteCount; ++k)
                        {
                            if ((sb = GameWorld.sprites[k]).side == 1 && (sb.type == (byte)r || r == -1 && sb.isAlive()))
                            {
                                // Velocity is minus the pixel distance divided by 8. For example,
                                // a sprite 80 pixels away gets -10.
                                sb.velocity = -approxDistance(sb.x - i >> 16, sb.y - j >> 16) / 8;
                                sb.state = 6;
                                ++len;
                            }
                        }
                        
                        // The number of affected sprites goes to both advanceTime and recordEvent,
                        // and resetCommand ends the action.
                        r = len;
                        advanceTime(len);
                        recordEvent(r);
                        resetCommand();
                    }
                    
                    return false;
                }
                else if (actionType == 1 && sb.isAlive())
                {
                    // actionType 1 hits every living sprite within 102 pixels of the actor whose
                    // type differs from the actor's. It sets state 4 and velocity (-distance / 8)
                    // * 2, so a distance of 64 gives -16, and focusType records the actor's type.
                    Sprite shooter = sa;
                    r = sa.type & 255;
                    
                    for (i = 0; i < GameWorld.spriteCount; ++i)
                    {
                        Sprite other = GameWorld.sprites[i];
                        
                        if (shooter != other)
                        {
                            j = other.x - shooter.x >> 16;
                            len = other.y - shooter.y >> 16;
                            
                            if (other.isAlive() && approxDistance(j, len) < 102 && other.type != r)
                            {
                                other.velocity = -approxDistance(j, len) / 8 << 1;
                                other.state = 4;
                                other.focusType = shooter.type;
                                camera.spawnParticle(0, other.x, other.y, shooter.type, 0, 0);
                            }
                        }
                    }
                    
                    camera.flush();
                    sa.setFlag(2, false);
                    sa.setFlag(1, false);
                    resetCommand();
                    return false;
                }
                else if (actionType == 8 && sb.isAlive())
                {
                    // actionType 8 marks the target and hands it to releaseObjects. The actor
                    // loses only flag 1 here.
                    sb.marked = true;
                    releaseObjects(sb);
                    sa.setFlag(1, false);
                    resetCommand();
                    return false;
                }
                else if (actionType == 5 && sb.isAlive())
                {
                    // actionType 5 puts nearby living sprites into state 8 with flag 4 and
                    // velocity 400. These are the sprites the state-8 branch at the top later
                    // clears all at once; sprites that already have flag 4 are skipped unless they
                    // are already in state 8.
                    Sprite shooter = sa;
                    
                    for (i = 0; i < GameWorld.spriteCount; ++i)
                    {
                        Sprite other = GameWorld.sprites[i];
                        
                        if (shooter != other)
                        {
                            j = other.x - shooter.x >> 16;
                            r = other.y - shooter.y >> 16;
                            
                            if (other.isAlive() && approxDistance(j, r) < 102 && (!other.hasFlag(4) || other.state == 8))
                            {
                                other.setFlag(4, true);
                                other.velocity = 400;
                                other.timer = 0;
                                other.state = 8;
                                camera.spawnParticle(6, other.x, other.y, shooter.type, 0, 0);
                            }
                        }
                    }
                    
                    camera.flush();
                    sa.setFlag(2, false);
                    sa.setFlag(1, false);
                    resetCommand();
                    return false;
                }
                else if (actionType == 6)
                {
                    return false;
                }
                
                // Targets of type 0 or 11 stop the hit without changing either sprite.
                if (sb.type == 0 || sb.type == (byte)11)
                {
                    return false;
                }
                
                // An actor with flag 64 drops only bit 2 and keeps flag 1.
                if (sa.hasFlag(64))
                {
                    sa.setFlag(2, false);
                    return false;
                }
                
                // A same-type or type-8 target in mode 17, or any such target on difficulty 2,
                // sends the actor to releaseObjects.
                if ((sb.type == sa.type || sb.type == 8) && (sb.mode == 17 || difficulty == 2))
                {
                    releaseObjects(sa);
                    sa.setFlag(2, false);
                    return false;
                }
                
                // A matching target in mode 12 either comes out of state 8, returning to state 0
                // and mode 17 and clearing the flag-4 mark set by actionType 5, or is pushed into
                // state 1 with velocity 25.
                if ((sa.type == sb.type || sb.type == 8) && sb.mode == 12)
                {
                    if (sb.isAlive() && sb.type != 8)
                    {
                        camera.spawnParticle(9, sb.x, sb.y, sb.type, 0, 0);
                    }
                    
                    if (sb.state == 8)
                    {
                        sb.state = 0;
                        sb.mode = 17;
                        sb.setFlag(4, false);
                    }
                    else
                    {
                        sb.velocity = 25;
                        sb.state = 1;
                    }
                    
                    sa.setFlag(2, false);
                    sa.setFlag(1, false);
                    return false;
                }
                
                if (sb.type == (byte)10 && sa.isAlive())
                {
                    // recolour the target to one of the first two types still in play
                    byte firstType = -1;
                    byte secondType = -1;
                    
                    // Types 1 to 6 are scanned in order, keeping the first two whose counters are
                    // nonzero. For example, with counters nonzero for 2 and 5 and an actor of type
                    // 2, firstType equals the actor's type, so 5 is used.
                    for (byte t = 1; t < 7; ++t)
                    {
                        if (eventCounters[t] > 0)
                        {
                            if (firstType == (byte)-1)
                            {
                                firstType = t;
                            }
                            else
                            {
                                if (secondType != (byte)-1)
                                {
                                    // The scan stops at a third nonzero type because only two
                                    // candidates are needed.
                                    break;
                                }
                                
                                secondType = t;
                            }
                        }
                    }
                    
                    if (firstType != (byte)-1 && firstType != sa.type)
                    {
                        sb.type = firstType;
                    }
                    else if (secondType != (byte)-1 && secondType != sa.type)
                    {
                        sb.type = secondType;
                    }
                    else
                    {
                        // If no other type remains, the target takes the actor's own type.
                        sb.type = sa.type;
                    }
                    
                    camera.spawnParticle(7, sb.x, sb.y, sb.type, 0, 0);
                }
                
                // Ordinary hits that reach here put the actor into state 5. For example, a
                // saveTimer of 20 gives a timer of 40.
                sa.state = 5;
                sa.timer = 60 - saveTimer;
            }
        }
        
        // This check is independent of the block above and runs even when that block fell through.
        // A state-9 sprite can link to its partner.
        if (a.state == 9 || b.state == 9)
        {
            Sprite sa = a;
            Sprite sb = b;
            
            if (b.state == 9)
            {
                sa = b;
                sb = a;
            }
            
            Link link;
            
            // The link is looked up in group 1 by sa.mode + sb.mode + 3, so modes 12 and 17 look
            // up key 32. It connects only when a boss is active or defeated, the state-9 sprite
            // has no bufferLevel, and in bonus stages the partner has one.
            if ((!isBonusStage() || sb.bufferLevel > 0) && (sb.isAlive() || sb.type == (byte)12 || sb.type == (byte)7) && (bossActive || bossDefeated) && sa.bufferLevel == 0
                    && (link = GameWorld.findLink(1, sa.mode + sb.mode + 3)) != null)
            {
                link.connect(sa, sb);
            }
        }
        
        return true;
    }

    /**
     * Runs the entry work for game state gs, then a shared tail that runs for every value,
     * including ones with no branch.
     */
    public static void setState(int gs)
    {
        Camera.counter = 0;
        
        if (gs == 1)
        {
            Device.clearKeys();
            Device.setCommand(65552, 1);
            stageTimer = 0;
            processTimer();
            
            // In the tutorial, the reward from computeReward becomes the new bestScore2 only when
            // it is higher, and bossActive2 records that a new best was set.
            if (isTutorial)
            {
                int i = computeReward();
                
                if (bestScore2 < i)
                {
                    bossActive2 = true;
                    bestScore2 = i;
                }
            }
            
            Camera.pauseTime = 2500;
            
            // Outside bonus stages, every non-null bonus sprite loses flag 1. The loop runs over
            // the first bonusCount entries.
            if (!isBonusStage() && bonusSprites != null)
                for (int i = 0; i < bonusCount; i++)
                    if (bonusSprites[i] != null)
                    {
                        bonusSprites[i].setFlag(1, false);
                    }
        }
        else if (gs == 2)
        {
            processTimer();
            Device.clearKeys();
            Device.setCommand(65551, 1);
            gameState = 2;
            Camera.shakeX = 0;
            setPausedState(false);
            initLevelButtons();
        }
        else if (gs == 0)
        {
            camera.flush();
            
            // The phase test is inside the loop, so phase 12 skips every refill while the layers
            // are still flushed.
            for (int i = 0; i < buildingCount; i++)
                if (bossPhase != 12)
                    refillBuilding(i);
                    
            // Each message is shown once, because addKeyFlag sets the same flag that hasFlag
            // checks before showing it.
            if (isTutorial)
            {
                if (!hasFlag(16))
                {
                    showMessage(Device.getText(82));
                    addKeyFlag(16);
                }
            }
            else if (currentSubStage == 0)
            {
                if (difficulty == 2 && !hasFlag(4))
                {
                    showMessage(Device.getText(80));
                    addKeyFlag(4);
                }
                else if (difficulty == 1 && !hasFlag(8))
                {
                    showMessage(Device.getText(81));
                    addKeyFlag(8);
                }
            }
        }
        else if (gs == 3)
        {
            gameState = gs;
            updateCamera();
        }
        else if (gs == 4)
        {
            currentLevel = 0;
            clearTimers();
            resetCommand();
            
            if (player != null)
                player.setFlag(1, false);
                
            processTimer();
        }
        
        // The shared tail restarts the frame tick count and drops all held and latched input.
        frameTicks = 0;
        gameState = gs;
        inputFlags = 0;
        inputLatch = 0;
        resetGameState2();
    }

    /**
     * Calls fillObjectsAt once per entry in layerOrder[index]. If column 14 of the unit row is not
     * 3 and layerOrder is within a positive column-10 limit, column 11 is copied into column 4.
     * For example, a limit of 5 with layerOrder 3 copies it, while a limit of 0 never does.
     */
    private static void refillBuilding(int index)
    {
        for (int i = 0; i < layerOrder[index]; i++)
            fillObjectsAt(index, null);
            
        int limit;
        
        if (unitTable[index][14] != 3 && (limit = unitTable[index][10]) > 0 && layerOrder[index] <= limit)
        {
            unitTable[index][4] = unitTable[index][11];
        }
    }

    /**
     * Decides from phase, ammo and difficulty whether more play is allowed. advanceTime uses a
     * false result to recolour idle sprites.
     */
    private static boolean canAct()
    {
        if (isTutorial)
        {
            return true;
        }
        else
            if (bossPhase == 12)
            {
                // Phase 12 caps coinCount by ammo: below 45 for ammo 1 and below 80 for ammo 2.
                // Any other ammo value returns false.
                return ammo == 1 && coinCount < 45 || ammo == 2 && coinCount < 80;
            }
            else if (bossPhase == 8)
            {
                return false;
            }
            else if (bossPhase == 10 || bossPhase == 12)
            {
                // Phase 10 allows play while saveSlot is still greater than coinCount.
                return saveSlot - coinCount > 0;
            }
            else if (difficulty == 0)
            {
                int i;
                // On difficulty 0, the active count must fit within what remains. With saveSlot 30
                // and coinCount 25, an activeCount of 5 passes and 6 fails.
                return activeCount <= (i = saveSlot - coinCount);
            }
            else
                return true;
    }

    /**
     * The combo term is 5 * c * (c + 1), so a bestCombo of 4 gives 100.
     */
    private static int computeReward()
    {
        if (difficulty == 2)
        {
            return bestCombo * (10 + 10 * bestCombo) / 2;
        }
        else if (difficulty == 1)
        {
            return coinCount * 100;
        }
        else
        {
            int i = bestCombo * (10 + 10 * bestCombo) / 2;
            // The average is zero when no events were counted, which avoids dividing by zero.
            int j = eventCount <= 0 ? 0 : dropTimer / eventCount;
            // The average term is 25 * j * (j + 1). For example, j = 3 gives 300.
            int k = j * (50 + j * 50) / 2;
            int l = elapsedMs / 1000;
            
            if (!isTutorial)
            {
                int i1 = Constants.timeLimits[currentWorld * 9 + currentStage];
                // Adds 5 points per whole second left under the stage limit from
                // Constants.timeLimits, indexed world * 9 + stage. For example, combo 2 (30),
                // average 3 (300), a limit of 120 and 100 seconds elapsed total 30 + 300 + 100 =
                // 430.
                k = k + i + (l < i1 ? (i1 - l) * 5 : 0);
            }
            else
            {
                // In the tutorial, this flat formula replaces the combined total computed above.
                k = coinCount * 50 + bestCombo * 50;
            }
            
            return k;
        }
    }

    /**
     * The radius is 102 once commandTimer passes commandDelay, and 85 * (commandTimer - 800) / 600
     * before that, so 1400 gives 85. The scaled sine is shifted right 12, then left 16 into fixed
     * point, and added to originX.
     */
    public static int getScreenX(int i)
    {
        int j = commandTimer > commandDelay ? 102 : 85 * (commandTimer - 800) / 600;
        return originX + (sineLookup(i * 512 / 3) * j >> 12 << 16);
    }

    public static int getScreenY(int i)
    {
        int j = commandTimer > commandDelay ? 102 : 85 * (commandTimer - 800) / 600;
        // Same radius rule as getScreenX, but uses cosine and subtracts from originY.
        return originY - (cosineLookup(i * 512 / 3) * j >> 12 << 16);
    }

    /**
     * Adds count to coinCount and charges accumulator a per-unit cost. The cost grows once
     * accumulator passes 45875: with baseCost 128, (128 * 635 >> 7) is 635, and an accumulator of
     * 65536 gives excess 19661, so the cost becomes 128 + 635 = 763.
     */
    public static final void advanceTime(int count)
    {
        gameOver = true;
        coinCount += count;
        int i = baseCost;
        
        if (isTutorial)
        {
            if (accumulator > 45875)
            {
                int excess = accumulator - 45875;
                i = baseCost + (baseCost * 635 >> 7) * excess / 19661;
            }
        }
        else if (accumulator > 45875)
        {
            int excess = accumulator - 45875;
            i = baseCost + (baseCost * 635 >> 7) * excess / 19661;
        }
        
        accumulator -= i * count;
        accumulator = Math.max(0, accumulator);
        
        // When play is no longer allowed, fewer than 6 units are active, and it is neither a bonus
        // stage nor the tutorial, every idle living side-1 sprite without bit 2 is switched to the
        // most common type and mode 17.
        if (!canAct() && activeCount < 6 && !isBonusStage() && !isTutorial)
        {
            if (!canAct() && !isTutorial)
            {
                int best = 1;
                int j = 0;
                
                // The strict comparison keeps the lowest index on ties, and type 1 is used when
                // all counters are zero.
                for (int k = 1; k < 7; k++)
                    if (eventCounters[k] > j)
                    {
                        best = k;
                        j = eventCounters[k];
                    }
                    
                for (int k = 0; k < GameWorld.spriteCount; k++)
                    if (GameWorld.sprites[k].side == 1 && GameWorld.sprites[k].state == 0 && !GameWorld.sprites[k].hasFlag(2) && GameWorld.sprites[k].isAlive())
                    {
                        GameWorld.sprites[k].type = (byte) best;
                        GameWorld.sprites[k].mode = 17;
                    }
            }
        }
    }

    /**
     * Only living sprites produce particle 3.
     */
    public static final void releaseUnit(Sprite sprite)
    {
        if (sprite.isAlive())
        {
            camera.spawnParticle(3, sprite.x, sprite.y, sprite.type, 0, 0);
        }
    }

    public static final void handleKeyEvent(Object[] args, int keyCode, int eventType)
    {
        System.out.println(" keyEventOccurredChapters ");
        // The event-3 checks further down compare the raw keyCode, while the press and release
        // switches use this mapped key.
        int key = Device.mapKey(keyCode);
        boolean firePressed = eventType == 0 && key == 53;
        
        // While coins2 is above 1, key input goes only to activeForm, and only when coins2 is at
        // least 1000. Values from 2 to 999 swallow every key.
        if (coins2 > 1)
        {
            if (coins2 >= 1000)
            {
                activeForm.handleKey(keyCode, eventType);
                boolean restart = firePressed | (keyCode == 1 && eventType == 3);
                
                if (restart)
                {
                    Camera.shakeX = 0;
                    resetMenuState();
                    resetInput();
                }
                
                // Restarting from mode 4 enters mode 6 with bonusTimer at zero, so paintScene's
                // fade begins at its full 1500.
                if (restart && gameMode == 4)
                {
                    setMode(6, true);
                    bonusTimer = 0;
                }
            }
            
            return;
        }
        
        // A press sets a bit and a release clears the same bit: 52 gives 1, 54 gives 2, 50 gives
        // 4, 56 gives 8, 53 gives 16, 42 gives 512 and 35 gives 1024.
        if (eventType == 0)
            switch (key)
            {
                case 35:
                    inputFlags |= 0x400;
                    break;
                    
                case 50:
                    inputFlags |= 4;
                    break;
                    
                case 52:
                    inputFlags |= 1;
                    break;
                    
                case 53:
                    inputFlags |= 16;
                    break;
                    
                case 54:
                    inputFlags |= 2;
                    break;
                    
                case 56:
                    inputFlags |= 8;
                    break;
                    
                case 42:
                    inputFlags |= 512;
                    break;
            }
            
        if (eventType == 1)
            switch (key)
            {
                case 35:
                    inputFlags &= ~1024;
                    break;
                    
                case 50:
                    inputFlags &= ~4;
                    break;
                    
                case 52:
                    inputFlags &= ~1;
                    break;
                    
                case 53:
                    inputFlags &= ~16;
                    break;
                    
                case 54:
                    inputFlags &= ~2;
                    break;
                    
                case 56:
                    inputFlags &= ~8;
                    break;
                    
                case 42:
                    inputFlags &= ~512;
                    break;
            }
            
        if (eventType == 3)
        {
            // keyCode 5 returns to mode 0 but does not return here, so the checks below still run.
            if (keyCode == 5)
            {
                setMode(0, true);
                resetInput();
                inputFlags = 0;
                inputLatch = 0;
            }
            
            if (keyCode == 9)
            {
                ((int[]) args[2])[0] = 1;
                return;
            }
            else if (keyCode == 13)
            {
                ((int[]) args[2])[0] = 4;
                return;
            }
            else if (keyCode == 1 || keyCode == 32 || keyCode == 0)
            {
                // These codes act like the fire key by setting bit 16 without a matching release.
                inputFlags |= 16;
            }
        }
    }

    public static void reset()
    {
        resetInput();
    }

    private static void resetInput()
    {
        Device.clearState();
        
        // With coins2 nonzero, only screen 1 is set. The early return skips clearing the input
        // fields and the command bar.
        if (coins2 != 0)
        {
            Device.setScreen(1, 0);
            return;
        }
        
        if (gameMode == 1)
        {
            Device.setScreen(5, 0);
            Device.setScreen(0, 0);
        }
        else if (gameMode == 0)
        {
            Device.setScreen(13, 0);
            Device.setScreen(0, 0);
        }
        else
        {
            Device.setScreen(9, 0);
        }
        
        inputFlags = 0;
        inputLatch = 0;
        InputState.commandBar.reset();
    }

    private static void initLevelButtons()
    {
        // One button per stage in the current world's stageData entry.
        levelButtons = new Widget[Constants.stageData[currentWorld].length];
        
        for (int index = 0; index < levelButtons.length; index++)
        {
            int world = currentWorld;
            Widget button = new Widget();
            button.setLayout(1, 6, 1);
            button.setStyle(2);
            button.setData(argBuffer, objectPool, activeObjects);
            // The label is text 58 followed by the 1-based world and stage, for example "... 2 -
            // 3" for world index 1 and stage index 2.
            button.setLabel(new StringBuffer().append(Device.getText(58)).append(" ").append(world + 1).append(" - ").append(index + 1).toString(), (Image) null, 1);
            
            // Stages at or beyond the unlocked count get the locked text 59 instead of a result.
            if (index >= countUnlockedStages(world))
            {
                button.setOption(0, 1, Device.getText(59), (Image[]) null, -1);
            }
            else
            {
                int best;
                
                if (cellStates[world * 10 + index][0] == 0)
                {
                    button.setOption(0, 1, Device.getText(15), (Image[]) null, -1);
                }
                else
                {
                    best = cellStates[world * 10 + index][1];
                    String bestText = new StringBuffer().append("").append(best).toString();
                    button.setOptions(0, new int[] {  -1, -1 }, new int[] {  0, 4 }, new String[] { Device.getText(7), bestText });
                }
            }
            
            // Buttons use 80 percent of the screen width, so a 240-pixel screen gives 192, and
            // fitHeight may use up to half the screen height. coins ends up holding the fitted
            // height of the last button.
            panelWidth = screenWidth * 80 / 100;
            coins = screenHeight * 20 / 100;
            coins = button.fitHeight(panelWidth, screenHeight / 2);
            button.placeAt(screenWidth * 80 / 100, coins, false);
            button.finish();
            Device.flush();
            levelButtons[index] = button;
        }
    }

    /**
     * Every mode change zeroes camera shake and sets gameState to -1. gameMode is assigned only
     * after the branches, so the mode-0 check still sees the previous mode.
     */
    private static void setMode(int mode, boolean reset)
    {
        Camera.shakeX = 0;
        Camera.shakeY = 0;
        gameState = -1;
        
        if (mode == 1)
        {
            camera.resetScene();
            initLevelButtons();
            currentStage = colorTable[currentWorld];
            // cameraOffset is the chosen stage in fixed point with 16 fractional bits, so stage 2
            // gives 131072.
            cameraOffset = currentStage << 16;
        }
        
        if (mode == 4)
        {
            camera.resetScene();
            bonusUnlocked = true;
            resetCamera();
        }
        
        if (mode == 0 && gameMode == 5)
        {
            showMenu((Menu) null, 50, 49, -1);
        }
        
        if (mode == 5)
        {
            rewardType = 0;
        }
        
        // actionTimer restarts for every mode. resetInput runs only when reset is true.
        actionTimer = 0;
        gameMode = mode;
        
        if (reset)
        {
            resetInput();
        }
    }

    /**
     * In modes 4 and 6, the help screen in args[1] is painted first so the camera scene draws over
     * it, and alpha is then restored to 255.
     */
    public static final void paintScene(Object[] args, Graphics graphics)
    {
        if (gameMode == 4 || gameMode == 6)
        {
            ((HelpScreen) args[1]).paint(graphics);
        }
        
        camera.drawScene(graphics);
        
        if (gameMode == 4 || gameMode == 6)
        {
            Camera.setAlpha(graphics, 255);
        }
        
        if (gameMode == 6)
        {
            // The fade value is 1500 minus the clamped bonusTimer, so it is 1500 at timer 0 and 0
            // from 1500 on.
            Camera.drawFade(graphics, 1500 - Math.min(1500, bonusTimer), 1500);
        }
    }
}
