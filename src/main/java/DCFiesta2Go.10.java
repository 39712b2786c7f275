/*
 * Drives the world and stage selection screens as a timed state machine, builds the message, pause
 * and result forms, and loads a binary button layout into a slot array that actions are routed
 * through. update runs once per frame: gameMode picks the branch, InputCount bits move the
 * selection, and cellStates, colorTable and the camera offset are shared static state. Every form
 * opens through showMenu or setPausedState, which set coins2 so no second form opens and update
 * hands the frame to addProgress until it closes. initFromBytes must fill the layout slot array
 * before handleAction or stopAndReset use it, and obj[14] holds its indices and history depth.
 */
import javax.microedition.lcdui.Image;

public abstract class DCFiesta2Go extends InputState {

	private Object[] argBuffer2;
	private Object[] activeBuffer;
	private boolean dirty;
	private FiestaScreen renderer;
	private GameScreen effects;
	private static boolean fireHeld;
	// Selected stage of each world
	private static int[] colorTable = new int[4];
	private static int lastWorld = 0;
	public static int selectionValue;
	public static int stateValue;
	private static int elapsedMs;
	/**
	 * Millisecond counter for the timed modes 2 and 3, set to 0 when they start.
	 */
	public static int cameraMode;
	public static boolean readyFlag;
	public static ImageLoader activeSprite;
	public static ImageLoader currentFont;
	private static boolean pendingFlag;
	private static int bonusTimer;
	private static int actionTimer;
	private static boolean bossActive2;
	private static int bestScore;
	private static int bestScore2;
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
	public static int rx;
	public static int ry;
	public static int difficulty;
	private static Object[] objectPool2;
	public static Object[] extraBuffer;
	public static Object[] argBuffer;
	public static int screenWidth;
	public static int screenHeight;
	private static int coinCount;
	private static int[][] stageGrid;
	public static int currentWorld = 0;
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
	public static int maxStage;
	private static int sceneTimer;
	public static int gameMode;
	public static int[] effectTimers;
	public static int gameState;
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
	public static Renderer camera;
	/**
	 * Input bits read by update: 1 and 2 move the selection, 0x10 enters, and 0x400 with fireHeld
	 * triggers a reveal; handled bits are cleared so one press acts once.
	 */
	public static int InputCount;
	private static int lastInputCount;
	public static boolean isTutorial;
	private static int frameTimer;
	private static int retryTimer;
	private static int errorCode;
	private static int bulletCount;
	/**
	 * Flat records of 21 ints each, bulletCount of them; collideActor matches slot 20 against a
	 * sprite's anchorId.
	 */
	private static int[] anchorTable;
	private static int bufferSize;
	private static int bestCombo;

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
			int tempStage = Constants.stageTable[currentWorld].length - 1;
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
				boolean complete = isStageUnlocked(currentWorld, currentStage);
				if (!complete && Renderer.slideOffset == 0) {
					maxStage = countUnlockedStages(currentWorld);
					sceneTimer = computeIndex();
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
				for (int i = currentStage; i < Constants.stageTable[currentWorld].length; i++) {

					if (!isStageUnlocked(currentWorld, i) && cellStates[currentWorld * 10 + i][0] == 0) {
						currentStage = i;
						break;
					}
				}
				colorTable[currentWorld] = currentStage;
				// Every reward row matching the new stage calls showMenu, but the first call sets
				// coins2, so only the first matching row opens a form; type -5 uses the special
				// reward icon.
				for (int i = 0; i < Constants.rewardTable.length; i++) {
					if (Constants.rewardTable[i][0] == currentWorld && Constants.rewardTable[i][1] == currentStage) {
						int forgeType = Constants.rewardTable[i][2];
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
					currentWorld = Constants.stageTable.length - 1;
				}
				InputCount &= ~1;
			}
			if ((InputCount & 2) != 0 && Renderer.slideOffset == 0) {
				Renderer.slideOffset = -300;
				currentWorld++;
				if (currentWorld >= Constants.stageTable.length) {
					currentWorld = 0;
				}
				InputCount &= ~2;
			}
			if (fireHeld && (InputCount & 0x400) != 0) {
				// The computeIndex result is stored in sceneTimer and used as the world to reveal;
				// only worlds below the last one get random cell states and start the 4 second
				// mode 3.
				int ios = sceneTimer = computeIndex();

				if (sceneTimer < Constants.stageTable.length - 1) {
					for (int i = 0; i < Constants.stageTable[ios].length; i++) {
						int index = ios * 10 + i;
						int result = nextRandomBits() % 2;
						cellStates[index][0] = 1 + result;
					}
					cameraMode = 0;
					gameMode = 3;

				}

				resetInput();
				// The selection jumps to the computed world whether or not it was revealed.
				currentWorld = computeIndex();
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
		}

		// --- FINALIZE & RETURN ---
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
				int cdx = (sprite.posX >> 16) + (ex - dx);
				int cdy = (sprite.posY >> 16) + (ey - dy);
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
		int score2 = Constants.scoreThresholds[world][stage << 1];
		int record = Constants.scoreThresholds[world][(stage << 1) + 1];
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

		activeForm.setBuffers(argBuffer, objectPool2, extraBuffer);

		if (bb != -1) {
			activeForm.setTitle(Device.getString(bb), (Image) null, 1);
		}
		// index counts only the items actually added, so omitted parts leave no gaps.
		int index = 0;
		if (ammoGraphic != null) {
			activeForm.addSpriteItem(index++, 1, "", ammoGraphic, -1);

		}
		if (cc != -1) {
			activeForm.addTextItem(index++, 1, Device.getString(cc), (Image[]) null, -1);
		}
		if (dd != -1) {
			activeForm.addTextItem(index, 1, Device.getString(dd), (Image[]) null, -1);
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
		activeForm.setBuffers(argBuffer, objectPool2, extraBuffer);

		// Title
		if (isPause) {
			int titleId = 47;
			if (isTutorial) {
				titleId = 48;
			}
			activeForm.setTitle(Device.getString(titleId), (Image) null, 1);

		} else {
			activeForm.setTitle(Device.getString(8), (Image) null, 1);

		}

		int index = 0;
		if (!isPause) {

			// The rank icon index is getLevelState's 0, 1 or 2 for the current result.
			ImageLoader rankImage = Renderer.rankIcons[getLevelState(currentWorld, currentStage, true)];
			rankImage.prepare(0, 1, false);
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
					new String[] { Device.getString(11), "" + coinCount });
				activeForm.addRow(index,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getString(7), "" + computeReward() });

			} else if (difficulty == 2) {
				activeForm.addRow(index++,
					new int[] { -1, -1 },
					new int[] { 0, 4 },
					new String[] { Device.getString(9), "" + bestCombo });
				activeForm.addRow(index,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getString(7), "" + computeReward() });

			}
		} else {
			// The reward row appears on the result form and in the tutorial, not on a normal
			// pause.
			if (!isPause || isTutorial) {
				activeForm.addRow(index++,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getString(7), "" + computeReward() });
			}

			activeForm.addRow(index++,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getString(9), "" + bestCombo });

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
				new String[] { Device.getString(11), "" + coinCount });
			} else {
				// Elapsed time
				activeForm.addRow(index++,
				new int[] { -1, -1 },
				new int[] { 0, 4 },
				new String[] { Device.getString(10), timerStr });
			}
			activeForm.addSpriteItem(index++, 1, null, Renderer.dividerImage, -1);

			// Outside the tutorial the best line shows only on the result form when computeReward
			// beats bestScore; in the tutorial the bestScore2 row shows while bossActive2 is false
			// and the best line while it is true.
			if (!isTutorial) {

				// New best result
				if (bestScore < computeReward() && !isPause) {
					activeForm.addTextItem(index++, 1, Device.getString(6), (Image[]) null, -1);
				}
			} else if (!bossActive2) {
				activeForm.addRow(index++,
					new int[] { -1, -1 },
					new int[] { 0, 4 },
					new String[] { Device.getString(60), "" + bestScore2 });
			}
			if (isTutorial && bossActive2) {
				activeForm.addTextItem(index, 1, Device.getString(6), (Image[]) null, -1);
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
		frameTimer = 0;
		bossActive2 = false;
	}

	/** Finds nearest shoot angle to touch point. */
	private static int findNearestAngle(int mx, int my) {
		// The origin is the lead point from computeLeadX and computeLeadY scaled by
		// Constants.scaleFactor / 256.
		int xo = computeLeadX(true, true) * Constants.scaleFactor >> 8;
		int yo = computeLeadY(true, true) * Constants.scaleFactor >> 8;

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

		return closest;
	}

	public static int getLimit() {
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

		_data = Device.loadBytes(idRes);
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
			clearObjectsAt(obj, tempPos);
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
			((Widget[]) obj[3])[idx].dispose();
			((Widget[]) obj[3])[idx] = null;
		}
	}

	private static boolean isValidIndex(Object[] obj, int index) {
		// True for any index below the form count, so list and pair ids never pass.
		if (index < ((int[]) obj[14])[2])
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
			imageSet[0] = new ImageLoader(ImageLoader.loadSet(ids,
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
	private static void clearObjectsAt(Object[] obj, int idx) {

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

		// -3 goes back: the top entry becomes next and the stack depth drops by one.
		if (action == -3) { // back
			((boolean[]) obj[15])[0] = false;
			((int[]) obj[14])[1] = xx;
			((int[]) obj[14])[6] -= 1;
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


}
