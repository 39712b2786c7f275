/*
 * Holds the game's shared static state and the routines that act on it. Key and pointer events
 * become bits in inputFlags and heldKeys, and soft commands are rebuilt from gameState and coins2.
 * Resize recomputes screen metrics and lays out the active form again. Collision callbacks decide
 * whether two sprites may hit and how a sprite rebounds off focusSprite. Numeric helpers supply
 * table sine and cosine, a 16.16 fixed-point multiply, an integer distance estimate and two random
 * generators. Everything is static, so all handlers share the same fields, and once coins2 reaches
 * 1000 key and pointer events are also forwarded to activeForm.
 */
import javax.microedition.lcdui.Graphics;

public abstract class DCFiesta2Go extends InputState {

	private Object[] drawArgs;
	private Object[] keyArgs;
	private Object[] pointerArgs;
	private Object[] tickArgs;
	private GameHandler handler;
	public static boolean repaintAll = false;
	private static boolean fireHeld;
	private static int touchBounds[] = new int[4];
	private static boolean touchInput;
	public static int score;
	public static int cameraMode;
	public static int cameraX;
	public static int cameraY;
	public static int coins;
	private static boolean battleMode;
	public static int coins2;
	public static Widget activeForm;
	public static int centerX;
	public static int centerY;
	private static int stageTimer;
	public static int difficulty;
	private static boolean hudVisible;
	public static boolean alarmTriggered;
	public static int cameraOriginX;
	private static Object objectPool[];
	public static Object argBuffer[];
	public static int screenWidth;
	public static int screenHeight;
	private static int hitTimer;
	public static int cameraPos;
	public static int currentType;
	public static int lastCheckpoint;
	public static int bonusStage;
	public static int currentWorld = 0;
	public static int currentStage = 0;
	/**
	 * Indexed by an angle masked to 0..511, so a full turn spans 512 entries and a quarter turn is
	 * 128.
	 */
	private static int sineTable[];
	public static int gameMode;
	public static int gameState;
	/**
	 * Only the low 48 bits are kept after each step of nextRandomBits.
	 */
	private static long lcgSeed;
	/**
	 * Seeded from the clock when the class loads, so randomScaled sequences differ between runs.
	 */
	private static int randomSeed = (int) System.currentTimeMillis();
	public static Renderer camera;
	public static int inputFlags;
	private static int heldKeys;
	public static int actorCount;
	public static Sprite actors[];
	private static int bulletCount;
	public static Sprite focusSprite;
	private static int lastPointerX;
	private static int lastPointerY;
	private static int jitterX;
	private static int jitterY;
	private static byte flipMode;
	public static byte abilityState;
	public static byte ammo;
	public static int bossPhase;
	private static int frameRate2 = 100;
	private static int accumulatorStep;
	private static int bitmapStep;
	private static int messageStep;
	private static int bitmapScale;
	private static int msgDelay;
	private static int elapsedTicks2;
	public static Sprite bonusSprites[];

	private static void update() {

		// Projectile collisions run only while bulletCount is positive; each pooled sprite with
		// nonzero collideFlags goes to collideActor.
		if (bulletCount > 0) {

			int t = ProjectilePool.count;
			Sprite actor = null;
			Sprite tempA[] = ProjectilePool.sprites;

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

			setStage(0);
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

			activeForm.keyEvent(direction, action);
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
			case 56: {
				inputFlags |= 0x400;
				heldKeys |= 0x400;
				break;
			}

			default:
				break;
			}
		}

		// Action 1 is a release and clears bits in heldKeys only, so the bits latched in
		// inputFlags stay set until something such as resetGameState2 clears them.
		if (action == 1) {
			switch (gameAction) {
			case 52: {
				heldKeys &= 0xFFFFFFFE;
				break;
			}
			case 54: {
				heldKeys &= 0xFFFFFFFD;
				break;
			}
			case 53: {
				heldKeys &= 0xFFFFFDFF;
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
				int dpadX = (computeLeadX(true, true) * Constants.touchScale) >> 8;
				int dpadY = (computeLeadY(true, true) * Constants.touchScale) >> 8;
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
			int t = Constants.stageLists[currentWorld].length - 1;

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

	public static void requestRedraw() {
		fireHeld = true;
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
			activeForm.advance(n);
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

			sprite.setPosition(n3, n4);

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
				camera.spawnEffect(n5, sprite.posX >> 16, sprite.posY >> 16, 10, 1, true);

				n5 = (sprite.type << 8 | 0x7);
				camera.spawnEffect(n5, sprite.posX >> 16, sprite.posY >> 16, 10, 1, true);

				return false;
			}

			// Only this path returns true.
			return true;
		}
	}
}
