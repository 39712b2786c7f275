/**
 * Loads one level from a packed byte array into this class's static state and into sprites spawned
 * through GameWorld. loadLevel first finds the level's record through a header of big-endian
 * 32-bit offsets. It then reads the grid size and slot counts, followed by a stream of typed
 * records, each a type byte followed by fields whose layout depends on that type. Records fill
 * static fields, write rows of unitTable, layerOrder, collisionMatrix, activeSprites and
 * anchorTable, or keep references to sprites just appended to GameWorld.sprites. Grid values
 * become world units by multiplying by Config.scale, usually plus Config.offset, and fine offsets
 * are tenths of Config.scale. update() runs once, after the last record has been read.
 */
public abstract class DCFiesta2Go extends InputState
{
    private Object[]    bufferA;
    private Object[]    argBuffer2;
    private Object[]    boldTextSet;
    private FiestaScreen     renderer;
    private static int  fadeStep;
    public static int score;
    private static boolean optionFlag;
    public static ImageLoader currentFont;
    private static boolean bossActive2;
    /**
     * Ten percentage pairs, picked by level number in loadLevel and scaled against 720 by 480 to
     * give the camera target, so the same target comes back every ten levels.
     */
    private static byte[][] areaPercents = { { 50, 56 }, { 30, 25 }, { 84, 49 }, { 10, 80 }, { 48, 90 }, { 80, 40 }, { 90, 85 }, { 30, 30 }, { 70, 25 }, { 55, 35 } };
    public static int difficulty;
    private static int itemCount;
    private static int itemTimer;
    private static int cursorRow;
    private static int cursorCol;
    private static boolean hudVisible;
    public static boolean alarmTriggered;
    public static int cameraOriginX;
    public static int cameraOriginY;
    private static int minAngle;
    private static int maxAngle;
    public static int viewWidth;
    public static int viewHeight;
    private static int shotCount;
    private static int shotTimer;
    private static int shotPower;
    private static int hitTimer;
    public static int lastCheckpoint;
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
     * Marker sprite per area row, set only for records of type 4 and 5, whose flag byte is applied
     * to it.
     */
    private static Sprite[] activeSprites;
    private static int[] layerOrder;
    private static int buildingCount;
    public static int bonusStage;
    public static boolean bossActive;
    public static boolean bossDefeated;
    public static Renderer camera;
    private static boolean invertControls;
    public static boolean isTutorial;
    private static int errorTimer;
    private static int saveSlot;
    private static int saveTimer;
    public static int menuCursor;
    public static int menuPage;
    public static int actorCount;
    public static Sprite[] actors;
    private static int bulletCount;
    /**
     * Twenty-one ints per path from type 23 records: 20 a raw byte, 0 to 2 timing values, 3 to 12
     * up to five scaled x,y points, 17 set to -1, and 18 and 19 starting at the first point.
     */
    private static int[] anchorTable;
    public static Sprite focusSprite;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int jitterX;
    private static int jitterY;
    private static byte flipMode;
    public static int animFrame;
    private static int trailY;
    private static int bombCount;
    private static int bombTimer;
    private static int bombRadius;
    public static byte speedLevel;
    public static boolean autoFire;
    private static int maxActive;
    private static byte turnRate;
    private static int coinTimer;
    private static int gemCount;
    public static int bossPhase;
    private static int frameRate2 = 100;
    private static int accumulatorStep;
    private static int baseCost;
    private static int bitmapScale;
    private static int msgDelay;
    private static int elapsedTicks2;
    private static int horizonTop;
    private static int effectCount;
    private static int anchorX0;
    private static int anchorY0;
    private static int anchorX1;
    private static int anchorY1;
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
     * Holds the key bytes from the type 0 record; pendingAction ends up holding how many of them
     * are valid.
     */
    private static byte[] keyBuffer = new byte[32];
    private static byte pendingAction;
    private static int frameTimer2;
    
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
                    difficulty = data[pos++];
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
                    computeTiming();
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
                    errorTimer = 127 + 127 * Config.percentTable[data[pos++]] / 100;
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
                        bubble.width = 25;
                        bubble.subtype = 1;
                        bubble.setFlag(4, true);
                        bubble.params = new int[10];
                        bubble.params[0] = 85;
                        bubble.params[1] = 5 * bubble.width;
                        bubble.params[2] = 85;
                    }
                    bubble.kind = (byte)color;
                    // Fine offsets are tenths of a cell: a byte of 5 with Config.scale 20 adds 10.
                    bubble.setPos(bubbleX + data[pos++] * Config.scale / 10, bubbleY + data[pos++] * Config.scale / 10);
                    // hitTimer counts bubbles across records and is not reset in this method.
                    hitTimer++;
                    final byte bubbleFlags = data[pos++];
                    // Bit 0 selects width 17 or 12. Flag 4 is set only when the flags byte shifted
                    // right by one equals 1, so only for values 2 and 3; higher bits turn it off.
                    bubble.width = ((bubbleFlags & 1) == 0) ? 12 : 17;
                    bubble.setFlag(4, bubbleFlags >> 1 == 1);
                    bubble.variant = data[pos++];
                    new StringBuffer().append("LEVPROP_BUBBLE: ").append(bubbleX).append(" ").append(bubbleY).append(" c ").append(color).append(" r ").append(bubble.width).toString();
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
                        marker.kind = 7;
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
                        marker.kind = 7;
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
                    block.width = blockWidth;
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
                    focus.width = focusWidth;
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
                        actor.width = actorWidth;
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
                            bonus.width = radius;
                            bonus.kind = 11;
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
                        bonusSprites[i].kind = 11;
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
                    ring.width = horizonTop;
                    ring.kind = 11;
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
                    ring.width = horizonTop - effectCount;
                    ring.kind = 11;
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
                    head.kind = 11;
                    head.setFlag(4, true);
                    head.tag = 4;
                    bonusCount = 2;
                    (bonusSprites = new Sprite[2])[0] = head;
                    speedLevel = data[pos++];
                    // Java evaluates the two reads left to right, so the first byte is the high
                    // one.
                    maxActive = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                    turnRate = data[pos++];
                    head.width = turnRate * Config.offset >> 1;
                    Sprite tail;
                    (tail = GameWorld.spawnActor(1, 1000)).setPos(x, y + bonusSprites[0].width);
                    // The tail's width is the head's width times a byte over 128: head 40 and byte
                    // 64 give 20.
                    tail.width = head.width * data[pos++] >> 7;
                    tail.setFlag(4, true);
                    tail.kind = 11;
                    bonusSprites[1] = tail;
                    // applyMode gets 0 when auto fire is on and 1 otherwise; auto fire also sets
                    // animFrame to 1000.
                    applyMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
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
                    (target = GameWorld.spawnActor(3, 1000)).width = data[pos++] * Config.scale;
                    target.height = data[pos++] * Config.scale;
                    target.setPos(x - (target.width >> 1), y - (target.height >> 1));
                    target.kind = 0;
                    target.setFlag(4, true);
                    target.tag = 4;
                    target.setFlag(32, true);
                    speedLevel = data[pos++];
                    maxActive = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
                    bonusCount = 1;
                    (bonusSprites = new Sprite[1])[0] = target;
                    applyMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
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
                    applyMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
                    bonusSprites = new Sprite[bonusCount = coinTimer + 1];
                    Sprite anchor;
                    (anchor = GameWorld.spawnActor(1, 1000)).width = data[pos++] * Config.scale >> 1;
                    anchor.setFlag(4, true);
                    anchor.kind = 0;
                    bonusSprites[0] = anchor;
                    initSegments(true);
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
                    applyMode((autoFire = data[pos++] == 1) ? (byte)0 : (byte)1);
                    pos++;
                    Sprite head;
                    (head = GameWorld.spawnActor(4, 1000)).setPos(trailY, bombCount);
                    head.kind = 11;
                    head.setFlag(4, true);
                    head.tag = 4;
                    bonusCount = 2;
                    (bonusSprites = new Sprite[2])[0] = head;
                    turnRate = data[pos++];
                    head.width = turnRate * Config.offset >> 1;
                    Sprite ball;
                    (ball = GameWorld.spawnActor(1, 1000)).width = data[pos++] * Config.scale >> 1;
                    ball.setFlag(4, true);
                    ball.kind = 0;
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
                    continue;
                // Paths fill slots from the last one; once no slots remain, the record's bytes are
                // not consumed.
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
                    continue;
                case 24:
                    // Clamped to 0 to 100 and then inverted: 30 gives 70, -5 gives 100 and 150
                    // gives 0. Types 25 and 26 work the same way.
                    shotCount = 100 - Math.min(100, Math.max(data[pos++], 0));
                    continue;
                case 25:
                    shotTimer = 100 - Math.min(100, Math.max(data[pos++], 0));
                    continue;
                case 26:
                    shotPower = 100 - Math.min(100, Math.max(data[pos++], 0));
                    continue;
                default:
                    continue;
            }
        }
        // Runs once, after every record has been applied.
        update();
    }
}
