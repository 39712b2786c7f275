/*
 * Drives a loading or menu state: while initialising, it draws a progress bar, and once a page
 * structure is held in argBuffer2 it forwards painting, pointer and key input to the Screen and
 * Widget kept in that array. The static part runs a phase-based mini game. advanceTime moves the
 * bonus sprites for bossPhase 8, 9, 10 or 12 using 16.16 fixed-point positions and easingRate.
 * setCamera and setHudVisible keep the sprites in a line and refill empty slots. A scrolling
 * message ticker and a queued-command mechanism (lockKindB promoted to actionType) share the same
 * static fields.
 */
import javax.microedition.lcdui.Graphics;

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
     * When set, resetLevel clears both buffers before reloading.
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
     * Makes loadLevelData run at most once until resetLevel clears it.
     */
    private boolean dirty;
    private FiestaScreen renderer;
    private GameScreen effects;
    private static int fadeStep;
    public static int score;
    public static int cameraMode;
    private static boolean gameOver;
    private static boolean attackMode;
    public static int cameraX;
    public static ImageLoader currentFont;
    private static boolean battleMode;
    private static boolean bossActive2;
    public static int coins2;
    public static int difficulty;
    public static Sprite player;
    public static int viewWidth;
    public static Object[] argBuffer;
    public static int screenWidth;
    public static int cameraPos;
    /**
     * One row per building. Columns 0 to 3 hold a hit rectangle (x, y, width, height), and column
     * 14 holds a kind, where 2 and 3 are treated apart from the rest.
     */
    private static int[][] unitTable;
    /**
     * Phase 10 reads index n and n + 10 for each building, so the array needs at least
     * buildingCount + 10 entries.
     */
    private static Sprite[] activeSprites;
    private static int[] layerOrder;
    private static int buildingCount;
    public static int bonusStage;
    public static Renderer camera;
    public static byte abilityState;
    public static int animFrame;
    private static int animTimer;
    public static byte ammo;
    public static int trailCount;
    public static int elapsedTicks;
    private static int bombCount;
    private static int bombTimer;
    private static int bombRadius;
    public static byte speedLevel;
    public static boolean autoFire;
    private static byte turnRate;
    public static int coinTotal;
    private static int gemCount;
    private static int gemTimer;
    private static int keyCount;
    private static int keyTimer;
    private static int deltaX;
    private static int deltaY;
    private static int flagsSet;
    private static int flags;
    public static byte displayMode;
    private static int exitTimer;
    private static boolean exitOpen;
    public static int hintCount;
    public static String dialogText;
    public static int dialogWidth;
    public static int dialogY;
    private static int helpFlags;
    public static int bossPhase;
    private static int bitmapScale;
    private static int horizonTop;
    private static int effectCount;
    private static int accumulator;
    private static int easingRate;
    public static int bonusCount;
    public static Sprite[] bonusSprites;
    /**
     * A scripted value sequence read by computeBaseY. A -1 entry marks the end, and a -1 must
     * appear before index 32, otherwise the cursor runs past the array.
     */
    private static byte[] keyBuffer = new byte[32];
    private static byte keyMask;
    /**
     * -1 means no command is active; applyCommand copies lockKindB here.
     */
    public static int actionType = -1;
    /**
     * The pending command kind, or -1 when nothing is queued.
     */
    public static int lockKindB = -1;
    private static int commandTimer;
    private static int commandParam;
    private static int commandDelay;
    public static int frameCount;
    public static int frameRate;
    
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
    
    public final void paint(final Graphics graphics) {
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
    
    public final void onPointerPressed(final int x, final int y) {
        if (this.finished) {
            return;
        }
        if (this.argBuffer2 != null) {
            final Object[] argBuffer2;
            // Pointer input is dropped while a transition runs. Otherwise the overlay gets it
            // first, then the Screen gets it with the current page index.
            if (!((boolean[])(argBuffer2 = this.argBuffer2)[15])[2]) {
                if ((Widget)argBuffer2[16] != null) {
                    ((Widget)argBuffer2[16]).pointerPressed(x, y);
                }
                if ((Screen)argBuffer2[7] != null) {
                    ((Screen)argBuffer2[7]).pointerPressed(((int[])argBuffer2[14])[0], x, y);
                }
            }
        }
    }
    
    public final void onPointerDragged(final int x, final int y, final int n) {
        if (this.finished) {
            return;
        }
        if (this.argBuffer2 != null) {
            final Object[] argBuffer2;
            // Same routing as onPointerPressed, with the extra drag argument passed through
            // unchanged.
            if (!((boolean[])(argBuffer2 = this.argBuffer2)[15])[2]) {
                if ((Widget)argBuffer2[16] != null) {
                    ((Widget)argBuffer2[16]).pointerDragged(x, y, n);
                }
                if ((Screen)argBuffer2[7] != null) {
                    ((Screen)argBuffer2[7]).pointerDragged(((int[])argBuffer2[14])[0], x, y, n);
                }
            }
        }
    }
    
    /**
     * Code 1 confirms and code 5 cancels on the Screen. Code 4 stops and resets both buffers only
     * when both exist. Other codes do nothing.
     */
    public final void onKeyAction(final int n) {
        if (this.finished) {
            return;
        }
        if (n == 1 && this.argBuffer2 != null) {
            ((Screen)this.argBuffer2[7]).confirm();
            return;
        }
        if (n == 5 && this.argBuffer2 != null) {
            ((Screen)this.argBuffer2[7]).cancel();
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
    public final void resetLevel(final int n) {
        if (this.hasBuffers) {
            clearObjects(this.bufferA);
            clearObjects(this.bufferB);
        }
        Device.selectLevel(n);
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
    private static void advanceTime(final int n) {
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
                DCFiesta2Go.bonusSprites[0].posX = DCFiesta2Go.bonusSprites[0].baseX + (n6 << 16);
                DCFiesta2Go.bonusSprites[0].posY = DCFiesta2Go.bonusSprites[0].baseY + (n7 << 16);
                // The wobble phase grows with elapsedTicks * speedLevel / 128. X uses a quarter of
                // it and Y an eighth, so the vertical sway runs at half the horizontal rate.
                final int n2 = elapsedTicks * speedLevel >> 7;
                final int n8 = n2 >> 2;
                final int n9 = n2 >> 3;
                // wobble around the eased position
                DCFiesta2Go.bonusSprites[0].posX += sineLookup(n8) * GameConfig.unitX >> 12 << 16;
                DCFiesta2Go.bonusSprites[0].posY += cosineLookup(n9) * GameConfig.unitY >> 12 << 16;
                final int n14 = DCFiesta2Go.bonusSprites[0].posX >> 16;
                final int n15 = DCFiesta2Go.bonusSprites[0].posY >> 16;
                // Sprite 1 follows sprite 0, placed one size lower.
                DCFiesta2Go.bonusSprites[1].moveTo(n14, n15 + DCFiesta2Go.bonusSprites[0].size);
                // The hit box side is (size * 2 / 3) * 2, centred on the sprite; size 30 gives a
                // 40-pixel box from 20 pixels left and above.
                final int n18 = (DCFiesta2Go.bonusSprites[0].size << 1) / 3 << 1;
                unitTable[0][0] = (DCFiesta2Go.bonusSprites[0].posX >> 16) - (n18 >> 1);
                unitTable[0][1] = (DCFiesta2Go.bonusSprites[0].posY >> 16) - (n18 >> 1);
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
                            n22 = sineLookup(0 + (n9 - n18) * GameConfig.unitX >> 2) * GameConfig.unitX >> 12;
                        }
                        else {
                            n22 = (sineLookup(0 + (n9 - n18) * GameConfig.unitX >> 3) << 1) * GameConfig.unitX >> 12;
                        }
                        DCFiesta2Go.bonusSprites[n15].moveTo(n9 - n18, n6 + n22);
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
                DCFiesta2Go.bonusSprites[0].posX = DCFiesta2Go.bonusSprites[0].baseX + (n6 << 16);
                DCFiesta2Go.bonusSprites[0].posY = DCFiesta2Go.bonusSprites[0].baseY + (n9 << 16);
                final int n2 = elapsedTicks * speedLevel >> 7;
                final int n11 = n2 >> 2;
                final int n21 = n2 >> 3;
                // Unlike phase 8, X is reset to baseX plus the wobble, dropping the eased X
                // offset, while Y adds the wobble to its eased value.
                DCFiesta2Go.bonusSprites[0].posX = DCFiesta2Go.bonusSprites[0].baseX + (sineLookup(n11) * GameConfig.unitX >> 12 << 16);
                DCFiesta2Go.bonusSprites[0].posY += cosineLookup(n21) * GameConfig.unitY >> 12 << 16;
                // Spreads the buildings evenly across the sprite: size 100 with 4 buildings gives
                // a spacing of 20, at x offsets 20, 40, 60 and 80.
                final int n31 = DCFiesta2Go.bonusSprites[0].size / (DCFiesta2Go.buildingCount + 1);
                int n32 = (DCFiesta2Go.bonusSprites[0].posX >> 16) + n31;
                for (int n33 = 0; n33 < DCFiesta2Go.buildingCount; ++n33) {
                    final int n34 = (DCFiesta2Go.bonusSprites[0].posY >> 16) + DCFiesta2Go.bonusSprites[0].offsetY;
                    unitTable[n33][0] = n32;
                    unitTable[n33][1] = n34;
                    DCFiesta2Go.activeSprites[n33].posX = n32 << 16;
                    DCFiesta2Go.activeSprites[n33].posY = n34 << 16;
                    DCFiesta2Go.activeSprites[n33].setFlag(32, false);
                    // The companion at n + 10 is pushed down so it is never above its building.
                    if (DCFiesta2Go.activeSprites[n33 + 10] != null && DCFiesta2Go.activeSprites[n33 + 10].posY < DCFiesta2Go.activeSprites[n33].posY) {
                        DCFiesta2Go.activeSprites[n33 + 10].posY = DCFiesta2Go.activeSprites[n33].posY;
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
                DCFiesta2Go.bonusSprites[0].posX = DCFiesta2Go.bonusSprites[0].baseX + (n6 << 16);
                DCFiesta2Go.bonusSprites[0].posY = DCFiesta2Go.bonusSprites[0].baseY + (n9 << 16);
                DCFiesta2Go.bonusSprites[1].posX = DCFiesta2Go.bonusSprites[0].posX;
                // Sprite 1 keeps sprite 0's x and sits turnRate * unitY / 2 pixels higher.
                final int n22 = turnRate * GameConfig.unitY >> 1;
                DCFiesta2Go.bonusSprites[1].posY = (DCFiesta2Go.bonusSprites[0].posY >> 16) - n22 << 16;
                for (int n47 = 0; n47 < DCFiesta2Go.buildingCount; ++n47) {
                    // Rows of kind 2 or 3 keep their own rectangles; every other row receives
                    // sprite 0's centred hit box.
                    if (unitTable[n47][14] != 3 && unitTable[n47][14] != 2) {
                        final int n49 = (DCFiesta2Go.bonusSprites[0].size << 1) / 3 << 1;
                        unitTable[n47][0] = (DCFiesta2Go.bonusSprites[0].posX >> 16) - (n49 >> 1);
                        unitTable[n47][1] = (DCFiesta2Go.bonusSprites[0].posY >> 16) - (n49 >> 1);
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
        if (sprite != null && sprite.isVisible() && !sprite.hasFlag(2) && sprite.hasFlag(1) && sprite.size == 17 && sprite.state == 0 || DCFiesta2Go.bonusSprites[0] == sprite) {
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
                    final Sprite sprite = GameWorld.spawn(1, 1000);
                    // Size 17 and flag 1 match the test in isBonusSpriteActive, so a new sprite
                    // can count as active.
                    sprite.size = 17;
                    sprite.setFlag(4, true);
                    sprite.setFlag(1, true);
                    sprite.variant = (byte)(1 + randomScaled(DCFiesta2Go.gemCount));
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
        for (int j = 0; j < GameWorld.count; ++j) {
            if (GameWorld.objects[j].variant == 12) {
                GameWorld.objects[j].setFlag(1, false);
            }
        }
       
        switch (DCFiesta2Go.ammo) {
            case 0: {
                DCFiesta2Go.abilityState = 1;
                processTimer(index);
                processTimer(index2);
                animTimer = index4;
                break;
            }
           
            case 1: {
                DCFiesta2Go.abilityState = 1;
                DCFiesta2Go.accumulator = 0;
                easingRate = 0;
                animTimer = index4;
                processTimer(index3);
                DCFiesta2Go.activeSprites[index].setFlag(32, false);
                DCFiesta2Go.activeSprites[index2].setFlag(32, false);
                // Posts event 4 at both special buildings' positions, using their 16.16
                // coordinates as stored.
                camera.post(4, DCFiesta2Go.activeSprites[index].posX, DCFiesta2Go.activeSprites[index].posY, 0, 0, 0);
                camera.post(4, DCFiesta2Go.activeSprites[index2].posX, DCFiesta2Go.activeSprites[index2].posY, 0, 0, 0);
                break;
            }
           
            case 2: {
                DCFiesta2Go.abilityState = 0;
                DCFiesta2Go.accumulator = 0;
                easingRate = 0;
                animTimer = index3;
                // advanceTime(0) runs here and again after the switch, so the cycle restarts twice
                // in this case.
                advanceTime(0);
                processTimer(index4);
                processTimer(index);
                processTimer(index2);
                camera.post(4, DCFiesta2Go.activeSprites[index].posX, DCFiesta2Go.activeSprites[index].posY, 0, 0, 0);
                camera.post(4, DCFiesta2Go.activeSprites[index2].posX, DCFiesta2Go.activeSprites[index2].posY, 0, 0, 0);
                DCFiesta2Go.activeSprites[index].setFlag(32, true);
                DCFiesta2Go.activeSprites[index2].setFlag(32, true);
                break;
            }
        }
        advanceTime(0);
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
                DCFiesta2Go.deltaY = 4 * GameConfig.unitX;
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
            DCFiesta2Go.deltaY = -2 * GameConfig.unitX;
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
        DCFiesta2Go.deltaY = GameConfig.unitX << 1;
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
        for (int i = 0; i < GameConfig.unlockTable.length; ++i) {
            if (n == GameConfig.unlockTable[i][2]) {
                n2 = i;
                if (computeIndex() > GameConfig.unlockTable[n2][0] || (computeIndex() == GameConfig.unlockTable[n2][0] && countUnlockedStages(computeIndex()) > GameConfig.unlockTable[n2][1])) {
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
        camera.post(2, 0, 0, n, 0, 0);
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
            for (int i = 0; i < GameWorld.count; ++i) {
                if (GameWorld.objects[i].hasFlag(64)) {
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
                DCFiesta2Go.player = null;
                return;
            }
            case 3: {
                DCFiesta2Go.commandDelay = 1950;
                // Needs player to be set; the same holds for kinds 4 and 1.
                DCFiesta2Go.player.size = 17;
                return;
            }
            case 4: {
                // Kind 4 acts once: it marks the player and sets its variant, then clears
                // actionType so nothing stays active.
                DCFiesta2Go.player.setFlag(64, true);
                DCFiesta2Go.frameCount = DCFiesta2Go.frameRate;
                DCFiesta2Go.player.variant = (byte)DCFiesta2Go.frameCount;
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
                DCFiesta2Go.player.variant = (byte)DCFiesta2Go.frameCount;
                return;
            }

            case 7: {
                DCFiesta2Go.commandDelay = 3000;
                DCFiesta2Go.player = null;
                // frameCount takes the integer part of the 16.16 cameraPos.
                DCFiesta2Go.frameCount = DCFiesta2Go.cameraPos >> 16;
                DCFiesta2Go.commandParam = 320;
                layoutHud();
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
}
