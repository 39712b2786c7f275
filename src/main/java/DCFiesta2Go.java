import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds the shared state for an abstract InputState subclass and declares no behaviour of its own,
 * so any methods must come from subclasses. A few fields belong to each instance: the buffer
 * arrays, the step and fade counters and the two screen references. Every other field is static,
 * so all instances and every class that reads the public fields share one copy, and a write
 * anywhere is seen everywhere. Fields with no initializer start at Java defaults (0, false or
 * null), so arrays and object references stay null until something assigns them.
 */
public abstract class DCFiesta2Go extends InputState
{

	private Object[] bufferA;

	private Object[] bufferB;

	/**
	 * Slot layout read by paint and the input handlers: 1 is a byte[], 7 the Screen, 14 an int[]
	 * of page and transition state, 15 a boolean[] of flags, and 16 an optional overlay Widget.
	 */
	private Object[] argBuffer2;

	private Object[] activeBuffer;

	/**
	 * When set, applyLanguage clears both buffers before reloading.
	 */
	private boolean hasBuffers;

	/**
	 * While true, paint draws only the progress bar and all input is ignored.
	 */
	private boolean finished;

	/**
	 * Progress shows as currentStep * 50 / initStepCount, so initialisation fills the first half
	 * of the bar; initStepCount must not be zero.
	 */
	private int initStepCount;

	private int currentStep;

	/**
	 * A value of -1 means no fade. Any other value is drawn as 50 + fadeProgress / 2, the second
	 * half of the bar.
	 */
	private int fadeProgress;

	/**
	 * Makes loadLevelData run at most once until applyLanguage clears it.
	 */
	private boolean dirty;

	private Object[] plainTextSet;

	private Object[] boldTextSet;

	private Object[] highlightTextSet;

	private FiestaScreen menuScreen;

	private GameScreen gameScreen;

	/**
	 * From here on every field is static. Each is created once when the class loads and outlives
	 * any instance, and any class in the program can change the public ones.
	 */
	public static boolean soundEnabled;

	private static boolean musicEnabled;

	private static boolean fireHeld;

	private static int fadeStep;

	/**
	 * Four zero-filled ints with valid indices 0 to 3. The array is allocated at class load, so
	 * unlike the uninitialised array fields it is not null from the start.
	 */
	/**
	 * Indexed by currentWorld in setMode to choose the starting currentStage for that world.
	 */
	// Selected stage of each world
	private static int[] colorTable = new int[4];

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

	/**
	 * Millisecond counter for the timed modes 2 and 3, set to 0 when they start.
	 */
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

	public static Widget[] levelButtons;

	public static int panelWidth;

	public static int coins;

	public static boolean bonusUnlocked;

	public static String[][] levelNames;

	public static ImageLoader activeSprite;

	public static ImageLoader currentFont;

	private static boolean battleMode;

	/**
	 * Drives the fade in paintScene for mode 6, and handleKeyEvent sets it to zero when entering
	 * that mode so the fade starts from its full value.
	 */
	private static int bonusTimer;

	/**
	 * Sixteen fixed entries: every second value is 0 or 1, and the others run from 12 to 20. The
	 * field is not final, so both the reference and the contents can be changed.
	 */
	// pairs of (text id, item style: 0 = argBuffer, 1 = activeObjects, else objectPool)
	private static int[] imageIdTable = {
			12, 0, 16, 0, 13, 1, 14, 1, 17, 1, 18, 1, 19, 1, 20, 1
	};

	private static int comboCount;

	private static int actionTimer;

	private static boolean bossActive2;

	private static int bestScore;

	private static int bestScore2;

	/**
	 * Holds 90 rows of four ints, addressed as world * 10 + stage. Column 0 is tested for
	 * unlocking, column 1 is read into bestScore, and column 3 starts at -1 after clearProgress.
	 */
	/**
	 * Per-stage records indexed by currentWorld * 10 + currentStage: [0] stars, [1] reward, [2]
	 * best combo, [3] best time, where -1 in [3] means no time has been stored yet.
	 */
	/**
	 * One row per stage, indexed world * 10 + stage. Column 0 being zero picks the plain label in
	 * initLevelButtons; otherwise column 1 is shown as the best value.
	 */
	/**
	 * Per-stage records at world * 10 + stage, so a world holds at most 10 stages; [0] gets 1 or 2
	 * at random when a stage is revealed and [1] is the value getLevelState compares against
	 * thresholds.
	 */
	public static int[][] cellStates;

	/**
	 * Nonzero while a form is open; both form builders return early then, and update passes the
	 * frame to addProgress.
	 */
	public static int coins2;

	public static Widget activeForm;

	public static int centerX;

	public static int centerY;

	public static int dropCounter;

	public static String[] menuLabels;

	public static String currentText;

	private static int activeCount;

	public static String[] labelNames;

	/**
	 * Ten rows of two bytes each, with every value between 10 and 90. That is inside the byte
	 * range of -128 to 127, so the literals need no cast.
	 */
	private static byte[][] positionPairs = {
			{50, 56}, {30, 25}, {84, 49}, {10, 80}, {48, 90}, {80, 40}, {90, 85}, {30, 30},
			{70, 25}, {55, 35}
	};

	private static int stageTimer;

	public static int difficulty;

	private static int itemCount;

	private static int itemTimer;

	private static int cursorRow;

	private static int cursorCol;

	private static boolean hudVisible;

	public static boolean alarmTriggered;

	private static byte[] levelBytes;

	public static int cameraOriginX;

	public static int cameraOriginY;

	/**
	 * minAngle and maxAngle bound cameraPos while the player rotates; if they are equal, no bound
	 * applies.
	 */
	private static int minAngle;

	private static int maxAngle;

	private static int bannerTimer;

	public static Sprite player;

	public static int viewWidth;

	public static int viewHeight;

	private static int shotCount;

	private static int shotTimer;

	private static int shotPower;

	private static Object[] objectPool;

	public static Object[] activeObjects;

	public static Object[] argBuffer;

	/**
	 * Zero-filled with 13 slots, indices 0 to 12. countTable below has one fewer slot, so index 12
	 * is valid here but throws ArrayIndexOutOfBoundsException there.
	 */
	/**
	 * Thirteen counters, all set back to zero each time fillObjects loads a level.
	 */
	/**
	 * Count of units per type, indexed by Sprite.type, rebuilt from zero on every gameplay frame.
	 */
	/**
	 * Per-type counters. The shown loops read only indices 1 to 6, and use them to pick the most
	 * common or first remaining types.
	 */
	private static int[] eventCounters = new int[13];

	/**
	 * Six x,y pixel pairs, read as target spots by scripted action 7.
	 */
	public static int[] countTable = new int[12];

	public static int screenWidth;

	public static int screenHeight;

	public static int coinCount;

	private static int dropTimer;

	private static int eventCount;

	private static int hitTimer;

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
	 * One row per building. Columns 0 to 3 hold a hit rectangle (x, y, width, height), and column
	 * 14 holds a kind, where 2 and 3 are treated apart from the rest.
	 */
	/**
	 * One row per spawner: [4] countdown, [5] slow delay, [8]-[11] path ends or low-count delay
	 * values, [12] member limit, [13] high threshold, [14] mode.
	 */
	/**
	 * One row per area record of types 2 to 5, indexed by buildingCount: columns 0 to 3 hold
	 * position and size, 4 and 5 the same 16-bit value, 6 zero, 14 a code (1, 3 or 2 for types 3,
	 * 4, 5), 15 a raw byte, and the other columns depend on the type.
	 */
	private static int[][] unitTable;

	/**
	 * Per area row, the list of entry bytes read from its record; type 3 records always get
	 * exactly one entry.
	 */
	private static int[][] collisionMatrix;

	/**
	 * Phase 10 reads index n and n + 10 for each building, so the array needs at least
	 * buildingCount + 10 entries.
	 */
	/**
	 * Marker sprite per area row, set only for records of type 4 and 5, whose flag byte is applied
	 * to it.
	 */
	private static Sprite[] activeSprites;

	private static int[] layerOrder;

	private static int buildingCount;

	private static int originX;

	private static int originY;

	public static int bonusStage;

	public static int currentWorld;

	/**
	 * Starts at -1 rather than the default 0, so a value that has never been assigned can be told
	 * apart from 0.
	 */
	public static int lastKey = -1;

	public static int currentStage = 0;

	/**
	 * Stage held before the last left or right move; a jump of more than one stage from it, as on
	 * a wrap, makes the camera slide at 600 instead of 150 per ms.
	 */
	private static int fadeTimer = 0;

	/**
	 * Stage strip position in 16.16 fixed point, stage n resting at n << 16.
	 */
	public static int cameraOffset;

	public static int currentSubStage = 0;

	public static boolean bossActive;

	public static boolean bossDefeated;

	public static int maxStage;

	private static int sceneTimer;

	/**
	 * Indexed by an angle masked to 0..511, so a full turn spans 512 entries and a quarter turn is
	 * 128.
	 */
	private static int[] sineTable;

	public static int gameMode;

	/**
	 * Thirty slots of 7 ints each; a nonzero first int marks a slot as live, and [5] is its
	 * countdown.
	 */
	public static int[] effectTimers;

	public static int gameState;

	private static int frameTicks;

	public static int rewardType;

	/**
	 * Milliseconds not yet simulated; after advance returns it holds 0 to 33.
	 */
	private static int rewardDelay;

	/**
	 * Nine entries that reorder 21 to 29. dirYTable also has nine entries, reordering 30 to 38, so
	 * an index valid for one table is valid for the other.
	 */
	private static int[] dirXTable = {
			21, 23, 22, 24, 27, 29, 25, 26, 28
	};

	private static int[] dirYTable = {
			30, 32, 31, 33, 35, 37, 38, 34, 36
	};

	private static long randomSeed2;

	/**
	 * The long millisecond clock is cast to int, which keeps only its low 32 bits. The starting
	 * value therefore differs between runs and can be negative, and it is set once, when the class
	 * first loads.
	 */
	/**
	 * Seeded from the clock when the class loads, so randomScaled sequences differ between runs.
	 */
	private static int randomSeed = (int) System.currentTimeMillis();

	public static Renderer camera;

	public static int inputFlags;

	private static int inputLatch;

	private static boolean invertControls;

	public static boolean isTutorial;

	private static int frameTimer;

	private static int retryTimer;

	private static int errorCode;

	private static int saveSlot;

	private static int saveTimer;

	public static int menuCursor;

	public static int menuPage;

	public static int actorCount;

	public static Sprite[] actors;

	private static int bulletCount;

	/**
	 * Moving paths, 21 ints per path, bulletCount of them; the layout is given where the paths are
	 * advanced.
	 */
	/**
	 * Twenty-one ints per path from type 23 records: 20 a raw byte, 0 to 2 timing values, 3 to 12
	 * up to five scaled x,y points, 17 set to -1, and 18 and 19 starting at the first point.
	 */
	/**
	 * Flat records of 21 ints each, bulletCount of them; collideActor matches slot 20 against a
	 * sprite's anchorId.
	 */
	private static int[] anchorTable;

	public static Sprite focusSprite;

	private static int lastPointerX;

	private static int lastPointerY;

	private static int jitterX;

	private static int jitterY;

	private static byte flipMode;

	public static byte abilityState;

	public static int animFrame;

	private static int animTimer;

	public static byte ammo;

	public static int trailCount;

	public static int elapsedTicks;

	private static int trailY;

	private static int bombCount;

	private static int bombTimer;

	private static int bombRadius;

	public static byte speedLevel;

	public static boolean autoFire;

	private static int maxActive;

	/**
	 * Message displayed at the center of the screen after exiting a level
	 */
	public static byte displayMode;

	public static int coinTotal;

	private static int coinTimer;

	private static int gemCount;

	private static int gemTimer;

	private static int keyCount;

	private static int keyTimer;

	private static int deltaX;

	private static int deltaY;

	private static int flagsSet;

	private static int flags;

	public static byte statusCode;

	private static int exitTimer;

	private static boolean exitOpen;

	public static int hintCount;

	public static String dialogText;

	public static int stepCount;

	public static int dialogY;

	private static int helpFlags;

	public static int bossPhase;

	/**
	 * Starts at 100, while most counters here begin at 0.
	 */
	/**
	 * Period in milliseconds of the fixed-step accumulator in the gameplay state.
	 */
	private static int frameRate2 = 100;

	private static int accumulatorStep;

	private static int msgCount;

	private static int baseCost;

	private static int bitmapScale;

	private static int msgDelay;

	private static int elapsedTicks2;

	private static int enemyBalance;

	private static int bias;

	private static int horizonTop;

	private static int effectCount;

	/**
	 * Four ints declared together, all starting at 0.
	 */
	private static int anchorX0, anchorY0, anchorX1, anchorY1;

	/**
	 * Target that easingRate is moved toward, at most 300 per step.
	 */
	/**
	 * Lowered by advanceTime by cost times count and clamped so it never goes below zero.
	 */
	private static int accumulator;

	/**
	 * A 16.16 fraction: multiplying by it and shifting right by 16 scales an offset, so 65536
	 * means the full offset and 0 means none.
	 */
	private static int easingRate;

	private static int effectAlpha;

	private static int effectLevel;

	public static int bonusCount;

	public static Sprite[] bonusSprites;

	private static int[] bonusTypes;

	private static int bonusTimer2;

	private static int bonusX;

	private static int baseY;

	private static int bonusFlags;

	/**
	 * 32 zero bytes. Each element holds -128 to 127, so a larger value stored with a cast wraps
	 * around.
	 */
	/**
	 * A scripted value sequence read by computeBaseY. A -1 entry marks the end, and a -1 must
	 * appear before index 32, otherwise the cursor runs past the array.
	 */
	/**
	 * Holds the key bytes from the type 0 record; pendingAction ends up holding how many of them
	 * are valid.
	 */
	private static byte[] keyBuffer = new byte[32];

	private static byte pendingAction;

	private static byte keyMask;

	/**
	 * This field and lockKindB both start at -1 instead of 0, as lastKey does.
	 */
	/**
	 * -1 means no command is active; applyCommand copies lockKindB here.
	 */
	/**
	 * Scripted command in progress, or -1 for none; lockKindB also uses -1 for none, and its value
	 * 7 stops normal shots.
	 */
	/**
	 * Selects which special rule resolveCollision applies to a hit. Values 0, 1, 3, 5, 6 and 8 are
	 * handled, and -1 matches none of them.
	 */
	public static int actionType = -1;

	/**
	 * The pending command kind, or -1 when nothing is queued.
	 */
	public static  int lockKindB = -1;

	private static int commandTimer;

	public static int slotCount;

	private static int commandParam;

	/**
	 * Command deadline measured on commandTimer, or -1 when the command has no deadline.
	 */
	private static int commandDelay;

	public static int frameCount;

	public static int frameRate;

	private static int frameTimer2;

	private static int bestCombo;

	/**
	 * 25 zero-filled ints, indices 0 to 24, allocated once at class load.
	 */
	// five-int entries: id, repeat count, start time, value, extra
	/**
	 * Five pending-effect slots of 5 ints; a slot whose first int is 0x80000000 is empty and is
	 * skipped.
	 */
	private static int[] pixelBuffer = new int[25];

	/**
	 * Explicitly false, which is the same as the default for a boolean field.
	 */
	public static boolean autoRelease = false;


	/*
	 * Drives a loading or menu state: while initialising, it draws a progress bar, and once a page
	 * structure is held in argBuffer2 it forwards painting, pointer and key input to the Screen and
	 * Widget kept in that array. The static part runs a phase-based mini game. advanceTime moves the
	 * bonus sprites for bossPhase 8, 9, 10 or 12 using 16.16 fixed-point positions and easingRate.
	 * setCamera and setHudVisible keep the sprites in a line and refill empty slots. A scrolling
	 * message ticker and a queued-command mechanism (lockKindB promoted to actionType) share the same
	 * static fields.
	 */

    private static byte turnRate;

    public static int dialogWidth;

    
    /**
     * Registers every asset record of the current level. A record is 10 bytes: one byte, two
     * 4-byte big-endian ints, then one byte.
     */
    private void loadLevelData() {
        if (this.dirty) {
            return;
        }
        byte[] array;
        // Byte 0 is the record count. It is read as a signed byte, so the loop runs only for
        // values 1 to 127.
        int n = (array = Device.loadResource(262495))[0];
        int n2 = 1;
        while (n > 0) {
            final byte b = array[n2++];
            // Assembles the bytes big-endian; the bytes 00 00 01 02 give 258.
            final int n3 = (array[n2++] & 0xFF) << 24 | (array[n2++] & 0xFF) << 16 | (array[n2++] & 0xFF) << 8 | (array[n2++] & 0xFF);
            final int n4 = (array[n2++] & 0xFF) << 24 | (array[n2++] & 0xFF) << 16 | (array[n2++] & 0xFF) << 8 | (array[n2++] & 0xFF);
            final byte b2 = array[n2++];
            // An image id of -1 means the record has no image. Otherwise the image is loaded only
            // when it is not already cached.
            if (n4 != -1 && ImageLoader.getCached(n4, 0, 65536) == null) {
                Device.loadImage(n4);
            }
            Device.registerAsset(b, n3, b2);
            --n;
        }
        // Set only after every record is registered, so a second call returns at once.
        this.dirty = true;
    }

    public final void draw(final Graphics graphics) {
        if (this.finished) {
            // With currentStep 3 of initStepCount 6 the bar shows 3 * 50 / 6 = 25 percent.
            drawProgressBar(graphics, 0, 0, this.currentStep * 50 / this.initStepCount, 0);
            return;
        }
        if (this.argBuffer2 != null) {
            if (this.fadeProgress != -1) {
                // A fadeProgress of 40 draws 50 + 20 = 70 percent.
                drawProgressBar(graphics, 0, 0, 50 + this.fadeProgress / 2, 0);
                return;
            }
            final Object[] argBuffer2;
            // Flag 2 of slot 15 means a page transition is running; otherwise the current page and
            // overlay are painted.
            if (((boolean[])(argBuffer2 = this.argBuffer2)[15])[2]) {
                // Transition position as a percentage. State index 11 is subtracted from 100, and
                // index 8 over index 7 scales it, so index 7 must not be zero.
                int n = 100 - ((int[])argBuffer2[14])[11];
                // b is the byte for the page at state[0], or -1 when there is no current page; b2
                // is the byte for the target page at state[1].
                final byte b = (byte)((((int[])argBuffer2[14])[0] != -1) ? ((byte[])argBuffer2[1])[((int[])argBuffer2[14])[0]] : -1);
                final byte b2 = ((byte[])argBuffer2[1])[((int[])argBuffer2[14])[1]];
                // With state[11] = 20, state[8] = 5 and state[7] = 10: when flag 3 is set, n = 80
                // + 5 * 20 / 10 = 90; otherwise n = 5 * 80 / 10 = 40.
                if (((boolean[])argBuffer2[15])[3]) {
                    n = n + ((int[])argBuffer2[14])[8] * ((int[])argBuffer2[14])[11] / ((int[])argBuffer2[14])[7];
                }
                else {
                    n = ((int[])argBuffer2[14])[8] * n / ((int[])argBuffer2[14])[7];
                }
                ((Screen)argBuffer2[7]).paintTransition(graphics, n, ((int[])argBuffer2[14])[0], ((int[])argBuffer2[14])[1], b, b2);
            }
            else {
                ((Screen)argBuffer2[7]).paintPage(((int[])argBuffer2[14])[0], graphics);
                // The overlay is painted after the page so it appears on top.
                if ((Widget)argBuffer2[16] != null) {
                    ((Screen)argBuffer2[7]).paintOverlay(((int[])argBuffer2[14])[0], graphics, (Widget)argBuffer2[16]);
                }
            }
        }
    }

    public final void onKeyEvent(final int keyCode, final int type) {
        if (this.finished) {
            return;
        }
        if (this.argBuffer2 != null) {
            final Object[] argBuffer2;
            // Key input is dropped while a transition runs. Otherwise the overlay gets it
            // first, then the Screen gets it with the current page index.
            if (!((boolean[])(argBuffer2 = this.argBuffer2)[15])[2]) {
                if ((Widget)argBuffer2[16] != null) {
                    ((Widget)argBuffer2[16]).keyPressed(keyCode, type);
                }
                if ((Screen)argBuffer2[7] != null) {
                    ((Screen)argBuffer2[7]).onKeyInput(((int[])argBuffer2[14])[0], keyCode, type);
                }
            }
        }
    }

    public final void onPointerEvent(final int x, final int y, final int type) {
        if (this.finished) {
            return;
        }
        if (this.argBuffer2 != null) {
            final Object[] argBuffer2;
            // Same routing as onKeyEvent, with the pointer's event type passed through
            // unchanged.
            if (!((boolean[])(argBuffer2 = this.argBuffer2)[15])[2]) {
                if ((Widget)argBuffer2[16] != null) {
                    ((Widget)argBuffer2[16]).pointerEvent(x, y, type);
                }
                if ((Screen)argBuffer2[7] != null) {
                    ((Screen)argBuffer2[7]).onPointerInput(((int[])argBuffer2[14])[0], x, y, type);
                }
            }
        }
    }

    
    /**
     * Code 1 calls onHide and code 5 requestBack on the Screen. Code 4 stops and resets both buffers only
     * when both exist. Other codes do nothing.
     */
    public final void onAppEvent(final int n) {
        if (this.finished) {
            return;
        }
        if (n == 1 && this.argBuffer2 != null) {
            ((Screen)this.argBuffer2[7]).onHide();
            return;
        }
        if (n == 5 && this.argBuffer2 != null) {
            ((Screen)this.argBuffer2[7]).requestBack();
            return;
        }
        if (n == 4 && this.bufferA != null && this.bufferB != null) {
            stopAndReset(this.bufferA);
            stopAndReset(this.bufferB);
        }
    }

    
    /**
     * Any value other than 1 or 2 leaves activeBuffer unchanged.
     */
    public final void selectBuffer(final int n) {
        switch (n) {
            case 1: {
                this.activeBuffer = this.bufferA;
                return;
            }
            case 2: {
                this.activeBuffer = this.bufferB;
                break;
            }
        }
    }

    
    /**
     * dirty must be cleared after the level is selected and before loadLevelData, otherwise its
     * guard returns without loading the new level's assets.
     */
    public final void applyLanguage(final int n) {
        if (this.hasBuffers) {
            clearObjects(this.bufferA);
            clearObjects(this.bufferB);
        }
        Device.selectLanguage(n);
        this.dirty = false;
        this.loadLevelData();
    }

    
    /**
     * Only the percent argument n3 changes what is drawn. The bar is centred, 7/8 of the screen
     * wide and at least 6 pixels tall. On a 240x320 screen it is 210 wide at x 15, 16 tall at y
     * 152.
     */
    public static void drawProgressBar(final Graphics graphics, final int n, final int n2, int n3, final int n4) {
        final int width = Device.getWidth();
        final int height = Device.getHeight();
        final int n5 = width - width / 8;
        final int max = Math.max(height / 20, 6);
        final int n6 = width - n5 >> 1;
        final int n7 = height - max >> 1;
        // Converts the percent into fill pixels inside a 2-pixel border: 50 percent of a 210-wide
        // bar fills (206) * 50 / 100 = 103.
        n3 = (n5 - 4) * n3 / 100;
        Widget.fillBackground(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 16777215, 16777215, 3);
        graphics.setColor(7540514);
        // Draws an outer frame, an inner panel inset by 1 pixel and the fill inset by 2 pixels.
        // For a 16-pixel bar the inner heights are 13 and 11.
        graphics.fillRect(n6, n7, n5, max);
        graphics.setColor(16777215);
        graphics.fillRect(n6 + 1, n7 + 1, n5 - 2, max - 3);
        graphics.setColor(16529236);
        graphics.fillRect(n6 + 2, n7 + 2, n3, max - 5);
    }

    
    /**
     * Resets animFrame so the 8000 timeout in advanceTime counts from the change.
     */
    private static void setFlipMode(final byte b) {
        animFrame = 0;
        DCFiesta2Go.abilityState = b;
    }

    
    /**
     * True for phases 8, 9, 10 and 12 unless abilityState is 1. Phase 11 never counts.
     */
    public static boolean isBonusStage() {
        if ((DCFiesta2Go.bossPhase == 8 && DCFiesta2Go.abilityState != 1) || (DCFiesta2Go.bossPhase == 10 && DCFiesta2Go.abilityState != 1) || (DCFiesta2Go.bossPhase == 12 && DCFiesta2Go.abilityState != 1) || (DCFiesta2Go.bossPhase == 9 && DCFiesta2Go.abilityState != 1)) {
            return true;
        }
        return false;
    }

    
    /**
     * Does nothing outside phases 8 to 12. elapsedTicks and animFrame both grow by n, and the
     * per-phase sprite layout is then rebuilt from them.
     */
    private static void tickEntities(final int n) {
        if (!inGameState()) {
            return;
        }
        // A zero step restarts the cycle: coinTotal ends at 1, gemTimer at 0, and setCamera runs
        // with the current easingRate moving rightward.
        if (n == 0) {
            DCFiesta2Go.coinTotal = 0;
            DCFiesta2Go.gemTimer = 0;
            final int easingRate = DCFiesta2Go.easingRate;
            ++DCFiesta2Go.coinTotal;
            setCamera(easingRate, true);
        }
        elapsedTicks += n;
        animFrame += n;
        switch (bossPhase) {
            case 8: {
                switch (abilityState) {
                    case 1: {
                        // In state 1 with autoFire, once animFrame passes 8000 the state returns
                        // to 0 and animFrame restarts.
                        if (autoFire && animFrame > 8000) {
                            setFlipMode((byte)0);
                        }
                        break;
                    }
                }
                // Eases sprite 0 from its integer base toward (bombTimer, bombRadius). The
                // difference is shifted left 4 for precision, scaled by easingRate out of 65536,
                // then shifted back. Base x 40, target 100, easingRate 32768: 60 << 4 = 960, times
                // half is 480, >> 4 gives 30 pixels.
                final int n3 = bombTimer - (DCFiesta2Go.bonusSprites[0].baseX >> 16) << 4;
                final int n4 = bombRadius - (DCFiesta2Go.bonusSprites[0].baseY >> 16) << 4;
                final int n6 = n3 * DCFiesta2Go.easingRate >> 16 >> 4;
                final int n7 = n4 * DCFiesta2Go.easingRate >> 16 >> 4;
                DCFiesta2Go.bonusSprites[0].x = DCFiesta2Go.bonusSprites[0].baseX + (n6 << 16);
                DCFiesta2Go.bonusSprites[0].y = DCFiesta2Go.bonusSprites[0].baseY + (n7 << 16);
                // The wobble phase grows with elapsedTicks * speedLevel / 128. X uses a quarter of
                // it and Y an eighth, so the vertical sway runs at half the horizontal rate.
                final int n2 = elapsedTicks * speedLevel >> 7;
                final int n8 = n2 >> 2;
                final int n9 = n2 >> 3;
                // wobble around the eased position
                DCFiesta2Go.bonusSprites[0].x += sineLookup(n8) * Config.unitX >> 12 << 16;
                DCFiesta2Go.bonusSprites[0].y += cosineLookup(n9) * Config.unitY >> 12 << 16;
                // Sprite 1 follows sprite 0, placed one size lower.
                DCFiesta2Go.bonusSprites[1].setPos(DCFiesta2Go.bonusSprites[0].x >> 16, (DCFiesta2Go.bonusSprites[0].y >> 16) + DCFiesta2Go.bonusSprites[0].radius);
                // The hit box side is (size * 2 / 3) * 2, centred on the sprite; size 30 gives a
                // 40-pixel box from 20 pixels left and above.
                final int n18 = (DCFiesta2Go.bonusSprites[0].radius << 1) / 3 << 1;
                unitTable[0][0] = (DCFiesta2Go.bonusSprites[0].x >> 16) - (n18 >> 1);
                unitTable[0][1] = (DCFiesta2Go.bonusSprites[0].y >> 16) - (n18 >> 1);
                unitTable[0][2] = n18;
                unitTable[0][3] = n18;
                return;
            }
            case 9: {
                // The travel timer holds still while effects are active.
                if (!hasActiveEffects()) {
                    DCFiesta2Go.gemTimer += n;
                }
                int n4;
                // Cycle length in the same units as n: speedLevel 127 gives 5000 * 128 >> 7 =
                // 5000, and speedLevel 0 gives 9960. It is clamped to 1 so the divisions below
                // never divide by zero.
                if ((n4 = 5000 * (255 - speedLevel) >> 7) == 0) {
                    n4 = 1;
                }
                // At the end of a cycle the slots are compacted without respawning. The direction
                // flips on each cycle because coinTotal's parity is tested before it is
                // incremented, and the timer restarts.
                if (DCFiesta2Go.gemTimer > n4) {
                    if (autoFire) {
                        DCFiesta2Go.abilityState = 0;
                    }
                    setHudVisible(false);
                    setCamera(DCFiesta2Go.easingRate, DCFiesta2Go.coinTotal++ % 2 == 0);
                    DCFiesta2Go.gemTimer = 0;
                }
                // The head position is interpolated linearly from (keyCount, keyTimer) by (deltaX,
                // deltaY) times gemTimer / n4.
                final int n9 = DCFiesta2Go.keyCount + DCFiesta2Go.deltaX * DCFiesta2Go.gemTimer / n4;
                final int n6 = DCFiesta2Go.keyTimer + DCFiesta2Go.deltaY * DCFiesta2Go.gemTimer / n4;
                // Every third cycle uses the faster, smaller sine; other cycles use half the
                // frequency with double the amplitude.
                final boolean b = DCFiesta2Go.coinTotal % 3 == 0;
                int n18 = 0;
                for (int n15 = 0; n15 < DCFiesta2Go.bonusCount; ++n15) {
                    if (isBonusSpriteActive(DCFiesta2Go.bonusSprites[n15])) {
                        int n22;
                        if (b) {
                            n22 = sineLookup((n9 - n18) * Config.unitX >> 2) * Config.unitX >> 12;
                        }
                        else {
                            n22 = (sineLookup((n9 - n18) * Config.unitX >> 3) << 1) * Config.unitX >> 12;
                        }
                        DCFiesta2Go.bonusSprites[n15].setPos(n9 - n18, n6 + n22);
                    }
                    // The 31-pixel step advances even for inactive slots, so each slot keeps a
                    // fixed place in the line. Its sign follows the travel direction so the line
                    // trails behind the head.
                    if (coinTotal % 2 == 0) {
                        n18 -= 31;
                    } else {
                        n18 += 31;
                    }
                }
                break;
            }
            case 10: {
                switch (abilityState) {
                    case 1: {
                        if (autoFire && animFrame > 8000) {
                            setFlipMode((byte)0);
                        }
                        break;
                    }
                }
                final int n19 = bombTimer - (DCFiesta2Go.bonusSprites[0].baseX >> 16) << 4;
                final int n15 = bombRadius - (DCFiesta2Go.bonusSprites[0].baseY >> 16) << 4;
                final int n6 = n19 * DCFiesta2Go.easingRate >> 16 >> 4;
                final int n9 = n15 * DCFiesta2Go.easingRate >> 16 >> 4;
                DCFiesta2Go.bonusSprites[0].x = DCFiesta2Go.bonusSprites[0].baseX + (n6 << 16);
                DCFiesta2Go.bonusSprites[0].y = DCFiesta2Go.bonusSprites[0].baseY + (n9 << 16);
                final int n2 = elapsedTicks * speedLevel >> 7;
                final int n11 = n2 >> 2;
                final int n21 = n2 >> 3;
                // Unlike phase 8, X is reset to baseX plus the wobble, dropping the eased X
                // offset, while Y adds the wobble to its eased value.
                DCFiesta2Go.bonusSprites[0].x = DCFiesta2Go.bonusSprites[0].baseX + (sineLookup(n11) * Config.unitX >> 12 << 16);
                DCFiesta2Go.bonusSprites[0].y += cosineLookup(n21) * Config.unitY >> 12 << 16;
                // Spreads the buildings evenly across the sprite: size 100 with 4 buildings gives
                // a spacing of 20, at x offsets 20, 40, 60 and 80.
                final int n31 = DCFiesta2Go.bonusSprites[0].radius / (DCFiesta2Go.buildingCount + 1);
                int n32 = (DCFiesta2Go.bonusSprites[0].x >> 16) + n31;
                for (int n33 = 0; n33 < DCFiesta2Go.buildingCount; ++n33) {
                    final int n34 = (DCFiesta2Go.bonusSprites[0].y >> 16) + DCFiesta2Go.bonusSprites[0].offsetY;
                    unitTable[n33][0] = n32;
                    unitTable[n33][1] = n34;
                    DCFiesta2Go.activeSprites[n33].x = n32 << 16;
                    DCFiesta2Go.activeSprites[n33].y = n34 << 16;
                    DCFiesta2Go.activeSprites[n33].setFlag(32, false);
                    // The companion at n + 10 is pushed down so it is never above its building.
                    if (DCFiesta2Go.activeSprites[n33 + 10] != null && DCFiesta2Go.activeSprites[n33 + 10].y < DCFiesta2Go.activeSprites[n33].y) {
                        DCFiesta2Go.activeSprites[n33 + 10].y = DCFiesta2Go.activeSprites[n33].y;
                    }
                    n32 += n31;
                }
                break;
            }
            case 12: {
                trailCount += n;
                switch (abilityState) {
                    case 1: {
                        if (autoFire && animFrame > 8000) {
                            setFlipMode((byte)0);
                        }
                        break;
                    }
                }
                final int n19 = bombTimer - (DCFiesta2Go.bonusSprites[0].baseX >> 16) << 4;
                final int n15 = bombRadius - (DCFiesta2Go.bonusSprites[0].baseY >> 16) << 4;
                final int n6 = n19 * DCFiesta2Go.easingRate >> 16 >> 4;
                final int n9 = n15 * DCFiesta2Go.easingRate >> 16 >> 4;
                DCFiesta2Go.bonusSprites[0].x = DCFiesta2Go.bonusSprites[0].baseX + (n6 << 16);
                DCFiesta2Go.bonusSprites[0].y = DCFiesta2Go.bonusSprites[0].baseY + (n9 << 16);
                DCFiesta2Go.bonusSprites[1].x = DCFiesta2Go.bonusSprites[0].x;
                // Sprite 1 keeps sprite 0's x and sits turnRate * unitY / 2 pixels higher.
                DCFiesta2Go.bonusSprites[1].y = (DCFiesta2Go.bonusSprites[0].y >> 16) - (turnRate * Config.unitY >> 1) << 16;
                for (int n47 = 0; n47 < DCFiesta2Go.buildingCount; ++n47) {
                    // Rows of kind 2 or 3 keep their own rectangles; every other row receives
                    // sprite 0's centred hit box.
                    if (unitTable[n47][14] != 3 && unitTable[n47][14] != 2) {
                        final int n49 = (DCFiesta2Go.bonusSprites[0].radius << 1) / 3 << 1;
                        unitTable[n47][0] = (DCFiesta2Go.bonusSprites[0].x >> 16) - (n49 >> 1);
                        unitTable[n47][1] = (DCFiesta2Go.bonusSprites[0].y >> 16) - (n49 >> 1);
                        unitTable[n47][2] = n49;
                        unitTable[n47][3] = n49;
                    }
                }
                break;
            }
        }
    }

    public static boolean isBonusSpriteActive(final Sprite sprite) {
        // Because && binds tighter than ||, the sprite held in slot 0 always counts as active,
        // whatever its flags, size or state.
        if (sprite != null && sprite.isVisible() && !sprite.hasFlag(2) && sprite.hasFlag(1) && sprite.radius == 17 && sprite.state == 0 || DCFiesta2Go.bonusSprites[0] == sprite) {
            return true;
        }
        return false;
    }

    
    /**
     * Slot 0 is never touched. The first pass removes inactive sprites and moves each later active
     * one into the lowest inactive slot, keeping the line packed from slot 1.
     */
    private static void setHudVisible(final boolean b) {
        boolean b2 = false;
        for (int i = 1; i < DCFiesta2Go.bonusCount; ++i) {
            if (!isBonusSpriteActive(DCFiesta2Go.bonusSprites[i])) {
                b2 = true;
                DCFiesta2Go.bonusSprites[i] = null;
            }
            else if (b2) {
                // move the active sprite into the first free slot
                for (int j = 1; j < DCFiesta2Go.bonusCount; ++j) {
                    if (!isBonusSpriteActive(DCFiesta2Go.bonusSprites[j])) {
                        DCFiesta2Go.bonusSprites[j] = DCFiesta2Go.bonusSprites[i];
                        DCFiesta2Go.bonusSprites[i] = null;
                        break;
                    }
                }
            }
        }
        // Refilling stops at the first refusal from canAct, so later empty slots stay null until
        // the next call.
        if (b) {
            for (int i = 1; i < DCFiesta2Go.bonusCount; ++i) {
                if (!canAct()) {
                    return;
                }
                if (!isBonusSpriteActive(DCFiesta2Go.bonusSprites[i])) {
                    final Sprite sprite = GameWorld.spawnActor(1, 1000);
                    // Size 17 and flag 1 match the test in isBonusSpriteActive, so a new sprite
                    // can count as active.
                    sprite.radius = 17;
                    sprite.setFlag(4, true);
                    sprite.setFlag(1, true);
                    sprite.type = (byte)(1 + randomScaled(DCFiesta2Go.gemCount));
                    DCFiesta2Go.bonusSprites[i] = sprite;
                }
            }
        }
    }

    
    /**
     * Selects roles by row order: index and index2 are the first two buildings of kind 2 or 3, and
     * index3 and index4 the first two of the other kinds. Any role not found stays -1, and the
     * switch branches use these as array indices, so the rows they use must exist.
     */
    private static void clearScene() {
        int index = -1;
        int index2 = -1;
        int index3 = -1;
        int index4 = -1;
        for (int i = 0; i < DCFiesta2Go.buildingCount; ++i) {
            if (unitTable[i][14] == 3 || unitTable[i][14] == 2) {
                if (index == -1) {
                    index = i;
                }
                else if (index2 == -1) {
                    index2 = i;
                }
            }
            else if (index3 == -1) {
                index3 = i;
            }
            else if (index4 == -1) {
                index4 = i;
            }
        }
        // ammo is incremented before the switch, so case 0 runs only when it was -1 on entry.
        // Values of 3 and up only reset the trail, clear flag 1 on variant-12 objects, and restart
        // the cycle.
        ++DCFiesta2Go.ammo;
        trailCount = 0;
        for (int j = 0; j < GameWorld.spriteCount; ++j) {
            if (GameWorld.sprites[j].type == 12) {
                GameWorld.sprites[j].setFlag(1, false);
            }
        }
       
        switch (DCFiesta2Go.ammo) {
            case 0: {
                DCFiesta2Go.abilityState = 1;
                refillBuilding(index);
                refillBuilding(index2);
                animTimer = index4;
                break;
            }
           
            case 1: {
                DCFiesta2Go.abilityState = 1;
                DCFiesta2Go.accumulator = 0;
                easingRate = 0;
                animTimer = index4;
                refillBuilding(index3);
                DCFiesta2Go.activeSprites[index].setFlag(32, false);
                DCFiesta2Go.activeSprites[index2].setFlag(32, false);
                // Posts event 4 at both special buildings' positions, using their 16.16
                // coordinates as stored.
                camera.spawnParticle(4, DCFiesta2Go.activeSprites[index].x, DCFiesta2Go.activeSprites[index].y, 0, 0, 0);
                camera.spawnParticle(4, DCFiesta2Go.activeSprites[index2].x, DCFiesta2Go.activeSprites[index2].y, 0, 0, 0);
                break;
            }
           
            case 2: {
                DCFiesta2Go.abilityState = 0;
                DCFiesta2Go.accumulator = 0;
                easingRate = 0;
                animTimer = index3;
                // advanceTime(0) runs here and again after the switch, so the cycle restarts twice
                // in this case.
                tickEntities(0);
                refillBuilding(index4);
                refillBuilding(index);
                refillBuilding(index2);
                camera.spawnParticle(4, DCFiesta2Go.activeSprites[index].x, DCFiesta2Go.activeSprites[index].y, 0, 0, 0);
                camera.spawnParticle(4, DCFiesta2Go.activeSprites[index2].x, DCFiesta2Go.activeSprites[index2].y, 0, 0, 0);
                DCFiesta2Go.activeSprites[index].setFlag(32, true);
                DCFiesta2Go.activeSprites[index2].setFlag(32, true);
                break;
            }
        }
        anchorIndex = animTimer;
        tickEntities(0);
    }

  
    /**
     * The path length covers the view, 29 pixels per active bonus sprite and 102 more; viewWidth
     * 240 with 3 active sprites gives 429.
     */
    private static void setCamera(final int n, final boolean b) {
        int n2 = 0;
        for (int i = 0; i < DCFiesta2Go.bonusCount; ++i) {
            if (isBonusSpriteActive(DCFiesta2Go.bonusSprites[i])) {
                n2 += 29;
            }
        }
        final int n3 = DCFiesta2Go.viewWidth + n2 + 68 + 34;
        // A negative rate always starts off the left edge at -68 moving right at height bombCount.
        // deltaY changes only with autoFire.
        if (n < 0) {
            DCFiesta2Go.keyCount = -68;
            DCFiesta2Go.keyTimer = DCFiesta2Go.bombCount;
            DCFiesta2Go.deltaX = n3;
            if (DCFiesta2Go.autoFire) {
                DCFiesta2Go.deltaY = 4 * Config.unitX;
            }
            return;
        }
        // Above 65536 the start side depends on b, the height is bombRadius, and the line drifts
        // upward at 2 * unitX over a cycle.
        if (n > 65536) {
            if (b) {
                DCFiesta2Go.deltaX = n3;
                DCFiesta2Go.keyCount = -68;
            }
            else {
                DCFiesta2Go.deltaX = -n3;
                DCFiesta2Go.keyCount = DCFiesta2Go.viewWidth + 68;
            }
            DCFiesta2Go.keyTimer = DCFiesta2Go.bombRadius;
            DCFiesta2Go.deltaY = -2 * Config.unitX;
            return;
        }
        // Reduces the rate to a step from 0 to 10 (n * 10 / 65536), and the start height moves by
        // tenths from bombCount toward bombRadius. n = 32768 gives step 5, halfway. The tenth is
        // truncated before it is multiplied.
        final int n5 = (n * (n3 * 10) >> 16) / n3;
        final int keyTimer = DCFiesta2Go.bombCount + (DCFiesta2Go.bombRadius - DCFiesta2Go.bombCount) / 10 * n5;
        if (b) {
            DCFiesta2Go.deltaX = n3;
            DCFiesta2Go.keyCount = -68;
        }
        else {
            DCFiesta2Go.deltaX = -n3;
            DCFiesta2Go.keyCount = DCFiesta2Go.viewWidth + 68;
        }
        DCFiesta2Go.keyTimer = keyTimer;
        DCFiesta2Go.deltaY = Config.unitX << 1;
    }

    
    /**
     * flagsSet gains n only when none of its bits were set yet. Adding 3 when flags is 1 updates
     * flags to 3 but leaves flagsSet alone.
     */
    public static final void addKeyFlag(final int n) {
        if ((DCFiesta2Go.flags & n) == 0x0) {
            DCFiesta2Go.flagsSet |= n;
        }
        DCFiesta2Go.flags |= n;
    }

    public static final boolean hasFlag(final int n) {
        return (DCFiesta2Go.flags & n) != 0x0;
    }

    
    /**
     * Modes are 0 hidden, 1 appearing, 2 shown and 3 fading. Only a visible message starts the
     * fade, and the fade timer restarts from 0.
     */
    private static void fadeOutMessage() {
        if (DCFiesta2Go.displayMode != 0 && DCFiesta2Go.displayMode != 3) {
            DCFiesta2Go.dialogY = 0;
            DCFiesta2Go.displayMode = 3;
        }
    }

    
    /**
     * A null text hides the ticker at once. Otherwise the width is measured with the font held in
     * argBuffer, and the scroll starts from offset 0 moving right.
     */
    private static void showMessage(final String dialogText) {
        DCFiesta2Go.dialogText = dialogText;
        DCFiesta2Go.dialogY = 0;
        DCFiesta2Go.hintCount = 0;
        DCFiesta2Go.exitOpen = false;
        DCFiesta2Go.exitTimer = 40;
        if (dialogText != null) {
            DCFiesta2Go.displayMode = 1;
            DCFiesta2Go.dialogWidth = Widget.stringWidth(DCFiesta2Go.argBuffer, dialogText);
        }
        else {
            DCFiesta2Go.displayMode = 0;
        }
        DCFiesta2Go.helpFlags = 0;
        hintTimer = 0;
    }

    private static void updateMessage(final int n) {
        if (DCFiesta2Go.displayMode == 0) {
            return;
        }
        // dialogY accumulates elapsed time and drives the mode changes below.
        DCFiesta2Go.dialogY += n;
        final int n2 = DCFiesta2Go.screenWidth - DCFiesta2Go.dialogWidth - 3;
        // Text at most 6 pixels wider than the screen is centred; wider text scrolls.
        if (DCFiesta2Go.dialogWidth - DCFiesta2Go.screenWidth - 3 - 3 <= 0) {
            DCFiesta2Go.hintCount = DCFiesta2Go.screenWidth - DCFiesta2Go.dialogWidth >> 1;
        }
        else {
            // scroll the text back and forth, pausing at each end
            for (DCFiesta2Go.exitTimer -= n; DCFiesta2Go.exitTimer < 0; DCFiesta2Go.exitTimer += 40) {
                if ((DCFiesta2Go.hintCount += (DCFiesta2Go.exitOpen ? -1 : 1)) > 3) {
                    DCFiesta2Go.hintCount = 3;
                    DCFiesta2Go.exitTimer += 400;
                    DCFiesta2Go.exitOpen = true;
                }
                else if (DCFiesta2Go.hintCount < n2) {
                    DCFiesta2Go.hintCount = n2;
                    DCFiesta2Go.exitTimer += 400;
                    DCFiesta2Go.exitOpen = false;
                }
            }
        }
        switch (DCFiesta2Go.displayMode) {
            case 1: {
                // Mode 1 becomes the steady mode 2 after more than 512 units.
                if (DCFiesta2Go.dialogY > 512) {
                    DCFiesta2Go.dialogY = 0;
                    DCFiesta2Go.displayMode = 2;
                    break;
                }
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                // After more than 512 units of fading, the message is cleared completely.
                if (DCFiesta2Go.dialogY > 512) {
                    DCFiesta2Go.dialogY = 0;
                    DCFiesta2Go.displayMode = 0;
                    DCFiesta2Go.dialogText = null;
                    DCFiesta2Go.dialogWidth = 0;
                    break;
                }
                break;
            }
        }
    }

    
    /**
     * Only the first unlockTable row whose column 2 equals n decides. The stage is unlocked when
     * computeIndex is past column 0, or equal to it with more unlocked stages than column 1. With
     * no matching row it stays locked.
     */
    private static boolean isUnlocked(final int n) {
        int n2 = 0;
        for (int i = 0; i < Config.unlockTable.length; ++i) {
            if (n == Config.unlockTable[i][2]) {
                n2 = i;
                if (lastUnlockedWorld() > Config.unlockTable[n2][0] || (lastUnlockedWorld() == Config.unlockTable[n2][0] && countUnlockedStages(lastUnlockedWorld()) > Config.unlockTable[n2][1])) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static final boolean inGameState() {
        if (DCFiesta2Go.bossPhase >= 8 && DCFiesta2Go.bossPhase <= 12) {
            return true;
        }
        return false;
    }

    
    /**
     * Interpolates from horizonTop toward effectCount by easingRate out of 65536; 100 and 40 at
     * half rate give 100 - 30 = 70.
     */
    private static int computeBaseX() {
        return DCFiesta2Go.horizonTop - ((DCFiesta2Go.horizonTop - DCFiesta2Go.effectCount) * DCFiesta2Go.easingRate >> 16);
    }

    
    /**
     * The cursor advances before reading, so the first call reads index 1 and index 0 is read only
     * after a wrap. It returns 0 when the wrapped entry is itself -1.
     */
    private static int computeBaseY() {
        int n = 0;
        DCFiesta2Go.keyMask++;
        if (DCFiesta2Go.keyBuffer[DCFiesta2Go.keyMask] == -1) {
            DCFiesta2Go.keyMask = 0;
        }
        if (DCFiesta2Go.keyBuffer[DCFiesta2Go.keyMask] != -1) {
            n = DCFiesta2Go.keyBuffer[DCFiesta2Go.keyMask];
        }
        return n;
    }

    
    /**
     * Posts event 2 with n and queues n as the pending command.
     */
    private static void applyDamage(final int n) {
        camera.spawnParticle(2, 0, 0, n, 0, 0);
        DCFiesta2Go.lockKindB = n;
        if (n == 2) {
            // A kind-2 command replaces any active one and is applied immediately. With difficulty
            // 1, resetCommand re-enters this method with the next scripted value, which may
            // replace or consume lockKindB before applyCommand reads it.
            if (DCFiesta2Go.actionType != -1) {
                resetCommand();
            }
            applyCommand();
        }
        else if (n == 1) {
            DCFiesta2Go.frameRate = pickUnitType(-1);
        }
        else if (n == 4) {
            DCFiesta2Go.frameRate = pickUnitType(-1);
            // A kind-4 request is dropped while any world object already carries flag 64.
            for (int i = 0; i < GameWorld.spriteCount; ++i) {
                if (GameWorld.sprites[i].hasFlag(64)) {
                    DCFiesta2Go.lockKindB = -1;
                    return;
                }
            }
        }
    }

    
    /**
     * Moves the pending kind into actionType, clears the queue and restarts commandTimer with a
     * default delay of 3000; kinds not listed keep that default.
     */
    private static void applyCommand() {
        if (DCFiesta2Go.lockKindB == -1) {
            return;
        }
        DCFiesta2Go.actionType = DCFiesta2Go.lockKindB;
        DCFiesta2Go.lockKindB = -1;
        DCFiesta2Go.commandTimer = 0;
        DCFiesta2Go.commandDelay = 3000;
        switch (DCFiesta2Go.actionType) {
            case 2: {
                // A delay of -1 leaves this command without a timeout.
                DCFiesta2Go.commandDelay = -1;
                DCFiesta2Go.frameCount = 0;
                lastAimTime = 0;
                DCFiesta2Go.player = null;
                return;
            }
            case 3: {
                DCFiesta2Go.commandDelay = 1950;
                // Needs player to be set; the same holds for kinds 4 and 1.
                DCFiesta2Go.player.radius = 17;
                return;
            }
            case 4: {
                // Kind 4 acts once: it marks the player and sets its variant, then clears
                // actionType so nothing stays active.
                DCFiesta2Go.player.setFlag(64, true);
                DCFiesta2Go.frameCount = DCFiesta2Go.frameRate;
                DCFiesta2Go.player.type = (byte)DCFiesta2Go.frameCount;
                DCFiesta2Go.actionType = -1;
                break;
            }
            case 8: {
                DCFiesta2Go.commandDelay = 3000;
                return;
            }
           
            case 1: {
                DCFiesta2Go.commandDelay = 3000;
                DCFiesta2Go.frameCount = DCFiesta2Go.frameRate;
                DCFiesta2Go.player.type = (byte)DCFiesta2Go.frameCount;
                return;
            }

            case 7: {
                DCFiesta2Go.commandDelay = 3000;
                DCFiesta2Go.player = null;
                // frameCount takes the integer part of the 16.16 cameraPos.
                DCFiesta2Go.frameCount = DCFiesta2Go.cameraPos >> 16;
                DCFiesta2Go.commandParam = 320;
                updateMarkerPoints();
                return;
            }
            case 6: {
                DCFiesta2Go.commandDelay = 1400;
                DCFiesta2Go.bonusStage = 0;
                return;
            }
        }
    }

    
    /**
     * Clears the active command. With difficulty 1, the next value from keyBuffer is queued at
     * once through applyDamage.
     */
    private static void resetCommand() {
        DCFiesta2Go.actionType = -1;
        DCFiesta2Go.commandDelay = -1;
        DCFiesta2Go.commandTimer = 0;
        if (DCFiesta2Go.difficulty == 1) {
            applyDamage(computeBaseY());
        }
    }

    
    /**
     * Difficulty 2 scales with fadeStep, so fadeStep 2 gives 10 * 33 = 330; every other difficulty
     * gives 561.
     */
    private static int getLayoutWidth() {
        if (DCFiesta2Go.difficulty == 2) {
            return (DCFiesta2Go.fadeStep + 8) * 33;
        }
        return 561;
    }


	/*
	 * Keeps the whole game's shared state in static fields and steps it between boot, menu and a
	 * running level. initResources runs first: it builds the sine table, the three text items, the
	 * renderer and the random seed, then reads the saved record "soapRs" into flags, bestScore2,
	 * bonusUnlocked and the cellStates rows. resetCamera writes that record back in the same order, so
	 * the two must change together. Entering a level runs prepareMenu (loads levelBytes), then
	 * fillObjects (per-level reset, level load, cell offsets, game state), then clearEvents
	 * (per-attempt counters and camera). updateCamera places the view around the lead position, and it
	 * depends on gameState being set first.
	 */
	/**
	 * Subclass of InputState, whose static pointer has resetInput called on every menu and level
	 * entry.
	 */

	public static Object[] extraBuffer;

	private Object[] spareBuffer;

	private FiestaScreen game;

	private static boolean battlingBoss;

	public static int menuSelection;

	private static boolean firstIteration;

	private static int cameraPosMin;

	private static int cameraPosMax;

	// three pairs of points (x, y) placed around the lead position
	public static int[] markerPoints = countTable;

	/**
	 * World saved for starting the correct game, in the effect of changing world
	 * on the main menu
	 */
	public static int savedWorld = -1;

	public static int dialogX;

	private static int markerTime;

	private static int maxMarkerRadius;

	private static int markerDuration;

	/**
	 * Counts a repeat of the effect with the given id, or takes a free entry for it.
	 *
	 * @return the new repeat count, or 0 if the table is full
	 */
	public static final int addTimedEffect(int index, 
										   int value, 
										   int i)
	{
		// Entries are checked from the front, and the first matching id or the first free slot (id
		// Integer.MIN_VALUE) ends the search. With 25 ints there are five entries. Example: on a
		// cleared table, addTimedEffect(7, 3, 0) takes entry 0 and returns 1, and a second call
		// with id 7 returns 2.
		for (int j = 0; j < pixelBuffer.length; j += 5)
			if (pixelBuffer[j] == index)
			{
				++pixelBuffer[j + 1];

				// The third slot is stamped again on every repeat, so it reflects the latest call,
				// not the first one.
				pixelBuffer[j + 2] = getLayoutWidth();
				pixelBuffer[j + 3] = value;
				pixelBuffer[j + 4] = i;

				return pixelBuffer[j + 1];
			}
			else if (pixelBuffer[j] == Integer.MIN_VALUE)
			{
				pixelBuffer[j] = index;
				pixelBuffer[j + 1] = 1;

				pixelBuffer[j + 2] = getLayoutWidth();
				pixelBuffer[j + 3] = value;
				pixelBuffer[j + 4] = i;

				return 1;	
			}

		// Reached only when all five entries hold other ids, so the effect is not recorded at all.
		return 0;
	}

	/**
	 * Adds combo to the running dropTimer total and keeps the largest single combo seen in
	 * bestCombo. All three values are reset in clearEvents.
	 */
	private static void recordEvent(int combo)
	{
		++eventCount;
		dropTimer += combo;

		if (combo > bestCombo)
		{
			bestCombo = combo;
		}
	}

	/**
	 * True while any of the five entries is taken. canContinue uses this to hold play on
	 * difficulty 2.
	 */
	public static boolean hasActiveEffects()
	{
		for (int j = 0; j < pixelBuffer.length; j += 5)
			if (pixelBuffer[j] != Integer.MIN_VALUE)
				{
				return true;
				}
	
		return false;
	}

    
    /**
	 * Initialization code for resources
	 * 
	 * @param resources		Resources needed for boot
	 */
	public static void initResources(Object[] resources)
	{
		// Slot 2 of the caller's array is replaced with a fresh one-element int array.
		resources[2] = new int[1];
		
		screenWidth = Device.getWidth();
		screenHeight = Device.getHeight();
		
		// fixed-point sine table built by iterating a small rotation
		int x = 0;
		// Starts at 4096, which is 1.0 in 12-bit fixed point. Each step rotates the pair by about
		// 50/4096 radians, so the 512 entries cover close to one full turn, with values near 4096
		// * sin(2πk/512). The table is built only once and kept for later calls.
		int vel = (1 << 12);
		if (DCFiesta2Go.sineTable == null)
		{
			DCFiesta2Go.sineTable = new int[64 * 8];

			for (int k = 0; k < DCFiesta2Go.sineTable.length; ++k)
			{
				// The entry is stored before x advances, so entry 0 is exactly 0. Velocity is
				// updated from the stored value before x moves, which keeps the amplitude from
				// drifting.
				DCFiesta2Go.sineTable[k] = x;
				vel -= (DCFiesta2Go.sineTable[k] * 50) >> 12;
				x += (vel * 50) >> 12;
			}
		}
		
		// If an image fails to load, the catch skips the remaining setup, and any item not yet
		// built keeps its previous value.
		try
		{
			Object buttons = null;
			Object images = null;
			
			Font plainText = Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			int whiteTextId = 0x10009;
			int yellowTextId = 0x10007;
			int blackTextId = 0x10005;
			
			Image whiteTextImage = Device.loadImage(0x10008);
			Image yellowTextImage = Device.loadImage(0x10006);
			Image blackTextImage = Device.loadImage(0x10004);
			
			Object[] buttonsWhiteText = new Object[10];
			Widget.setupItem(
					buttonsWhiteText, 
					whiteTextImage, 
					Device.getLabel(whiteTextId), 
					plainText, 0, -1);
			
			// The three items become the styles picked by imageIdTable in handleEvent: style 0 is
			// argBuffer, style 1 is activeObjects, and anything else is objectPool.
			objectPool = buttonsWhiteText;
			objectPool2 = objectPool;
			
			Object[] yellowButton = new Object[10];
			Widget.setupItem(yellowButton, yellowTextImage, Device.getLabel(yellowTextId), plainText, 
					0, -1);
			activeObjects = yellowButton;
			extraBuffer = activeObjects;
			
			Object[] blackButton = new Object[10];
			Widget.setupItem(blackButton, blackTextImage, Device.getLabel(blackTextId), plainText,
					0xFFFF00, 0);
			
			argBuffer = blackButton;
			// Linking happens only after all three items exist, because it takes all of them.
			Widget.linkItems(blackButton, objectPool, activeObjects);
		}
		catch (IOException e)
		{
		}

		Device.setCommandStyle(activeObjects);

		// Index world * 10 + stage stays in range only for worlds 0 to 8 and stages 0 to 9.
		cellStates = new int[3 * 30][4];

		camera = new Renderer();

		// The static tables are loaded before camera.resetView and Renderer.clearCache run on
		// them.
		Renderer.initTables();
		Renderer.loadTiles();
		
		camera.resetView();
		Renderer.clearCache();
		
		// scrambled the same way java.util.Random scrambles its seed
		randomSeed2 = (0xffffffffcafebabeL ^ 0x5deece66dL) & 0xffffffffffffL;
		lcgSeed = randomSeed2;

		GameWorld.reset();
	    
		// next sprite that will come
		currentType = 1 + randomScaled(6);
		enemySpawnB = 1 + randomScaled(6);
		
		// load saved progress of the game
		byte[] buffer;
		
		// Record layout: flags, bestScore2, a bonus int (1 means true), then four ints per
		// cellStates row, 363 ints in all. A truncated record stops at the IOException, and the
		// remaining rows keep the zeros of the new array.
		if ((buffer = Device.loadRecord("soapRs")) != null)
		{
			DataInputStream inputStream = new DataInputStream(
						new ByteArrayInputStream(buffer));
			
			try
			{
				flags = inputStream.readInt();
				bestScore2 = inputStream.readInt();
				DCFiesta2Go.bonusUnlocked = inputStream.readInt() == 1;
				
				  for (int j = 0; j < cellStates.length; ++j)
				  {
				    cellStates[j][0] = inputStream.readInt();
				    cellStates[j][1] = inputStream.readInt();
				    cellStates[j][2] = inputStream.readInt();
				    cellStates[j][3] = inputStream.readInt();
				  }
				  
				inputStream.close();
			}
			catch (IOException e)
			{
			}
		}
		else	// on first run
		{
			// On first run, the defaults are written out right away, so the next boot takes the
			// read branch.
			clearProgress();
			resetCamera();
		}
	}

	private static int markerRadius()
	{
		// Grows linearly and caps at 750. Example: with maxMarkerRadius 30, time 375 gives 15, and
		// time 1000 gives 40, which is capped to 30.
		return Math.min(maxMarkerRadius, maxMarkerRadius * markerTime / 750);
	}

	/**
	 * Places three pairs of points around the lead position; the pairs close up
	 * during the last 800 time units.
	 */
	private static void updateMarkerPoints()
	{
		markerTime = commandTimer;
		markerDuration = commandDelay;
		maxMarkerRadius = commandParam;
		// The spread stays 12 until the last 800 units, then shrinks to 0 at markerDuration.
		// Example: duration 3000 and time 2600 give (400 * 12) / 800 = 6.
		int time = DCFiesta2Go.markerTime;
		int centerX = getLeadX(true, true);
		int centerY = getLeadY(true, true);
		int spread = 12;

		if (time > markerDuration - 800)
		{
			spread = (markerDuration - time) * 12 / 800;
		}

		int radius = markerRadius();
		// (s << 9) / 64 >> 12 equals s * 8 / 4096, so a lookup of 4096 adds a wobble of at most 8
		// to the angle.
		int wobble = (sineLookup((time << 9) / 3000) << 9) / 64 >> 12;
		int angle = frameCount + wobble - 42;

		// y subtracts the cosine, so angle 0 points up on screen. Each pair sits at ±spread around
		// its angle, and the three angles are 42 apart, centred on frameCount + wobble.
		markerPoints[0] = centerX + (sineLookup(angle + spread) * radius >> 12);
		markerPoints[1] = centerY - (cosineLookup(angle + spread) * radius >> 12);
		markerPoints[2] = centerX + (sineLookup(angle - spread) * radius >> 12);
		markerPoints[3] = centerY - (cosineLookup(angle - spread) * radius >> 12);

		angle += 42;
		markerPoints[4] = centerX + (sineLookup(angle + spread) * radius >> 12);
		markerPoints[5] = centerY - (cosineLookup(angle + spread) * radius >> 12);
		markerPoints[6] = centerX + (sineLookup(angle - spread) * radius >> 12);
		markerPoints[7] = centerY - (cosineLookup(angle - spread) * radius >> 12);

		angle += 42;
		markerPoints[8] = centerX + (sineLookup(angle + spread) * radius >> 12);
		markerPoints[9] = centerY - (cosineLookup(angle + spread) * radius >> 12);
		markerPoints[10] = centerX + (sineLookup(angle - spread) * radius >> 12);
		markerPoints[11] = centerY - (cosineLookup(angle - spread) * radius >> 12);
	}

	
	/**
	 * Sets the state of the game for tutorial mode / normal mode
	 * 
	 * @param i		0 to leave tutorial mode, 1 to enter it
	 */
	public static void setInputMode(int i)
	{
		// Values other than 0 and 1 change nothing. Leaving tutorial sets musicEnabled, which
		// handleEvent(99) consumes once.
		if (i == 0)
		{
			isTutorial = false;
			limitSequence = false;
			quickMode = false;
			musicEnabled = true;
			return;
		}
		if (i == 1)
		{
			isTutorial = true;
			limitSequence = true;
			quickMode = true;
		}
	}

	
	/**
	 * Resets per-attempt counters without reloading the level. updateCamera runs after the
	 * counters are cleared and before resetGameState2.
	 */
	public static void clearEvents()
	{
		resetMenuState();
		
		camera.clearBuffers();
		camera.setupViews();
		
		Renderer.frameOffset = 0;
		
		elapsedMs = 0;	
		
		inputFlags = 0;
		inputLatch = 0;
		
		currentSubStage = 0;
		dropTimer = 0;
		eventCount = 0;
		bestCombo = 0;
		
		// Only the pending set is cleared, so bits already applied to flags stay.
		flagsSet = 0;
		
		// Skipped in tutorial, where currentStage names a tutorial level rather than a cellStates
		// row.
		if (!isTutorial)
		{
			bestScore = cellStates[currentWorld * 10 +
			                       currentStage][1];
		}
	
		updateCamera();
		
		resetGameState2();
	}

	
	/**
	 * Saves the game progress that the user has so far
	 */
	public final static void resetCamera()
	{
		// Does nothing while fireHeld is set, so nothing is written then.
		if (fireHeld)
			return;
				
		ByteArrayOutputStream buffer =
			new ByteArrayOutputStream();
		
		DataOutputStream outStream =
			new DataOutputStream(buffer);
				
		try
		{
			// The write order must match the read order in initResources exactly, or every later
			// field shifts.
			outStream.writeInt(flags);
			outStream.writeInt(bestScore2);
			outStream.writeInt(DCFiesta2Go.bonusUnlocked ? 1 : 0);
			
			for (int j = 0; j < cellStates.length; ++j)
			{
			    outStream.writeInt(cellStates[j][0]);
			    outStream.writeInt(cellStates[j][1]);
			    outStream.writeInt(cellStates[j][2]);
			    outStream.writeInt(cellStates[j][3]);
			}
			
			outStream.close();
		}
		
		catch (IOException e)
		{
		}
					
		Device.saveRecord("soapRs", buffer.toByteArray(), 0);
	}

	/**
	 * Only resets memory. Callers such as initResources then call resetCamera to store the result.
	 */
	public final static void clearProgress()
	{
		flags = 0;
		bestScore2 = 0;
		bonusUnlocked = false;
		
	    for (int j = 0; j < cellStates.length; ++j)
	    {	   
	    	cellStates[j][1] = 0;
            cellStates[j][3] = -1;
    
	        cellStates[j][2] = 0;
	        cellStates[j][0] = 0;
	    }
	    
	    for (int i = 0; i < DCFiesta2Go.colorTable.length; ++i)
	    	DCFiesta2Go.colorTable[i] = 0;
	    DCFiesta2Go.colorIndex = 0;		
	}

	/**
	 * Same row formula that clearEvents, isWorldLocked and countUnlockedStages use inline.
	 */
	public static int stageIndex(int world, int stage)
	{
		return world * 10 + stage;
	}

	
	/**
	 * World 0 is never locked. World n opens once column 0 of the last stage row of world n - 1 is
	 * above zero. Example: if world 0 has 5 stages, world 1 checks cellStates[4][0].
	 */
	public static boolean isWorldLocked(int targetWorld)
  {
		if (targetWorld == 0)
			return false;
		else
		{
		  int countArray = Config.stageTable[targetWorld - 1].length - 1;
		  
		  if (!(cellStates[(targetWorld - 1) * 10 + countArray][0] > 0))
		    return true;
		}	  
		
		return false;
  }

	
  /**
   * @return the world before the first locked one, or the last world if none is locked
   */
	private static int lastUnlockedWorld()
	{
		// Because world 0 is never locked, the result is never below 0. Example: if world 2 is the
		// first locked one, this returns 1.
		int length = Config.stageTable.length;

		for (int i = 0; i < length; ++i)
		{
			if (isWorldLocked(i))
			{
				return i - 1;
			}
		}

		return length - 1;
	}

  public static int countUnlockedStages(int subStageIndex)
  {
	    // Starts at 1, so stage 0 is always open. Each row with a nonzero column 0 opens one more,
	    // wherever it sits in the world. Example: 5 stages with 2 marked gives 3, and if all 5 are
	    // marked the result is capped at 5.
	    int unlocked = 1;
	    int count =
	    	Config.stageTable[subStageIndex].length;
	    
	    for (int i = 0; i < count; ++i)
	    	unlocked += cellStates[subStageIndex * 10 + i][0] == 0 ?
	    			0 : 1;
	    
	    // can't exceed the number of stages of a world
	    unlocked = unlocked >= count ?
	    		 count : unlocked;
	    
	    return unlocked;
  }

	public static boolean isStageLocked(int world,
										  int stageIndex)
	{
		// Example: with 3 unlocked, stages 0 to 2 are open and stage 3 is locked.
		return !(stageIndex < countUnlockedStages(world));
	}

	public static final void resetGameState()
	{
	  // Drops the dialog state and the actor list. The rest of the level state is left untouched.
	  dialogText = null;
	  exitTimer = 0;
	  hintCount = 0;
	  dialogX = 0;
	  dialogY = 0;
	  displayMode = 0;
	  actorCount = 0;
	  
	  actors = null;
	}

	
	/**
	 * Full per-level reset followed by a level load. levelBytes must already be set by
	 * prepareMenu, and GameWorld.reset runs before loadLevel.
	 */
	public final static void fillObjects(Object[] buttons)
	{
		if (autoRelease)
		{
			autoRelease = false;
		}
		  
	    gameOver = false;
	    attackMode = false;
	    player = null;
    
	    DCFiesta2Go.showMessage(null);
    
		keyLocked = false;
		GameWorld.reset();
		
		// All 32 key entries and keyMask are set to 0xFF.
		for (int j = 0; j < 32; ++j)
		{
			keyBuffer[j] = (byte) 0xFF;
		}

		keyMask = (byte) 0xFF; 

		actionType = -1;
		lockKindB = -1;
		
		frameCount = 0;

		lastCheckpoint = 0;
		
		battleMode = false;
		
		coinCount = 0;
		cameraPos = 0;

		hitTimer = 0;
		activeCount = 0;

		camera.clearLayers();
		camera.clearSprites();
		
		easingRate = 0;
		accumulator = 0;
		
		Renderer.clearAll();
		
		// Marks all five timed-effect entries as free, so addTimedEffect and hasActiveEffects
		// start empty.
		for (int j = 0; j < pixelBuffer.length; j += 5)
		{
			pixelBuffer[j] = Integer.MIN_VALUE;
			pixelBuffer[j + 1] = 0;
			pixelBuffer[j + 2] = getLayoutWidth();
			pixelBuffer[j + 3] = 0;
			pixelBuffer[j + 4] = 0;
		}
		
		// A new collisionMatrix and activeSprites are made every level, while unitTable and
		// layerOrder are allocated once and then zeroed in place.
		collisionMatrix = new int[10][];
		spawnSequences = collisionMatrix;

		activeSprites = new Sprite[20];
		anchorSprites = activeSprites;

		if (unitTable == null)
		{
			unitTable = new int[10][16];
		}
		else
		{
			for (int j = 0; j < 10; ++j)
			{
				for(int k = 0; k < 16; ++k)
				{
					unitTable[j][k] = 0;
				}
			}
		}
		spawners = unitTable;
		typeCounts = eventCounters;
		// the first blast of a level takes its size from here
		blastSize = 40;

		if (layerOrder == null)
		{
			layerOrder = new int[10];
		}
		else
		{
			for (int j = 0; j < 10; ++j)
			{
				layerOrder[j] = 0;
			}
		}

		buildingCount = 0;
		
		focusSprite = null;
		
		// Integer.MIN_VALUE marks no recorded pointer or jitter position yet.
		lastPointerX = Integer.MIN_VALUE;
		lastPointerY = Integer.MIN_VALUE;
		
		jitterX = Integer.MIN_VALUE;
		jitterY = Integer.MIN_VALUE;

		bossActive = false;
		
		DCFiesta2Go.bossDefeated = false;
		
		actorCount = 0;

		actors = null;
		
		InputState.pointer.resetInput();
		
		// Tutorial indexes the level data by currentStage directly. Normal play maps world, stage
		// and sub-stage through Constants.stageTable.
		if (isTutorial)
			loadLevel(levelBytes, currentStage);
		else
			loadLevel(levelBytes, 
					Config.stageTable[currentWorld][currentStage][currentSubStage]);
	
	      // Starts at 7, or 15 on difficulty 1.
	      dropCounter = 7;
		    
	      if (difficulty == 1)
	      	dropCounter = 15;
	      
	      // Starts the orbit angle halfway between cameraPosMin and cameraPosMax. updateCamera
	      // reads it as cameraPos >> 16.
	      cameraPos = (cameraPosMin + cameraPosMax) >> 1;

	    // Phases 5 and 3 build the same row of eight sprites, and phase 3 also zeroes bias. Each
	    // is viewWidth / 8 + 1 wide and the row is centred. Example: viewWidth 240 gives width 31
	    // and span 248, starting at x = -4. Each sprite sits at viewHeight minus half its height.
	    if (bossPhase == 5)
	    {
	      int widthRight = viewWidth / 8 + 1;
	      int deltaRight = (widthRight << 3);

	      Sprite sbb;

	      bonusCount = 8;
	      bonusSprites = new Sprite[8];
	      
	      int x = (viewWidth >> 1) - (deltaRight >> 1);
	      int y = Config.rowHeight * 20;

	      for (int i = 0; i < 8; ++i)
	      {
	    	  sbb =
	    		 GameWorld.spawnActor(3, 1000);
	      
	          sbb.setPos(x, viewHeight - (y >> 1));
	          sbb.radius = widthRight;
	          sbb.height = y;
	          sbb.setFlag(4, true);
	          sbb.type = 11;
	          
	          bonusSprites[i] = sbb;
	          x += widthRight;
        }
	    } else if (bossPhase == 3)
	    {	      
	      bias = 0;
	      tilt = 0;

	      int widthRight = viewWidth / 8 + 1;
	      int deltaRight = (widthRight << 3);	// in pixels

	      Sprite sres;

	      bonusCount = 8;
	      bonusSprites = new Sprite[8];
	      
	      int x = (viewWidth >> 1) - (deltaRight >> 1);
	      int y = Config.rowHeight * 20;

	      for (int i = 0; i < 8; ++i)
	      {
	        sres =
	        	GameWorld.spawnActor(3, 1000);

	          sres.setPos(x, viewHeight - (y >> 1));
	          sres.radius = widthRight;
	          sres.height = y;
	          sres.setFlag(4, true);
	          sres.type = 11;

	          bonusSprites[i] = sres;
	          x += widthRight;
        }
	    }
	    
	    // 16 pixel cells covering the view
	    GameWorld.cols = viewWidth / 16 + 1;
	    GameWorld.rows = viewHeight / 16 + 1;

	    // Two ints per cell (x then y) at index (j * cols + k) * 2.
	    GameWorld.cellOffsets =
	    		  new int[(GameWorld.cols *
	    				  GameWorld.rows) << 1];
	    	    
		for (int j = 0; j < GameWorld.rows; ++j)
			for (int k = 0; k < GameWorld.cols; ++k)
			{
				int proj_x;
				int proj_y;
	    	    		
				// without a fixed target every cell points from its center
				// towards the camera origin
				if (GameWorld.targetX == 0 &&
					GameWorld.targetY == 0)
				{
					// Cell centre: cell k spans k * 16 to k * 16 + 15, so its centre is k * 16 +
					// 8.
					int x = (k << 4) + 8;
					int y = (j << 4) + 8;

					proj_x =
						cameraOriginX - x;
					proj_y = 
						cameraOriginY - y;
				}
				else
				{
					proj_x = GameWorld.targetX;
					proj_y = GameWorld.targetY;
				}
							
	    		GameWorld.cellOffsets[((j * GameWorld.cols + k) << 1)] =
	    			  GameWorld.computeCellX(proj_x,   
	    					  proj_y,
	    					  GameWorld.cellMode);
	    		GameWorld.cellOffsets[(((j * GameWorld.cols + k) << 1) + 1)] =
	    			  GameWorld.computeCellY(proj_x,   
	    					  proj_y,
	    					  GameWorld.cellMode);
			}

	      // Layers are cleared again after the offsets are built, and the scroll is then set to
	      // cameraOriginX.
	      camera.clearLayers();
	      Renderer.setScroll(DCFiesta2Go.cameraOriginX);
		
	    for (int j = 0; j < 13; ++j)
	    	eventCounters[j] = 0;

		currentType = 1 + randomScaled(6);
		enemySpawnB = 1 + randomScaled(6);
		
		if (difficulty == 1)
		{
			DCFiesta2Go.applyDamage(DCFiesta2Go.computeBaseY());
		}
	    
	    // soundEnabled picks state 5 over 3. updateCamera runs after this so the zoom matches the
	    // new state.
	    if (DCFiesta2Go.soundEnabled)
	    	DCFiesta2Go.setState(5);
	    else
	    	DCFiesta2Go.setState(3);
	    
	    updateCamera();
	}

	public static void prepareMenu()
	{
		resetMenuState();
		
		currentSubStage = 0;
		
		// This is the level data that fillObjects passes to loadLevel, so it must be loaded first.
		levelBytes = Device.loadResource(65554);
		
		InputState.pointer.resetInput();
	}

	
	/**
	 * Clears the pending flags.
	 */
	public final static void clearPendingBits()
	{
		// Example: flags 0b1011 with flagsSet 0b0010 becomes 0b1001.
		flags &= ~flagsSet;
			
		flagsSet = 0;
	}

	public final static void handleEvent(Object[] replacement, int index)
	{
		// In mode 4, the help screen is created lazily in replacement[1] at index 0. Any other
		// index needs it to exist already.
		if (gameMode == 4)
		{
			if (index == 0
					&& (HelpScreen) replacement[1] == null)
			{
				// deferred creation of the help screen
				replacement[1] =
					new HelpScreen(replacement);
			}
			((HelpScreen) replacement[1]).onInput(index);
		}
			
		if (index == 1)
		{
			camera.clearSprites();
		}
		
			Renderer.handleEvent(index);
			
			if (index == 99)
			{
				  // Once a world has been saved, currentWorld is taken from colorIndex before the
				  // texts are rebuilt.
				  if (savedWorld != -1)
				  {
					  currentWorld = colorIndex;
				  }
				  
				  resetMenuState();

				levelNames =
					new String[imageIdTable.length / 2][];
				
				for (int j = 0; j < levelNames.length; ++j)
				{
					// Wrap width: screen minus 8 minus both borders. Example: width 240 with
					// border 4 gives 224.
					int width = screenWidth - 8 - (Renderer.getBorder() << 1);
					
					levelNames[j] =
							Widget.wrapText(
							Device.getText(imageIdTable[(j << 1)]),
							(imageIdTable[(j << 1) + 1] == 0 ?
							 argBuffer : (imageIdTable[(j << 1) + 1] == 1 ?
							activeObjects : objectPool)),
							width);
				}
				// the heading over the stage strip, also when the map is the first page loaded
				currentText = Device.getText(61);
				
				// One-shot after leaving tutorial. The first time, bit 11 (2048) is set, mode 5 is
				// used and progress is saved. Later times use mode 0.
				if (musicEnabled)
				{
					if (!DCFiesta2Go.hasFlag(1 << 11))
					{
						DCFiesta2Go.addKeyFlag(1 << 11);
						DCFiesta2Go.setMode(5, true);
						
						DCFiesta2Go.resetCamera();
					}
					else
					{
						DCFiesta2Go.setMode(0, true);
					}
					
					musicEnabled = false;
				}
				
				Device.refresh();
			}
	}

	public final static void fillObjectsAt(Object[] buttons, int types)
	{
	  // Type 0 sets up the menu texts. If the saved world differs from the current one (it starts
	  // at -1), it sets soundEnabled, retargets the renderer and stops.
	  if (types == 0)
	  {
		  	soundEnabled = false;
		  	
		  	if (isTutorial)
		  	{
		  		resetGame();
		  		
		  		DCFiesta2Go.currentWorld = DCFiesta2Go.currentStage = 0;
		  		labelNames = 
		  				Widget.wrapText(Device.getText(57),
		  						argBuffer, screenWidth - 8);
		  	}
		  	
		  	menuLabels = new String[DCFiesta2Go.dirXTable.length];
		  	
		  	for (int j = 0; j < menuLabels.length; ++j)
		  	{
		  		menuLabels[j] = 
		  			Device.getText(DCFiesta2Go.dirXTable[j]);
		  	}
		  	
		  	currentText = Device.getText(61);
		  	
	    	 
	    	if (savedWorld != currentWorld)
	    	{
		    	soundEnabled = true;
		    	Renderer.setTarget(savedWorld);
		    	
		    	return;
	    	}
	  }
	    else
	    {
	    	// Other types pass types - 1 to the renderer while the world differs or the renderer
	    	// is inactive.
	    	if (savedWorld != currentWorld ||
				!Renderer.active)
				Renderer.handleIndex(types - 1);
	    	
	    	// Type 99 saves the world and enters the level in the required order: prepareMenu
	    	// loads levelBytes, fillObjects builds the level, and clearEvents then resets counters
	    	// and the camera.
	    	if (types == 99)
	    	{
		    		savedWorld = currentWorld;
		    		DCFiesta2Go.prepareMenu();
		    		
		    		fillObjects(buttons);
		    		
		    		DCFiesta2Go.clearEvents();
		    		loadedLevel = currentLevel;
	    	}
	    }
	}

	private static void updateCamera()
	{
		// State 3 zooms to 110 and every other state to 120.
		if (DCFiesta2Go.gameState == 3)
		{
			camera.setZoom(110);
		}
		else
		{
			camera.setZoom(120);
		}
		
		if (DCFiesta2Go.gameState == 3)
		{
			// Orbit radius is half the screen minus a tenth. Example: width 240 gives 96, and the
			// point circles the lead position at angle cameraPos >> 16.
			int halfWidth = (screenWidth >> 1) - screenWidth / 10;
			int halfHeight = (screenHeight >> 1) - screenHeight / 10;
			
			int cx =
					getLeadX(true, true) + ((sineLookup(cameraPos >> 16)
							  * halfWidth) >> 12);
			int cy =
					getLeadY(true, false) - ((cosineLookup(cameraPos >> 16)
								  * halfHeight) >> 12);
			
			int arena_right = camera.minX + camera.maxX;
			int arena_bottom = camera.minY + camera.maxY;
			
			int sourceX = cx - (screenWidth >> 1);
			int sourceY = cy - (screenHeight >> 1);
			
			// keep the view inside the arena
			
			if (sourceY < camera.minY)
				sourceY = camera.minY;
			else if (sourceY + screenHeight > arena_bottom)
				sourceY = arena_bottom - screenHeight;

			// camera.maxX and maxY act as arena sizes added to minX and minY.
			if (sourceX < camera.minX)
				sourceX = camera.minX;
			else if ((sourceX + screenWidth) > arena_right)
				sourceX = arena_right - screenWidth;
			
			// center an arena smaller than the screen
			if (screenWidth >= camera.maxX)
				sourceX = camera.minX + ((camera.maxX - screenWidth) >> 1);
			
			if (screenHeight > camera.maxY)
				sourceY = camera.minY + ((camera.maxY - screenHeight) >> 1);
			
			// Converted to camera units by << 8 / zoomScale, then half the screen is added to the
			// scroll in the same scale.
			camera.setOffset(
				(sourceX << 8) / Config.zoomScale, (sourceY << 8) / Config.zoomScale);
			
			if (DCFiesta2Go.gameState == 3)
			{
				camera.scrollX += ((screenWidth >> 1 << 16) / Config.zoomScale) << 8;
				camera.scrollY += ((screenHeight >> 1 << 16) / Config.zoomScale) << 8;
			}
		}
		else
		{
			int zoomX = 100;
			int zoomY = 100;
			
			int halfWidth = (screenWidth >> 1) - (screenWidth >> 3);
			int halfHeight = (screenHeight >> 1) - 
					Math.max(16, screenHeight >> 3);
			
			// constrain the bounds of the camera to the screen's metrics
			int limit = 100 * Config.zoomScale >> 8;
			
			if (halfHeight < limit)
				zoomY = (halfHeight << 8) / Config.zoomScale;
			
			if (halfWidth < limit)
				zoomX = (halfWidth << 8) / Config.zoomScale;
			
			int cx =
					getLeadX(false, false) + ((sineLookup(cameraPos >> 16)
							  * zoomX) >> 12);
			int cy =
					getLeadY(false, false) - ((cosineLookup(cameraPos >> 16)
								  * zoomY) >> 12);
			
			camera.setOffset(cx, cy);
		}
	}

	  public static boolean canContinue()
	  {
		  // The first term reduces to actionType == -1 && bannerTimer <= 0. So this is true when
		  // no action is pending and the banner timer has run out, when there is no player, or
		  // when the player lacks state 2.
		  boolean canFire = 
					(actionType == -1 &&
					(actionType != -1 ||
					bannerTimer <= 0) ||
			    
					player == null ||
					!player.hasState(2));
		  
		  // Difficulty 2 also blocks while any timed-effect entry is taken.
		  if (difficulty == 2 &&
		  		  hasActiveEffects())
		  		  {
		  		  return false;
		  		  }
		  
		  return canFire;
	  }

	  private static void resetMenuState()
	  {
		  // Shared by clearEvents, prepareMenu and handleEvent(99). It clears the selection and
		  // drops the active form.
		  menuSelection = 0;
		  activeForm = null;
		  coins2 = 0;
	  }


	/*
	 * Advances a physics world in fixed 33 ms steps, reading and writing the static state shared in
	 * GameWorld and in this class's static fields. Each step updates every sprite, eases the bonus
	 * sprites toward a layout chosen by bossPhase, resolves links between sprite pairs, collides live
	 * sprites and keeps them inside the view, then moves dead sprites and inactive links to the tail
	 * of their arrays. Positions are 16.16 fixed point, so `>> 16` gives whole pixels. The static
	 * fields carry timing, easing and layout values from one call of advance to the next.
	 */

    // Runs fixed 33 ms simulation steps for the accumulated time.
    private static void advance(final int steps) {
        DCFiesta2Go.rewardDelay += steps;
        // The test is strictly greater, so exactly 33 ms waits for more time. Example: a remainder
        // of 10 plus 60 new ms gives 70, which runs two steps and leaves 4.
        while (DCFiesta2Go.rewardDelay > 33) {
            // Alternate the iteration direction each step.
            if (GameWorld.forwardPass) {
                for (int idx = 0; idx < GameWorld.spriteCount; ++idx) {
                    GameWorld.sprites[idx].updatePosition();
                    GameWorld.sprites[idx].updateVelocity();
                    GameWorld.sprites[idx].updateState();
                    if (GameWorld.sprites[idx].hasFlag(64)) {
                        GameWorld.notifyFlagged(GameWorld.sprites[idx]);
                    }
                }
            }
            else {
                for (int idx = GameWorld.spriteCount - 1; idx >= 0; --idx) {
                    GameWorld.sprites[idx].updatePosition();
                    GameWorld.sprites[idx].updateVelocity();
                    GameWorld.sprites[idx].updateState();
                    if (GameWorld.sprites[idx].hasFlag(64)) {
                        GameWorld.notifyFlagged(GameWorld.sprites[idx]);
                    }
                }
            }
            // Flipping after every step means each sprite is visited first and last in turn, so no
            // sprite always sees the others' already-updated positions.
            GameWorld.forwardPass = !GameWorld.forwardPass;
            // While coins2 is nonzero, easing and the bonus layout are frozen.
            if (DCFiesta2Go.coins2 == 0) {
                // Move the easing value towards its target by at most 300 per step.
                if (DCFiesta2Go.accumulator < DCFiesta2Go.easingRate) {
                    // Clamping after the step stops the value overshooting. Example: accumulator
                    // 1000 and easingRate 1200 gives 900, which is clamped back to 1000.
                    DCFiesta2Go.easingRate -= 300;
                    if (DCFiesta2Go.accumulator > DCFiesta2Go.easingRate) {
                        DCFiesta2Go.easingRate = DCFiesta2Go.accumulator;
                    }
                }
                else if (DCFiesta2Go.accumulator > DCFiesta2Go.easingRate) {
                    DCFiesta2Go.easingRate += 300;
                    if (DCFiesta2Go.accumulator < DCFiesta2Go.easingRate) {
                        DCFiesta2Go.easingRate = DCFiesta2Go.accumulator;
                    }
                }
                if (DCFiesta2Go.bonusSprites != null) {
                    if (DCFiesta2Go.bossPhase == 4) {
                        final int last = DCFiesta2Go.bonusSprites.length - 1;
                        final int dx0 = DCFiesta2Go.anchorX0 - (DCFiesta2Go.bonusSprites[0].baseX >> 16);
                        final int dy0 = DCFiesta2Go.anchorY0 - (DCFiesta2Go.bonusSprites[0].baseY >> 16);
                        final int dx1 = DCFiesta2Go.anchorX1 - (DCFiesta2Go.bonusSprites[last].baseX >> 16);
                        final int dy1 = DCFiesta2Go.anchorY1 - (DCFiesta2Go.bonusSprites[last].baseY >> 16);
                        // Shifting right and then left by 16 truncates the offset to whole pixels
                        // in 16.16 form. Example: dx0 = 100 and easingRate = 32768 give 50 pixels.
                        final int mx0 = dx0 * DCFiesta2Go.easingRate >> 16 << 16;
                        final int my0 = dy0 * DCFiesta2Go.easingRate >> 16 << 16;
                        final int mx = dx1 * DCFiesta2Go.easingRate >> 16 << 16;
                        final int my = dy1 * DCFiesta2Go.easingRate >> 16 << 16;
                        DCFiesta2Go.bonusSprites[0].x = DCFiesta2Go.bonusSprites[0].baseX + mx0;
                        DCFiesta2Go.bonusSprites[0].y = DCFiesta2Go.bonusSprites[0].baseY + my0;
                        DCFiesta2Go.bonusSprites[last].x = DCFiesta2Go.bonusSprites[last].baseX + mx;
                        DCFiesta2Go.bonusSprites[last].y = DCFiesta2Go.bonusSprites[last].baseY + my;
                    }
                    else if (DCFiesta2Go.bossPhase == 7) {
                        for (int idx = 0; idx < DCFiesta2Go.bonusCount; ++idx) {
                            if (DCFiesta2Go.bonusSprites[idx] != null) {
                                // bonusTypes holds an x,y pair of pixel targets for each bonus
                                // sprite, at index 2*idx and 2*idx+1.
                                final int tx = DCFiesta2Go.bonusTypes[idx << 1];
                                final int ty = DCFiesta2Go.bonusTypes[(idx << 1) + 1];
                                // Scaling by 16 before the easing multiply, and removing it after,
                                // keeps four extra bits of precision. Example: a 10 pixel gap
                                // gives 160; with easingRate 32768 that becomes 80, then 5 pixels.
                                final int ddx = tx - (DCFiesta2Go.bonusSprites[idx].baseX >> 16) << 4;
                                final int ddy = ty - (DCFiesta2Go.bonusSprites[idx].baseY >> 16) << 4;
                                final int mx = ddx * DCFiesta2Go.easingRate >> 16 >> 4;
                                final int my = ddy * DCFiesta2Go.easingRate >> 16 >> 4;
                                DCFiesta2Go.bonusSprites[idx].x = DCFiesta2Go.bonusSprites[idx].baseX + (mx << 16);
                                DCFiesta2Go.bonusSprites[idx].y = DCFiesta2Go.bonusSprites[idx].baseY + (my << 16);
                            }
                        }
                    }
                    else if (DCFiesta2Go.bossPhase != 0 && DCFiesta2Go.bossPhase != 2) {
                        if (DCFiesta2Go.bossPhase == 6) {
                            // Phase 6 sets the radius to two thirds of computeBaseX(). Phases 0
                            // and 2 use it unscaled, in the final else branch, and any phase not
                            // tested here leaves the bonus sprites alone.
                            DCFiesta2Go.bonusSprites[0].radius = (computeBaseX() << 1) / 3;
                        }
                        else if (DCFiesta2Go.bossPhase == 5) {
                            final int baseYLocal = DCFiesta2Go.baseY;
                            // offset slides from baseY (easingRate 0) toward bonusFlags
                            // (easingRate 65536).
                            final int offset = baseYLocal - ((baseYLocal - DCFiesta2Go.bonusFlags) * DCFiesta2Go.easingRate >> 16);
                            for (int idx = 0; idx < DCFiesta2Go.bonusCount; ++idx) {
                                // The shift by 16 applies to the whole difference, so the pixel
                                // height minus offset minus the scaled sineLookup term becomes a
                                // 16.16 y. The lookup index advances with lastCheckpoint and
                                // spreads the sprites by 340/(2*bonusCount) per index.
                                DCFiesta2Go.bonusSprites[idx].y = DCFiesta2Go.viewHeight - offset - (sineLookup(((DCFiesta2Go.lastCheckpoint >> 4) + idx * 340 / (DCFiesta2Go.bonusCount << 1)) * DCFiesta2Go.bonusTimer2 >> 7) * DCFiesta2Go.bonusX >> 12) << 16;
                            }
                        }
                        else if (DCFiesta2Go.bossPhase == 3) {
                            final int baseYLocal = DCFiesta2Go.baseY;
                            final int offset = baseYLocal - ((baseYLocal - DCFiesta2Go.bonusFlags) * DCFiesta2Go.easingRate >> 16);
                            final int bottom = DCFiesta2Go.viewHeight - offset;
                            final int halfW = DCFiesta2Go.bias >> 16;
                            final int top = bottom - halfW;
                            // The span is always 2*halfW, since bottom + halfW - top equals that,
                            // and it is kept with 8 fractional bits. Example: halfW 20 and 4
                            // sprites give a step of 2560, placing them 10 pixels apart from top.
                            final int step = (bottom + halfW - top << 8) / DCFiesta2Go.bonusCount;
                            int acc = top << 8;
                            for (int idx = 0; idx < DCFiesta2Go.bonusCount; ++idx) {
                                DCFiesta2Go.bonusSprites[idx].y = acc >> 8 << 16;
                                acc += step;
                            }
                        }
                    }
                    else {
                        DCFiesta2Go.bonusSprites[0].radius = computeBaseX();
                    }
                }
            }
            // Resolve the links between sprites.
            for (int idx = 0; idx < GameWorld.linkCount; ++idx) {
                final Link link;
                switch ((link = GameWorld.links[idx]).type) {
                    case 1: {
                        final Link link2 = link;
                        // Flag 4 marks a sprite that links and walls never move, so a link between
                        // two such sprites is skipped.
                        if (link.first.hasFlag(4) && link2.second.hasFlag(4)) {
                            break;
                        }
                        final int dx = link2.second.x - link2.first.x >> 16;
                        final int dy = link2.second.y - link2.first.y >> 16;
                        final int radiusSq = link2.length * link2.length;
                        // scale is 128 when the sprites coincide, 0 at a distance equal to length
                        // and negative beyond it. The link therefore pushes close pairs apart and
                        // pulls distant ones back. Example: length 10 and distance 10 give
                        // 25600/200 - 128 = 0.
                        final int scale = (radiusSq << 8) / (dx * dx + dy * dy + radiusSq) - 128;
                        // Here dx is in pixels and scale carries 8 fractional bits, so shifting
                        // left by 8 gives a 16.16 displacement of dx*scale/256 pixels, applied
                        // oppositely to each end.
                        final int pushX = dx * scale << 8;
                        final int pushY = dy * scale << 8;
                        if (!link2.first.hasFlag(4)) {
                            link2.first.x -= pushX;
                            link2.first.y -= pushY;
                        }
                        if (!link2.second.hasFlag(4)) {
                            link2.second.x += pushX;
                            link2.second.y += pushY;
                        }
                        break;
                    }
                    case 2: {
                        if (DCFiesta2Go.bossPhase == 4) {
                            final int sum;
                            // In phase 4 the rest length grows from half of sum by up to t,
                            // following easingRate; effectAlpha/128 sets how far it can grow.
                            final int t = (sum = link.first.radius + link.second.radius) * DCFiesta2Go.effectAlpha >> 7;
                            link.length = (sum >> 1) + t * DCFiesta2Go.easingRate / 65536;
                        }
                        final Link link3 = link;
                        if (link.first.hasFlag(4) && link3.second.hasFlag(4)) {
                            break;
                        }
                        final int dx = link3.first.x - link3.second.x >> 16;
                        final int dy = link3.first.y - link3.second.y >> 16;
                        int dist;
                        if ((dist = approxDistance(dx, dy)) == 0) {
                            // Using 1 instead of 0 keeps the division below from failing when both
                            // ends share a pixel.
                            dist = 1;
                        }
                        // impulse is the relative stretch (dist - length)/dist with 8 fractional
                        // bits; it is positive when stretched and negative when compressed.
                        final int impulse = (dist - link3.length << 8) / dist;
                        final int forceX = dx * impulse * link3.stiffness;
                        final int forceY = dy * impulse * link3.stiffness;
                        // The correction is split by inverse mass, so the lighter end moves more.
                        // Equal masses move each end by half of force; a mass of 0 would make this
                        // division throw.
                        final int invA = 65536 / link3.first.mass;
                        final int invB = 65536 / link3.second.mass;
                        final int invSum = invA + invB;
                        if (!link3.first.hasFlag(4)) {
                            link3.first.x -= forceX * invA / invSum;
                            link3.first.y -= forceY * invA / invSum;
                        }
                        if (!link3.second.hasFlag(4)) {
                            link3.second.x += forceX * invB / invSum;
                            link3.second.y += forceY * invB / invSum;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // Collide live sprites with each other and keep them inside the view.
            for (int idx = 0; idx < GameWorld.spriteCount; ++idx) {
                if ((GameWorld.sprites[idx].flags & 0x1) != 0x0) {
                    // Starting inner at idx + 1 handles each unordered pair once.
                    for (int inner = idx + 1; inner < GameWorld.spriteCount; ++inner) {
                        if ((GameWorld.sprites[inner].flags & 0x1) != 0x0 && idx != inner) {
                            // The sprite whose collisionRole is 1 runs the collision, and
                            // otherwise the inner sprite runs it, with indices passed in matching
                            // order.
                            if (GameWorld.sprites[idx].collisionRole == 1) {
                                GameWorld.sprites[idx].collide(GameWorld.sprites[inner], idx, inner);
                            }
                            else {
                                GameWorld.sprites[inner].collide(GameWorld.sprites[idx], inner, idx);
                            }
                        }
                    }
                    final Sprite sprite;
                    // Pinned sprites and types 0 and 11 are exempt from the view bounds.
                    if (!(sprite = GameWorld.sprites[idx]).hasFlag(4) && sprite.type != 0 && sprite.type != 11) {
                        if ((sprite.x >> 16) - sprite.radius < 0) {
                            // Before each bounce the contact point (16.16) and a unit normal (256
                            // = 1.0, pointing into the view) are stored in GameWorld for bounce to
                            // read. The four checks are independent, so a sprite can bounce off
                            // more than one edge in one step.
                            GameWorld.contactX = sprite.radius << 16;
                            GameWorld.contactY = sprite.y;
                            GameWorld.normalX = 256;
                            GameWorld.normalY = 0;
                            sprite.bounce(256);
                        }
                        final int width = DCFiesta2Go.viewWidth;
                        if ((sprite.x >> 16) + sprite.radius > width) {
                            GameWorld.contactX = width - sprite.radius << 16;
                            GameWorld.contactY = sprite.y;
                            GameWorld.normalX = -256;
                            GameWorld.normalY = 0;
                            sprite.bounce(256);
                        }
                        if ((sprite.y >> 16) - sprite.radius < 0) {
                            GameWorld.contactX = sprite.x;
                            GameWorld.contactY = sprite.radius << 16;
                            GameWorld.normalX = 0;
                            GameWorld.normalY = 256;
                            sprite.bounce(256);
                        }
                        final int bottom = DCFiesta2Go.viewHeight << 16;
                        // Unlike the other edges, this one is compared in 16.16 rather than whole
                        // pixels, so fractional overlap also counts.
                        if (sprite.y + (sprite.radius << 16) > bottom) {
                            GameWorld.contactX = sprite.x;
                            GameWorld.contactY = bottom - (sprite.radius << 16);
                            GameWorld.normalX = 0;
                            GameWorld.normalY = -256;
                            sprite.bounce(256);
                        }
                    }
                }
            }
            // Move dead sprites to the end of the list and detach their links.
            for (int idx = 0; idx < GameWorld.spriteCount; ++idx) {
                // Bit 1 of flags marks a live sprite; the collision pass above ignored dead ones.
                if ((GameWorld.sprites[idx].flags & 0x1) == 0x0) {
                    final Sprite sprite = GameWorld.sprites[idx];
                    for (int inner = 0; inner < GameWorld.linkCount; ++inner) {
                        final Link link4;
                        // Links touching the dead sprite are detached before it is swapped away,
                        // while it can still be matched by reference.
                        if ((link4 = GameWorld.links[inner]).first == sprite || link4.second == sprite) {
                            GameWorld.detachLink(inner);
                        }
                    }
                    --GameWorld.spriteCount;
                    final Sprite swap = GameWorld.sprites[idx];
                    GameWorld.sprites[idx] = GameWorld.sprites[GameWorld.spriteCount];
                    GameWorld.sprites[GameWorld.spriteCount] = swap;
                    // The sprite swapped in from the tail has not been checked yet, so the same
                    // index is tested again. Removed sprites stay in the array beyond spriteCount.
                    --idx;
                }
            }
            // Move inactive links to the end of the list.
            for (int idx = 0; idx < GameWorld.linkCount; ++idx) {
                // Compacts links the same way, including any whose active flag was cleared during
                // this step.
                if (!GameWorld.links[idx].active) {
                    --GameWorld.linkCount;
                    final Link link = GameWorld.links[idx];
                    GameWorld.links[idx] = GameWorld.links[GameWorld.linkCount];
                    GameWorld.links[GameWorld.linkCount] = link;
                    --idx;
                }
            }
            // One step's worth of time is consumed; any remainder carries into the next call.
            DCFiesta2Go.rewardDelay -= 33;
        }
    }


	/*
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

    private static boolean skipEnabled;

    private static int[] randomSeeds = new int[4];

    public static Widget[] widgets;

    private static boolean layoutDirty;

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

    private static int launchTimer;

    public static int fieldWidth;

    public static int fieldHeight;

    private static int[] spawnData;

    private static int spawnerCount;

    public static boolean featureEnabled;

    private static int anchorIndex;

    private static int hintTimer;

    /**
     * Difference between live units on the left half and on the right half during boss phase 3,
     * which drives tilt.
     */
    private static int balance;

    private static int tilt;

    private static int accumulatorTicks;

    private static int tiltRate;

    private static int tiltThreshold;

    public static int lastAimTime;

    /**
     * Advances the whole game by delta milliseconds and returns the result code in objects[2][0];
     * that value becomes 2 only when the player confirms past the results screen.
     */
    public static final int updateFrame(Object[] objects, int delta) {
        // In state 5 with soundEnabled, only the confirm bit is handled and the rest of the frame
        // is skipped, so no timers move.
        if (soundEnabled && gameState == 5) {
            if ((inputFlags & 16) != 0) {
                setState(3);
                soundEnabled = false;
                Device.playSound(gameMusic(), -1);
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
        bannerTimer = launchTimer;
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
                Device.playSound(gameMusic(), -1);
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
                if (lastUnlockedWorld() > sceneTimer) {
                    cameraMode = 0;
                    gameMode = 3;
                    colorIndex = currentWorld = lastUnlockedWorld();
                } else if (countUnlockedStages(currentWorld) > maxStage) {
                    cameraMode = 0;
                    currentStage = maxStage - 1;
                    cameraOffset = currentStage << 16;
                    setMode(2, false);
                } else {
                    int lastStage = Config.stageTable[currentWorld].length - 1;
                    if (!bonusUnlocked && currentWorld == Config.stageTable.length - 1 && currentStage == lastStage) {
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
                        sequenceLimit = errorCode;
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
                        showMessage(Device.getText(79));
                        addKeyFlag(2);
                    }
                    if (!hasFlag(1)) {
                        if (attackMode) {
                            addKeyFlag(1);
                        } else if ((hintTimer += delta) > 5000) {
                            showMessage(Device.getText(78));
                            addKeyFlag(1);
                        }
                    }
                    if (!hasFlag(32) && autoFire && !gameOver && inGameState() && (hintTimer += delta) > 15000) {
                        showMessage(Device.getText(83));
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
                    for (int index = 0; index < GameWorld.spriteCount; index++) {
                        if (GameWorld.sprites[index].type == 12) {
                            target = GameWorld.sprites[index];
                            break;
                        }
                    }
                    if (target != null) {
                        cameraPos = findNearestAngle(target.x >> 16, target.y >> 16);
                        inputFlags |= 16;
                    } else {
                        for (int index = 0; index < GameWorld.spriteCount; index++) {
                            if (GameWorld.sprites[index].isAlive() && !GameWorld.sprites[index].hasState(2) && GameWorld.sprites[index].type == currentType) {
                                target = GameWorld.sprites[index];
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
                                fireShot();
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
                            updateMarkerPoints();
                            for (int spot = 0; spot < 6; spot++) {
                                // The spot coordinates are pixels and are shifted into the 16.16
                                // form of unit.x before the distance test.
                                int spotX = countTable[spot << 1] << 16;
                                int spotY = countTable[(spot << 1) + 1] << 16;
                                for (int index = 0; index < GameWorld.spriteCount; index++) {
                                    Sprite unit = GameWorld.sprites[index];
                                    int dx = unit.x - spotX >> 16;
                                    int dy = unit.y - spotY >> 16;
                                    int reach = unit.radius << 1;
                                    if (unit.isAlive() && approxDistance(dx, dy) < reach) {
                                        if (commandTimer < commandDelay - 800) {
                                            commandDelay = commandTimer + 800;
                                            commandParam = markerRadius() + 68;
                                        }
                                        removeSprite(unit);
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
                            camera.spawnParticle(1, player.x, player.y, player.type, 0, 0);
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
                                for (int index = 0; index < GameWorld.spriteCount; index++) {
                                    Sprite unit = GameWorld.sprites[index];
                                    int dx = unit.x - centerX >> 16;
                                    int dy = unit.y - centerY >> 16;
                                    if (unit.isAlive() && approxDistance(dx, dy) < 102 && unit.type != newType) {
                                        // The negative timer delays the change in proportion to
                                        // distance: at 80 px it is -(80 / 8) << 1 = -20, so nearer
                                        // units turn first.
                                        unit.timer = -approxDistance(dx, dy) / 8 << 1;
                                        unit.state = 4;
                                        unit.nextType = (byte) newType;
                                        camera.spawnParticle(0, unit.x, unit.y, newType, 0, 0);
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
                // A plain shot lasts as long as a command's shot does by default, 3000 ms from its
                // launch: one still flying has hit nothing, and it pops as a command's shot ends at
                // its deadline, so difficulty 2 may fire again. The shots fired before it too: in
                // boss phase 10 every shot bounces off the bubbles until one hits the boss.
                for (int index = 0; index < GameWorld.spriteCount; index++) {
                    Sprite shot = GameWorld.sprites[index];
                    if (shot.hasState(2) && shot.state == 0 && elapsedMs - shot.launchTime >= 3000 && (actionType == -1 || shot != player)) {
                        shot.setState(2, false);
                        removeSprite(shot);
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
                                anchorTable[base + 16] = distance * 1000 / (anchorTable[base + 2] * Config.speedScale >> 2);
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
                    camera.setOffset(playerX + leadX, playerY + leadY);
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
                    int unitCount = GameWorld.spriteCount;
                    Sprite[] units = GameWorld.sprites;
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
                    bias = tilt;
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
                int unitCount = GameWorld.spriteCount;
                Sprite[] units = GameWorld.sprites;
                for (int index = 0; index < unitCount; index++) {
                    Sprite unit = units[index];
                    byte type = unit.type;
                    // Outside bonus stages every unit is counted, dead ones too; in bonus stages,
                    // only childless units count, and only in boss phase 12 with ammo 2.
                    if (!isBonusStage() || bossPhase == 12 && ammo == 2 && unit.bufferLevel == 0) {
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
                                    for (int other = 0; other < GameWorld.spriteCount; other++) {
                                        if (GameWorld.sprites[other].group == group && GameWorld.sprites[other].hasState(4)) {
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
                            int aimX = getLeadX(false, false);
                            int aimY = getLeadY(false, false);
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
                    if (unit.collideFlags != 0) {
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
                            chainReaction(unit);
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
                            if (isBonusSpriteActive(bonusSprites[bonus])) {
                                remaining++;
                            }
                        }
                        if (remaining <= 1) {
                            setState(4);
                        }
                    }
                    if (difficulty == 1 && dropCounter <= 0 && canContinue() && !hasActiveEffects()) {
                        setState(4);
                    }
                    if (difficulty == 2 && dropCounter <= 0 && canContinue()) {
                        setState(4);
                    }
                    if (difficulty == 3 && activeCount <= 0 && hitTimer > 0 && !canAct()) {
                        if (bossPhase == 12 && ammo < 2) {
                            clearScene();
                        } else {
                            setState(4);
                        }
                    } else if (difficulty == 0 && activeCount <= 0 && hitTimer > 0 && !canAct()) {
                        if (bossPhase == 12 && ammo < 2) {
                            clearScene();
                        } else {
                            setState(4);
                        }
                    }
                }
                // An alarm must last 3000 ms with no active effects to switch to state 1, or act
                // at once in phase 9; a single quiet frame resets the count.
                if (alarmTriggered) {
                    if ((score += delta) >= 3000 && !hasActiveEffects() || bossPhase == 9) {
                        setState(1);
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
                                for (int index = 0; index < GameWorld.spriteCount; index++) {
                                    if (GameWorld.sprites[index].group == group) {
                                        members++;
                                    }
                                }
                                if (limit > 0) {
                                    canSpawn &= members < limit + 1;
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
                            canSpawn &= activeSprites[spawner].bufferLevel < limit;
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
                // the laser and the lead point's sway follow the aim
                aimAngle = cameraPos;
                flashCooldown = Math.max(0, flashCooldown - delta);
                // Wrapped into one turn (0 to 511), a negative angle faces the way its turn does.
                int deg = (cameraPos >> 16) & 511;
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
                                fireShot();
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
                                if (GameWorld.spriteCount < 120) {
                                    Sprite shot = GameWorld.spawnActor(1, 1000);
                                    int reach = 9;
                                    if (actionType == 3) {
                                        reach = 11;
                                    }
                                    shot.setState(2, true);
                                    shot.radius = 12;
                                    shot.type = (byte) currentType;
                                    currentType = enemySpawnB;
                                    enemySpawnB = 1 + randomScaled(6);
                                    int startX = getLeadX(false, true);
                                    int startY = getLeadY(false, true);
                                    shot.x = startX << 16;
                                    shot.y = startY << 16;
                                    // prevX/prevY are placed reach px behind the start along the
                                    // aim direction; the lead camera above reads x - prevX as this
                                    // shot's motion.
                                    shot.prevX = startX - (sineLookup(cameraPos >> 16) * reach >> 12) << 16;
                                    shot.prevY = startY + (cosineLookup(cameraPos >> 16) * reach >> 12) << 16;
                                    player = shot;
                                    shot.launchTime = elapsedMs;
                                    comboCount = 500;
                                    if (lockKindB != -1) {
                                        applyCommand();
                                    }
                                    launchTimer = 1200;
                                    bannerTimer = launchTimer;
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
                    setState(4);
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
                activeForm.update(delta);
                updateMessage(delta);
                break;
            case 3:
                // Transition state: play resumes once the camera has run for 3000 ms.
                camera.setSpeed(110);
                advance(delta);
                if (camera.elapsed >= 3000) {
                    setState(0);
                }
                break;
            case 4: {
                advance(delta);
                // The clear sequence pops team-1 units with index below 32 per second of
                // currentLevel: at 500 ms the first 16 have gone, and at 4000 ms the first 128.
                int cleared = 32 * currentLevel / 1000;
                for (int index = 0; index < GameWorld.spriteCount; index++) {
                    Sprite unit = GameWorld.sprites[index];
                    if (index < cleared && unit.team == 1 && unit.state != 2 && unit.state != 3) {
                        unit.state = 2;
                        unit.timer = 9;
                        camera.playEffect(0, unit.x >> 16, unit.y >> 16, 5, 1, true);
                    }
                }
                currentLevel += delta;
                lastCheckpoint += delta;
                modeTimer = currentLevel;
                // After 4000 ms, a further sub-stage is loaded in place; otherwise the results
                // state is entered just once.
                if (currentLevel >= 4000) {
                    if (!isTutorial && currentSubStage < Config.stageTable[currentWorld][currentStage].length - 1) {
                        // The clip position is saved before loading and restored afterwards, so
                        // the view stays put whatever loadLevel and fillObjects do to it.
                        int savedClipX = Renderer.clipX;
                        int savedClipY = Renderer.clipY;
                        currentSubStage++;
                        loadLevel(levelBytes, Config.stageTable[currentWorld][currentStage][currentSubStage]);
                        fillObjects(objects);
                        Renderer.clipX = savedClipX;
                        Renderer.clipY = savedClipY;
                        updateCamera();
                    } else if (gameState != 2) {
                        setState(2);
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


	/*
	 * Static game state and logic for an aiming and chain-explosion mode. getLeadX and getLeadY turn
	 * the aim point into a lead point. They push it toward a field edge as gameState progress ramps
	 * up, nudge it away from edges, and add sway driven by recoil. fireShot picks the nearest flagged
	 * piece along the aim ray, knocks it out, records a trail starting from the lead point and sets
	 * recoil, which then feeds the next lead-point sway. spawnUnit builds sprites from the per-spawner
	 * rows in spawners and spawnSequences. chainReaction and explode spread detonation across matching
	 * sprites in range. Sprite coordinates are 16.16 fixed point, which is why positions are shifted
	 * by 16 throughout.
	 */

    private Object[] primaryObjects;

    private Object[] secondaryObjects;

    private Object[] extraObjects;

    private boolean ready;

    private Object[] pendingObjects;

    private Object[] storedObjects;

    private Object[] storedObjectsSpare;

    /**
     * Set to 40 by explode. blastRadius and chainReaction read it, so it must be nonzero before
     * blastRadius runs, or the division there fails.
     */
    private static int blastSize;

    private static int[] scratchValues = new int[4];

    public static int modeTimer;

    public static int generalCounter;

    public static int auxCounter;

    public static int extraCounter;

    public static String[][] textTable;

    /**
     * fireShot sets this to 500, which gives the full sway of 15 in the lead-point functions. A
     * value of 0 removes the sway.
     */
    private static int recoil;

    public static int[][] gridData;

    public static int selection;

    public static String[] messages;

    public static int playMode;

    public static int aimX;

    public static int aimY;

    public static Sprite markedSprite;

    /**
     * The skip chances are percentages compared against nextRandom() % 100 when drawing types 8, 9
     * and 10 from a spawn sequence.
     */
    private static int jokerSkipChance;

    private static int flaggedSkipChance;

    private static int rareSkipChance;

    public static Object[] sharedObjects;

    /**
     * Indexed by unit type. pickUnitType only reads entries 1 to 6, and only a count above zero
     * makes a type eligible.
     */
    private static int[] typeCounts = new int[13];

    private static int spawnCount;

    public static int aimAngle;

    public static int orbitClock;

    /**
     * One int row per spawner. Columns 0 and 1 hold the origin, 2 and 3 the random extent, 6 the
     * sequence cursor and 7 the distance, speed or link scale. Column 8 holds the y speed or the
     * id of the last chained sprite, 14 the placement mode and 15 the threshold for the large
     * radius.
     */
    private static int[][] spawners;

    private static int[][] spawnSequences;

    /**
     * Index spawner holds that spawner's anchor, and index spawner + 10 holds the sprite most
     * recently chained by mode 2.
     */
    private static Sprite[] anchorSprites;

    /**
     * Each trail uses 7 ints. fireShot scans only the first 210 entries, so at most 30 trails are
     * live at once.
     */
    public static int[] shotTrails;


    public static boolean limitSequence;

    private static int sequenceLimit;

    /**
     * Applied with >> 7, so a value of 128 makes the chain range exactly the sum of the two radii.
     */
    private static int chainRangeScale;

    public static byte bonusKind;

    public static int stageId;

    private static byte specialStock;

    /**
     * A value of -1 means no event is active. spawnUnit only spawns a special when both events are
     * -1.
     */
    public static int primaryEvent = -1;

    public static int secondaryEvent = -1;

    private static int shotLimit;

    private static int specialChance;

    public static boolean forceSpecial = false;

    public static final int getLeadX()
    {
        return getLeadX(true, true);
    }

    /**
     * When scaled is set, progress climbs from 0 to 1500 (the countdown in state 3, modeTimer
     * beyond 1500 in state 4) and moves the point up to a full field width outward. For example,
     * width 300 with countdown 750 gives progress 750 and an offset of 150, which is made negative
     * when the scaled aim lies in the left half. The aim is then pushed 20 inward when it lies
     * within 20 of either side.
     */
    public static final int getLeadX(boolean scaled, boolean withSway)
    {
        int offset = 0;
        if(scaled)
        {
            int progress = 0;
            if(gameState == 3)
                progress = Math.max(1500 - camera.countdown, 0);
            else
            if(gameState == 4)
                progress = Math.max(modeTimer - 1500, 0);
            offset = camera.width * progress / 1500;
            if((aimX * Config.zoomScale >> 8) <= camera.left + camera.width / 2)
                offset = 0 - offset;
        }
        if(Math.abs((aimX * Config.zoomScale >> 8) - camera.left) < 20)
            offset += 20;
        else
        if(Math.abs((aimX * Config.zoomScale >> 8) - (camera.left + camera.width)) < 20)
            offset -= 20;
        if(scaled)
            offset = offset * Config.zoomScale >> 8;
        // At recoil 500 the sway is 15 units along the perpendicular of the aim angle. The shift
        // by 12 removes the fixed-point scale of the sine value.
        if(withSway)
        {
            int sway = 15 * recoil / 500;
            if(scaled)
                sway = sway * Config.zoomScale >> 8;
            offset += -sineLookup(aimAngle >> 16) * sway >> 12;
        }
        return aimX + offset;
    }

    public static final int getLeadY()
    {
        return getLeadY(true, true);
    }

    /**
     * Mirrors getLeadX with a 30 unit edge margin. Unlike getLeadX, the progress offset here is
     * applied even when scaled is false.
     */
    public static final int getLeadY(boolean scaled, boolean withSway)
    {
        int progress = 0;
        if(gameState == 3)
            progress = Math.max(1500 - camera.countdown, 0);
        else
        if(gameState == 4)
            progress = Math.max(modeTimer - 1500, 0);
        int offset = camera.height * progress / 1500;
        if((aimY * Config.zoomScale >> 8) <= camera.top + camera.height / 2)
            offset = 0 - offset;
        if(Math.abs((aimY * Config.zoomScale >> 8) - camera.top) < 30)
            offset += 30;
        else
        if(Math.abs((aimY * Config.zoomScale >> 8) - (camera.top + camera.height)) < 30)
            offset -= 30;
        // A small idle bob of at most 5 units driven by Renderer.clock, added before scaling, unlike
        // the recoil sway that follows.
        if(withSway)
            offset += sineLookup((Renderer.clock << 9) / 3000) * 5 >> 12;
        if(scaled)
            offset = offset * Config.zoomScale >> 8;
        if(withSway)
        {
            int sway = 15 * recoil / 500;
            if(scaled)
                sway = sway * Config.zoomScale >> 8;
            offset += cosineLookup(aimAngle >> 16) * sway >> 12;
        }
        return aimY + offset;
    }

    /**
     * The hit search uses the raw aim point, but the trail starts at the lead point with sway, so
     * the drawn trail can start away from the aim.
     */
    private static void fireShot()
    {
        if(commandDelay == -1)
        {
            commandTimer = 0;
            commandDelay = 2700;
        }
        int angle;
        int sinValue = sineLookup(angle = aimAngle >> 16);
        int cosValue = cosineLookup(angle);
        // The ray end is 500 units along the aim angle. Y is subtracted because a zero angle
        // points up the screen.
        int endX = aimX + (sinValue * 500 >> 12);
        int endY = aimY - (cosValue * 500 >> 12);
        int startX = aimX;
        int startY = aimY;
        Sprite target = null;
        int bestDistance = Integer.MAX_VALUE;
        int count = GameWorld.spriteCount;
        Sprite[] sprites = GameWorld.sprites;
        for(int index = 0; index < count; index++)
        {
            Sprite candidate;
            if((candidate = sprites[index]).isPiece() && candidate.hasFlag(1))
            {
                int spriteX = candidate.x >> 16;
                int spriteY = candidate.y >> 16;
                int dx = endX - startX;
                int dy = endY - startY;
                int absDx = dx < 0 ? -dx : dx;
                int absDy = dy < 0 ? -dy : dy;
                // distance from the sprite to the aiming line, using an approximated line length
                int lineDistance;
                // The denominator approximates the line length as max + 53/128 of min. For dx 300
                // and dy 400 it gives 400 + 124 = 524 against a true 500. A sprite counts as on
                // the line when the resulting distance is under its radius.
                if(((lineDistance = (dx * (startY - spriteY) - (startX - spriteX) * dy)
                        / (Math.max(absDx, absDy) + (Math.min(absDx, absDy) * 53 >> 7))) < 0 ? -lineDistance : lineDistance) < candidate.radius)
                {
                    int offsetX = aimX - spriteX;
                    int offsetY = aimY - spriteY;
                    // only sprites in front of the aim
                    if(offsetX * (endX - startX) + offsetY * (endY - startY) < 0)
                    {
                        // Squared distance is enough for comparison, and the closest qualifying
                        // piece wins.
                        int distance = offsetX * offsetX + offsetY * offsetY;
                        if(target == null)
                        {
                            bestDistance = distance;
                            target = candidate;
                        } else
                        if(bestDistance > distance)
                        {
                            bestDistance = distance;
                            target = candidate;
                        }
                    }
                }
            }
        }
        Sprite hit = target;
        int hitX;
        int hitY;
        if(target != null)
        {
            hitX = hit.x >> 16;
            hitY = hit.y >> 16;
            // Clearing flag 1 takes the sprite out of later hit searches, because only sprites
            // with flag 1 are considered.
            hit.setFlag(1, false);
            advanceTime(1);
            if(hit.isPiece() && hit.type != 8)
            {
                // Pieces other than type 8 get a type-specific effect code (type in the high byte,
                // 4 in the low byte) on top of the generic effect 18.
                int effect = hit.type << 8 | 4;
                camera.playEffect(effect, hitX, hitY, 10, 1, true);
            }
            camera.playEffect(18, hitX, hitY, 5, 1, true);
        } else
        {
            // On a miss the trail runs twice the larger field dimension from the lead point, so it
            // reaches past the field.
            int range = Math.max(fieldWidth, fieldHeight) << 1;
            hitX = getLeadX(true, true) + (sineLookup(aimAngle >> 16) * range >> 12);
            hitY = getLeadY(true, true) - (cosineLookup(aimAngle >> 16) * range >> 12);
        }
        int fromX = getLeadX(true, true);
        int fromY = getLeadY(true, true);
        // each trail takes 7 slots: active, from x/y, to x/y, two durations
        int slot = 0;
        while(slot < 210)
        {
            if(shotTrails[slot] != 0)
            {
                slot += 7;
                continue;
            }
            shotTrails[slot] = 1;
            shotTrails[slot + 1] = fromX;
            shotTrails[slot + 2] = fromY;
            shotTrails[slot + 3] = hitX;
            shotTrails[slot + 4] = hitY;
            shotTrails[slot + 5] = 0;
            shotTrails[slot + 6] = 0;
            // The duration grows with length. For example, a trail 300 units long gets 300 * 2000
            // / 1500 = 400. If all 30 slots are busy, no trail is stored, but shake and recoil
            // still apply.
            int duration = approxDistance(fromX - hitX, fromY - hitY) * 2000 / 1500;
            shotTrails[slot + 5] = duration;
            shotTrails[slot + 6] = duration;
            break;
        }
        camera.shake();
        recoil = 500;
    }

    private static void spawnUnit(int spawner, Sprite source)
    {
        Sprite sprite = GameWorld.spawnActor(1, 1000);
        // The large radius 17 is used when random(100) falls below column 15, so column 15 acts as
        // a percentage.
        int radius = randomScaled(100) >= spawners[spawner][15] ? 12 : 17;
        chooseType:
        {
            // Specials are never rolled in play modes 1 and 2. Otherwise one needs no live type 12
            // sprite, no active event, a positive specialStock, and either forceSpecial or a
            // per-mille roll under specialChance.
            if(playMode != 1 && playMode != 2)
            {
                boolean specialPresent = false;
                for(int index = 0; index < GameWorld.spriteCount; index++)
                {
                    Sprite other;
                    if((other = GameWorld.sprites[index]).type == 12 && other.hasFlag(1))
                    {
                        specialPresent = true;
                        break;
                    }
                }
                if(!specialPresent && lockKindB == -1 && actionType == -1 && pendingAction > 0
                        && (forceSpecial || specialChance > randomScaled(1000)))
                {
                    byte variant;
                    if((variant = (byte)computeBaseY()) == 4)
                    {
                        boolean taken = false;
                        for(int index = 0; index < GameWorld.spriteCount; index++)
                        {
                            if((GameWorld.sprites[index].flags & 0x40) != 0)
                            {
                                taken = true;
                                break;
                            }
                        }
                        // Breaking out here skips the sequence pick as well, so the sprite keeps
                        // whatever type createSprite gave it.
                        if(taken)
                            break chooseType;
                    }
                    sprite.type = 12;
                    sprite.radius = 17;
                    sprite.variant = variant;
                    break chooseType;
                }
            }
            if(source == null)
            {
                // The stored cursor advances by one per spawn, while rejected draws only advance
                // the local index.
                int sequenceIndex = spawners[spawner][6]++;
                int length = spawnSequences[spawner].length;
                // The length is clamped to sequenceLimit when limitSequence is set, and never
                // drops below 1, which keeps the modulo valid.
                if(limitSequence)
                    length = Math.min(length, sequenceLimit);
                if(length <= 0)
                    length = 1;
                byte type;
                do
                {
                    type = (byte)spawnSequences[spawner][sequenceIndex++ % length];
                }
                // Type 8 is redrawn on its skip roll or when checkQuota(-5) fails. Types 9 and 10
                // are redrawn only on their own skip rolls.
                while(type == 8 ? nextRandomBits() % 100 < jokerSkipChance || !isUnlocked(-5)
                        : type == 9 ? nextRandomBits() % 100 < flaggedSkipChance : type == 10 && nextRandomBits() % 100 < rareSkipChance);
                sprite.type = type;
            } else
            {
                // Sprites spawned from a source get a random type present in typeCounts instead of
                // the next sequence entry.
                sprite.type = (byte)pickUnitType(-1);
            }
        }
        // This overwrites the 17 set for specials, so types 8 and 12 are restored to 17 on the
        // next line.
        sprite.radius = radius;
        if(sprite.type == 8 || sprite.type == 12)
            sprite.radius = 17;
        // Source spawns are placed on the source and skip all spawner-specific placement, motion
        // and links.
        if(source != null)
        {
            sprite.setPos(source.x >> 16, source.y >> 16);
            hitTimer++;
            return;
        }
        int spawnX = spawners[spawner][0] + randomScaled(spawners[spawner][2]);
        int spawnY = spawners[spawner][1] + randomScaled(spawners[spawner][3]);
        // In mode 3, an anchor without flag 4 places the sprite on a circle of radius column 7
        // around the anchor. An anchor with flag 4 keeps the random origin point and offsets it by
        // the sum of the two radii.
        if(spawners[spawner][14] == 3)
        {
            if(!anchorSprites[spawner].hasFlag(4))
            {
                int angle = nextRandomBits() & 0x1ff;
                int distance = spawners[spawner][7];
                spawnX = (anchorSprites[spawner].x >> 16) + (sineLookup(angle) * distance >> 12);
                spawnY = (anchorSprites[spawner].y >> 16) + (cosineLookup(angle) * distance >> 12);
            } else
            {
                int angle = nextRandomBits() & 0x1ff;
                int distance = sprite.radius + anchorSprites[spawner].radius;
                spawnX += sineLookup(angle) * distance >> 12;
                spawnY += cosineLookup(angle) * distance >> 12;
            }
        } else
        if(spawners[spawner][14] == 2)
        {
            // Column 7 is applied with >> 6, so 64 means touching. For example, radii 12 + 17 = 29
            // with column 7 at 96 gives 29 * 96 >> 6 = 43.
            int distance = sprite.radius + anchorSprites[spawner].radius;
            if(!anchorSprites[spawner].hasFlag(4))
            {
                spawnX = anchorSprites[spawner].x >> 16;
                spawnY = anchorSprites[spawner].y >> 16;
                distance = (sprite.radius + anchorSprites[spawner].radius) * spawners[spawner][7] >> 6;
            }
            int directionX = GameWorld.directionX(spawnX, spawnY);
            int directionY = GameWorld.directionY(spawnX, spawnY);
            int length = approxDistance(directionX, directionY);
            // The direction is normalised to an 8-bit fraction before scaling by distance, so
            // length must be nonzero.
            int unitX = (directionX << 8) / length;
            int unitY = (directionY << 8) / length;
            spawnX += unitX * distance >> 8;
            spawnY += unitY * distance >> 8;
        }
        sprite.setPos(spawnX, spawnY);
        sprite.setFlag(8, false);
        // Flag 8 is cleared for every new sprite and set only for type 9.
        if(sprite.type == 9)
            sprite.setFlag(8, true);
        if(spawners[spawner][14] == 1)
        {
            // Column 7 and column 8 are whole-unit speeds, converted here to 16.16.
            sprite.setVelocity(spawners[spawner][7] << 16, spawners[spawner][8] << 16);
        } else
        if(spawners[spawner][14] == 3)
        {
            Link link;
            if((link = GameWorld.createLink(1, spawners[spawner][7])) != null)
                link.connect(sprite, anchorSprites[spawner]);
        } else
        if(spawners[spawner][14] == 2)
        {
            // Column 8 stores the id of the last chained sprite. The id check below means the
            // previous link is only made when the stored sprite is still that same, live sprite.
            int previousId = spawners[spawner][8];
            Sprite anchor = anchorSprites[spawner];
            Sprite previous = anchorSprites[spawner + 10];
            Link link;
            if((link = GameWorld.createLink(1, (sprite.radius + anchor.radius) * spawners[spawner][7] >> 6)) != null)
            {
                link.connect(sprite, anchor);
                if(previous != null && previous.hasFlag(1) && previous.id == previousId)
                {
                    Link chainLink;
                    if((chainLink = GameWorld.createLink(1, (sprite.radius + previous.radius) * spawners[spawner][7] >> 6)) != null)
                        chainLink.connect(sprite, previous);
                    // the new sprite now sits between anchor and previous, so their direct link goes
                    for(int index = 0; index < GameWorld.linkCount; index++)
                    {
                        Link existing;
                        if((existing = GameWorld.links[index]).first == anchor && existing.second == previous
                                || existing.first == previous && existing.second == anchor)
                        {
                            GameWorld.detachLink(index);
                            break;
                        }
                    }
                }
            }
            // The new sprite becomes the previous sprite for the next spawn, so each mode 2
            // spawner builds a chain out from its anchor.
            anchorSprites[spawner + 10] = sprite;
            spawners[spawner][8] = sprite.id;
        }
        hitTimer++;
    }

    /**
     * For motionType 1, the position is rebuilt from the base each call. Swing stays within about
     * ±100 of 256, so the sprite swings along an arc of radius motionParams[2] around the base as
     * orbitClock advances.
     */
    public static final void getLeadY(Sprite sprite)
    {
        if(sprite.motionType == 1)
        {
            sprite.x = sprite.baseX;
            sprite.y = sprite.baseY;
            int phase = sprite.motionParams[0] * orbitClock / 1000;
            int swing = sineLookup(phase) * 100 >> 12;
            sprite.x += sineLookup(swing + 256) * sprite.motionParams[2] >> 12 << 16;
            sprite.y -= cosineLookup(swing + 256) * sprite.motionParams[2] >> 12 << 16;
        }
    }

    /**
     * Picks uniformly among types 1 to 6 with a positive count, other than excluded. With no such
     * type it returns excluded, or 1 when excluded is -1. For example, with only types 2 and 5
     * present and a pick of 1, type 2 brings pick to 0 and type 5 to -1, so 5 is returned.
     */
    private static int pickUnitType(int excluded)
    {
        int available = 0;
        for(int type = 1; type < 7; type++)
            if(typeCounts[type] > 0 && type != excluded)
                available++;

        if(available <= 0)
        {
            if(excluded == -1)
                return 1;
            return excluded;
        }
        int pick = randomScaled(available);
        for(int type = 1; type < 7; type++)
        {
            if(typeCounts[type] > 0 && type != excluded)
                pick--;
            if(pick < 0)
                return type;
        }

        return 1;
    }

    public static final int manhattanDistance(int x1, int y1, int x2, int y2)
    {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
    }

    /**
     * The burst receives the new state 3, not the radius that chainReaction passes in the same
     * argument position.
     */
    public static final void removeSprite(Sprite sprite)
    {
        sprite.setFlag(1, false);
        sprite.state = 3;
        if(sprite.isPiece())
            camera.spawnParticle(3, sprite.x, sprite.y, sprite.type, sprite.state, 0);
    }

    /**
     * For blastSize 40, a timer of 40 gives 0, a timer of 20 gives (1600 - 400) * 34 / 1600 = 25,
     * and a timer of 0 gives 34.
     */
    public static final int blastRadius(Sprite sprite)
    {
        int elapsed = sprite.timer * sprite.timer;
        return (blastSize * blastSize - elapsed) * 34 / (blastSize * blastSize);
    }

    private static void chainReaction(Sprite source)
    {
        int sourceX = source.x >> 16;
        int sourceY = source.y >> 16;
        Sprite[] sprites = GameWorld.sprites;
        for(int index = 0; index < GameWorld.spriteCount; index++)
        {
            Sprite other = sprites[index];
            // Type 8 acts as a wildcard that matches any piece in either direction. During
            // primaryEvent 3 the marked sprite is spared, and in battle stage 12 with bonusKind 2
            // protected sprites are spared.
            if(source != other && (other.state == 0 || other.state == 8)
                    && (other.type == source.type || other.type == 8 && source.isPiece() || source.type == 8 && other.isPiece())
                    && (actionType != 3 || other != player)
                    && (!isBonusStage() || bossPhase != 12 || ammo != 2 || other.bufferLevel <= 0))
            {
                boolean inBlast = false;
                int range;
                // Blast range is used only when the source is in state 7 and either play mode is 2
                // or the source is a super blast. Otherwise range is the scaled sum of radii.
                if(playMode != 2 && !source.superBlast || source.state != 7)
                {
                    range = (source.radius + other.radius) * chainRangeScale >> 7;
                } else
                {
                    inBlast = true;
                    range = blastRadius(source) + other.radius;
                }
                int left = camera.left;
                int right = camera.left + camera.width;
                int top = camera.top;
                int bottom = camera.top + camera.height;
                // a blast only reaches sprites inside the visible field
                if((!inBlast || ((other.x >> 16) * Config.zoomScale >> 8) >= left && ((other.x >> 16) * Config.zoomScale >> 8) <= right
                        && ((other.y >> 16) * Config.zoomScale >> 8) >= top && ((other.y >> 16) * Config.zoomScale >> 8) <= bottom)
                        && approxDistance(sourceX - (other.x >> 16), sourceY - (other.y >> 16)) < range)
                {
                    // A normal chain puts the neighbour in state 2 with a short timer of 9. Blast
                    // chains put it in state 7, and super blasts pass the flag on.
                    if(playMode != 2 && !source.superBlast)
                    {
                        other.state = 2;
                        other.timer = 9;
                    } else
                    {
                        other.state = 7;
                        if(source.superBlast)
                        {
                            other.superBlast = true;
                            other.timer = 40;
                        } else
                        {
                            other.timer = blastSize;
                        }
                    }
                    if(other.type == 8)
                        camera.spawnParticle(5, other.x, other.y, other.type, other.radius, 0);
                    else
                        camera.spawnParticle(3, other.x, other.y, other.type, other.radius, other.chainDepth);
                    other.chainDepth = (byte)(source.chainDepth + 1);
                    other.chainId = source.chainId;
                    camera.shake();
                    addTimedEffect(other.chainId, other.x >> 16, other.y >> 16);
                    advanceTime(1);
                }
            }
        }
    }

    /**
     * Neighbours are triggered before the sprite's own state changes, so chainReaction still sees
     * the source's current state.
     */
    public static final void explode(Sprite sprite)
    {
        chainReaction(sprite);
        // In play mode 2 a state 2 sprite, or any super blast, becomes a lasting blast in state 7.
        // Both paths set the timer to 40, because blastSize was just set to 40.
        if(playMode == 2 && sprite.state == 2 || sprite.superBlast)
        {
            sprite.state = 7;
            blastSize = 40;
            if(sprite.superBlast)
            {
                sprite.timer = 40;
                return;
            }
            sprite.timer = blastSize;
            return;
        }
        // All other sprites are removed like removeSprite does, but without a burst effect.
        sprite.setFlag(1, false);
        sprite.state = 3;
    }


	/*
	 * Loads one level from a packed byte array into this class's static state and into sprites spawned
	 * through GameWorld. loadLevel first finds the level's record through a header of big-endian
	 * 32-bit offsets. It then reads the grid size and slot counts, followed by a stream of typed
	 * records, each a type byte followed by fields whose layout depends on that type. Records fill
	 * static fields, write rows of unitTable, layerOrder, collisionMatrix, activeSprites and
	 * anchorTable, or keep references to sprites just appended to GameWorld.sprites. Grid values
	 * become world units by multiplying by Config.scale, usually plus Config.offset, and fine offsets
	 * are tenths of Config.scale. update() runs once, after the last record has been read.
	 */

    private static boolean optionFlag;

    /**
     * Ten percentage pairs, picked by level number in loadLevel and scaled against 720 by 480 to
     * give the camera target, so the same target comes back every ten levels.
     */
    private static byte[][] areaPercents = { { 50, 56 }, { 30, 25 }, { 84, 49 }, { 10, 80 }, { 48, 90 }, { 80, 40 }, { 90, 85 }, { 30, 30 }, { 70, 25 }, { 55, 35 } };

    
    /**
     * Expects data to hold a leading byte, a header of four-byte offsets, then per-level records;
     * each record is consumed strictly in order, so every case must advance pos by exactly its
     * field count or every later record is misread.
     */
    private static void loadLevel(final byte[] data, int level) {
        // With the help-screen flag set, the requested level is ignored and record 64 is read
        // instead; the level value used below for the camera target is also this replaced one.
        if (HelpScreen.shown) {
            level = 64;
        }
        // Shot percentages are zeroed here and set again only by records of type 24, 25 and 26.
        shotCount = (shotTimer = (shotPower = 0));
        jokerSkipChance = flaggedSkipChance = rareSkipChance = 0;
        // Bonus and path tables are cleared before parsing, so a level whose counts are zero
        // leaves them null and zero.
        bonusCount = 0;
        bonusSprites = null;
        bonusTypes = null;
        bulletCount = 0;
        anchorTable = null;
        for (int i = 0; i < bulletCount; i++) {
            anchorTable[i * 21 + 15] = -1;
        }
        alarmTriggered = false;
        cursorCol = (cursorRow = 0);
        zoneWidth = zoneHeight = 0;
        // the header holds one 32-bit offset per level
        int headerPos = 1 + (level << 2);
        // The big-endian offset is relative to its own header slot: for level 2, headerPos is 9,
        // bytes 9 to 12 are read, and an offset of 40 puts the record at 49.
        int pos = headerPos + ((data[headerPos + 3] & 0xFF) | (data[headerPos + 2] & 0xFF) << 8 | (data[headerPos + 1] & 0xFF) << 16 | (data[headerPos] & 0xFF) << 24);
        // The record's first four bytes are skipped without being read.
        pos += 4;
        // Width and height are in grid cells; they are scaled by Config.scale into viewWidth and
        // viewHeight below.
        final byte levelWidth = data[pos++];
        final byte levelHeight = data[pos++];
        int actorSlots;
        // Arrays are allocated only for a positive count; a zero leaves actors and actorCount as
        // they were. actorSlots then counts down as type 9 records fill the array from its end.
        if ((actorSlots = data[pos++]) > 0) {
            actorCount = actorSlots;
            actors = new Sprite[actorSlots];
        }
        int bonusGroups;
        // Each bonus group has three sprite slots and two ints per slot for a target x,y, hence
        // the times three and the shift by one; bonusGroups then counts down as type 10 records
        // use the groups from the last one backwards.
        if ((bonusGroups = data[pos++]) > 0) {
            bonusCount = bonusGroups * 3;
            bonusSprites = new Sprite[bonusCount];
            bonusTypes = new int[bonusCount << 1];
        }
        int pathSlots;
        // pathSlots counts down as type 23 records fill the anchor table from its last slot.
        if ((pathSlots = data[pos++]) > 0) {
            bulletCount = pathSlots;
            anchorTable = new int[pathSlots * 21];
        }
        // The record count is an unsigned big-endian 16-bit value, so a level can hold up to 65535
        // records.
        int objectCount = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
        viewWidth = levelWidth * Config.scale;
        viewHeight = levelHeight * Config.scale;
        fieldWidth = viewWidth;
        fieldHeight = viewHeight;
        new StringBuffer().append("Level width ").append(levelWidth).append(" level height ").append(levelHeight).append(" Object count ").append(objectCount).toString();
        // Each pass reads one type byte and then that type's fields; an unknown type reaches
        // default and consumes only its type byte.
        while (--objectCount >= 0) {
            byte type;
            switch (type = data[pos++]) {
                // Player and level settings record; it must be present for the camera and timing
                // values below to be set for this level.
                case 0: {
                    final byte startX = data[pos++];
                    final byte startY = data[pos++];
                    invertControls = (data[pos++] == 1);
                    // Grid position to world: if Config.scale were 16 and Config.offset 8, cell 3
                    // would map to 56.
                    cameraOriginX = startX * Config.scale + Config.offset;
                    cameraOriginY = startY * Config.scale + Config.offset;
                    aimX = cameraOriginX;
                    aimY = cameraOriginY;
                    // Stored speed is multiplied by 150, so a byte of 4 gives 600.
                    GameWorld.speed = data[pos++] * 150;
                    GameWorld.mode = data[pos++];
                    GameWorld.level = data[pos++];
                    // The 16-bit value lands in the upper half of the int, so a stored value of
                    // 0x8000 or more makes minAngle negative; maxAngle below works the same way.
                    minAngle = ((data[pos + 1] & 0xFF) | (data[pos] & 0xFF) << 8) << 16;
                    pos += 2;
                    maxAngle = ((data[pos + 1] & 0xFF) | (data[pos] & 0xFF) << 8) << 16;
                    pos += 2;
                    cameraPosMin = minAngle;
                    cameraPosMax = maxAngle;
                    difficulty = data[pos++];
                    playMode = difficulty;
                    bossPhase = data[pos++];
                    new StringBuffer().append("minAngle ").append(minAngle).append(" maxAngle ").append(maxAngle).toString();
                    effectLevel = 0;
                    final byte scaleHigh = data[pos++];
                    final byte scaleLow = data[pos++];
                    // a stored zero means no limit
                    if ((bitmapScale = (scaleLow & 0xFF) | (scaleHigh & 0xFF) << 8) == 0) {
                        bitmapScale = Integer.MAX_VALUE;
                    }
                    final byte delayHigh = data[pos++];
                    // Same zero rule as above; the low byte is read inside the expression after
                    // the high byte was taken, which keeps big-endian order.
                    if ((msgDelay = (data[pos++] & 0xFF) | (delayHigh & 0xFF) << 8) == 0) {
                        msgDelay = Integer.MAX_VALUE;
                    }
                    final byte ticksHigh = data[pos++];
                    if ((elapsedTicks2 = (data[pos++] & 0xFF) | (ticksHigh & 0xFF) << 8) == 0) {
                        elapsedTicks2 = Integer.MAX_VALUE;
                    }
                    // Runs only after bitmapScale, msgDelay and elapsedTicks2 have their values
                    // for this level.
                    recalcTiming();
                    new StringBuffer().append("time Interval ").append(frameRate2).toString();
                    new StringBuffer().append("move Size ").append(accumulatorStep).toString();
                    new StringBuffer().append("move on pop").append(baseCost).toString();
                    final byte slotHigh = data[pos++];
                    saveSlot = (data[pos++] & 0xFF) | (slotHigh & 0xFF) << 8;
                    final byte powerupIndex = data[pos++];
                    // The byte indexes Config.powerupRates, and the rate is clamped to 0 to 1000:
                    // a rate of -5 becomes 0 and 1200 becomes 1000.
                    if ((frameTimer2 = Config.powerupRates[powerupIndex]) < 0) {
                        frameTimer2 = 0;
                    }
                    if (frameTimer2 > 1000) {
                        frameTimer2 = 1000;
                    }
                    specialChance = frameTimer2;
                    new StringBuffer().append("smPowerupPerMille: ").append(frameTimer2).toString();
                    byte keyCount;
                    // pendingAction starts as the raw key count; the tutorial branch replaces it
                    // with the number of keys actually kept.
                    pendingAction = keyCount = data[pos++];
                    // In the tutorial, keys equal to -1 or not unlocked are dropped and the rest
                    // are packed from index 0. Otherwise keys are stored in reverse: keys A, B, C
                    // read in that order end up as C, B, A.
                    if (isTutorial) {
                        byte stored = 0;
                        for (; keyCount > 0; keyCount--) {
                            byte key;
                            if ((key = data[pos++]) != -1 && isUnlocked(key)) {
                                keyBuffer[stored] = key;
                                stored++;
                            }
                        }
                        pendingAction = stored;
                    }
                    else {
                        for (; keyCount > 0; keyCount--) {
                            keyBuffer[keyCount - 1] = data[pos++];
                        }
                    }
                    // Camera bounds are scaled by Config.scale but, unlike positions, get no
                    // Config.offset added.
                    final int boundLeft = data[pos++] * Config.scale;
                    final int boundTop = data[pos++] * Config.scale;
                    final int boundRight = data[pos++] * Config.scale;
                    final int boundBottom = data[pos++] * Config.scale;
                    camera.setBounds(boundLeft, boundTop, boundRight, boundBottom);
                    // For level 3, (3 + 17) % 10 gives index 0, the pair 50,56, so the target is
                    // 360 by 268 after integer division.
                    final int areaIndex = (level + 17) % areaPercents.length;
                    final int targetX = areaPercents[areaIndex][0] * 720 / 100;
                    final int targetY = areaPercents[areaIndex][1] * 480 / 100;
                    camera.setTarget(targetX, targetY);
                    Sprite.levelTheme = data[pos++];
                    saveTimer = data[pos++];
                    // Each pair takes two consecutive pairTable entries, so the stored index is
                    // doubled.
                    final int pairIndex = data[pos++] << 1;
                    menuCursor = Config.pairTable[pairIndex];
                    menuPage = Config.pairTable[pairIndex + 1];
                    // Maps a percentage to 127 to 254: 0 percent gives 127, 50 percent gives 127 +
                    // 63 = 190, 100 percent gives 254.
                    chainRangeScale = 127 + 127 * Config.percentTable[data[pos++]] / 100;
                    continue;
                }
                // Bubble record; color 9 becomes kind 7 but also gets the extra setup below, and
                // kind 7 bubbles are spawned with 4000 instead of 1000.
                case 1: {
                    final int bubbleX = data[pos++] * Config.scale + Config.offset;
                    final int bubbleY = data[pos++] * Config.scale + Config.offset;
                    final byte rawColor = data[pos++];
                    final byte originalColor = rawColor;
                    byte color = rawColor;
                    if (rawColor == 9) {
                        color = 7;
                    }
                    GameWorld.spawnActor(1, (color != 7) ? 1000 : 4000);
                    // The new bubble is taken as the newest entry of GameWorld.sprites, at
                    // spriteCount - 1.
                    final Sprite bubble = GameWorld.sprites[GameWorld.spriteCount - 1];
                    // params[1] is computed from width 25 before the flags byte below resets
                    // width, so it stays 125.
                    if (originalColor == 9) {
                        bubble.radius = 25;
                        bubble.subtype = 1;
                        bubble.setFlag(4, true);
                        bubble.params = new int[10];
                        bubble.params[0] = 85;
                        bubble.params[1] = 5 * bubble.radius;
                        bubble.params[2] = 85;
                    }
                    bubble.type = color;
                    // Fine offsets are tenths of a cell: a byte of 5 with Config.scale 20 adds 10.
                    bubble.setPos(bubbleX + data[pos++] * Config.scale / 10, bubbleY + data[pos++] * Config.scale / 10);
                    // hitTimer counts bubbles across records and is not reset in this method.
                    hitTimer++;
                    final byte bubbleFlags = data[pos++];
                    // Bit 0 selects width 17 or 12. Flag 4 is set only when the flags byte shifted
                    // right by one equals 1, so only for values 2 and 3; higher bits turn it off.
                    bubble.radius = ((bubbleFlags & 1) == 0) ? 12 : 17;
                    bubble.setFlag(4, bubbleFlags >> 1 == 1);
                    bubble.variant = data[pos++];
                    continue;
                }
                // Area records; type 5 sets bossActive and type 4 sets bossDefeated, and this
                // method never clears either.
                case 2:
                case 3:
                case 4:
                case 5: {
                    if (type == 5) {
                        bossActive = true;
                    }
                    else if (type == 4) {
                        bossDefeated = true;
                    }
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    final int areaWidth = data[pos++] * Config.scale;
                    final int areaHeight = data[pos++] * Config.scale;
                    final int offsetX = data[pos++] * Config.scale / 10;
                    final int offsetY = data[pos++] * Config.scale / 10;
                    final int areaX = x + offsetX;
                    final int areaY = y + offsetY;
                    // Rows are written at buildingCount, which this method only ever increments.
                    unitTable[buildingCount][0] = areaX;
                    unitTable[buildingCount][1] = areaY;
                    unitTable[buildingCount][2] = areaWidth;
                    unitTable[buildingCount][3] = areaHeight;
                    // A 16-bit big-endian value goes to column 5 and is then copied into column 4.
                    unitTable[buildingCount][5] = (data[pos + 1] & 0xFF) | (data[pos] & 0xFF) << 8;
                    pos += 2;
                    unitTable[buildingCount][4] = unitTable[buildingCount][5];
                    unitTable[buildingCount][6] = 0;
                    final byte layer = data[pos++];
                    layerOrder[buildingCount] = layer;
                    unitTable[buildingCount][15] = data[pos++];
                    byte entryCount;
                    // Type 3 has no count byte and always takes exactly one entry.
                    if (type != 3) {
                        entryCount = data[pos++];
                    }
                    else {
                        entryCount = 1;
                    }
                    collisionMatrix[buildingCount] = new int[entryCount];
                    for (int i = 0; i < entryCount; ++i) {
                        collisionMatrix[buildingCount][i] = data[pos++];
                    }
                    if (type == 3) {
                        // Type 3 keeps two raw bytes in columns 7 and 8 and code 1 in column 14.
                        unitTable[buildingCount][7] = data[pos++];
                        unitTable[buildingCount][8] = data[pos++];
                        unitTable[buildingCount][14] = 1;
                    }
                    else if (type == 4) {
                        // Type 4 stores a scaled quarter in column 7, its own start in 8 and 9, a
                        // second world point in 10 and 11, a raw byte in 12, and spawns a kind 7
                        // marker at the area position.
                        unitTable[buildingCount][14] = 3;
                        unitTable[buildingCount][7] = data[pos++] * Config.scale >> 2;
                        unitTable[buildingCount][8] = unitTable[buildingCount][0];
                        unitTable[buildingCount][9] = unitTable[buildingCount][1];
                        unitTable[buildingCount][10] = data[pos++] * Config.scale + Config.offset;
                        unitTable[buildingCount][11] = data[pos++] * Config.scale + Config.offset;
                        unitTable[buildingCount][12] = data[pos++];
                        Sprite marker;
                        (marker = GameWorld.spawnActor(1, 1000)).setPos(areaX, areaY);
                        marker.type = 7;
                        marker.setFlag(4, true);
                        activeSprites[buildingCount] = marker;
                    }
                    else if (type == 5) {
                        unitTable[buildingCount][14] = 2;
                        // Type 5 keeps a raw byte in column 7, raised to at least 64, plus a raw
                        // byte in column 12, and spawns a marker like type 4.
                        unitTable[buildingCount][7] = data[pos++];
                        unitTable[buildingCount][7] = Math.max(64, unitTable[buildingCount][7]);
                        unitTable[buildingCount][12] = data[pos++];
                        Sprite marker;
                        (marker = GameWorld.spawnActor(1, 1000)).setPos(areaX, areaY);
                        marker.type = 7;
                        marker.setFlag(4, true);
                        activeSprites[buildingCount] = marker;
                    }
                    // For types 2, 3 and 5, column 13 is forced to at least column 10: bytes 4 and
                    // 2 give 4 in both. Column 11 gets a 16-bit value.
                    if (type == 2 || type == 3 || type == 5) {
                        unitTable[buildingCount][10] = data[pos++];
                        unitTable[buildingCount][13] = data[pos++];
                        unitTable[buildingCount][13] = Math.max(unitTable[buildingCount][10], unitTable[buildingCount][13]);
                        unitTable[buildingCount][11] = (data[pos + 1] & 0xFF) | (data[pos] & 0xFF) << 8;
                        pos += 2;
                    }
                    else if (type != 4) {
                        unitTable[buildingCount][10] = 0;
                        unitTable[buildingCount][11] = 0;
                    }
                    if (type == 5 || type == 4) {
                        // Bit 0 sets marker flag 4; flag 32 is set only when the byte shifted
                        // right by one equals 1, so only for values 2 and 3.
                        final byte markerFlags = data[pos++];
                        activeSprites[buildingCount].setFlag(4, (markerFlags & 0x1) == 0x1);
                        activeSprites[buildingCount].setFlag(32, markerFlags >> 1 == 1);
                    }
                    ++buildingCount;
                    new StringBuffer().append("spawning area count: ").append(buildingCount).toString();
                    continue;
                }
                // Rectangular block with an enabled byte and a 16-bit tag, placed with the same
                // fine offset as areas.
                case 6: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    final int blockWidth = data[pos++] * Config.scale;
                    final int blockHeight = data[pos++] * Config.scale;
                    final int offsetX = data[pos++] * Config.scale / 10;
                    final int offsetY = data[pos++] * Config.scale / 10;
                    Sprite block;
                    (block = GameWorld.spawnActor(3, 10)).setPos(x + offsetX, y + offsetY);
                    block.radius = blockWidth;
                    block.height = blockHeight;
                    block.enabled = data[pos++] == 1;
                    block.tag = (data[pos + 1] & 0xFF) | (data[pos] & 0xFF) << 8;
                    pos += 2;
                    continue;
                }
                // Focus rectangle kept in focusSprite, followed by a pointer start point, jitter
                // sizes scaled without offset, and a raw flip mode byte.
                case 8: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    final int focusWidth = data[pos++] * Config.scale;
                    final int focusHeight = data[pos++] * Config.scale;
                    Sprite focus;
                    (focus = GameWorld.spawnActor(3, 10)).setPos(x, y);
                    focus.radius = focusWidth;
                    focus.height = focusHeight;
                    focusSprite = focus;
                    lastPointerX = data[pos++] * Config.scale + Config.offset;
                    lastPointerY = data[pos++] * Config.scale + Config.offset;
                    jitterX = data[pos++] * Config.scale;
                    jitterY = data[pos++] * Config.scale;
                    flipMode = data[pos++];
                    continue;
                }
                // The fields are always consumed, but once actorSlots reaches zero, further actor
                // records spawn nothing; the array is filled from its end.
                case 9: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    final int actorWidth = data[pos++] * Config.scale;
                    final int actorHeight = data[pos++] * Config.scale;
                    if (actorSlots > 0) {
                        Sprite actor;
                        (actor = GameWorld.spawnActor(3, 10)).setPos(x, y);
                        actor.radius = actorWidth;
                        actor.height = actorHeight;
                        actorSlots--;
                        actors[actorSlots] = actor;
                    }
                    continue;
                }
                // Moving bonus group: the bubble count and each bubble's radius both come from the
                // same packed byte through Renderer.extractBits, and every bubble starts at the
                // start point with the end point kept as its target.
                case 10: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    final int endX = data[pos++] * Config.scale + Config.offset;
                    final int endY = data[pos++] * Config.scale + Config.offset;
                    final int offsetX = data[pos++] * Config.scale / 10;
                    final int offsetY = data[pos++] * Config.scale / 10;
                    final int startX = x + offsetX;
                    final int startY = y + offsetY;
                    final int targetX = endX + offsetX;
                    final int targetY = endY + offsetY;
                    byte packed;
                    final int bubbleCount = Renderer.extractBits(packed = data[pos++], 0, 4);
                    // With no groups left, the record is consumed and skipped.
                    if (bonusGroups > 0) {
                        bonusGroups--;
                        for (int i = 0; i < 3; i++) {
                            // When a group has fewer than three bubbles, the first unused slot is
                            // set to null and the loop stops there.
                            if (i >= bubbleCount) {
                                bonusSprites[bonusGroups * 3 + i] = null;
                                break;
                            }
                            // The extracted value is shifted left by 8 before dividing by
                            // Config.radiusDivisor, so a value of 2 with a divisor of 16 gives
                            // radius 32.
                            final int radius = (Renderer.extractBits(packed, i, 2) << 8) / Config.radiusDivisor;
                            Sprite bonus;
                            (bonus = GameWorld.spawnActor(1, 1000)).setPos(startX, startY);
                            bonus.radius = radius;
                            bonus.type = 11;
                            bonus.setFlag(4, true);
                            bonusSprites[bonusGroups * 3 + i] = bonus;
                            bonus.tag = 1;
                            // The sprite's height carries the raw packed byte.
                            bonus.height = packed;
                            // The addition binds before the shift: group 1, bubble 2 gives (3 + 2)
                            // << 1 = 10, so the target sits at indexes 10 and 11.
                            final int slot = bonusGroups * 3 + i << 1;
                            bonusTypes[slot] = targetX;
                            bonusTypes[slot + 1] = targetY;
                        }
                    }
                    continue;
                }
                // Group record: its start point gets Config.offset added twice. The spawned group
                // is taken as the last groupSize sprites, and bonusSprites and bonusCount are
                // replaced by it.
                case 11: {
                    final int x = data[pos++] * Config.scale + Config.offset + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset + Config.offset;
                    final int x2 = data[pos++] * Config.scale + Config.offset;
                    final int y2 = data[pos++] * Config.scale + Config.offset;
                    effectAlpha = data[pos++];
                    final byte groupSize = data[pos++];
                    GameWorld.spawnGroup(x, y, x2, y2, groupSize, true);
                    bonusCount = groupSize;
                    bonusSprites = new Sprite[groupSize];
                    final int first = GameWorld.spriteCount - bonusCount;
                    for (int i = 0; i < groupSize; i++) {
                        bonusSprites[i] = GameWorld.sprites[first + i];
                        bonusSprites[i].type = 11;
                    }
                    anchorX0 = data[pos++] * Config.scale + Config.offset;
                    anchorY0 = data[pos++] * Config.scale + Config.offset;
                    anchorX1 = data[pos++] * Config.scale + Config.offset;
                    anchorY1 = data[pos++] * Config.scale + Config.offset;
                    continue;
                }
                // Two 16-bit values times Config.offset go into horizonTop and effectCount; the
                // ring's width is the outer value.
                case 12: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    final byte outerHigh = data[pos++];
                    final byte outerLow = data[pos++];
                    horizonTop = ((outerLow & 0xFF) | (outerHigh & 0xFF) << 8) * Config.offset;
                    final byte innerHigh = data[pos++];
                    effectCount = ((data[pos++] & 0xFF) | (innerHigh & 0xFF) << 8) * Config.offset;
                    Sprite ring;
                    (ring = GameWorld.spawnActor(1, 1000)).setPos(x, y);
                    ring.radius = horizonTop;
                    ring.type = 11;
                    ring.setFlag(4, true);
                    ring.tag = 1;
                    bonusCount = 1;
                    (bonusSprites = new Sprite[1])[0] = ring;
                    continue;
                }
                // Same layout as type 12, but spawned with 4 and with a width of the outer value
                // minus the inner one.
                case 13: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    final byte outerHigh = data[pos++];
                    final byte outerLow = data[pos++];
                    horizonTop = ((outerLow & 0xFF) | (outerHigh & 0xFF) << 8) * Config.offset;
                    final byte innerHigh = data[pos++];
                    effectCount = ((data[pos++] & 0xFF) | (innerHigh & 0xFF) << 8) * Config.offset;
                    Sprite ring;
                    (ring = GameWorld.spawnActor(4, 1000)).setPos(x, y);
                    ring.radius = horizonTop - effectCount;
                    ring.type = 11;
                    ring.setFlag(4, true);
                    ring.tag = 1;
                    bonusCount = 1;
                    (bonusSprites = new Sprite[1])[0] = ring;
                    continue;
                }
                // Type 14 stores the timer times 100 and bonusX raw; type 15 stores the timer
                // times 16 and bonusX scaled then divided by 64. Both read the same four bytes.
                case 14:
                    bonusTimer2 = data[pos++] * 100;
                    bonusX = data[pos++];
                    baseY = data[pos++] * Config.scale;
                    bonusFlags = data[pos++] * Config.scale;
                    continue;
                case 15:
                    bonusTimer2 = data[pos++] << 4;
                    bonusX = data[pos++] * Config.scale >> 6;
                    baseY = data[pos++] * Config.scale;
                    bonusFlags = data[pos++] * Config.scale;
                    continue;
                // Head and tail pair: the head's width is half of turnRate times Config.offset,
                // and the tail is placed that far below the head.
                case 16: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    bombTimer = data[pos++] * Config.scale + Config.offset;
                    bombRadius = data[pos++] * Config.scale + Config.offset;
                    Sprite head;
                    (head = GameWorld.spawnActor(4, 1000)).setPos(x, y);
                    head.type = 11;
                    head.setFlag(4, true);
                    head.tag = 4;
                    bonusCount = 2;
                    (bonusSprites = new Sprite[2])[0] = head;
                    speedLevel = data[pos++];
                    // Java evaluates the two reads left to right, so the first byte is the high
                    // one.
                    maxActive = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                    turnRate = data[pos++];
                    head.radius = turnRate * Config.offset >> 1;
                    Sprite tail;
                    (tail = GameWorld.spawnActor(1, 1000)).setPos(x, y + bonusSprites[0].radius);
                    // The tail's width is the head's width times a byte over 128: head 40 and byte
                    // 64 give 20.
                    tail.radius = head.radius * data[pos++] >> 7;
                    tail.setFlag(4, true);
                    tail.type = 11;
                    bonusSprites[1] = tail;
                    // applyMode gets 0 when auto fire is on and 1 otherwise; auto fire also sets
                    // animFrame to 1000.
                    setFlipMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
                    if (autoFire) {
                        animFrame = 1000;
                    }
                    continue;
                }
                // Single target rectangle centered on x,y: a width of 40 shifts its left edge 20
                // to the left of x.
                case 17: {
                    final int x = data[pos++] * Config.scale + Config.offset;
                    final int y = data[pos++] * Config.scale + Config.offset;
                    bombTimer = data[pos++] * Config.scale + Config.offset;
                    bombRadius = data[pos++] * Config.scale + Config.offset;
                    Sprite target;
                    (target = GameWorld.spawnActor(3, 1000)).radius = data[pos++] * Config.scale;
                    target.height = data[pos++] * Config.scale;
                    target.setPos(x - (target.radius >> 1), y - (target.height >> 1));
                    target.type = 0;
                    target.setFlag(4, true);
                    target.tag = 4;
                    target.setFlag(32, true);
                    speedLevel = data[pos++];
                    maxActive = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                    bonusCount = 1;
                    (bonusSprites = new Sprite[1])[0] = target;
                    setFlipMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
                    if (autoFire) {
                        animFrame = 1000;
                    }
                    continue;
                }
                // Chain record: gemCount is clamped to 1 to 6, bonusSprites gets coinTimer + 1
                // slots with the anchor in slot 0, and initSegments runs only after the anchor is
                // in place.
                case 18: {
                    trailY = data[pos++] * Config.scale + Config.offset;
                    bombCount = data[pos++] * Config.scale + Config.offset;
                    bombTimer = data[pos++] * Config.scale + Config.offset;
                    bombRadius = data[pos++] * Config.scale + Config.offset;
                    gemCount = data[pos++];
                    gemCount = Math.max(1, Math.min(gemCount, 6));
                    speedLevel = data[pos++];
                    coinTimer = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                    setFlipMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
                    bonusSprites = new Sprite[bonusCount = coinTimer + 1];
                    Sprite anchor;
                    (anchor = GameWorld.spawnActor(1, 1000)).radius = data[pos++] * Config.scale >> 1;
                    anchor.setFlag(4, true);
                    anchor.type = 0;
                    bonusSprites[0] = anchor;
                    setHudVisible(true);
                    continue;
                }
                // Head and ball record; the byte after the auto-fire flag is skipped. The head is
                // first placed at the trail point and then moved up by half of turnRate times
                // Config.offset.
                case 19: {
                    trailY = data[pos++] * Config.scale + Config.offset;
                    bombCount = data[pos++] * Config.scale + Config.offset;
                    bombTimer = data[pos++] * Config.scale + Config.offset;
                    bombRadius = data[pos++] * Config.scale + Config.offset;
                    speedLevel = data[pos++];
                    setFlipMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
                    pos++;
                    Sprite head;
                    (head = GameWorld.spawnActor(4, 1000)).setPos(trailY, bombCount);
                    head.type = 11;
                    head.setFlag(4, true);
                    head.tag = 4;
                    bonusCount = 2;
                    (bonusSprites = new Sprite[2])[0] = head;
                    turnRate = data[pos++];
                    head.radius = turnRate * Config.offset >> 1;
                    Sprite ball;
                    (ball = GameWorld.spawnActor(1, 1000)).radius = data[pos++] * Config.scale >> 1;
                    ball.setFlag(4, true);
                    ball.type = 0;
                    bonusSprites[1] = ball;
                    head.setPos(trailY, bombCount - (turnRate * Config.offset >> 1));
                    ball.setFlag(32, false);
                    maxActive = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                    continue;
                }
                // Type 20 consumes one byte without using it; type 21 keeps one byte in fadeStep
                // and skips the next.
                case 20:
                    pos++;
                    continue;
                case 21:
                    fadeStep = data[pos++];
                    pos++;
                    continue;
                // Five values: four scaled by Config.scale without offset, and a visibility flag
                // that is true only for 1.
                case 22:
                    itemCount = data[pos++] * Config.scale;
                    itemTimer = data[pos++] * Config.scale;
                    cursorRow = data[pos++] * Config.scale;
                    cursorCol = data[pos++] * Config.scale;
                    hudVisible = data[pos++] == 1;
                    zoneX = itemCount;
                    zoneY = itemTimer;
                    zoneWidth = cursorRow;
                    zoneHeight = cursorCol;
                    zoneAlwaysAlarms = hudVisible;
                    continue;
                // Paths fill slots from the last one; once no slots remain, the record is skipped.
                case 23:
                    if (pathSlots > 0) {
                        pathSlots--;
                        // each path uses 21 ints in the anchor table
                        final int base = pathSlots * 21;
                        anchorTable[base + 20] = data[pos++];
                        anchorTable[base] = data[pos++];
                        anchorTable[base + 2] = data[pos++];
                        // Zero timing values become 1, and column 1 is then multiplied by 50, so a
                        // stored 3 gives 150 and a stored 0 gives 50.
                        if (anchorTable[base + 2] == 0) {
                            anchorTable[base + 2] = 1;
                        }
                        anchorTable[base + 1] = data[pos++];
                        if (anchorTable[base + 1] == 0) {
                            anchorTable[base + 1] = 1;
                        }
                        anchorTable[base + 1] *= 50;
                        byte pointCount;
                        // The point count is capped at 5, so at most five scaled x,y pairs are
                        // read into columns 3 to 12.
                        if ((pointCount = data[pos++]) > 5) {
                            pointCount = 5;
                        }
                        for (int i = 0; i < pointCount; i++) {
                            final int pointOffset = i << 1;
                            anchorTable[base + 3 + pointOffset] = data[pos++] * Config.scale;
                            anchorTable[base + 4 + pointOffset] = data[pos++] * Config.scale;
                        }
                        // Column 17 starts at -1, and columns 18 and 19 start at the first point.
                        anchorTable[base + 17] = -1;
                        anchorTable[base + 18] = anchorTable[base + 3];
                        anchorTable[base + 19] = anchorTable[base + 4];
                    }
                    else {
                        pos += 5 + data[pos + 4] * 2;
                    }
                    continue;
                case 24:
                    // Clamped to 0 to 100 and then inverted: 30 gives 70, -5 gives 100 and 150
                    // gives 0. Types 25 and 26 work the same way.
                    shotCount = 100 - Math.min(100, Math.max(data[pos++], 0));
                    jokerSkipChance = shotCount;
                    continue;
                case 25:
                    shotTimer = 100 - Math.min(100, Math.max(data[pos++], 0));
                    flaggedSkipChance = shotTimer;
                    continue;
                case 26:
                    shotPower = 100 - Math.min(100, Math.max(data[pos++], 0));
                    rareSkipChance = shotPower;
                    continue;
                default:
                    continue;
            }
        }
        spawnerCount = buildingCount;
        tiltRate = bonusTimer2;
        tiltThreshold = bonusX;
        // Runs once, after every record has been applied.
        startLevel();
    }


	/*
	 * Holds the game's shared static state and the routines that act on it. Key and pointer events
	 * become bits in inputFlags and heldKeys, and soft commands are rebuilt from gameState and coins2.
	 * Resize recomputes screen metrics and lays out the active form again. Collision callbacks decide
	 * whether two sprites may hit and how a sprite rebounds off focusSprite. Numeric helpers supply
	 * table sine and cosine, a 16.16 fixed-point multiply, an integer distance estimate and two random
	 * generators. Everything is static, so all handlers share the same fields, and once coins2 reaches
	 * 1000 key and pointer events are also forwarded to activeForm.
	 */

	private Object[] drawArgs;

	private Object[] keyArgs;

	private Object[] pointerArgs;

	private Object[] tickArgs;

	public static boolean repaintAll = false;

	private static int touchBounds[] = new int[4];

	private static boolean touchInput;

	/**
	 * Only the low 48 bits are kept after each step of nextRandomBits.
	 */
	private static long lcgSeed;

	public static int heldKeys;

	private static int bitmapStep;

	private static int messageStep;

	private static void startLevel() {

		// Projectile collisions run only while bulletCount is positive; each pooled sprite with
		// nonzero collideFlags goes to collideActor.
		if (bulletCount > 0) {

			int t = GameWorld.spriteCount;
			Sprite actor = null;
			Sprite tempA[] = GameWorld.sprites;

			for (int t2 = 0; t2 < t; t2++) {

				actor = tempA[t2];
				boolean b3 = (actor.collideFlags != 0);

				if (b3) {

					collideActor(actor);
				}
			}
		}

		// Boss phase 12 sets ammo to -1 before clearing the scene; canHit treats ammo at or below
		// zero as blocking team 4 contact in that phase.
		if (bossPhase == 12) {

			ammo = -1;
			clearScene();
		}

		if (inGameState()) {

			setState(0);
		}

		// The camera updates last, so it follows any stage change made above.
		updateCamera();
	}

	private static void recalcTiming() {

		int n2;
		// Example: elapsedTicks2 = 50 and frameRate2 = 100 give n2 = 500 and accumulatorStep =
		// 65536 / 500 = 131. A result of 0 is forced to 1 so the division cannot fail.
		if ((n2 = 1000 * elapsedTicks2 / frameRate2) == 0) {
			n2 = 1;
		}
		accumulatorStep = 65536 / n2;
		// bitmapStep is 1.0 in 16.16 divided by bitmapScale, and messageStep scales it by 10 /
		// msgDelay. For example, bitmapScale 4 and msgDelay 20 give 16384 and 8192. Both
		// bitmapScale and msgDelay must be nonzero.
		messageStep = (bitmapStep = 65536 / bitmapScale) * 10 / msgDelay;
		msgCount = bitmapStep;
		baseCost = messageStep;
	}

	public static final boolean isInGameState() {
		// Only states 0 through 4 count; 5, -1 and any other value return false.
		if (gameState != 2 && gameState != 0 && gameState != 1 && gameState != 3 && gameState != 4) {
			return false;
		}
		return true;
	}

	// 48-bit linear congruential generator, returns 24 bits
	public static final int nextRandomBits() {
		// Each step multiplies by the constant, adds 11 and masks to 48 bits, then keeps bits 16
		// to 39, so the result lies in 0..16777215.
		return (int) ((lcgSeed = lcgSeed * 25214903917L + 11L & 0xFFFFFFFFFFFFL) >>> 16) & 0xFFFFFF;
	}

	public static void drawScreen(final Graphics graphics) {

		// State 5 paints only the backdrop, and state -1 paints nothing.
		if (gameState == 5) {

			Renderer.drawBackdrop(graphics, 150, 6);
			return;
		}

		if (gameState != -1) {

			camera.paint(graphics);
		}
	}

	public static final int sineLookup(final int n) {
		// The mask wraps any angle, negative ones included, into 0..511; for example, -1 reads
		// entry 511.
		return sineTable[n & 0x1FF];
	}

	public static final int cosineLookup(final int n) {
		// Cosine reads the sine table a quarter turn (128 entries) ahead, wrapped by the same
		// mask.
		return sineTable[n + 128 & 0x1FF];
	}

	public static final void handleCommand(final Object[] args, final int direction, final int action) {

		// Any key event marks input as non-touch, the counterpart of handlePointerEvent setting
		// touchInput.
		touchInput = false;

		int gameAction = Device.mapKey(direction);

		// Events go to activeForm once coins2 reaches 1000, and they still fall through to the
		// game handling below.
		if (coins2 > 1 && coins2 >= 1000) {

			activeForm.keyPressed(direction, action);
		}

		// Action 0 is a press. It latches a one-shot bit in inputFlags and the same bit in
		// heldKeys, which stays until release. In gameState 0 it also adds a key flag through
		// addKeyFlag.
		if (action == 0) {
			switch (gameAction) {
			case 52: {
				if (gameState == 0) {
					addKeyFlag(64);
				}
				inputFlags |= 0x1;
				heldKeys |= 0x1;
				break;
			}
			case 54: {
				if (gameState == 0) {
					addKeyFlag(256);
				}
				inputFlags |= 0x2;
				heldKeys |= 0x2;
				break;
			}
			case 53: {
				if (gameState == 0) {
					addKeyFlag(128);
				}
				inputFlags |= 0x10;
				heldKeys |= 0x10;
				break;
			}
			// # swaps the bubbles like the touch button
			case 35:
			case 56: {
				inputFlags |= 0x400;
				heldKeys |= 0x400;
				break;
			}

			default:
				break;
			}
		}

		// Action 1 is a release and clears bits in heldKeys and the turning bits of inputFlags;
		// its other latched bits stay set until something such as resetGameState2 clears them.
		if (action == 1) {
			switch (gameAction) {
			case 52: {
				heldKeys &= 0xFFFFFFFE;
				inputFlags &= 0xFFFFFFFE;
				break;
			}
			case 54: {
				heldKeys &= 0xFFFFFFFD;
				inputFlags &= 0xFFFFFFFD;
				break;
			}
			case 53: {
				heldKeys &= 0xFFFFFFEF;
				break;
			}
			case 35: {
				heldKeys &= 0xFFFFFBFF;
				break;
			}
			case 56: {
				heldKeys &= 0xFFFFFBFF;
				break;
			}

			default:
				break;
			}
		}

		// Action 3 is a soft command, and the codes accepted depend on gameState; they match the
		// commands that resetGameState2 registers with Device.addCommand.
		if (action == 3) {
			if (gameState == 0 || gameState == 3) {
				// The result is written into the int array at args[2], so callers must pass an
				// int[] there.
				if (direction == 9) {

					((int[]) args[2])[0] = 1;
					return;
				}
			} else if (gameState == 2 || gameState == 5) {
				if (direction == 1) {
					inputFlags |= 0x10;
					return;
				}
			} else if (gameState == 1) {
				if (direction == 23) {
					inputFlags |= 0x10;
					return;
				} else if (direction == 13) {
					resetCamera();
					resetMenuState();
					Device.clearCommands();
					((int[]) args[2])[0] = 2;
				}
			}
		}
	}

	public static void handlePointerEvent(final int xPos, final int yPos, final int action) {

		touchInput = true;

		// While coins2 is between 2 and 999, pointer events are swallowed without being forwarded.
		if (coins2 > 1) {

			if (coins2 >= 1000) {

				activeForm.pointerEvent(xPos, yPos, action);
			}

		} else {
			// Outside the form branch, only a press in gameState 0 does anything.
			if (action == 0 && gameState == 0) {
				Renderer.touchSprite.setFrame(0, 1, false);
				// The button position comes from computeLeadX and computeLeadY scaled by
				// Constants.touchScale / 256, then shifted by the frame origin and the view
				// offset. This gives screen coordinates that can be compared with xPos and yPos.
				int dpadX = (getLeadX(true, true) * Config.zoomScale) >> 8;
				int dpadY = (getLeadY(true, true) * Config.zoomScale) >> 8;
				dpadX -= Renderer.touchSprite.frameRect[0];
				dpadY -= Renderer.touchSprite.frameRect[1];
				dpadX -= Renderer.viewX;
				dpadY -= Renderer.viewY;
				short buttonW = Renderer.touchSprite.frameRect[2];
				short buttonH = Renderer.touchSprite.frameRect[3];
				// A tap outside the button aims and fires. The tap is converted to world
				// coordinates for findNearestAngle, then flag 64 or 256 is added depending on the
				// screen half. A tap exactly on the middle column, such as x = 120 on a 240-wide
				// screen, adds neither.
				if (xPos < dpadX || xPos >= dpadX + buttonW || yPos < dpadY || yPos >= dpadY + buttonH) {
					cameraPos = findNearestAngle(xPos + Renderer.viewX, yPos + Renderer.viewY);
					inputFlags |= 0x10;
					addKeyFlag(128);
					if (xPos < Device.getWidth() / 2) {
						addKeyFlag(64);
					}
					if (xPos > Device.getWidth() / 2) {
						addKeyFlag(256);
					}
				} else {
					// A tap inside the button sets bit 0x200 and adds flag 512 instead.
					inputFlags |= 0x200;
					addKeyFlag(512);
				}
			}
		}
	}

	public static final void handlePointerAction(final Object[] args, final int xPos, final int yPos, final int action) {

		if (coins2 > 1) {

			if (coins2 >= 1000) {

				activeForm.pointerEvent(xPos, yPos, action);
			}
		}

		// gameMode 1 is the stage picker. Taps within 10 pixels of the left or right arrow replay
		// key 52 or 54, but only when a neighbouring stage exists in that direction.
		if (gameMode == 1) {

			int b = camera.arrowY();
			int j = Renderer.leftArrowX();
			int k = Renderer.rightArrowX();
			int r = Renderer.menuSprite().frameRect[0];
			int s = Renderer.menuSprite().frameRect[1];
			int w = Renderer.menuSprite().frameRect[2];
			int h = Renderer.menuSprite().frameRect[3];
			j -= r;
			k -= r;
			b -= s;
			// t is the last stage index of the current world, so stages run from 0 to t.
			int t = Config.stageTable[currentWorld].length - 1;

			if (action == 0) {

				if (xPos >= j - 10 && xPos < j + w + 10 && yPos >= b - 10 && yPos < b + h + 10 && currentStage > 0) {

					handleKeyEvent(args, 52, 0);

					return;

				} else if (xPos >= k - 10 && xPos < k + w + 10 && yPos >= b - 10 && yPos < b + h + 10 && currentStage < t) {

					handleKeyEvent(args, 54, 0);

					return;

				} else {

					ImageLoader tempImageLoader = Renderer.menuSprite();
					int tempCamY = camera.arrowY();

					// Selecting frame 5 makes frameRect describe the stage icon, so the size read
					// next is the icon's, not the arrow's.
					tempImageLoader.setFrame(5, 1, false);

					short tempImageLoaderW = tempImageLoader.frameRect[2];
					short tempImageLoaderH = tempImageLoader.frameRect[3];

					tempCamY -= tempImageLoader.frameRect[1];

					// The icon strip must lie between the left arrow's right edge and the right
					// arrow's left edge.
					if (xPos >= j + w && xPos < k && yPos >= tempCamY && yPos < tempCamY + tempImageLoaderH) {

						for (int t2 = 0; t2 < t + 1; t2++) {

							// The first icon whose horizontal span contains xPos is chosen.
							int tempX = camera.stageIconX(t2) - tempImageLoader.frameRect[0];

							if (xPos >= tempX && xPos < tempX + tempImageLoaderW) {

								// tapping the selected stage again confirms it
								if (currentStage == t2) {

									handleKeyEvent(args, 0, 3);

									return;
								}

								currentStage = t2;
								return;
							}
						}
					}
				}
			}
		} else if (gameMode == 0) {

			// In gameMode 0 the three checks are independent, so one tap may trigger more than one
			// of them. The centre area, inset by two arrow widths on the left and one on the
			// right, confirms through command 3.
			int b = Renderer.pickerArrowY();
			int m = Renderer.pickerLeftX();
			int n = Renderer.pickerRightX();
			int r = Renderer.menuSprite().frameRect[0];
			int s = Renderer.menuSprite().frameRect[1];
			int w = Renderer.menuSprite().frameRect[2];
			int h = Renderer.menuSprite().frameRect[3];
			m -= r;
			n -= r;
			b -= s;

			if (action == 0) {

				if (xPos >= m - 10 && xPos < m + w + 10 && yPos >= b - 10 && yPos < b + h + 10) {

					handleKeyEvent(args, 52, 0);
				}

				if (xPos >= n - 10 && xPos < n + w + 10 && yPos >= b - 10 && yPos < b + h + 10) {

					handleKeyEvent(args, 54, 0);
				}

				if (xPos >= m + (w << 1) && xPos < n - w && yPos > Renderer.pickerTop() && yPos < Renderer.pickerHeight() + Renderer.pickerTop()) {

					handleKeyEvent(args, 0, 3);
				}
			}
		}
	}

	public static void onResize() {

		// The device size is read and the renderer laid out first, so the form layout below uses
		// the new size.
		screenWidth = Device.getWidth();
		screenHeight = Device.getHeight();
		Renderer.updateLayout();

		if (coins2 > 0) {

			// The form anchor sits at 80% by 70% of the screen; for example, 240x320 gives 192,
			// 224.
			centerX = screenWidth * 80 / 100;
			centerY = screenHeight * 70 / 100;

			// In states 2 and 1 the form is dropped by setting coins2 to 0. The paused state is
			// rebuilt instead, with false for state 2 and true for state 1.
			if (gameState == 2) {

				coins2 = 0;
				setPausedState(false);

			} else if (gameState == 1) {

				coins2 = 0;
				setPausedState(true);

			} else {

				activeForm.layout(centerX, centerY, false);
			}
		}
	}

	public static void enableCheats() {
		fireHeld = true;
		// the cheat's key (bit 1024) also ends a stage in play
		skipEnabled = true;
	}

	public static void refresh() {
		resetGameState2();
	}

	public static final int randomScaled(final int n) {
		// A linear congruential step in 32-bit int arithmetic that wraps on overflow.
		randomSeed = -1644122275 * randomSeed - 1644122275;
		// The low 16 bits scaled by n and shifted down give 0..n-1 for positive n up to 65536; for
		// example, n = 10 with low bits 0x8000 gives 5.
		return n * (randomSeed & 0xFFFF) >>> 16;
	}

	private static void addProgress(final int n) {
		// n2 keeps the old value, so the reset below runs only on the call that first brings
		// coins2 to 1000.
		final int n2 = coins2;
		if (coins2 + n >= 1000) {
			coins2 = 1000;
		} else {
			coins2 += n;
		}
		if (coins2 == 1000 && activeForm != null) {
			activeForm.update(n);
			if (n2 < 1000) {
				resetGameState2();
			}
		}
	}

	public static final void resetGameState2() {

		Device.clearCommands();

		if (gameState == 1) {
			// In state 1 both commands appear only once stageTimer reaches 2500, and the method
			// returns before input is cleared.
			if (stageTimer >= 2500) {
				Device.addCommand(23, 0);
				Device.addCommand(13, 0);
			}
			return;
		}

		// Command 1 is offered whenever coins2 is nonzero; otherwise states 0 and 3 get command 9.
		// State 5 always ends with command 1 alone.
		if (coins2 != 0) {
			Device.addCommand(1, 0);
		} else {
			switch (gameState) {
			case 0:
			case 3: {
				Device.addCommand(9, 0);
			}
			}
		}
		if (gameState == 5) {
			Device.clearCommands();
			Device.addCommand(1, 0);
		}
		// Clears latched bits, held bits and the InputState key tracker, so no press made before
		// the reset carries over.
		heldKeys = (inputFlags = 0);
		InputState.keys.reset();
	}

	// approximate length of the vector (n, n2) without a square root
	public static int approxDistance(final int n, final int n2) {
		final int abs = Math.abs(n2);
		final int abs2 = Math.abs(n);
		// Computes max + min * 53 / 128; for example, (3, 4) gives 4 + (159 >> 7) = 5.
		return Math.max(abs2, abs) + (Math.min(abs2, abs) * 53 >> 7);
	}

	// multiplies two 16.16 fixed-point values; n4 masks the fractional part
	public static final int fixedMultiply(final int n, final int n2, final int n3, final int n4) {
		// Splits each operand into an integer part (>> 16, sign kept) and a fraction (& n4), then
		// sums the four cross products. With n4 = 0xFFFF, 0x18000 (1.5) times 0x20000 (2.0) gives
		// 0x30000 (3.0).
		final int n5 = n >> 16;
		final int n6 = n2 >> 16;
		final int n7 = n & n4;
		final int n8 = n2 & n4;
		return (n5 * n6 << 16) + n5 * n8 + n6 * n7 + (n7 * n8 >> 16);
	}

	public static final boolean canHit(final Sprite sprite, final Sprite sprite2) {

		boolean b = sprite.hasFlag(2);
		boolean b2 = sprite2.hasFlag(2);
		boolean b3 = sprite.hasFlag(4);
		boolean b4 = sprite2.hasFlag(4);

		// Two sprites that both carry flag 4 never hit.
		if (b3 && b4) {
			return false;
		}

		// On difficulty 2, two team-1 sprites without flag 2 pass through each other.
		if (difficulty == 2 && sprite.team == 1 && sprite2.team == 1 && b == false && b2 == false) {
			return false;
		}

		int f1 = sprite.team;
		int f2 = sprite2.team;

		// These checks rule out pairs where both have flag 2, or where a flag-2 sprite meets one
		// that is not hittable. They also block teams 3 or 4 from meeting anything but team 1.
		if (b & b2) {
			return false;
		} else if ((b && !sprite2.hittable) || (b2 && !sprite.hittable)) {
			return false;
		} else if (b3 & b4) {
			return false;
		} else if ((f1 == 3 && f2 != 1) || (f1 != 1 && f2 == 3)) {
			return false;
		} else if ((f1 == 4 && f2 != 1) || (f1 != 1 && f2 == 4)) {
			return false;
		} else if ((f1 == 4 && f2 == 1 && b2) || (f1 == 1 && f2 == 4 && b)) {
			if (bossPhase != 8 || !isBonusStage()) {
				return false;
			}
		}

		// In boss phase 12, team 4 contact also needs ammo above zero and no active shield on the
		// other sprite.
		if (bossPhase == 12 && (f1 == 4 || f2 == 4)) {
			if (ammo <= 0) {
				return false;
			}
			if (f1 == 4 && sprite2.shieldTime > 0) {
				return false;
			}
			if (f2 == 4 && sprite.shieldTime > 0) {
				return false;
			}
		}

		// Two shielded sprites are blocked only when the first is type 0 or 11, so argument order
		// matters here.
		if (sprite.shieldTime > 0 && sprite2.shieldTime > 0 && (sprite.type == 0 || sprite.type == 11)) {
			return false;
		}

		// A type-11 team-3 sprite ignores flag-2 team-1 sprites, checked in both orders.
		if ((f1 == 3 && sprite.type == 11 && b2 && f2 == 1) || (f2 == 3 && sprite2.type == 11 && b && f1 == 1)) {
			return false;
		}

		return true;

	}

	public static final boolean onActorHit(final Sprite sprite, final Sprite sprite2) {

		// Hitting focusSprite, unless the sprite is type 11, moves the sprite to the last pointer
		// position. Random jitter from 0 to jitter - 1 is added per axis, and the velocity is then
		// reshaped by flipMode.
		if (sprite2 == focusSprite && sprite.type != 11) {

			int n = sprite.getVelocityX();
			int n2 = sprite.getVelocityY();
			int n3 = lastPointerX;
			int n4 = lastPointerY;

			if (jitterX > 0) {
				n3 += randomScaled(jitterX);
			}

			if (jitterY > 0) {
				n4 += randomScaled(jitterY);
			}

			sprite.setPos(n3, n4);

			// Modes 0 and 2 force vertical velocity non-positive or non-negative, and 1 and 3 do
			// the same horizontally. Modes 5 and 6 invert one axis, 7 stops the sprite, and 8 and
			// 9 zero one axis; any other value keeps the velocity.
			switch (flipMode) {
			case 0: {
				if (n2 > 0) {
					n2 = -n2;
				}
				break;
			}
			case 2: {
				if (n2 < 0) {
					n2 = -n2;
				}
				break;
			}
			case 1: {
				if (n > 0) {
					n = -n;
				}
				break;
			}
			case 3: {
				if (n < 0) {
					n = -n;
					break;
				}
				break;
			}
			case 5: {
				n = -n;
				break;
			}
			case 6: {
				n2 = -n2;
				break;
			}
			case 7: {
				n = (n2 = 0);
				break;
			}
			case 8: {
				n2 = 0;
				break;
			}
			case 9: {
				n = 0;
				break;
			}
			}

			sprite.setVelocity(n, n2);
			return false;

		} else {

			// Outside state 1, a non-type-11 sprite touching a listed actor returns false. Sprites
			// without flag 2 switch to state 1 and count hitTimer down, never below zero.
			if (gameState != 1 && sprite.type != 11) {

				for (int i = 0; i < actorCount; ++i) {
					if (sprite2 == actors[i]) {
						if (!sprite.hasFlag(2)) {
							sprite.setState(1, false);
							if (hitTimer > 0) {
								--hitTimer;
							}
						}
						return false;
					}
				}
			}

			// In boss phase 10, a flag-2 sprite hitting the first bonus sprite while abilityState
			// is 0 starts the bonus effect and sets flip mode 1.
			if (inGameState() && bossPhase == 10 && sprite2 == bonusSprites[0] && abilityState == 0 && sprite.hasFlag(2)) {

				camera.startBonusEffect();
				setFlipMode((byte) 1);
				sprite.setState(1, false);

				// The effect id packs the sprite type above the low byte and a variant, 4 then 7,
				// below it. Positions are 16.16, so >> 16 gives pixels.
				int n5 = sprite.type << 8 | 0x4;
				camera.playEffect(n5, sprite.x >> 16, sprite.y >> 16, 10, 1, true);

				n5 = (sprite.type << 8 | 0x7);
				camera.playEffect(n5, sprite.x >> 16, sprite.y >> 16, 10, 1, true);

				return false;
			}

			// Only this path returns true.
			return true;
		}
	}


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
                        removeSprite(sa);
                        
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
                    if (bossPhase == 8 && !isInGameState() && sb.type == (byte)11)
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
                            if (isInGameState())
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
                                    camera.playEffect(r | 4, sa.x >> 16, sa.y >> 16, 10, 1, true);
                                    r = sa.type << 8;
                                    camera.playEffect(r | 7, sb.x >> 16, sb.y >> 16, 10, 1, true);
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
                        camera.playEffect(r | 4, sa.x >> 16, sa.y >> 16, 10, 1, true);
                        r = sa.type << 8;
                        camera.playEffect(r | 7, sb.x >> 16, sb.y >> 16, 10, 1, true);
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                    
                    // Boss stages then end most hits on targets other than type 11 according to
                    // the phase. Phase 9 continues only when the target's bufferLevel is nonzero.
                    if (isInGameState() && sb.type != (byte)11)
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
                    camera.spawnParticle(8, sb.x, sb.y, sb.variant, 0, 0);
                    sb.setFlag(1, false);
                    sa.setFlag(2, false);
                    sa.setFlag(1, false);
                    r = sa.type << 8;
                    camera.playEffect(r | 4, sa.x >> 16, sa.y >> 16, 10, 1, true);
                    applyDamage(sb.variant);
                    return false;
                }
                
                // actionType 3 destroys a target that is alive or of type 10 and counts it once.
                // Every target is consumed, whether or not it was destroyed.
                if (actionType == 3)
                {
                    if (sb.isAlive() || sb.type == (byte)10)
                    {
                        removeSprite(sb);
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
                            if ((sb = GameWorld.sprites[k]).team == 1 && (sb.type == (byte)r || r == -1 && sb.isAlive()))
                            {
                                // Velocity is minus the pixel distance divided by 8. For example,
                                // a sprite 80 pixels away gets -10.
                                sb.timer = -approxDistance(sb.x - i >> 16, sb.y - j >> 16) / 8;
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
                                other.timer = -approxDistance(j, len) / 8 << 1;
                                other.state = 4;
                                other.nextType = shooter.type;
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
                    explode(sb);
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
                                other.timer = 400;
                                other.effectCountdown = 0;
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
                    explode(sa);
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
                        sb.timer = 25;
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
        Renderer.counter = 0;
        
        if (gs == 1)
        {
            Device.clearKeys();
            Device.playSound(65552, 1);
            stageTimer = 0;
            resetGameState();
            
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
            
            Renderer.pauseTime = 2500;
            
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
            resetGameState();
            Device.clearKeys();
            Device.playSound(65551, 1);
            gameState = 2;
            Renderer.shakeX = 0;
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
            modeTimer = 0;
            clearTimers();
            resetCommand();
            
            if (player != null)
                player.setFlag(1, false);
                
            resetGameState();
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
            spawnUnit(index, null);
            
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
                int i1 = Config.timeLimits[currentWorld * 9 + currentStage];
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
                    if (GameWorld.sprites[k].team == 1 && GameWorld.sprites[k].state == 0 && !GameWorld.sprites[k].hasFlag(2) && GameWorld.sprites[k].isAlive())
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
                activeForm.keyPressed(keyCode, eventType);
                boolean restart = firePressed | (keyCode == 1 && eventType == 3);
                
                if (restart)
                {
                    Renderer.shakeX = 0;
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
        Device.clearCommands();
        
        // With coins2 nonzero, only screen 1 is set. The early return skips clearing the input
        // fields and the command bar.
        if (coins2 != 0)
        {
            Device.addCommand(1, 0);
            return;
        }
        
        if (gameMode == 1)
        {
            Device.addCommand(BACK_COMMAND, 0);
            Device.addCommand(SELECT_COMMAND, 0);
        }
        else if (gameMode == 0)
        {
            Device.addCommand(13, 0);
            Device.addCommand(SELECT_COMMAND, 0);
        }
        else
        {
            Device.addCommand(9, 0);
        }
        
        inputFlags = 0;
        inputLatch = 0;
        InputCount = 0;
        InputState.commandBar.reset();
    }

    private static void initLevelButtons()
    {
        // One button per stage in the current world's stageData entry.
        levelButtons = new Widget[Config.stageTable[currentWorld].length];
        
        for (int index = 0; index < levelButtons.length; index++)
        {
            int world = currentWorld;
            Widget button = new Widget();
            button.init(1, 6, 1);
            button.setStyle(2);
            button.applyStyles(argBuffer, objectPool, activeObjects);
            // The label is text 58 followed by the 1-based world and stage, for example "... 2 -
            // 3" for world index 1 and stage index 2.
            button.setTitle(new StringBuffer().append(Device.getText(58)).append(" ").append(world + 1).append(" - ").append(index + 1).toString(), null, 1);
            
            // Stages at or beyond the unlocked count get the locked text 59 instead of a result.
            if (index >= countUnlockedStages(world))
            {
                button.addTextItemImages(0, 1, Device.getText(59), null, -1);
            }
            else
            {
                int best;
                
                if (cellStates[world * 10 + index][0] == 0)
                {
                    button.addTextItemImages(0, 1, Device.getText(15), null, -1);
                }
                else
                {
                    best = cellStates[world * 10 + index][1];
                    String bestText = new StringBuffer().append("").append(best).toString();
                    button.addRow(0, new int[] {  -1, -1 }, new int[] {  0, 4 }, new String[] { Device.getText(7), bestText });
                }
            }
            
            // Buttons use 80 percent of the screen width, so a 240-pixel screen gives 192, and
            // fitHeight may use up to half the screen height. coins ends up holding the fitted
            // height of the last button.
            panelWidth = screenWidth * 80 / 100;
            coins = screenHeight * 20 / 100;
            coins = button.measureHeight(panelWidth, screenHeight / 2);
            button.layout(panelWidth, coins, false);
            button.finish();
            Device.refresh();
            levelButtons[index] = button;
        }
    }

    /**
     * Every mode change zeroes camera shake and sets gameState to -1. gameMode is assigned only
     * after the branches, so the mode-0 check still sees the previous mode.
     */
    private static void setMode(int mode, boolean reset)
    {
        Renderer.shakeX = 0;
        Renderer.shakeY = 0;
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
            showMenu(null, 50, 49, -1);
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
            Renderer.setAlpha(graphics, 255);
        }
        
        if (gameMode == 6)
        {
            // The fade value is 1500 minus the clamped bonusTimer, so it is 1500 at timer 0 and 0
            // from 1500 on.
            Renderer.drawFade(graphics, 1500 - Math.min(1500, bonusTimer), 1500);
        }
    }


	/*
	 * Drives the world and stage selection screens as a timed state machine, builds the message, pause
	 * and result forms, and loads a binary button layout into a slot array that actions are routed
	 * through. update runs once per frame: gameMode picks the branch, InputCount bits move the
	 * selection, and cellStates, colorTable and the camera offset are shared static state. Every form
	 * opens through showMenu or setPausedState, which set coins2 so no second form opens and update
	 * hands the frame to addProgress until it closes. initFromBytes must fill the layout slot array
	 * before handleAction or stopAndReset use it, and obj[14] holds its indices and history depth.
	 */

	private static int lastWorld = 0;

	public static int selectionValue;

	public static int stateValue;

	public static boolean readyFlag;

	private static boolean pendingFlag;

	public static int rx;

	public static int ry;

	private static Object[] objectPool2;

	private static int[][] stageGrid;

	public static int subModeTimer;

	/**
	 * String ids for the first text line of a reward form, indexed by the reward type from
	 * Constants.rewardTable.
	 */
	private static int[] requiredClearPct = { 21, 23, 22, 24, 27, 29, 25, 26, 28 };

	/**
	 * String ids for the second text line of the same reward form, indexed the same way.
	 */
	private static int[] maxAnchorIndex = { 30, 32, 31, 33, 35, 37, 38, 34, 36 };

	/**
	 * Input bits read by update: 1 and 2 move the selection, 0x10 enters, and 0x400 with fireHeld
	 * triggers a reveal; handled bits are cleared so one press acts once.
	 */
	public static int InputCount;

	private static int lastInputCount;

	private static int bufferSize;

	/**
	 * Closes every form widget of the layout in obj, then lets its Screen reset; obj must have
	 * been filled by initFromBytes.
	 */
	private static void stopAndReset(Object[] obj) {
		// Clear state
		clearObjects(obj);

		// Trigger internal cleanup
		((Screen) obj[7]).reset();

	}

	// ========================================================================
	// MAIN UPDATE METHOD
	// ========================================================================

	/**
	 * Per-frame update of the world and stage selection.
	 * Returns 3 when a stage is chosen, else the value in the result slot of obj.
	 */
	public static final int update(Object[] obj, int deltaTime) {

		// The camera advances in every mode, even while a form is open.
		camera.update(deltaTime);
		// The key handlers latch inputFlags; the map reads and clears its copy, written back below.
		InputCount = inputFlags;

		// --- MODE HANDLING ---

		if (gameMode == 5) {
			// Mode 5 waits 5 seconds, then returns to world selection.
			if ((subModeTimer += deltaTime) >= 5000) {
				setMode(0, true);
			}
		} else if (gameMode == 1) {
			actionTimer += deltaTime;

			int t = 150;
			// Step per ms in 16.16 units: 150 crosses one stage in about 437 ms, while a wrap from
			// the last stage to the first differs by more than one, so 600 crosses the strip
			// faster.
			if (Math.abs(currentStage - fadeTimer) > 1) t = 600;

			int targetOffset = currentStage << 16;

			// Slide the camera towards the selected stage
			if (cameraOffset < targetOffset) {
				cameraOffset += t * deltaTime;
				// Clamping stops the slide exactly on the target instead of overshooting by up to
				// one step.
				if (cameraOffset > targetOffset) cameraOffset = targetOffset;
			} else if (cameraOffset > targetOffset) {
				cameraOffset -= t * deltaTime;
				if (cameraOffset < targetOffset) cameraOffset = targetOffset;
			}
			int tempStage = Config.stageTable[currentWorld].length - 1;
			// Left
			if ((InputCount & 1) != 0 && Renderer.slideOffset == 0) {
				// The camera snaps to the old stage first so each slide starts at rest; the
				// nonzero slideOffset blocks further moves until it is 0 again.
				cameraOffset = currentStage << 16;
				fadeTimer = currentStage;
				currentStage--;
				actionTimer = 0;
				Renderer.slideOffset = 300;
				// Wraps around: with 5 stages, moving left from 0 selects 4.
				if (currentStage < 0) currentStage = tempStage;
				// Clearing the bit makes a held key move only one stage per press.
				InputCount &= ~1;
			}

			// Right
			if ((InputCount & 2) != 0 && Renderer.slideOffset == 0) {
				cameraOffset = currentStage << 16;
				fadeTimer = currentStage;
				currentStage++;
				actionTimer = 0;
				Renderer.slideOffset = -300;
				if (currentStage > tempStage) currentStage = 0;
				InputCount &= ~2;
			}

			colorTable[currentWorld] = currentStage;

			// Interactions
			if (fireHeld && (InputCount & 0x400) != 0) {
				// maxStage keeps the unlocked count at this moment; mode 2 then waits 4 seconds
				// for each stage countUnlockedStages adds beyond it.
				maxStage = countUnlockedStages(currentWorld);
				cameraMode = 0;
				int index = currentWorld * 10 + currentStage;
				// The cell state becomes 1 or 2 at random.
				int result = nextRandomBits() % 2;
				cellStates[index][0] = 1 + result;
				cameraOffset = (countUnlockedStages(currentWorld) - 1) << 16;

				setMode(2, true);
				resetInput();
			}

			// Enter the selected stage
			if ((InputCount & 0x10) != 0 || ((int[]) obj[2])[0] == 2) {
				// A stage is entered only when isStageUnlocked returns false and no slide is
				// running; a 2 in the result slot counts as an enter press.
				boolean complete = isStageLocked(currentWorld, currentStage);
				if (!complete && Renderer.slideOffset == 0) {
					maxStage = countUnlockedStages(currentWorld);
					sceneTimer = lastUnlockedWorld();
					return 3;
				}
			}
		} else if (gameMode == 2) {
			cameraMode += deltaTime;

			// Waits 4000 ms per newly counted stage: with maxStage 3 and 5 counted now the wait is
			// 8000 ms, and with none added it ends on the next frame.
			if (cameraMode >= (countUnlockedStages(currentWorld) - maxStage) * 4000) {
				setMode(1, true);
				// Moves the selection to the first stage from the current one whose
				// isStageUnlocked is false and whose cell state is still 0, or keeps it if none.
				for (int i = currentStage; i < Config.stageTable[currentWorld].length; i++) {

					if (!isStageLocked(currentWorld, i) && cellStates[currentWorld * 10 + i][0] == 0) {
						currentStage = i;
						break;
					}
				}
				colorTable[currentWorld] = currentStage;
				// Every reward row matching the new stage calls showMenu, but the first call sets
				// coins2, so only the first matching row opens a form; type -5 uses the special
				// reward icon. A reveal that opened no stage (the cheat's on a cleared one) has none.
				for (int i = 0; i < Config.rewardTable.length; i++) {
					if (Config.rewardTable[i][0] == currentWorld && Config.rewardTable[i][1] == currentStage
							&& countUnlockedStages(currentWorld) > maxStage) {
						int forgeType = Config.rewardTable[i][2];
						if (forgeType == -5) {
							showMenu(Renderer.specialRewardIcon, 40, 41, 42);
						} else {
							ImageLoader am = Renderer.rewardIcons[forgeType];
							int keyX = requiredClearPct[forgeType];
							int keyY = maxAnchorIndex[forgeType];
							showMenu(am, 39, keyX, keyY);
						}
					}
				}
			}

		} else if (gameMode == 3) {
			cameraMode += deltaTime;
			// After 4 seconds mode 3 returns to world selection with this world's chosen stage
			// reset to 0 and a message form.
			if (cameraMode >= 4000) {

				gameMode = 0;

				colorTable[currentWorld] = 0;
				showMenu(null, 43, 44, -1);
				resetInput();
			}
		} else if (gameMode == 4 || gameMode == 6) {
			// Animation only (no input needed)
			bonusTimer += deltaTime;
			HelpScreen myBG = (HelpScreen) obj[1];
			myBG.update(deltaTime);
			if (gameMode == 4) {

				// showMenu is called on every later frame but returns at once while its form is
				// open.
				if (bonusTimer >= 5000) {

					showMenu(null, 46, 45, -1);
				}
			} else if (gameMode == 6) {

				// Writing 2 to the result slot makes update return 2 this frame.
				if (bonusTimer >= 1500) {
					((int[]) obj[2])[0] = 2;
				}
			}
		} else if (gameMode == 0) {
			// World selection

			if ((InputCount & 1) != 0 && Renderer.slideOffset == 0) {
				Renderer.slideOffset = 300;
				currentWorld--;
				if (currentWorld < 0) {
					currentWorld = Config.stageTable.length - 1;
				}
				InputCount &= ~1;
			}
			if ((InputCount & 2) != 0 && Renderer.slideOffset == 0) {
				Renderer.slideOffset = -300;
				currentWorld++;
				if (currentWorld >= Config.stageTable.length) {
					currentWorld = 0;
				}
				InputCount &= ~2;
			}
			if (fireHeld && (InputCount & 0x400) != 0) {
				// The computeIndex result is stored in sceneTimer and used as the world to reveal;
				// only worlds below the last one get random cell states and start the 4 second
				// mode 3.
				int ios = sceneTimer = lastUnlockedWorld();

				if (sceneTimer < Config.stageTable.length - 1) {
					for (int i = 0; i < Config.stageTable[ios].length; i++) {
						int index = ios * 10 + i;
						int result = nextRandomBits() % 2;
						cellStates[index][0] = 1 + result;
					}
					cameraMode = 0;
					gameMode = 3;

				}

				resetInput();
				// The selection jumps to the computed world whether or not it was revealed.
				currentWorld = lastUnlockedWorld();
			}

			// Both input counters are zeroed so the enter press does not carry into stage
			// selection.
			if ((InputCount & 0x10) != 0 || ((int[]) obj[2])[0] == 2) {
				InputCount = 0;
				lastInputCount = 0;

				// Stage selection opens only when isWorldLocked returns false.
				boolean complete = isWorldLocked(currentWorld);
				if (!complete) {
					setMode(1, true);
				}
			}
			lastWorld = currentWorld;
			// handleEvent(99) brings the map back to this world after a stage.
			colorIndex = lastWorld;
		}

		// --- FINALIZE & RETURN ---
		inputFlags = InputCount;
		if (coins2 != 0) {
			// The mode logic above has still run this frame; addProgress only gets the frame time
			// while the form is open.
			addProgress(deltaTime);
			return ((int[]) obj[2])[0];
		}

		if (((int[]) obj[2])[0] == 1) return 1;
		return ((int[]) obj[2])[0];
	}

	// ========================================================================
	// HELPER METHODS
	// ========================================================================

	/** Moves the sprite's target by the offset stored in its anchor entry. */
	private static void collideActor(Sprite sprite) {
		// Uses only the first of bulletCount records whose slot 20 equals the sprite's anchorId
		// and moves the integer position by slot 18,19 minus slot 3,4: posX 10 << 16 with slot 3 =
		// 4 and slot 18 = 9 gives targetX 15 << 16; with no match the target stays.
		for (int j = 0; j < bulletCount; j++) {
			int base = j * 21;
			if (anchorTable[base + 20] == sprite.anchorId) {
				int dx = anchorTable[base + 3];
				int dy = anchorTable[base + 4];
				int ex = anchorTable[base + 18];
				int ey = anchorTable[base + 19];
				int cdx = (sprite.x >> 16) + (ex - dx);
				int cdy = (sprite.y >> 16) + (ey - dy);
				sprite.targetX = cdx << 16;
				sprite.targetY = cdy << 16;
				return;
			}
		}
	}

	// ========================================================================
	// INITIALIZATION & STATE QUERIES
	// ========================================================================

	/** Initializes the effect buffer. */
	public static final void initBuffers() {
		// 30 entries of 7 values each
		effectTimers = new int[210];
		shotTrails = effectTimers;
		clearTimers();
	}

	/** Clears the first value of every effect entry. */
	private static void clearTimers() {
		// Steps by 7 so only the first int of each of the 30 entries is zeroed; the other six keep
		// their values.
		for (int i = 0; i < 210; i += 7) {
			effectTimers[i] = 0;
		}
	}

	/** Rates a stage result: 0 below the lower threshold, 2 above the upper one, else 1. */
	public static final int getLevelState(int world, int stage, boolean score) {
		// Each stage owns two thresholds at stage * 2 and stage * 2 + 1; stage 3 reads indices 6
		// and 7.
		int score2 = Config.scoreThresholds[world][stage << 1];
		int record = Config.scoreThresholds[world][(stage << 1) + 1];
		int n;
		// true rates the current result from computeReward; false rates the stored cellStates
		// record.
		if (score) {
			n = computeReward();
		} else {
			int index = world * 10 + stage;
			n = cellStates[index][1];
		}
		// Values equal to a threshold rate 1: with 100 and 200, both 100 and 200 give 1, 99 gives
		// 0 and 201 gives 2.
		if (n < score2) return 0;
		if (n > record) return 2;
		return 1;
	}

	/**
	 * Opens a message form with an optional title, image and up to two text lines.
	 * An id of -1 leaves the matching part out.
	 */
	private static void showMenu(ImageLoader ammoGraphic, int bb, int cc, int dd) {
		if (coins2 != 0) {
			return;
		}

		// A new Widget is built each time and replaces activeForm.
		activeForm = new Widget();
		activeForm.init(1, 4, 1);
		activeForm.setFonts(activeSprite, currentFont);
		activeForm.setStyle(2);

		activeForm.applyStyles(argBuffer, objectPool2, extraBuffer);

		if (bb != -1) {
			activeForm.setTitle(Device.getText(bb), null, 1);
		}
		// index counts only the items actually added, so omitted parts leave no gaps.
		int index = 0;
		if (ammoGraphic != null) {
			activeForm.addSpriteItem(index++, 1, "", ammoGraphic, -1);

		}
		if (cc != -1) {
			activeForm.addTextItemImages(index++, 1, Device.getText(cc), null, -1);
		}
		if (dd != -1) {
			activeForm.addTextItemImages(index, 1, Device.getText(dd), null, -1);
		}

		// The form gets 80% of the screen width and 70% of its height, e.g. 192 by 224 on a 240 by
		// 320 screen.
		rx = screenWidth * 80 / 100;
		ry = screenHeight * 70 / 100;
		activeForm.layout(rx, ry, false);
		// Marks a form as open without lowering a larger coins2 value.
		coins2 = Math.max(1, coins2);
		activeForm.open();
		Device.refresh();
	}

	/** Opens the pause form, or the stage result form when isPause is false. */
	private static void setPausedState(boolean isPause) {
		if (coins2 != 0) {
			return;
		}

		activeForm = new Widget();
		activeForm.init(1, 7, 1);
		activeForm.setStyle(2);
		activeForm.setFonts(activeSprite, currentFont);
		activeForm.applyStyles(argBuffer, objectPool2, extraBuffer);

		// Title
		if (isPause) {
			int titleId = 47;
			if (isTutorial) {
				titleId = 48;
			}
			activeForm.setTitle(Device.getText(titleId), null, 1);

		} else {
			activeForm.setTitle(Device.getText(8), null, 1);

		}

		int index = 0;
		if (!isPause) {

			// The rank icon index is getLevelState's 0, 1 or 2 for the current result.
			ImageLoader rankImage = Renderer.rankIcons[getLevelState(currentWorld, currentStage, true)];
			rankImage.setFrame(0, 1, false);
			activeForm.addSpriteItem(index++, 1, null, rankImage, -1);

		}

		activeForm.addSpriteItem(index++, 1, null, Renderer.dividerImage, -1);

		// Outside the in-game state, with a nonzero difficulty and no tutorial, two rows chosen by
		// difficulty are shown; every other case takes the longer list below.
		if (!inGameState() && difficulty != 0 && !isTutorial) {
			if (difficulty == 1) {
				activeForm.addRow(index++,
					new int[] { -1, -1 },
					new int[] { 0, 4 },
					new String[] { Device.getText(11), "" + coinCount });
				activeForm.addRow(index,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getText(7), "" + computeReward() });

			} else if (difficulty == 2) {
				activeForm.addRow(index++,
					new int[] { -1, -1 },
					new int[] { 0, 4 },
					new String[] { Device.getText(9), "" + bestCombo });
				activeForm.addRow(index,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getText(7), "" + computeReward() });

			}
		} else {
			// The reward row appears on the result form and in the tutorial, not on a normal
			// pause.
			if (!isPause || isTutorial) {
				activeForm.addRow(index++,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getText(7), "" + computeReward() });
			}

			activeForm.addRow(index++,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getText(9), "" + bestCombo });

			// Formats mm:ss with zero padding, e.g. 125000 ms gives 125 s and "02:05"; minutes
			// above 99 print more digits.
			int totalSeconds = elapsedMs / 1000;
			int secs = totalSeconds % 60;
			int mins = totalSeconds / 60;
			String timerStr = ("" + (mins < 10 ? "0" : "") + mins + ":"
					+ (secs < 10 ? "0" : "") + secs);

			if (isTutorial) {
				activeForm.addRow(index++,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getText(11), "" + coinCount });
			} else {
				// Elapsed time
				activeForm.addRow(index++,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getText(10), timerStr });
			}
			activeForm.addSpriteItem(index++, 1, null, Renderer.dividerImage, -1);

			// Outside the tutorial the best line shows only on the result form when computeReward
			// beats bestScore; in the tutorial the bestScore2 row shows while bossActive2 is false
			// and the best line while it is true.
			if (!isTutorial) {

				// New best result
				if (bestScore < computeReward() && !isPause) {
					activeForm.addTextItemImages(index++, 1, Device.getText(6), null, -1);
				}
			} else if (!bossActive2) {
				activeForm.addRow(index++,
					new int[] { -1, -1 },
					new int[] { 0, 4 },
					new String[] { Device.getText(60), "" + bestScore2 });
			}
			if (isTutorial && bossActive2) {
				activeForm.addTextItemImages(index, 1, Device.getText(6), null, -1);
			}

		}

		// positioning (Footer)
		rx = screenWidth * 80 / 100;
		ry = screenHeight * 70 / 100;

		// gameState 1 uses a form 60% of the screen high; every other state keeps 70%.
		if (gameState == 2) {
			ry = screenHeight * 70 / 100;

		} else if (gameState == 1) {
			ry = screenHeight * 60 / 100;
		}

		activeForm.layout(rx, ry, false);
		coins2 = Math.max(1, coins2);
		activeForm.open();
		Device.refresh();
	}

	/** Switches to tutorial mode and resets its counters. */
	public static final void resetGame() {
		errorCode = 3;
		retryTimer = 15000;
		isTutorial = true;
		limitSequence = true;
		sequenceLimit = errorCode;
		frameTimer = 0;
		bossActive2 = false;
	}

	/** Finds nearest shoot angle to touch point. */
	private static int findNearestAngle(int mx, int my) {
		// The origin is the lead point from computeLeadX and computeLeadY scaled by
		// Constants.scaleFactor / 256.
		int xo = getLeadX(true, true) * Config.zoomScale >> 8;
		int yo = getLeadY(true, true) * Config.zoomScale >> 8;

		int xx = mx - xo;
		int yy = my - yo;

		// Integer square root by subtracting odd numbers
		int dx = xx;
		int dy = yy;
		int d = dx * dx + dy * dy;
		int sqrt = 0;
		// The sum of the first k odd numbers is k squared, so this counts how many fit: d = 10
		// removes 1, 3 and 5 and stops with sqrt 3.
		while (d >= (sqrt << 1 | 1)) {
			d -= sqrt << 1 | 1;
			sqrt++;
		}
		// OR with 1 keeps the length odd and never 0, so a touch exactly on the origin does not
		// divide by zero; an even root grows by 1.
		int length = sqrt | 1;

		// Normalize direction vector (fixed-point)
		int nx = (xx << 16) / length;
		// nx and ny form a unit vector in 16.16 fixed point.
		int ny = (yy << 16) / length;

		// Find the closest of 512 directions
		int closest = 0;
		int mater = 999999;
		final int steps = 512;

		for (int i = 0; i < steps; i++) {
			// << 16 >> 12 multiplies the table value by 16, so 4096 compares with 65536; y is
			// negated because screen y grows downward.
			int powerupSpeed_incrX = sineLookup(i) << 16 >> 12;
			int powerupSpeed_incrY = -cosineLookup(i) << 16 >> 12;
			// The sum of absolute differences is the distance; ties keep the lower index.
			int diff = Math.abs(powerupSpeed_incrX - nx) + Math.abs(powerupSpeed_incrY - ny);

			if (diff < mater) {
				mater = diff;
				// The index is returned in 16.16 fixed point, e.g. direction 128 gives 128 << 16.
				closest = i << 16;
			}
		}

		// cameraPos is an angle of any turn, and minAngle..maxAngle bound it in the turn a level
		// gives them (-120..120 through up, 156..356 through down): the direction found is given in
		// the turn within half a turn of their middle, so the bounds hold a tap where it lands.
		int middle = (minAngle + maxAngle) >> 1;
		if (closest >= middle + (256 << 16)) {
			closest -= 512 << 16;
		} else if (closest < middle - (256 << 16)) {
			closest += 512 << 16;
		}

		return closest;
	}

	public static int gameMusic() {
		return 65546;
	}

	/** Reads a button layout resource into the slots of obj. */
	private static void initFromBytes(Object[] obj, int idRes, Screen myScreen) {

		// obj[14] slots: [0] and [1] entry ids set by handleAction and clearObjects, [2] form
		// count, [3] first list id, [4] list count, [5] first pair id, [6] history depth; both
		// entry ids start at -1.
		obj[14] = new int[12];

		// Flags used by handleAction and clearObjects; [1] enables pushing onto the history in
		// handleAction.
		obj[15] = new boolean[4];

		((int[]) obj[14])[0] = -1;
		((int[]) obj[14])[1] = -1;

		obj[7] = myScreen;

		byte[] _data;
		int offset;
		int buttonCount;

		_data = Device.loadResource(idRes);
		obj[0] = _data;

		// Byte 0 is the number of action mappings and byte 1 is skipped; each mapping is a
		// big-endian 16-bit entry id stored in obj[8].
		buttonCount = _data[0] & 0xFF;
		offset = 2;
		obj[8] = new short[buttonCount];
		for (int i = 0; i < buttonCount; i++) {
			((short[]) obj[8])[i] = (short) ((_data[offset++] & 0xFF)
					<< 8 | (_data[offset++] & 0xFF));
		}

		// One byte is skipped, then three counts follow: forms, lists and pairs.
		offset++;
		buttonCount = _data[offset++] & 0xFF;

		((int[]) obj[14])[2] = buttonCount;
		((int[]) obj[14])[3] = ((int[]) obj[14])[2];

		buttonCount = _data[offset++] & 0xFF;

		((int[]) obj[14])[4] = buttonCount;
		((int[]) obj[14])[5] = ((int[]) obj[14])[3]
				+ ((int[]) obj[14])[4];

		// Entry ids form one range: forms from 0, lists from [3] = [2], pairs from [5] = [3] +
		// [4]; with 4 forms and 2 lists, lists are 4 and 5 and pairs start at 6.
		int pairCount = _data[offset++] & 0xFF;

		int total = ((int[]) obj[14])[2]
				+ ((int[]) obj[14])[4]
				+ pairCount;

		// One byte per entry, kept in obj[1].
		obj[1] = new byte[total];
		for (int i = 0; i < total; i++) {

			((byte[]) obj[1])[i] = _data[offset++];
		}

		// Data offsets of the entries
		obj[9] = new short[total];
		// Each entry's start within the data is a big-endian 16-bit offset, indexed by entry id.
		for (int i = 0; i < total; i++) {

			((short[]) obj[9])[i] = (short) ((_data[offset++] & 0xFF)
					<< 8 | (_data[offset++] & 0xFF));
		}

		((int[]) obj[14])[1] = _data[offset] & 0xFF;

		// Form widgets and their data stay empty here; list and pair entries are read right away.
		obj[3] = new Widget[((int[]) obj[14])[2]];

		obj[4] = new short[((int[]) obj[14])[2]][];

		obj[5] = new short[((int[]) obj[14])[4]][];

		obj[6] = new short[pairCount][];

		// obj[2] keeps the last selected item of each form.
		obj[2] = new byte[((int[]) obj[14])[2]];

		int tempPos = ((int[]) obj[14])[2];

		for (int i = 0; i < ((int[]) obj[14])[4]; i++) {
			readListSlot(obj, tempPos);
			tempPos++;
		}

		for (int i = 0; i < pairCount; i++) {
			readPairSlot(obj, tempPos);
			tempPos++;
		}

		// obj[12] is the history stack, sized for every entry; [6] is its depth.
		obj[12] = new short[((int[]) obj[14])[2] + pairCount
				+ ((int[]) obj[14])[4]];
		((int[]) obj[14])[6] = 0;

		((boolean[]) obj[15])[1] = false;
	}

	private static void clearObjects(Object[] obj) {
		// Disposes form widgets from the last index down; if no next entry is set, the current one
		// becomes next so the layout can reopen where it was.
		for (int slot = ((int[]) obj[14])[2] - 1; slot >= 0; slot--) {
			releaseObjects(obj, slot);

		}
		if (((int[]) obj[14])[1] == -1) {
			((int[]) obj[14])[1] = ((int[]) obj[14])[0];
		}
		((int[]) obj[14])[0] = -1;

		((boolean[]) obj[15])[2] = false;
	}

	private static void releaseObjects(Object[] obj, int idx) {
		if (((Widget[]) obj[3])[idx] != null) {
			// The form keeps its selection for when it is built again.
			((byte[]) obj[2])[idx] = (byte) ((Widget[]) obj[3])[idx].selectedIndex;
			((Widget[]) obj[3])[idx].dispose();
			((Widget[]) obj[3])[idx] = null;
		}
	}

	private static boolean isValidIndex(Object[] obj, int index) {
		// True for a form's index, from 0 up to the form count, so no entry (-1), list or pair
		// id passes.
		if (index >= 0 && index < ((int[]) obj[14])[2])
			return true;
		return false;
	}

	/** Reads frame ids and types; fills either image[0] or imageSet[0] and returns the new offset. */
	private static int readImages(byte[] _data, int offset, int numFrames,
			Image[][] image, ImageLoader[] imageSet) {

		int id;
		byte t;
		boolean setType = false;
		boolean paletteType = false;

		image[0] = null;

		imageSet[0] = null;

		int[] ids = new int[numFrames];
		byte[] types = new byte[numFrames];

		// Each frame takes 5 bytes, a big-endian 32-bit id and a type byte, so the offset always
		// advances by 5 * numFrames.
		for (int i = 0; i < numFrames; i++) {

			id = (_data[offset++] & 0xFF) << 24 | (_data[offset++] & 0xFF) << 16
					| (_data[offset++] & 0xFF) << 8
					| (_data[offset++] & 0xFF);

			paletteType |= (id != -1);

			ids[i] = id;

			t = _data[offset++];
			types[i] = t;

			setType |= (t == 2 || t == 3);

		}

		// If every id is -1, nothing is loaded and both outputs stay null.
		if (!paletteType) return offset;

		// Any frame of type 2 or 3 makes the whole list load as one ImageLoader set; otherwise
		// each frame loads alone.
		if (setType) {
			imageSet[0] = new ImageLoader(ImageLoader.loadData(ids,
					false));
		} else {
			image[0] = new Image[numFrames];

			for (int i = 0; i < numFrames; i++) {

				Image frame = null;

				// Type 0 loads through Device, type 1 through ImageLoader.loadImage; any other
				// type leaves the frame null.
				if (types[i] == 0) {
					frame = Device.loadImage(ids[i]);
				} else if (types[i] == 1) {
					frame = ImageLoader.loadImage(ids[i], 0, 65536);
				}

				image[0][i] = frame;

			}

		}

		return offset;
	}

	/** Reads a variable-length list entry; 255 is stored as -1. */
	private static void readListSlot(Object[] obj, int idx) {

		byte[] _data = (byte[]) obj[0];

		// Because [3] equals [2], this reads obj[9][idx], the entry's own offset.
		int offset = ((short[]) obj[9])[((int[]) obj[14])[2] + (idx - ((int[]) obj[14])[3])];

		// The entry is a count byte followed by that many one-byte values.
		int numPieces = _data[offset++] & 0xFF;

		short[] presss = new short[numPieces];

		for (int i = 0; i < numPieces; i++) {

			presss[i] = (short) (_data[offset++] & 0xFF);
			// 255 marks an empty value and becomes -1.
			if (presss[i] == 255) presss[i] = -1;
		}
		((short[][]) obj[5])[idx
				- ((int[]) obj[14])[3]] = presss;

	}

	/** Reads a two-value entry; 255 is stored as -1. */
	private static void readPairSlot(Object[] obj, int idx) {

		byte[] _data = (byte[]) obj[0];

		// [2] + [4] + (idx - [5]) also reduces to idx, since [5] = [2] + [4].
		int offset = ((short[]) obj[9])[((int[]) obj[14])[2]
				+ ((int[]) obj[14])[4] + (idx - ((int[]) obj[14])[5])];

		short[] pair = new short[2];

		pair[0] = (short) (_data[offset] & 0xFF);
		pair[1] = (short) (_data[offset + 1] & 0xFF);

		if (pair[0] == 255) pair[0] = -1;
		if (pair[1] == 255) pair[1] = -1;

		((short[][]) obj[6])[idx
				- ((int[]) obj[14])[5]] = pair;
	}

	private static void handleAction(Object[] obj, int action) {

		short xx = -1;
		// xx is the entry on top of the history stack, or -1 when it is empty.
		if (((int[]) obj[14])[6] > 0) {
			xx = ((short[]) obj[12])[((int[]) obj[14])[6] - 1];
		}
		if (action == -1) return;
		// -2 repeats the handling with the first action in obj[10], if any; this outer call then
		// returns without calling onAction.
		if (action == -2) { // listener
			if ((short[]) obj[10] != null && ((short[]) obj[10]).length > 0) {

				handleAction(obj, ((short[]) obj[10])[0]);
			}
			return;
		}

		// -3 goes back: the top entry becomes next and the stack depth drops by one, down to 0.
		if (action == -3) { // back
			((boolean[]) obj[15])[0] = false;
			((int[]) obj[14])[1] = xx;
			((int[]) obj[14])[6] = Math.max(0, ((int[]) obj[14])[6] - 1);
			return;
		}

		if (action < 0) {
			return;
		}

		short yy = -1;
		// Non-negative actions map through obj[8] to an entry id; out of range or -1 changes no
		// entry, but onAction still runs.
		if (action < ((short[]) obj[8]).length) {
			yy = ((short[]) obj[8])[action];
		}
		if (yy != -1) {

			((boolean[]) obj[15])[0] = true;

			((int[]) obj[14])[1] = yy;

			// Before leaving a form, its current selection from obj[16] is saved in obj[2].
			if (isValidIndex(obj, ((int[]) obj[14])[0])) {
				((byte[]) obj[2])[((int[]) obj[14])[0]] = (byte) ((Widget) obj[16]).selectedIndex;
			}

			// Moving to the entry on top of the stack counts as going back, so it is popped
			// instead of pushed; otherwise the current entry is pushed when obj[15][1] is set.
			if (xx == yy) {

				((boolean[]) obj[15])[0] = false;
				((int[]) obj[14])[6] -= 1;
			} else if (((boolean[]) obj[15])[1]) {
				((short[]) obj[12])[((int[]) obj[14])[6]++] = (short) ((int[]) obj[14])[0];
			}
		}

		((Screen) obj[7]).onAction(((int[]) obj[14])[0], action);
	}

	// ---- the page machine over the active layout (argBuffer2) ----

	/**
	 * Milliseconds of each half of a page transition: the page left closes while obj[15][3] is
	 * clear, then the new page is entered and opens.
	 */
	private static final int TRANSITION_TIME = 150;

	/** Soft commands of the menu forms: select, and back while the history holds a page. */
	private static final int SELECT_COMMAND = 0;

	private static final int BACK_COMMAND = 5;

	/** Screen size the current form was laid out for. */
	private int layoutWidth, layoutHeight;

	/** Set once the start's loading entry has passed on to the splash pages. */
	private boolean introShown;

	/**
	 * Set while a layout's page loads before it is entered: with no page left (the layout starts,
	 * or opens again after a reset) the loading comes first, so a Screen still sees what it marked
	 * when it was hidden and keeps what it had loaded.
	 */
	private boolean enterAfterLoading;

	/**
	 * One frame of the active layout's page. obj[14][1] is the entry being entered while [0] is
	 * still the page left, [9] the entry it came from (the last pair on the way), [10] the loading
	 * step; [7], [8] and [11] time the transition (getOffset: how many percent of it follow the
	 * switch to the new page).
	 */
	private void updatePage(int delta)
	{
		if (argBuffer2 != activeBuffer)
		{
			// selectBuffer handed over to the other layout, which goes on where it stood.
			((Screen) argBuffer2[7]).setActive(false);
			argBuffer2 = activeBuffer;
			((Screen) argBuffer2[7]).setActive(true);
		}
		Object[] obj = argBuffer2;
		int[] state = (int[]) obj[14];
		boolean[] flags = (boolean[]) obj[15];
		Screen screen = (Screen) obj[7];
		if (fadeProgress != -1)
		{
			// The entered page loads as many of its steps as fit in a frame.
			int steps = screen.getProgress(state[1]);
			long end = System.currentTimeMillis() + 30;
			while (state[10] < steps && System.currentTimeMillis() < end)
			{
				screen.loadStage(state[1], state[10]++);
			}
			fadeProgress = state[10] * 100 / steps;
			if (state[10] == steps)
			{
				fadeProgress = -1;
				if (enterAfterLoading)
				{
					enterAfterLoading = false;
					screen.enterState(state[9], state[1], (Widget) obj[16]);
				}
				if (!flags[2])
				{
					showPage(obj, screen);
				}
			}
		}
		else if (flags[2])
		{
			if ((state[8] += delta) >= state[7])
			{
				state[8] = 0;
				if (flags[3])
				{
					flags[2] = false;
					showPage(obj, screen);
				}
				else
				{
					flags[3] = true;
					switchPage(obj, screen);
				}
			}
		}
		else if (state[1] == -1)
		{
			if (obj[16] != null && (layoutWidth != Device.getWidth() || layoutHeight != Device.getHeight()))
			{
				// The screen changed size: the form is laid out again.
				layoutWidth = Device.getWidth();
				layoutHeight = Device.getHeight();
				screen.layoutWidget(state[0], (Widget) obj[16]);
			}
			if (obj[16] != null)
			{
				// A chosen item's command is an action; an item without one takes the default.
				int[] event = ((Widget) obj[16]).update(delta);
				if (event != null)
				{
					handleAction(obj, event[1] == -1 ? -2 : event[1]);
				}
			}
			handleAction(obj, screen.update(state[0], delta));
		}
		if (state[1] != -1 && !flags[2] && fadeProgress == -1)
		{
			// A pair entry stands for one of its two entries, chosen by the Screen's condition.
			state[9] = state[0];
			while (state[1] >= state[5])
			{
				short[] pair = ((short[][]) obj[6])[(state[9] = state[1]) - state[5]];
				state[1] = screen.checkCondition(state[9]) ? pair[0] : pair[1];
			}
			if (state[0] != -1 && screen.getItemKind(state[1]) == 0)
			{
				flags[2] = true;
				flags[3] = false;
				state[7] = TRANSITION_TIME;
				state[8] = 0;
				state[11] = screen.getOffset(state[1]);
			}
			else
			{
				// No page to close, or a page of kind 1 that opens at once.
				switchPage(obj, screen);
			}
		}
	}

	/** Leaves the current page for obj[14][1]: builds its form, enters it and starts its loading. */
	private void switchPage(Object[] obj, Screen screen)
	{
		int[] state = (int[]) obj[14];
		int page = state[1];
		if (state[0] != -1)
		{
			screen.onRelease(state[0], page);
			if (isValidIndex(obj, state[0]))
			{
				releaseObjects(obj, state[0]);
			}
		}
		// The page's actions, [0] its default: a list entry's values or those its form data starts with.
		obj[16] = isValidIndex(obj, page) ? buildForm(obj, screen, page) : null;
		obj[10] = isValidIndex(obj, page) ? ((short[][]) obj[4])[page] : ((short[][]) obj[5])[page - state[3]];
		// A page entered again cuts the history back to where it stood on it.
		for (int i = 0; i < state[6]; i++)
		{
			if (((short[]) obj[12])[i] == page)
			{
				state[6] = i;
			}
		}
		Device.clearCommands();
		// A layout with no page left keeps the answer it gets before the page is entered.
		enterAfterLoading = state[0] == -1 && screen.getProgress(page) > 0;
		if (!enterAfterLoading)
		{
			screen.enterState(state[9], page, (Widget) obj[16]);
		}
		if (enterAfterLoading || state[0] != -1 && screen.getProgress(page) > 0)
		{
			// The page left gives up its images before the new page loads.
			if (state[0] != -1)
			{
				screen.releaseImages(state[0]);
			}
			state[10] = 0;
			fadeProgress = 0;
		}
		else if (!((boolean[]) obj[15])[2])
		{
			showPage(obj, screen);
		}
	}

	/** The entered page is on: obj[14][1] becomes the current page. */
	private void showPage(Object[] obj, Screen screen)
	{
		int[] state = (int[]) obj[14];
		state[0] = state[1];
		state[1] = -1;
		// The first time it is loaded, a loading entry (kind 2) goes on by its default action: the
		// start's splash pages show the images it loaded before its own page opens.
		boolean passOn = ((byte[]) obj[1])[state[0]] == 2 && !introShown;
		// A form that offers navigation goes on the history when it is left.
		((boolean[]) obj[15])[1] = !passOn && obj[16] != null && screen.isNavigable(state[0]);
		// Its soft commands come with it, not over its loading.
		if (((boolean[]) obj[15])[1])
		{
			Device.addCommand(SELECT_COMMAND, 0);
			if (state[6] > 0)
			{
				Device.addCommand(BACK_COMMAND, 0);
			}
		}
		screen.handleTick(state[0], state[9]);
		if (passOn)
		{
			introShown = true;
			handleAction(obj, -2);
		}
	}

	private static int readShort(byte[] data, int at)
	{
		return (short) ((data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF));
	}

	/**
	 * Builds the form of an entry from its data (bytes; s16 big-endian): u8 action count and the
	 * actions (s8; -3 goes back); u8 type, count, variant and style; the title: s16 text id (-1
	 * none), u8 frame count, the frames (readImages), u8 anchor; u8 item count and the items: u8
	 * kind (0 text, 1 choice, 2 range), u8 item id, s16 text id, u8 frame count, the frames, then
	 * for a text item u8 column and s8 command, for a choice u8 option count, the options' s16
	 * text ids, u8 frame count, the frames and s8 command, for a range s16 minimum, maximum and
	 * value; u8 slot count and the slots: u8 slot, s16 value.
	 */
	private static Widget buildForm(Object[] obj, Screen screen, int page)
	{
		byte[] data = (byte[]) obj[0];
		int at = ((short[]) obj[9])[page];
		short[] actions = new short[data[at++]];
		for (int i = 0; i < actions.length; i++)
		{
			actions[i] = data[at++];
		}
		((short[][]) obj[4])[page] = actions;
		Widget widget = new Widget();
		((Widget[]) obj[3])[page] = widget;
		screen.dispatchItem(page, widget, data[at], data[at + 1], data[at + 2]);
		widget.setStyle(data[at + 3]);
		screen.loadImages(page, widget, 0);
		Image[][] images = new Image[1][];
		ImageLoader[] loader = new ImageLoader[1];
		int text = readShort(data, at + 4);
		at = readImages(data, at + 7, data[at + 6], images, loader);
		if (text != -1 || images[0] != null || loader[0] != null)
		{
			if (loader[0] != null)
			{
				screen.setLabel(widget, screen.getItemText(page, text, -1), loader[0]);
			}
			else
			{
				screen.setLabelImage(widget, screen.getItemText(page, text, -1), images[0] != null ? images[0][0] : null, data[at]);
			}
		}
		for (int n = data[++at]; n > 0; n--)
		{
			int kind = data[++at];
			int item = data[++at];
			String label = screen.getItemText(page, readShort(data, at + 1), item);
			at = readImages(data, at + 4, data[at + 3], images, loader);
			if (kind == 0)
			{
				screen.appendItem(page, widget, item, data[at], label, loader[0], images[0], data[at + 1]);
				at++;
			}
			else if (kind == 1)
			{
				String[] options = new String[data[at]];
				for (int i = 0; i < options.length; i++)
				{
					options[i] = screen.getItemText(page, readShort(data, at + 1 + 2 * i), item);
				}
				at += 1 + 2 * options.length;
				Image[][] optionImages = new Image[1][];
				ImageLoader[] optionLoader = new ImageLoader[1];
				at = readImages(data, at + 1, data[at], optionImages, optionLoader);
				screen.appendChoice(page, widget, item, label, loader[0], images[0], options, optionLoader[0], optionImages[0], data[at]);
			}
			else
			{
				screen.appendRange(page, widget, item, label, loader[0], images[0], readShort(data, at), readShort(data, at + 2), readShort(data, at + 4));
				at += 5;
			}
		}
		screen.loadImages(page, widget, 1);
		for (int n = data[++at]; n > 0; n--, at += 3)
		{
			if (screen.isSlotAvailable(data[at + 1]))
			{
				screen.setSlotValue(widget, readShort(data, at + 2), data[at + 1]);
			}
		}
		screen.loadImages(page, widget, 2);
		screen.layoutWidget(page, widget);
		widget.open();
		screen.applyValue(widget, ((byte[]) obj[2])[page]);
		return widget;
	}

	// ---- the game's own life: start-up, the two layouts, pause and exit ----

	/** Resource ids of the two menu layouts: FiestaScreen's and GameScreen's. */
	private static final int MENU_LAYOUT = 262400;

	private static final int GAME_LAYOUT = 262401;

	private static DCFiesta2Go instance;

	/**
	 * The tutorial, as GameScreen's code names it: set with isTutorial by setInputMode. It skips
	 * the first Play's help and goes straight to play (layout pairs 19 and 16), hides the game
	 * menu's way to the map, and its end goes back to the main menu.
	 */
	public static boolean quickMode;

	public static boolean milestoneShown;

	public static int levelScore;

	/** currentLevel when the play page last finished loading, so a resumed page need not reload. */
	public static int loadedLevel = -1;

	protected DCFiesta2Go()
	{
		finished = true;
		initStepCount = 6;
		fadeProgress = -1;
	}

	/** Initialises step by step while finished is set, so the bar shows the progress. */
	protected final void step(int delta)
	{
		if (finished)
		{
			switch (currentStep)
			{
			case 0:
				instance = this;
				initBuffers();
				break;
			case 1:
				gameScreen = new GameScreen(this);
				break;
			case 2:
				plainTextSet = argBuffer;
				boldTextSet = objectPool;
				highlightTextSet = activeObjects;
				menuScreen = new FiestaScreen(this, plainTextSet, boldTextSet, highlightTextSet);
				menuScreen.setListener(gameScreen);
				gameScreen.dialog = menuScreen;
				// Without saved settings the phone's language is applied.
				if (!dirty)
				{
					applyLanguage(Device.getLanguage());
				}
				break;
			case 3:
				bufferA = new Object[17];
				initFromBytes(bufferA, MENU_LAYOUT, menuScreen);
				break;
			case 4:
				bufferB = new Object[17];
				initFromBytes(bufferB, GAME_LAYOUT, gameScreen);
				hasBuffers = true;
				break;
			default:
				selectBuffer(1);
				argBuffer2 = activeBuffer;
				finished = false;
				break;
			}
			currentStep++;
		}
		else
		{
			updatePage(delta);
		}
	}

	protected final void resized()
	{
		onResize();
	}

	/** The phone shows the game again: the active page's Screen starts afresh. */
	protected final void shown()
	{
		if (!finished && argBuffer2 != null)
		{
			((Screen) argBuffer2[7]).setActive(true);
		}
	}

	/** The phone hid the game while it played: the sound stops until the game shows again. */
	public static void pauseGame()
	{
		Device.stopSound();
	}

	/** Leaving the game's menu drops the keys that chose the entry, so they do not reach play. */
	public static void handleMenu()
	{
		inputFlags = 0;
		heldKeys = 0;
	}

	/**
	 * A restart from the game menu in the tutorial starts its pace over, as the restart after it
	 * is lost does.
	 */
	public static void endQuickMode()
	{
		resetGame();
	}

	/** Number of stages cleared so far. */
	public static int progressOf(int level)
	{
		int cleared = 0;
		for (int j = 0; j < cellStates.length; ++j)
		{
			if (cellStates[j][0] > 0)
			{
				++cleared;
			}
		}
		return cleared;
	}

	/** Stops the frames and the sound before the MIDlet ends. */
	public static void shutdown()
	{
		Device.stopSound();
		if (instance != null)
		{
			instance.stop();
		}
	}

	public static void exitApp()
	{
		Device.exit();
	}
}
