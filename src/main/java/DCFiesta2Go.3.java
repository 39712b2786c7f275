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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Subclass of InputState, whose static pointer has resetInput called on every menu and level
 * entry.
 */
public abstract class DCFiesta2Go extends InputState
{
	private Object[] bufferB;
	private Object[] argBuffer2;
	private Object[] extraBuffer;
	private boolean finished;
	private Object[] spareBuffer;
	private FiestaScreen game;
	private GameScreen effects;

	public static boolean soundEnabled;
	private static boolean musicEnabled;
	private static boolean fireHeld;

	private static int[] colorTable = new int[4];
	private static int colorIndex = 0;

	private static boolean keyLocked;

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
	public static boolean bonusUnlocked;
	public static String[][] levelNames;

	public static ImageLoader currentFont;

	private static boolean battleMode;

	// pairs of (text id, item style: 0 = argBuffer, 1 = activeObjects, else objectPool)
	private static int[] imageIdTable = {12, 0, 16, 0, 13, 1, 14, 1, 17, 1, 18, 1, 19, 1, 20, 1};

	private static boolean battlingBoss;

	private static int bestScore;
	private static int bestScore2;

	/**
	 * Holds 90 rows of four ints, addressed as world * 10 + stage. Column 0 is tested for
	 * unlocking, column 1 is read into bestScore, and column 3 starts at -1 after clearProgress.
	 */
	public static int[][] cellStates;

	public static int menuSelection;
	public static Widget activeForm;

	public static int dropCounter;
	public static String[] menuLabels;
	public static String currentText;
	private static int activeCount;
	public static String[] labelNames;
	public static int difficulty;
	private static boolean firstIteration;
	private static byte[] levelBytes;

	public static int cameraOriginX;
	public static int cameraOriginY;

	private static int cameraPosMin;
	private static int cameraPosMax;
	private static int bannerTimer;

	public static Sprite player;

	public static int viewWidth;
	public static int viewHeight;

	private static Object[] objectPool;
	public static Object[] activeObjects;
	public static Object[] argBuffer;

	/**
	 * Thirteen counters, all set back to zero each time fillObjects loads a level.
	 */
	private static int[] eventCounters = new int[13];

	// three pairs of points (x, y) placed around the lead position
	public static int[] markerPoints = new int[12];

	public static int screenWidth;
	public static int screenHeight;

	private static int coinCount;
	private static int dropTimer;
	private static int eventCount;
	private static int hitTimer;

	public static int cameraPos;
	public static int currentType;
	public static int enemySpawnB;
	public static int lastCheckpoint;

	private static int[][] unitTable;
	private static int[][] collisionMatrix;
	private static Sprite[] activeSprites;
	private static int[] layerOrder;
	private static int buildingCount;

	public static int currentWorld = 0;
	/**
	 * World saved for starting the correct game, in the effect of changing world
	 * on the main menu
	 */
	public static int savedWorld = -1;

	public static int currentStage = 0;
	public static int currentSubStage = 0;

	public static boolean bossActive;
	public static boolean bossDefeated;

	private static int[] sineTable;

	public static int gameMode;
	public static int gameState;

	private static int[] dirXTable = {21, 23, 22, 24, 27, 29, 25, 26, 28};

	private static long randomSeed2;

	public static Renderer camera;

	public static int inputFlags;
	private static int inputLatch;

	public static boolean isTutorial;

	public static int actorCount;
	public static Sprite[] actors;
	public static Sprite focusSprite;

	private static int lastPointerX;
	private static int lastPointerY;

	private static int jitterX;
	private static int jitterY;

	private static int flagsSet;
	private static int flags;

	/**
	 * Message displayed at the center of the screen after exiting a level
	 */
	public static byte displayMode;
	private static int exitTimer;
	public static int hintCount;
	public static String dialogText;

	public static int dialogX;
	public static int dialogY;

	public static int bossPhase;

	private static int bitmapScale;
	private static int bias;
	private static int accumulator;
	private static int easingRate;

	public static int bonusCount;
	public static Sprite[] bonusSprites;
	private static byte[] keyBuffer = new byte[32];

	private static byte keyMask;

	public static int actionType = -1;
	public static int lockKindB = -1;

	private static int markerTime;
	private static int maxMarkerRadius;
	private static int markerDuration;
	public static int frameCount;
	private static int bestCombo;

	// five-int entries: id, repeat count, start time, value, extra
	private static int[] pixelBuffer = new int[25];

	public static boolean autoRelease = false;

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
		
		screenWidth = Device.getScreenWidth();
		screenHeight = Device.getScreenHeight();
		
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
			
			Object[] yellowButton = new Object[10];
			Widget.setupItem(yellowButton, yellowTextImage, Device.getLabel(yellowTextId), plainText, 
					0, -1);
			activeObjects = yellowButton;
			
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

		Device.prepareItems(activeObjects);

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
		// The spread stays 12 until the last 800 units, then shrinks to 0 at markerDuration.
		// Example: duration 3000 and time 2600 give (400 * 12) / 800 = 6.
		int time = DCFiesta2Go.markerTime;
		int centerX = computeLeadX(true, true);
		int centerY = computeLeadY(true, true);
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
			musicEnabled = true;
			return;
		}
		if (i == 1)
		{
			isTutorial = true;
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
		  int countArray = Constants.stageTable[targetWorld - 1].length - 1;
		  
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
		int length = Constants.stageTable.length;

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
	    	Constants.stageTable[subStageIndex].length;
	    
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

		activeSprites = new Sprite[20];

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
					Constants.stageTable[currentWorld][currentStage][currentSubStage]);
	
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
	      int y = Constants.rowHeight * 20;

	      for (int i = 0; i < 8; ++i)
	      {
	    	  sbb =
	    		 GameWorld.spawnSprite(3, 1000);
	      
	          sbb.setPosition(x, viewHeight - (y >> 1));
	          sbb.cellWidth = widthRight;
	          sbb.cellHeight = y;
	          sbb.setAnimation(4, true);
	          sbb.spriteType = 11;
	          
	          bonusSprites[i] = sbb;
	          x += widthRight;
        }
	    } else if (bossPhase == 3)
	    {	      
	      bias = 0;

	      int widthRight = viewWidth / 8 + 1;
	      int deltaRight = (widthRight << 3);	// in pixels

	      Sprite sres;

	      bonusCount = 8;
	      bonusSprites = new Sprite[8];
	      
	      int x = (viewWidth >> 1) - (deltaRight >> 1);
	      int y = Constants.rowHeight * 20;

	      for (int i = 0; i < 8; ++i)
	      {
	        sres =
	        	GameWorld.spawnSprite(3, 1000);

	          sres.setPosition(x, viewHeight - (y >> 1));
	          sres.cellWidth = widthRight;
	          sres.cellHeight = y;
	          sres.setAnimation(4, true);
	          sres.spriteType = 11;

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
	    	DCFiesta2Go.setGameState(5);
	    else
	    	DCFiesta2Go.setGameState(3);
	    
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
				
				Device.finishFrame();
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
					computeLeadX(true, true) + ((sineLookup(cameraPos >> 16)
							  * halfWidth) >> 12);
			int cy =
					computeLeadY(true, false) - ((cosineLookup(cameraPos >> 16)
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
				(sourceX << 8) / Constants.zoomScale, (sourceY << 8) / Constants.zoomScale);
			
			if (DCFiesta2Go.gameState == 3)
			{
				camera.scrollX += ((screenWidth >> 1 << 16) / Constants.zoomScale) << 8;
				camera.scrollY += ((screenHeight >> 1 << 16) / Constants.zoomScale) << 8;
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
			int limit = 100 * Constants.zoomScale >> 8;
			
			if (halfHeight < 100 * Constants.zoomScale >> 8)
				zoomY = (halfHeight << 8) / Constants.zoomScale;
			
			if (halfWidth < limit)
				zoomX = (halfWidth << 8) / Constants.zoomScale;
			
			int cx =
					computeLeadX(false, false) + ((sineLookup(cameraPos >> 16)
							  * zoomX) >> 12);
			int cy =
					computeLeadY(false, false) - ((cosineLookup(cameraPos >> 16)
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
	  }
}
