/**
 * Runs one frame of an aim-and-shoot game in which the player rotates an aim angle, fires typed
 * shots into a field of units, and wins or loses on per-difficulty conditions. updateFrame clamps
 * the frame time, fires queued delayed effects, and handles the confirm bit of inputFlags in the
 * intro (1) and results (2) states. It then dispatches on gameState: state 0 runs gameplay (hints,
 * scripted commands, moving paths, camera, unit scan, end checks, spawners, rotation, firing), 1
 * and 3 are timed transitions, 2 advances a form, and 4 clears units before loading the next
 * sub-stage or the results. Almost everything lives in static fields shared with GameWorld,
 * Renderer and the rest of the class, and the frame's result code is read from and written to
 * ((int[]) objects[2])[0].
 */
public abstract class DCFiesta2Go extends InputState {
    private Object[] bufferA;
    private Object[] bufferB;
    private Object[] argBuffer2;
    private Object[] activeBuffer;
    private boolean finished;
    private boolean dirty;
    private Object[] boldTextSet;
    private FiestaScreen renderer;
    private GameScreen effects;
    public static boolean soundEnabled;
    private static boolean skipEnabled;
    private static int[] randomSeeds = new int[4];
    private static int colorIndex = 0;
    private static boolean keyLocked;
    private static int cooldownTimer;
    public static int currentLevel;
    /**
     * Reused as an alarm stopwatch in milliseconds: it grows while alarmTriggered holds and drops
     * to 0 on any frame without an alarm.
     */
    public static int score;
    /**
     * Gameplay time in milliseconds for the stage; the smallest value is kept as the stage's best
     * time.
     */
    private static int elapsedMs;
    public static int cameraMode;
    private static boolean gameOver;
    private static boolean attackMode;
    /**
     * Countdown that loses delta every frame and is floored at 0; a shot or a type swap sets it
     * back to 500.
     */
    public static int cameraX;
    /**
     * Either 0 or 1, depending on which half of the 512-unit turn the aim angle is in; a change
     * sets facingFlag and flashCooldown.
     */
    public static int cameraY;
    public static int facingFlag;
    public static int flashCooldown;
    public static Widget[] widgets;
    public static boolean bonusUnlocked;
    public static GameAsset gameAsset;
    private static boolean battleMode;
    private static int comboCount;
    private static boolean layoutDirty;
    /**
     * Per-stage records indexed by currentWorld * 10 + currentStage: [0] stars, [1] reward, [2]
     * best combo, [3] best time, where -1 in [3] means no time has been stored yet.
     */
    public static int[][] cellStates;
    public static int coins2;
    public static Widget activeForm;
    public static int dropCounter;
    private static int activeCount;
    private static int stageTimer;
    public static int difficulty;
    /**
     * zoneX..zoneHeight form an alarm rectangle that is only checked when both width and height
     * are nonzero.
     */
    private static int zoneX;
    private static int zoneY;
    private static int zoneWidth;
    private static int zoneHeight;
    /**
     * When true, any unit inside the zone raises the alarm; when false, a unit of the same group
     * must also be in state 4.
     */
    private static boolean zoneAlwaysAlarms;
    public static boolean alarmTriggered;
    private static byte[] levelBytes;
    /**
     * minAngle and maxAngle bound cameraPos while the player rotates; if they are equal, no bound
     * applies.
     */
    private static int minAngle;
    private static int maxAngle;
    private static int launchTimer;
    public static Sprite player;
    public static int fieldWidth;
    public static int fieldHeight;
    private static Object[] objectPool;
    public static Object[] argBuffer;
    /**
     * Count of units per type, indexed by Sprite.type, rebuilt from zero on every gameplay frame.
     */
    private static int[] eventCounters = new int[13];
    /**
     * Six x,y pixel pairs, read as target spots by scripted action 7.
     */
    public static int[] countTable = new int[12];
    public static int screenWidth;
    public static int screenHeight;
    private static int itemCount;
    /**
     * Aim angle in 16.16 fixed point; its whole part, taken mod 512, picks the facing and feeds
     * sineLookup/cosineLookup when a shot is fired.
     */
    public static int cameraPos;
    private static int eventTimer;
    public static int currentType;
    public static int enemySpawnB;
    public static int lastCheckpoint;
    /**
     * One row per spawner: [4] countdown, [5] slow delay, [8]-[11] path ends or low-count delay
     * values, [12] member limit, [13] high threshold, [14] mode.
     */
    private static int[][] unitTable;
    private static Sprite[] activeSprites;
    private static int[] spawnData;
    private static int spawnerCount;
    private static int originX;
    private static int originY;
    public static int bonusStage;
    public static int currentWorld = 0;
    public static int currentStage = 0;
    public static int cameraOffset;
    public static int currentSubStage = 0;
    public static boolean featureEnabled;
    public static int maxStage;
    private static int sceneTimer;
    public static int gameMode;
    /**
     * Thirty slots of 7 ints each; a nonzero first int marks a slot as live, and [5] is its
     * countdown.
     */
    public static int[] effectTimers;
    public static int gameState;
    private static int frameTicks;
    public static Renderer camera;
    public static int inputFlags;
    private static int inputLatch;
    private static boolean invertControls;
    public static boolean isTutorial;
    private static int frameTimer;
    private static int retryTimer;
    private static int errorCode;
    private static int bulletCount;
    /**
     * Moving paths, 21 ints per path, bulletCount of them; the layout is given where the paths are
     * advanced.
     */
    private static int[] anchorTable;
    private static int anchorIndex;
    public static byte ammo;
    public static boolean autoFire;
    private static int maxActive;
    private static int hintTimer;
    public static int bossPhase;
    /**
     * Period in milliseconds of the fixed-step accumulator in the gameplay state.
     */
    private static int frameRate2 = 100;
    private static int accumulatorStep;
    private static int msgCount;
    private static int bitmapScale;
    private static int elapsedTicks2;
    /**
     * Difference between live units on the left half and on the right half during boss phase 3,
     * which drives tilt.
     */
    private static int balance;
    private static int tilt;
    private static int accumulator;
    private static int easingRate;
    private static int accumulatorTicks;
    public static int bonusCount;
    public static Sprite[] bonusSprites;
    private static int tiltRate;
    private static int tiltThreshold;
    /**
     * Scripted command in progress, or -1 for none; lockKindB also uses -1 for none, and its value
     * 7 stops normal shots.
     */
    public static int actionType = -1;
    public static int lockKindB = -1;
    private static int commandTimer;
    private static int commandParam;
    /**
     * Command deadline measured on commandTimer, or -1 when the command has no deadline.
     */
    private static int commandDelay;
    public static int lastAimTime;
    private static int bestCombo;
    /**
     * Five pending-effect slots of 5 ints; a slot whose first int is 0x80000000 is empty and is
     * skipped.
     */
    private static int[] pixelBuffer = new int[25];
    public static boolean autoRelease = false;

    /**
     * Advances the whole game by delta milliseconds and returns the result code in objects[2][0];
     * that value becomes 2 only when the player confirms past the results screen.
     */
    public static final int updateFrame(Object[] objects, int delta) {
        // In state 5 with soundEnabled, only the confirm bit is handled and the rest of the frame
        // is skipped, so no timers move.
        if (soundEnabled && gameState == 5) {
            if ((inputFlags & 16) != 0) {
                setGameState(3);
                soundEnabled = false;
                Device.sendCommand(65546, -1);
            }
            return ((int[]) objects[2])[0];
        }
        // Clamps the step to 1..300 ms, so a 1000 ms stall advances like 300 ms and a zero step
        // still moves every timer.
        delta = Math.max(1, Math.min(300, delta));
        if ((cameraX -= delta) < 0) {
            cameraX = 0;
        }
        camera.tick(delta);
        frameTicks += delta;
        // pending effects: 5 ints per slot (marker, type, delay, x, y)
        for (int slot = 0; slot < 25; slot += 5) {
            // An empty slot is skipped; a filled slot first counts down its delay, then fires on a
            // later frame once the delay is 0 or below.
            if (pixelBuffer[slot] != 0x80000000) {
                if (pixelBuffer[slot + 2] > 0) {
                    pixelBuffer[slot + 2] -= delta;
                } else {
                    int type = pixelBuffer[slot + 1];
                    // Only types above 1 draw an effect, and its position is clamped 15 px inside
                    // the view: with viewX 0 and screenWidth 240, an x of 300 becomes 225.
                    if (type > 1) {
                        int screenX = pixelBuffer[slot + 3];
                        int screenY = pixelBuffer[slot + 4];
                        int minX = Renderer.viewX + 15;
                        int minY = Renderer.viewY + 15;
                        int maxX = Renderer.viewX + screenWidth - 15;
                        int maxY = Renderer.viewY + screenHeight - 15;
                        screenX = Math.min(Math.max(screenX, minX), maxX);
                        screenY = Math.min(Math.max(screenY, minY), maxY);
                        camera.playEffect(1 | type << 8, screenX, screenY, 1, 1, true);
                    }
                    // recordEvent runs for every expired slot, including types 0 and 1 that draw
                    // nothing.
                    recordEvent(type);
                    // The slot is marked empty again; it only gets new content from elsewhere.
                    pixelBuffer[slot] = 0x80000000;
                    pixelBuffer[slot + 1] = 0;
                    pixelBuffer[slot + 2] = getLayoutWidth();
                    pixelBuffer[slot + 3] = 0;
                    pixelBuffer[slot + 4] = 0;
                }
            }
        }
        launchTimer -= delta;
        // stageTimer advances only in state 1, so the 2500 ms gates below measure time spent in
        // that state.
        if (gameState == 1) {
            stageTimer += delta;
        }
        if ((inputFlags & 16) != 0) {
            // Confirm after 2500 ms in state 1 restarts the stage in place; a tutorial also gets
            // resetGame.
            if (gameState == 1 && stageTimer >= 2500) {
                resetCamera();
                Device.sendCommand(65546, -1);
                clearEvents();
                fillObjects(objects);
                if (isTutorial) {
                    resetGame();
                }
            } else if (gameState == 2) {
                if (!isTutorial) {
                    // The star count comes from nextRandomBits() and, like reward and combo, only
                    // replaces a lower stored value.
                    int stars = 1 + nextRandomBits() % 2;
                    if (stars > cellStates[currentWorld * 10 + currentStage][0]) {
                        cellStates[currentWorld * 10 + currentStage][0] = stars;
                    }
                    if (computeReward() > cellStates[currentWorld * 10 + currentStage][1]) {
                        cellStates[currentWorld * 10 + currentStage][1] = computeReward();
                    }
                    if (bestCombo > cellStates[currentWorld * 10 + currentStage][2]) {
                        cellStates[currentWorld * 10 + currentStage][2] = bestCombo;
                    }
                    // Best time keeps the smaller value, and the -1 marker makes the first clear
                    // always store its time.
                    if (elapsedMs < cellStates[currentWorld * 10 + currentStage][3] || cellStates[currentWorld * 10 + currentStage][3] == -1) {
                        cellStates[currentWorld * 10 + currentStage][3] = elapsedMs;
                    }
                }
                resetMenuState();
                resetCamera();
                // A world index past sceneTimer moves to mode 3 in that world; otherwise too many
                // unlocked stages send the player to stage select at maxStage - 1 (maxStage 3
                // gives stage 2, cameraOffset 131072); otherwise the last stage of the last world
                // without the bonus leads to mode 4, and any other stage to mode 1.
                if (computeIndex() > sceneTimer) {
                    cameraMode = 0;
                    gameMode = 3;
                    colorIndex = currentWorld = computeIndex();
                } else if (countUnlockedStages(currentWorld) > maxStage) {
                    cameraMode = 0;
                    currentStage = maxStage - 1;
                    cameraOffset = currentStage << 16;
                    setMode(2, false);
                } else {
                    int lastStage = Constants.levelTable[currentWorld].length - 1;
                    if (!bonusUnlocked && currentWorld == Constants.levelTable.length - 1 && currentStage == lastStage) {
                        setMode(4, false);
                    } else {
                        setMode(1, false);
                    }
                }
                ((int[]) objects[2])[0] = 2;
                return ((int[]) objects[2])[0];
            }
        }
        // While coins2 is nonzero, only addProgress runs and the state machine is frozen.
        if (coins2 != 0) {
            addProgress(delta);
            return ((int[]) objects[2])[0];
        }
        switch (gameState) {
            case 0: {
                // In difficulty 1, lastCheckpoint starts counting only after the first shot sets
                // battleMode.
                if (battleMode || difficulty != 1) {
                    lastCheckpoint += delta;
                }
                elapsedMs += delta;
                // comboCount decays toward 0; each shot sets it to 500.
                comboCount = Math.max(0, comboCount - delta);
                // Tutorial difficulty ramp: every 15 s elapsedTicks2 drops by 25 down to 10 and
                // bitmapScale by 2 down to 5, so 100 reaches its floor after four steps (75, 50,
                // 25, then 10); every 30 s errorCode goes up by one.
                if (isTutorial) {
                    frameTimer += delta;
                    retryTimer -= delta;
                    Renderer.alertTimer -= delta;
                    if (retryTimer < 0) {
                        errorCode++;
                        retryTimer = 30000;
                    }
                    if (frameTimer > 15000) {
                        elapsedTicks2 -= 25;
                        elapsedTicks2 = Math.max(elapsedTicks2, 10);
                        bitmapScale -= 2;
                        bitmapScale = Math.max(bitmapScale, 5);
                        recalcTiming();
                        Renderer.alertTimer = 2000;
                        frameTimer = 0;
                    }
                }
                // Each hint shows at most once, with key flags 2, 1 and 32 recording that it was
                // shown; firing before 5 s sets flag 1 without showing its message.
                if (!autoRelease) {
                    if (!hasFlag(2) && alarmTriggered) {
                        showMessage(Device.getString(79));
                        addKeyFlag(2);
                    }
                    if (!hasFlag(1)) {
                        if (attackMode) {
                            addKeyFlag(1);
                        } else if ((hintTimer += delta) > 5000) {
                            showMessage(Device.getString(78));
                            addKeyFlag(1);
                        }
                    }
                    if (!hasFlag(32) && autoFire && !gameOver && inGameState() && (hintTimer += delta) > 15000) {
                        showMessage(Device.getString(83));
                        addKeyFlag(32);
                    }
                }
                updateMessage(delta);
                // Self-play: it aims at the first type-12 unit, or else at the first live unit of
                // currentType not in state 2, and sets the confirm bit, which the firing code
                // later in this same frame consumes.
                if (autoRelease && canContinue()) {
                    // aim at a type-12 unit first, else at a free unit of the current type
                    Sprite target = null;
                    for (int index = 0; index < GameWorld.unitCount; index++) {
                        if (GameWorld.units[index].type == 12) {
                            target = GameWorld.units[index];
                            break;
                        }
                    }
                    if (target != null) {
                        cameraPos = findNearestAngle(target.x >> 16, target.y >> 16);
                        inputFlags |= 16;
                    } else {
                        for (int index = 0; index < GameWorld.unitCount; index++) {
                            if (GameWorld.units[index].isAlive() && !GameWorld.units[index].hasState(2) && GameWorld.units[index].type == currentType) {
                                target = GameWorld.units[index];
                                break;
                            }
                        }
                        if (target != null) {
                            cameraPos = findNearestAngle(target.x >> 16, target.y >> 16);
                            inputFlags |= 16;
                        }
                    }
                }
                // Per-command work runs each frame; commandTimer only moves while a deadline is
                // set and is compared against commandDelay.
                if (actionType != -1) {
                    switch (actionType) {
                        case 2:
                            // Action 2 re-aims at most once per 300 ms of command time.
                            if (commandDelay != -1 && commandTimer - 300 > lastAimTime) {
                                aimAtTarget();
                                lastAimTime = commandTimer;
                            }
                            break;
                        case 6:
                            // Action 6 acts 800 ms into the command and only once, because
                            // bonusStage turns 1: it saves the player's position and gives the
                            // player a new type.
                            if (bonusStage == 0 && commandTimer >= 800) {
                                bonusStage = 1;
                                originX = player.x;
                                originY = player.y;
                                player.type = (byte) pickUnitType(-1);
                                player.setState(1, false);
                                camera.clearEffects();
                                camera.clearEffects();
                            }
                            break;
                        case 7:
                            // Action 7 checks each of the six spots in turn; the first live unit
                            // within twice its radius of a spot is stopped and advances time, and
                            // the first hit also pulls a deadline that is more than 800 ms away in
                            // to 800 ms from now.
                            layoutHud();
                            for (int spot = 0; spot < 6; spot++) {
                                // The spot coordinates are pixels and are shifted into the 16.16
                                // form of unit.x before the distance test.
                                int spotX = countTable[spot << 1] << 16;
                                int spotY = countTable[(spot << 1) + 1] << 16;
                                for (int index = 0; index < GameWorld.unitCount; index++) {
                                    Sprite unit = GameWorld.units[index];
                                    int dx = unit.x - spotX >> 16;
                                    int dy = unit.y - spotY >> 16;
                                    int reach = unit.radius << 1;
                                    if (unit.isAlive() && approxDistance(dx, dy) < reach) {
                                        if (commandTimer < commandDelay - 800) {
                                            commandDelay = commandTimer + 800;
                                            commandParam = computeHudScale() + 68;
                                        }
                                        stopUnit(unit);
                                        camera.flushEffects();
                                        advanceTime(1);
                                        break;
                                    }
                                }
                            }
                            camera.flushEffects();
                            break;
                        default:
                            break;
                    }
                    // When the deadline passes, each action gets its closing effect and
                    // resetCommand ends the command.
                    if (commandDelay != -1 && (commandTimer += delta) > commandDelay) {
                        if (actionType == 3) {
                            camera.playEffectAt(1, player.x, player.y, player.type, 0, 0);
                        } else if (actionType == 7) {
                            camera.clearEffects();
                        } else if (actionType == 6) {
                            // Action 6 ends with three blasts at getScreenX/Y(0..2); each turns
                            // live units within 102 px that are not already the blast's type into
                            // that type.
                            int firstType = pickUnitType(-1);
                            int secondType = pickUnitType(-1);
                            int thirdType = pickUnitType(-1);
                            for (int blast = 0; blast < 3; blast++) {
                                int centerX = getScreenX(blast);
                                int centerY = getScreenY(blast);
                                int newType = blast == 0 ? firstType : blast == 1 ? secondType : thirdType;
                                for (int index = 0; index < GameWorld.unitCount; index++) {
                                    Sprite unit = GameWorld.units[index];
                                    int dx = unit.x - centerX >> 16;
                                    int dy = unit.y - centerY >> 16;
                                    if (unit.isAlive() && approxDistance(dx, dy) < 102 && unit.type != newType) {
                                        // The negative timer delays the change in proportion to
                                        // distance: at 80 px it is -(80 / 8) << 1 = -20, so nearer
                                        // units turn first.
                                        unit.timer = -approxDistance(dx, dy) / 8 << 1;
                                        unit.state = 4;
                                        unit.nextType = (byte) newType;
                                        camera.playEffectAt(0, unit.x, unit.y, newType, 0, 0);
                                    }
                                }
                            }
                            bonusStage = 0;
                        }
                        // Actions 2 and 7 leave the player's state as it is.
                        if (actionType != 2 && actionType != 7) {
                            player.setState(1, false);
                        }
                        resetCommand();
                    }
                }
                // moving paths: 21 ints each (easing, pause, speed, waypoints from index 3, timer, duration, waypoint, x, y)
                if (bulletCount != 0) {
                    for (int path = 0; path < bulletCount; path++) {
                        int base = path * 21;
                        // A negative timer is a pause; when it ends, the path steps to the next
                        // waypoint, and a (0,0) pair ends the list and wraps back to the first
                        // waypoint.
                        if (anchorTable[base + 15] < 0) {
                            anchorTable[base + 15] += delta;
                            if (anchorTable[base + 15] >= 0) {
                                anchorTable[base + 17]++;
                                int offset = anchorTable[base + 17] << 1;
                                if (anchorTable[base + 3 + offset] == 0 && anchorTable[base + 4 + offset] == 0) {
                                    anchorTable[base + 17] = 0;
                                    offset = 0;
                                }
                                int fromX = anchorTable[base + 3 + offset];
                                int fromY = anchorTable[base + 4 + offset];
                                int toX = anchorTable[base + 3 + offset + 2];
                                int toY = anchorTable[base + 4 + offset + 2];
                                if (toX == 0 && toY == 0) {
                                    toX = anchorTable[base + 3];
                                    toY = anchorTable[base + 4];
                                }
                                int distance = approxDistance(toX - fromX, toY - fromY);
                                anchorTable[base + 15] = 0;
                                // The segment duration in ms is distance * 1000 / (speed *
                                // speedScale >> 2): distance 100 with speed 4 and speedScale 100
                                // gives 100 * 1000 / 100 = 1000 ms.
                                anchorTable[base + 16] = distance * 1000 / (anchorTable[base + 2] * Constants.speedScale >> 2);
                            }
                        } else {
                            anchorTable[base + 15] += delta;
                            // Past the duration, the timer is set to minus the pause length, which
                            // starts the pause branch on the next frame.
                            if (anchorTable[base + 15] > anchorTable[base + 16]) {
                                anchorTable[base + 15] = -anchorTable[base + 1];
                            } else {
                                int easing = anchorTable[base] << 1;
                                int offset = anchorTable[base + 17] << 1;
                                int fromX = anchorTable[base + 3 + offset];
                                int fromY = anchorTable[base + 4 + offset];
                                int toX = anchorTable[base + 3 + offset + 2];
                                int toY = anchorTable[base + 4 + offset + 2];
                                if (toX == 0 && toY == 0) {
                                    toX = anchorTable[base + 3];
                                    toY = anchorTable[base + 4];
                                }
                                int spanX = toX - fromX;
                                int spanY = toY - fromY;
                                int duration = anchorTable[base + 16];
                                // A zero-length segment has duration 0, so it is raised to 1
                                // before the division.
                                if (duration == 0) {
                                    duration = 1;
                                }
                                int moveX;
                                int moveY;
                                if (easing == 0) {
                                    moveX = spanX * anchorTable[base + 15] / duration;
                                    moveY = spanY * anchorTable[base + 15] / duration;
                                } else {
                                    // With easing, the angle runs from 0 to about 127, a quarter
                                    // of the 512-unit turn, and sineLookup's result is scaled back
                                    // down by 12 bits, giving a curved rather than straight
                                    // interpolation.
                                    int angle = (anchorTable[base + 15] * 511 >> 2) / duration;
                                    moveX = spanX * sineLookup(angle) >> 12;
                                    moveY = spanY * sineLookup(angle) >> 12;
                                }
                                // Slots 18 and 19 hold the path's current position for other code
                                // to read.
                                anchorTable[base + 18] = fromX + moveX;
                                anchorTable[base + 19] = fromY + moveY;
                            }
                        }
                    }
                }
                if (cooldownTimer > 0) {
                    cooldownTimer -= delta;
                }
                boolean freeLook = difficulty != 2;
                // While a shot is in flight outside difficulty 2, the camera leads the player
                // sprite by a quarter of the screen in its direction of motion: moving right with
                // screenWidth 240 puts the target 60 px ahead.
                if (!canContinue() && freeLook) {
                    int playerX = player.x >> 16;
                    int playerY = player.y >> 16;
                    int dirX = player.x - player.prevX;
                    int dirY = player.y - player.prevY;
                    int length = approxDistance(dirX, dirY);
                    // A still sprite has length 0; forcing 1 avoids dividing by zero and yields no
                    // lead.
                    if (length == 0) {
                        length = 1;
                    }
                    int leadX = dirX * (screenWidth >> 2) / length;
                    int leadY = dirY * (screenHeight >> 2) / length;
                    camera.setSpeed(200);
                    camera.lookAt(playerX + leadX, playerY + leadY);
                } else {
                    updateCamera();
                }
                advance(delta);
                // Boss phase 3 tilts toward the heavier side; the static Sprite.overlaps tests the
                // bounds that the preceding updateBounds call just set.
                if (bossPhase == 3) {
                    // tilt towards the side holding more units
                    int halfWidth = fieldWidth >> 1;
                    int height = fieldHeight;
                    balance = 0;
                    int unitCount = GameWorld.unitCount;
                    Sprite[] units = GameWorld.units;
                    for (int index = 0; index < unitCount; index++) {
                        Sprite unit = units[index];
                        if (unit.isAlive()) {
                            unit.updateBounds();
                            if (Sprite.overlaps(0, 0, halfWidth, height)) {
                                balance++;
                            } else {
                                balance--;
                            }
                        }
                    }
                    // Past the threshold, tilt moves at the full rate; inside it, at half the
                    // rate; at an exact balance of 0 it holds, and it is clamped to ±1638400 in
                    // both directions.
                    if (balance > tiltThreshold) {
                        tilt -= tiltRate * delta;
                    } else if (balance < -tiltThreshold) {
                        tilt += tiltRate * delta;
                    } else if (balance < 0) {
                        tilt += tiltRate * delta >> 1;
                    } else if (balance > 0) {
                        tilt -= tiltRate * delta >> 1;
                    }
                    if (tilt < -1638400) {
                        tilt = -1638400;
                    } else if (tilt > 1638400) {
                        tilt = 1638400;
                    }
                }
                tickEntities(delta);
                for (int slot = 0; slot < 210; slot += 7) {
                    if (effectTimers[slot] != 0) {
                        // A slot is cleared on the frame after its countdown drops below zero, not
                        // on the frame it reaches zero.
                        if (effectTimers[slot + 5] < 0) {
                            effectTimers[slot] = 0;
                        }
                        effectTimers[slot + 5] -= delta;
                    }
                }
                // Type counts, activeCount and the alarm are rebuilt from zero, so they describe
                // only this frame.
                for (int kind = 0; kind < 13; kind++) {
                    eventCounters[kind] = 0;
                }
                activeCount = 0;
                alarmTriggered = false;
                int unitCount = GameWorld.unitCount;
                Sprite[] units = GameWorld.units;
                for (int index = 0; index < unitCount; index++) {
                    Sprite unit = units[index];
                    byte type = unit.type;
                    // Outside bonus stages every unit is counted, dead ones too; in bonus stages,
                    // only childless units count, and only in boss phase 12 with ammo 2.
                    if (!isBonusStage() || bossPhase == 12 && ammo == 2 && unit.childCount == 0) {
                        eventCounters[type]++;
                    }
                    // Active units are those alive without flag 2, plus the first bonus sprite in
                    // phase 9; only active units can raise the alarm.
                    if (unit.isAlive() && (unit.flags & 2) == 0 || bossPhase == 9 && unit == bonusSprites[0]) {
                        activeCount++;
                        if (zoneWidth != 0 && zoneHeight != 0 && !unit.hasState(2)) {
                            unit.updateBounds();
                            if (Sprite.overlaps(zoneX, zoneY, zoneWidth, zoneHeight)) {
                                boolean groupHeld = false;
                                if (!zoneAlwaysAlarms) {
                                    int group = unit.group;
                                    for (int other = 0; other < GameWorld.unitCount; other++) {
                                        if (GameWorld.units[other].group == group && GameWorld.units[other].hasState(4)) {
                                            groupHeld = true;
                                            break;
                                        }
                                    }
                                }
                                if (zoneAlwaysAlarms || groupHeld) {
                                    alarmTriggered = true;
                                }
                            }
                        }
                        // Aim alarm: only difficulty 0 and 3 test it, or phase 9 for the first
                        // bonus sprite with a smaller box; a unit whose bounds meet the box around
                        // the lead point and that lies within 50 + radius px of it raises the
                        // alarm.
                        aimCheck: {
                            int margin = 50;
                            int size = 100;
                            if (bossPhase == 9) {
                                if (unit != bonusSprites[0]) {
                                    break aimCheck;
                                }
                                margin = 25;
                                size = 50;
                            } else if (difficulty != 0 && difficulty != 3) {
                                break aimCheck;
                            }
                            int aimX = computeLeadX(false, false);
                            int aimY = computeLeadY(false, false);
                            unit.updateBounds();
                            if (Sprite.overlaps(aimX - margin, aimY - margin, size, size)
                                    && approxDistance(aimX - (unit.x >> 16), aimY - (unit.y >> 16)) < 50 + unit.radius) {
                                alarmTriggered = true;
                            }
                        }
                    }
                    // Units with flag 8 spawn a unit each time their timer passes 35, and the
                    // overflow is kept.
                    if ((unit.flags & 8) != 0 && unit.timer > 35) {
                        unit.timer -= 35;
                        spawnUnit(0, unit);
                    }
                    if (units[index].hitFlags != 0) {
                        collideActor(unit);
                    }
                    // State 2 units are released when their timer runs out; state 7 recruits
                    // neighbours until its timer ends; state 8 reverts to state 4 and plays an
                    // effect every time its countdown hits 0.
                    if (units[index].state == 2 && unit.timer <= 0) {
                        releaseUnit(unit);
                    } else if (unit.state == 7) {
                        if (unit.timer <= 0) {
                            unit.setState(1, false);
                            unit.state = 3;
                        } else {
                            recruitNearby(unit);
                        }
                    } else if (units[index].state == 8) {
                        if (units[index].timer <= 0) {
                            units[index].state = 0;
                            units[index].setState(4, false);
                        }
                        if (units[index].effectCountdown <= 0) {
                            units[index].effectCountdown = 3;
                            camera.playEffect(14, units[index].x >> 16, units[index].y >> 16, 1, 1, true);
                        }
                    } else if (unit.team == 1 && (unit.flags & 2) != 0 && unit.timer > 2) {
                        unit.timer = 0;
                        camera.playEffect(2, unit.x >> 16, unit.y >> 16, 3, 1, true);
                    }
                }
                // End checks: phase 9 ends when at most one bonus target remains, difficulties 1
                // and 2 when drops are used up and the player can continue, and difficulties 0 and
                // 3 when no unit is active; in phase 12 with ammo below 2, the scene is cleared
                // instead.
                if (!isTutorial) {
                    if (bossPhase == 9) {
                        int remaining = 0;
                        for (int bonus = 0; bonus < bonusCount; bonus++) {
                            if (isTarget(bonusSprites[bonus])) {
                                remaining++;
                            }
                        }
                        if (remaining <= 1) {
                            setGameState(4);
                        }
                    }
                    if (difficulty == 1 && dropCounter <= 0 && canContinue() && !hasActiveEffects()) {
                        setGameState(4);
                    }
                    if (difficulty == 2 && dropCounter <= 0 && canContinue()) {
                        setGameState(4);
                    }
                    if (difficulty == 3 && activeCount <= 0 && itemCount > 0 && !canAct()) {
                        if (bossPhase == 12 && ammo < 2) {
                            clearScene();
                        } else {
                            setGameState(4);
                        }
                    } else if (difficulty == 0 && activeCount <= 0 && itemCount > 0 && !canAct()) {
                        if (bossPhase == 12 && ammo < 2) {
                            clearScene();
                        } else {
                            setGameState(4);
                        }
                    }
                }
                // An alarm must last 3000 ms with no active effects to switch to state 1, or act
                // at once in phase 9; a single quiet frame resets the count.
                if (alarmTriggered) {
                    if ((score += delta) >= 3000 && !hasActiveEffects() || bossPhase == 9) {
                        setGameState(1);
                    }
                } else {
                    score = 0;
                }
                accumulatorTicks += delta;
                // Fixed-step accumulator: 250 ms at frameRate2 100 adds two steps and carries 50;
                // the strict comparison means an exact 100 carries rather than steps.
                while (accumulatorTicks > frameRate2) {
                    accumulator += accumulatorStep;
                    accumulatorTicks -= frameRate2;
                }
                boolean inGame = inGameState();
                for (int spawner = 0; spawner < spawnerCount; spawner++) {
                    unitTable[spawner][4] -= delta;
                    // A spawner acts when its countdown goes below zero and then reloads it with
                    // nextDelay, so a nonpositive base delay blocks spawning but still cycles.
                    if (unitTable[spawner][4] < 0) {
                        boolean canSpawn = true;
                        if (bossPhase == 12 && anchorIndex == spawner) {
                            canSpawn = false;
                        }
                        int nextDelay = unitTable[spawner][5];
                        if (nextDelay <= 0) {
                            canSpawn = false;
                        }
                        // Only mode 3 takes the else branch, and only outside play or in phase 12;
                        // every other spawner goes here.
                        if (inGameState() && bossPhase != 12 || unitTable[spawner][14] != 3) {
                            // Mode 2 counts its group and allows at most limit + 1 members, then
                            // moves its delay from the fast value [11] toward the slow [5]: low 2,
                            // high 6, [11] 500, [5] 1500 and 4 members give 500 + 2 * 1000 / 4 =
                            // 1000 ms.
                            if (unitTable[spawner][14] == 2) {
                                int limit = unitTable[spawner][12];
                                int group = activeSprites[spawner].group;
                                int members = 0;
                                for (int index = 0; index < GameWorld.unitCount; index++) {
                                    if (GameWorld.units[index].group == group) {
                                        members++;
                                    }
                                }
                                if (limit > 0) {
                                    canSpawn = members < limit + 1;
                                }
                                int low = unitTable[spawner][10];
                                int high = unitTable[spawner][13];
                                if (low > 0 && members < low) {
                                    nextDelay = unitTable[spawner][11];
                                } else if (low > 0 && members < high) {
                                    int range = high - low;
                                    int spread = unitTable[spawner][5] - unitTable[spawner][11];
                                    nextDelay = unitTable[spawner][11] + (members - low) * spread / range;
                                }
                            }
                        } else {
                            // A moving spawner in state 4 slides between the points ([8],[9]) and
                            // ([10],[11]) by easingRate, and then limits spawning by its own
                            // childCount.
                            if (activeSprites[spawner].hasState(4) && (unitTable[spawner][8] != unitTable[spawner][10] || unitTable[spawner][9] != unitTable[spawner][11])) {
                                int spanX = unitTable[spawner][10] - unitTable[spawner][8] << 4;
                                int spanY = unitTable[spawner][11] - unitTable[spawner][9] << 4;
                                int moveX = spanX * easingRate >> 16 >> 4;
                                int moveY = spanY * easingRate >> 16 >> 4;
                                unitTable[spawner][0] = unitTable[spawner][8] + moveX;
                                unitTable[spawner][1] = unitTable[spawner][9] + moveY;
                                activeSprites[spawner].x = unitTable[spawner][0] << 16;
                                activeSprites[spawner].y = unitTable[spawner][1] << 16;
                            }
                            int limit = unitTable[spawner][12];
                            canSpawn = activeSprites[spawner].childCount < limit;
                        }
                        // All other modes scale their delay by the global activeCount, in the same
                        // way that mode 2 scales by group size.
                        if (unitTable[spawner][14] != 3 && unitTable[spawner][14] != 2) {
                            int active = activeCount;
                            int low = unitTable[spawner][10];
                            int high = unitTable[spawner][13];
                            if (low > 0 && active < low) {
                                nextDelay = unitTable[spawner][11];
                            } else if (low > 0 && active < high) {
                                int range = high - low;
                                int spread = unitTable[spawner][5] - unitTable[spawner][11];
                                nextDelay = unitTable[spawner][11] + (active - low) * spread / range;
                            }
                        }
                        // A global cap of maxActive applies in play, or 32 outside it, and
                        // canAct() must also hold.
                        if (canSpawn && (inGame && activeCount < maxActive || !inGame && activeCount < 32) && canAct()) {
                            spawnUnit(spawner, null);
                        }
                        unitTable[spawner][4] = nextDelay;
                    }
                }
                // The current type is re-picked once no unit of it is left, and the next type is
                // re-picked so that it differs from the current one.
                if (eventCounters[currentType] <= 0) {
                    currentType = pickUnitType(-1);
                }
                if (eventCounters[enemySpawnB] <= 0 || currentType == enemySpawnB) {
                    enemySpawnB = pickUnitType(currentType);
                }
                // Rotation speed ramps by 35 per ms up to ±10000 and resets to 0 on release or on
                // a reversal: a 100 ms hold gives 3500, and full speed comes after about 286 ms.
                boolean rotateLeft = (inputFlags & 1) != 0 || (inputLatch & 1) != 0;
                boolean rotateRight = (inputFlags & 2) != 0 || (inputLatch & 2) != 0;
                if (!rotateLeft && !rotateRight) {
                    eventTimer = 0;
                } else {
                    if (invertControls) {
                        rotateLeft = !rotateLeft;
                    }
                    if (rotateLeft) {
                        if (eventTimer < 0) {
                            eventTimer = 0;
                        }
                        if ((eventTimer += delta * 35) > 10000) {
                            eventTimer = 10000;
                        }
                    } else {
                        if (eventTimer > 0) {
                            eventTimer = 0;
                        }
                        if ((eventTimer -= delta * 35) < -10000) {
                            eventTimer = -10000;
                        }
                    }
                }
                int prevCameraY = cameraY;
                if (canContinue() || difficulty == 2) {
                    // At full speed with delta 16, cameraPos moves 160000, about 2.4 whole angle
                    // units per frame.
                    cameraPos -= eventTimer * delta;
                    if (!autoRelease && !keyLocked && minAngle != maxAngle) {
                        if (cameraPos < minAngle) {
                            cameraPos = minAngle;
                        }
                        if (cameraPos > maxAngle) {
                            cameraPos = maxAngle;
                        }
                    }
                }
                flashCooldown = Math.max(0, flashCooldown - delta);
                // A negative remainder falls into the else branch and gives cameraY 1.
                int deg = (cameraPos >> 16) % 512;
                if (deg >= 0 && deg <= 256) {
                    cameraY = 0;
                    if (prevCameraY != cameraY) {
                        facingFlag = 1;
                        flashCooldown = 500;
                    }
                } else {
                    cameraY = 1;
                    if (prevCameraY != cameraY) {
                        facingFlag = 0;
                        flashCooldown = 500;
                    }
                }
                // Firing is blocked by active effects, by the 1000 ms cooldown, or by difficulty 2
                // while the player is in state 2; the confirm bit is only cleared when ready, so a
                // blocked press stays latched and fires later.
                if ((inputFlags & 16) != 0) {
                    boolean commandReady = false;
                    if (difficulty == 2 && player != null && player.hasState(2)) {
                        commandReady = false;
                    } else if (hasActiveEffects()) {
                        commandReady = false;
                    } else if (cooldownTimer <= 0) {
                        commandReady = true;
                    }
                    if (commandReady) {
                        cooldownTimer = 1000;
                        battleMode = true;
                        if (actionType == 2) {
                            if (commandDelay == -1) {
                                dropCounter--;
                                aimAtTarget();
                            }
                        } else if (actionType == -1) {
                            if (lockKindB != 7) {
                                if (difficulty == 2 || difficulty == 1) {
                                    dropCounter--;
                                }
                                attackMode = true;
                                // A shot is only created while fewer than 120 units exist; it
                                // takes currentType, and the next type moves up while a new random
                                // one fills the queue.
                                if (GameWorld.unitCount < 120) {
                                    Sprite shot = GameWorld.createUnit(1, 1000);
                                    int reach = 9;
                                    if (actionType == 3) {
                                        reach = 11;
                                    }
                                    shot.setState(2, true);
                                    shot.radius = 12;
                                    shot.type = (byte) currentType;
                                    currentType = enemySpawnB;
                                    enemySpawnB = 1 + randomScaled(6);
                                    int startX = computeLeadX(false, true);
                                    int startY = computeLeadY(false, true);
                                    shot.x = startX << 16;
                                    shot.y = startY << 16;
                                    // prevX/prevY are placed reach px behind the start along the
                                    // aim direction; the lead camera above reads x - prevX as this
                                    // shot's motion.
                                    shot.prevX = startX - (sineLookup(cameraPos >> 16) * reach >> 12) << 16;
                                    shot.prevY = startY + (cosineLookup(cameraPos >> 16) * reach >> 12) << 16;
                                    player = shot;
                                    comboCount = 500;
                                    if (lockKindB != -1) {
                                        applyCommand();
                                    }
                                    launchTimer = 1200;
                                }
                                // Each shot raises the accumulator by msgCount, capped at 65536.
                                accumulator += msgCount;
                                accumulator = Math.min(65536, accumulator);
                                cameraX = 500;
                            }
                            if (lockKindB != -1) {
                                applyCommand();
                            }
                        }
                        fadeOutMessage();
                        inputFlags &= ~16;
                    }
                }
                // With skipEnabled, key bit 1024 ends the stage at once.
                if (skipEnabled && (inputFlags & 1024) != 0) {
                    setGameState(4);
                }
                // Bits 512 and 1024 swap the current and next types, outside difficulties 1 and 2;
                // both bits are cleared even when the swap is not allowed.
                if (((inputFlags & 512) != 0 || (inputFlags & 1024) != 0) && lockKindB == -1) {
                    if (difficulty != 1 && difficulty != 2 && canContinue()) {
                        addKeyFlag(512);
                        cameraX = 500;
                        int tmp = currentType;
                        currentType = enemySpawnB;
                        enemySpawnB = tmp;
                    }
                    inputFlags &= ~512;
                    inputFlags &= ~1024;
                }
                break;
            }
            case 1:
                // Intro state: after 2500 ms the game pauses until the player confirms.
                if (stageTimer >= 2500) {
                    setPausedState(true);
                }
                updateMessage(delta);
                advance(delta);
                break;
            case 2:
                activeForm.advanceTimer(delta);
                updateMessage(delta);
                break;
            case 3:
                // Transition state: play resumes once the camera has run for 3000 ms.
                camera.setSpeed(110);
                advance(delta);
                if (camera.elapsed >= 3000) {
                    setGameState(0);
                }
                break;
            case 4: {
                advance(delta);
                // The clear sequence pops team-1 units with index below 32 per second of
                // currentLevel: at 500 ms the first 16 have gone, and at 4000 ms the first 128.
                int cleared = 32 * currentLevel / 1000;
                for (int index = 0; index < GameWorld.unitCount; index++) {
                    Sprite unit = GameWorld.units[index];
                    if (index < cleared && unit.team == 1 && unit.state != 2 && unit.state != 3) {
                        unit.state = 2;
                        unit.timer = 9;
                        camera.playEffect(0, unit.x >> 16, unit.y >> 16, 5, 1, true);
                    }
                }
                currentLevel += delta;
                lastCheckpoint += delta;
                // After 4000 ms, a further sub-stage is loaded in place; otherwise the results
                // state is entered just once.
                if (currentLevel >= 4000) {
                    if (!isTutorial && currentSubStage < Constants.levelTable[currentWorld][currentStage].length - 1) {
                        // The clip position is saved before loading and restored afterwards, so
                        // the view stays put whatever loadLevel and fillObjects do to it.
                        int savedClipX = Renderer.clipX;
                        int savedClipY = Renderer.clipY;
                        currentSubStage++;
                        loadLevel(levelBytes, Constants.levelTable[currentWorld][currentStage][currentSubStage]);
                        fillObjects(objects);
                        Renderer.clipX = savedClipX;
                        Renderer.clipY = savedClipY;
                        updateCamera();
                    } else if (gameState != 2) {
                        setGameState(2);
                    }
                }
                updateMessage(delta);
                break;
            }
            default:
                break;
        }
        // Every path that does not return early returns the value already stored in objects[2].
        return ((int[]) objects[2])[0];
    }
}
