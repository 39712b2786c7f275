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

	private Object[] argBuffer2;

	private Object[] activeBuffer;

	private boolean hasBuffers;

	private boolean finished;

	private int initStepCount;

	private int currentStep;

	private int fadeProgress;

	private boolean dirty;

	private Object[] plainTextSet;

	private Object[] boldTextSet;

	private Object[] highlightTextSet;

	private FiestaScreen renderer;

	private GameScreen effects;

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
	private static int[] colorTable = new int[4];

	private static int colorIndex = 0;

	private static boolean keyLocked;

	private static int cooldownTimer;

	public static int currentLevel;

	public static int score;

	private static int elapsedMs;

	public static int cameraMode;

	private static boolean gameOver;

	private static boolean attackMode;

	public static int cameraX;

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

	private static int bonusTimer;

	/**
	 * Sixteen fixed entries: every second value is 0 or 1, and the others run from 12 to 20. The
	 * field is not final, so both the reference and the contents can be changed.
	 */
	private static int[] imageIdTable = {
			12, 0, 16, 0, 13, 1, 14, 1, 17, 1, 18, 1, 19, 1, 20, 1
	};

	private static int comboCount;

	private static int actionTimer;

	private static boolean bossActive2;

	private static int bestScore;

	private static int bestScore2;

	public static int[][] cellStates;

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
	private static int[] eventCounters = new int[13];

	public static int[] countTable = new int[12];

	public static int screenWidth;

	public static int screenHeight;

	private static int coinCount;

	private static int dropTimer;

	private static int eventCount;

	private static int hitTimer;

	public static int cameraPos;

	private static int eventTimer;

	public static int currentType;

	public static int enemySpawnB;

	public static int lastCheckpoint;

	private static int[][] unitTable;

	private static int[][] collisionMatrix;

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

	private static int fadeTimer = 0;

	public static int cameraOffset;

	public static int currentSubStage = 0;

	public static boolean bossActive;

	public static boolean bossDefeated;

	public static int maxStage;

	private static int sceneTimer;

	private static int[] sineTable;

	public static int gameMode;

	public static int[] effectTimers;

	public static int gameState;

	private static int frameTicks;

	public static int rewardType;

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
	private static int randomSeed = (int) System.currentTimeMillis();

	public static Renderer camera;

	public static int inputFlags;

	private static int inputLatch;

	private static boolean invertControls;

	public static boolean isTutorial;

	private static int frameTimer;

	private static int retryTimer;

	private static int errorCode;

	private static int errorTimer;

	private static int saveSlot;

	private static int saveTimer;

	public static int menuCursor;

	public static int menuPage;

	public static int actorCount;

	public static Sprite[] actors;

	private static int bulletCount;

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

	private static byte displayMode;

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

	private static int accumulator;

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
	private static byte[] keyBuffer = new byte[32];

	private static byte pendingAction;

	private static byte keyMask;

	/**
	 * This field and lockKindB both start at -1 instead of 0, as lastKey does.
	 */
	public static int actionType = -1;

	public static  int lockKindB = -1;

	private static int commandTimer;

	public static int slotCount;

	private static int commandParam;

	private static int commandDelay;

	public static int frameCount;

	public static int frameRate;

	private static int frameTimer2;

	private static int bestCombo;

	/**
	 * 25 zero-filled ints, indices 0 to 24, allocated once at class load.
	 */
	private static int[] pixelBuffer = new int[25];

	/**
	 * Explicitly false, which is the same as the default for a boolean field.
	 */
	public static boolean autoRelease = false;
}
