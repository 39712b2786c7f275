import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the play page and the map with MIDP's Graphics: the field, the bubbles, the aim, the
 * effects and the HUD, and the camera that looks at them.
 * The camera works in world pixels: scrollX, scrollY (16.16) is where it goes, clipX, clipY
 * (16.16) where it is; each tick closes speed / 100000 of the gap per millisecond and keeps the
 * view inside the level's bounds. A world point x shows at (x * Config.zoomScale >> 8) - viewX.
 * Effects and particles share one ring of slots; frameOffset is the next slot written.
 */
public final class Renderer
{
    public static boolean active;

    public static boolean ready;

    public static boolean fullRepaint;

    public static int alertTimer;

    public static int clipX, clipY;

    public static int viewX, viewY;

    public static int counter;

    public static int pauseTime;

    /** Milliseconds counted by tick and update: the shake, the blinks and the idle bob run by it. */
    public static int clock;

    public static int frameOffset;

    public static int shakeX, shakeY;

    public static int slideOffset;

    public static ImageLoader touchSprite;

    public static ImageLoader dividerImage;

    public static ImageLoader specialRewardIcon;

    public static ImageLoader[] rewardIcons = new ImageLoader[9];

    public static ImageLoader[] rankIcons = new ImageLoader[3];

    /** Frame sets: one 32x32 frame, one 160x4 frame, the map's seven frames. */
    private static final int ICON_TABLE = 0x50000, DIVIDER_TABLE = 0x50001, MENU_TABLE = 0x50002;

    private static final int TOUCH_IMAGE = 0x50010, REWARD_IMAGE = 0x50020, RANK_IMAGE = 0x50030,
            SPECIAL_IMAGE = 0x50033, DIVIDER_IMAGE = 0x50034, WORLD_IMAGE = 0x50040, TILE_IMAGE = 0x50050;

    /**
     * Colour of each sprite type: 0 wall or target, 1-6 colours, 7 heavy bubble, 8 joker, 9 spawner
     * bubble, 10 recolour bubble, 11 bonus part, 12 special.
     */
    private static final int[] COLOURS = {0x8B6B4B, 0xE02828, 0x28B048, 0x2860E0, 0xF0D020, 0xA040E0, 0xF08020,
        0x606060, 0xFFFFFF, 0x40E0E0, 0xF060B0, 0x603080, 0xFFC000};

    private static final int SLOTS = 32;

    private static ImageLoader menu;

    /** The eight burst directions, 4096 = 1.0. */
    private static int[] burst;

    private static Image tile;

    private static Image backdrop;

    private static int tileWorld = -1;

    /** The world x the backdrop's scroll rests at, and the state-5 veil. */
    private static int scrollOrigin, veil;

    private static int alpha = 255;

    private static int flash;

    /** The last veil's tile and its colour with opacity. */
    private static Image veilTile;

    private static int veilKey;

    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** The field in view pixels. */
    public int left, top, width, height;

    /** Countdown of the camera's closing move. */
    public int countdown;

    /** The level's bounds: minX, minY and the sizes maxX, maxY. */
    public int minX, minY, maxX, maxY;

    public int scrollX, scrollY;

    /** Time the camera has run since setupViews. */
    public int elapsed;

    private int speed, zoom, zoomTarget, baseZoom;

    /** Slots of 8 ints: 1 effect or 2 particle (0 free), id, type, x, y, size, age, life (negative loops). */
    private final int[] slots = new int[SLOTS * 8];

    public static void initTables()
    {
        burst = new int[16];
        for (int k = 0; k < 8; k++)
        {
            burst[k << 1] = DCFiesta2Go.sineLookup(k << 6);
            burst[(k << 1) + 1] = -DCFiesta2Go.cosineLookup(k << 6);
        }
    }

    /** The frame sets the pages and the forms read: touch button, map frames, icons and divider. */
    public static void loadTiles()
    {
        touchSprite = frames(ICON_TABLE, TOUCH_IMAGE);
        // map frames: 0, 1 arrows, 2 star, 3 lock, 4 cursor, 5 open stage, 6 locked stage
        menu = new ImageLoader(ImageLoader.loadData(new int[] {MENU_TABLE, 0x50011, 0x50012, 0x50013, 0x50014, 0x50015, 0x50016}, true));
        for (int k = 0; k < rewardIcons.length; k++)
        {
            rewardIcons[k] = frames(ICON_TABLE, REWARD_IMAGE + k);
        }
        for (int k = 0; k < rankIcons.length; k++)
        {
            rankIcons[k] = frames(ICON_TABLE, RANK_IMAGE + k);
        }
        specialRewardIcon = frames(ICON_TABLE, SPECIAL_IMAGE);
        dividerImage = frames(DIVIDER_TABLE, DIVIDER_IMAGE);
    }

    private static ImageLoader frames(int table, int image)
    {
        return new ImageLoader(ImageLoader.loadData(new int[] {table, image}, true));
    }

    /** Drops the world art, so the play page's loading steps load it again. */
    public static void clearCache()
    {
        tile = null;
        backdrop = null;
        tileWorld = -1;
        active = false;
    }

    /** Shake, flash and alert stop. */
    public static void clearAll()
    {
        shakeX = shakeY = 0;
        flash = 0;
        alertTimer = 0;
    }

    /** The play page starts loading: it is not ready until setupViews. */
    public static void clearScreen()
    {
        ready = false;
        fullRepaint = true;
    }

    public static void resetBackground()
    {
        fullRepaint = true;
    }

    /** The screen changed size: the backdrop is rebuilt at the next paint. */
    public static void updateLayout()
    {
        fullRepaint = true;
    }

    /** A loading step of the map: step 1 + w loads the picture of world w. */
    public static void handleEvent(int step)
    {
        if (step >= 1 && step <= Config.stageTable.length)
        {
            ImageLoader.loadImage(WORLD_IMAGE + step - 1, 0, 65536);
        }
    }

    /** A loading step of the play page: step 0 loads the current world's tile; the art is then active. */
    public static void handleIndex(int step)
    {
        if (step == 0)
        {
            tile = ImageLoader.loadImage(TILE_IMAGE + DCFiesta2Go.currentWorld, 0, 65536);
            tileWorld = DCFiesta2Go.currentWorld;
            fullRepaint = true;
            active = true;
        }
    }

    /** The backdrop scrolls at half the view's speed, resting when the view's left is at x. */
    public static void setScroll(int x)
    {
        scrollOrigin = x;
    }

    /** The play page leaves the art of this world: it is loaded anew and state 5 fades in again. */
    public static void setTarget(int world)
    {
        if (world == tileWorld)
        {
            tile = null;
        }
        active = false;
        veil = 0;
    }

    public static int getBorder()
    {
        return 4;
    }

    public static int extractBits(int value, int index, int bits)
    {
        return value >> (index * bits) & ((1 << bits) - 1);
    }

    public static void paintBackground(Graphics graphics)
    {
        graphics.setColor(0x5DE1FB);
        graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
    }

    /** A page change: the background with a bar of the percent done. */
    public static void drawFrame(Graphics graphics, int percent, int page)
    {
        paintBackground(graphics);
        int w = Device.getWidth() * 3 / 4;
        int x = Device.getWidth() - w >> 1;
        int y = Device.getHeight() * 3 / 4;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y, w, 6);
        graphics.setColor(0x2860E0);
        graphics.fillRect(x + 1, y + 1, (w - 2) * Math.max(0, Math.min(100, percent)) / 100, 4);
    }

    /** State 5: the world's backdrop under a veil that each call darkens by step, up to opacity. */
    public static void drawBackdrop(Graphics graphics, int opacity, int step)
    {
        drawTiles(graphics, 0, 0);
        veil = Math.min(opacity, veil + step);
        drawVeil(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 0, veil);
        drawImage(graphics, WORLD_IMAGE + DCFiesta2Go.currentWorld, Device.getWidth() >> 1, Device.getHeight() >> 1);
    }

    /** Black over the screen as value runs from total down to 0. */
    public static void drawFade(Graphics graphics, int value, int total)
    {
        drawVeil(graphics, 0, 0, Device.getWidth(), Device.getHeight(), 0, (total - value) * 255 / total);
    }

    /** The opacity of the veils the renderer draws next. */
    public static void setAlpha(Graphics graphics, int alpha)
    {
        Renderer.alpha = alpha;
    }

    public static ImageLoader menuSprite()
    {
        return menu;
    }

    public static int leftArrowX()
    {
        return 16;
    }

    public static int rightArrowX()
    {
        return Device.getWidth() - 16;
    }

    public static int pickerArrowY()
    {
        return Device.getHeight() >> 1;
    }

    public static int pickerLeftX()
    {
        return 16;
    }

    public static int pickerRightX()
    {
        return Device.getWidth() - 16;
    }

    /** The world picture's box. */
    public static int pickerTop()
    {
        return (Device.getHeight() >> 1) - 60;
    }

    public static int pickerHeight()
    {
        return 120;
    }

    /** The stage strip's line. */
    public final int arrowY()
    {
        return Device.getHeight() * 2 / 5;
    }

    /** Stage n rests at the middle when cameraOffset is n << 16; stages lie 48 pixels apart. */
    public final int stageIconX(int stage)
    {
        return (Device.getWidth() >> 1) + (int) (((long) (stage << 16) - DCFiesta2Go.cameraOffset) * 48 >> 16);
    }

    /** The camera at rest on the screen, at zoom 100. */
    public final void resetView()
    {
        baseZoom = zoom = zoomTarget = Config.zoomScale;
        speed = 110;
        setBounds(0, 0, Device.getWidth(), Device.getHeight());
        scrollX = clipX = 0;
        scrollY = clipY = 0;
    }

    /** An attempt starts: the camera's clocks restart and the scene is ready. */
    public final void setupViews()
    {
        elapsed = 0;
        countdown = 3000;
        ready = true;
    }

    /** The map's scene starts again: no slide, the clock at 0. */
    public final void resetScene()
    {
        slideOffset = 0;
        counter = 0;
    }

    public final void clearBuffers()
    {
        clearLayers();
        clearEffects();
    }

    /** Drops the particles. */
    public final void clearLayers()
    {
        clear(2);
    }

    /** The renderer keeps no sprites of its own: it draws GameWorld's as they stand. */
    public final void clearSprites()
    {
    }

    /** Drops the effects. */
    public final void clearEffects()
    {
        clear(1);
    }

    private void clear(int what)
    {
        for (int at = 0; at < slots.length; at += 8)
        {
            if (slots[at] == what)
            {
                slots[at] = 0;
            }
        }
    }

    /** The next paint draws the scene in full. */
    public final void flush()
    {
        fullRepaint = true;
    }

    /** Effects start when they are posted; there is nothing to flush. */
    public final void flushEffects()
    {
    }

    /** Bounds given as edges; minX, minY keep the corner and maxX, maxY the sizes. */
    public final void setBounds(int left, int top, int right, int bottom)
    {
        minX = left;
        minY = top;
        maxX = right - left;
        maxY = bottom - top;
        place();
    }

    /** Puts the camera at a world point at once. */
    public final void setTarget(int x, int y)
    {
        clipX = x << 16;
        clipY = y << 16;
        place();
    }

    /** Sends the camera towards a world point. */
    public final void setOffset(int x, int y)
    {
        scrollX = x << 16;
        scrollY = y << 16;
    }

    public final void setSpeed(int speed)
    {
        this.speed = speed;
    }

    /** Zooms to percent of the base scale; tick eases Config.zoomScale there. */
    public final void setZoom(int zoom)
    {
        zoomTarget = baseZoom * zoom / 100;
    }

    /** One play frame. */
    public final void tick(int delta)
    {
        elapsed += delta;
        countdown = Math.max(0, countdown - delta);
        counter += delta;
        clock += delta;
        shakeX = Math.max(0, shakeX - delta);
        shakeY = Math.max(0, shakeY - delta);
        flash = Math.max(0, flash - delta);
        int step = (delta >> 3) + 1;
        zoom = zoom < zoomTarget ? Math.min(zoomTarget, zoom + step) : Math.max(zoomTarget, zoom - step);
        Config.zoomScale = zoom;
        long part = Math.min(100000, speed * delta);
        clipX += (int) ((scrollX - (long) clipX) * part / 100000);
        clipY += (int) ((scrollY - (long) clipY) * part / 100000);
        place();
        for (int at = 0; at < slots.length; at += 8)
        {
            if (slots[at] != 0 && (slots[at + 6] += delta) >= Math.abs(slots[at + 7]))
            {
                if (slots[at + 7] < 0)
                {
                    slots[at + 6] = 0;
                }
                else
                {
                    slots[at] = 0;
                }
            }
        }
    }

    /** Keeps the camera inside the bounds and sets the view and the field from it. */
    private void place()
    {
        zoom = Config.zoomScale;
        clipX = inside(clipX, minX, maxX, Device.getWidth());
        clipY = inside(clipY, minY, maxY, Device.getHeight());
        viewX = ((clipX >> 8) * zoom >> 16) - (Device.getWidth() >> 1);
        viewY = ((clipY >> 8) * zoom >> 16) - (Device.getHeight() >> 1);
        left = minX * zoom >> 8;
        top = minY * zoom >> 8;
        width = maxX * zoom >> 8;
        height = maxY * zoom >> 8;
    }

    private int inside(int at, int min, int size, int screen)
    {
        int half = (int) (((long) screen << 23) / zoom);
        if (half << 1 >= size << 16)
        {
            return (min << 16) + (size << 15);
        }
        return Math.max((min << 16) + half, Math.min((min + size << 16) - half, at));
    }

    /** One map frame: the slide comes back to rest at a pixel per millisecond. */
    public final void update(int delta)
    {
        counter += delta;
        clock += delta;
        slideOffset = slideOffset > 0 ? Math.max(0, slideOffset - delta) : Math.min(0, slideOffset + delta);
    }

    public final void shake()
    {
        shakeX = shakeY = 300;
    }

    /** A white flash over the field. */
    public final void startBonusEffect()
    {
        flash = 400;
    }

    /** A particle burst at a 16.16 position; a pop passes the bubble's radius a and its chain depth b, which size the burst. */
    public final void spawnParticle(int id, int x, int y, int type, int a, int b)
    {
        add(2, id, type, x >> 16, y >> 16, Math.max(12, a) + b, id == 2 ? 1500 : 500);
    }

    /** An effect at a pixel position: kind in the low byte, type above it. */
    public final void playEffect(int effect, int x, int y, int size, int count, boolean once)
    {
        add(1, effect & 0xFF, effect >> 8, x, y, size, once ? 400 * count : -400 * count);
    }

    private void add(int what, int id, int type, int x, int y, int size, int life)
    {
        int at = frameOffset * 8;
        frameOffset = (frameOffset + 1) % SLOTS;
        slots[at] = what;
        slots[at + 1] = id;
        slots[at + 2] = type;
        slots[at + 3] = x;
        slots[at + 4] = y;
        slots[at + 5] = size;
        slots[at + 6] = 0;
        slots[at + 7] = life;
    }

    /** The play page. */
    public final void paint(Graphics graphics)
    {
        int sw = Device.getWidth();
        int sh = Device.getHeight();
        int z = Config.zoomScale;
        int dx = shakeX > 0 && (clock / 33 & 1) == 0 ? (shakeX + 99) / 100 : -(shakeX + 99) / 100;
        int dy = shakeY > 0 && (clock / 33 & 1) == 0 ? (shakeY + 99) / 100 : -(shakeY + 99) / 100;
        int ox = dx - viewX;
        int oy = dy - viewY;
        drawTiles(graphics, (viewX - scrollOrigin) >> 1, viewY >> 1);
        int b = getBorder();
        int fw = DCFiesta2Go.viewWidth * z >> 8;
        int fh = DCFiesta2Go.viewHeight * z >> 8;
        graphics.setColor(0x303030);
        graphics.fillRect(ox - b, oy - b, fw + 2 * b, b);
        graphics.fillRect(ox - b, oy + fh, fw + 2 * b, b);
        graphics.fillRect(ox - b, oy, b, fh);
        graphics.fillRect(ox + fw, oy, b, fh);
        int[] trails = DCFiesta2Go.effectTimers;
        graphics.setColor(0xFFFFFF);
        for (int at = 0; at < 210; at += 7)
        {
            if (trails[at] != 0 && trails[at + 5] > 0)
            {
                graphics.drawLine((trails[at + 1] * z >> 8) + ox, (trails[at + 2] * z >> 8) + oy,
                        (trails[at + 3] * z >> 8) + ox, (trails[at + 4] * z >> 8) + oy);
            }
        }
        for (int k = 0; k < GameWorld.spriteCount; k++)
        {
            Sprite s = GameWorld.sprites[k];
            // phase 10's boss is its hidden target, drawn as a flat placeholder where the target is
            if (s.isVisible() || DCFiesta2Go.bossPhase == 10 && s == DCFiesta2Go.bonusSprites[0])
            {
                drawSprite(graphics, s, ((s.x >> 16) * z >> 8) + ox, ((s.y >> 16) * z >> 8) + oy, z);
            }
        }
        int lx = (DCFiesta2Go.getLeadX(true, true) * z >> 8) + ox;
        int ly = (DCFiesta2Go.getLeadY(true, true) * z >> 8) + oy;
        if (DCFiesta2Go.actionType == 7)
        {
            int[] m = DCFiesta2Go.markerPoints;
            graphics.setColor(0xFFFFFF);
            for (int at = 0; at < 12; at += 4)
            {
                graphics.fillTriangle(lx, ly, (m[at] * z >> 8) + ox, (m[at + 1] * z >> 8) + oy,
                        (m[at + 2] * z >> 8) + ox, (m[at + 3] * z >> 8) + oy);
            }
        }
        for (int at = 0; at < slots.length; at += 8)
        {
            if (slots[at] != 0)
            {
                drawSlot(graphics, at, (slots[at + 3] * z >> 8) + ox, (slots[at + 4] * z >> 8) + oy, sw, sh);
            }
        }
        int sin = DCFiesta2Go.sineLookup(DCFiesta2Go.cameraPos >> 16);
        int cos = DCFiesta2Go.cosineLookup(DCFiesta2Go.cameraPos >> 16);
        graphics.setColor(0xFFFFFF);
        for (int r = 24; r <= 84; r += 12)
        {
            graphics.fillRect(lx + (sin * r >> 12) - 1, ly - (cos * r >> 12) - 1, 3, 3);
        }
        touchSprite.setFrame(0, 1, false);
        touchSprite.paint(graphics, lx, ly);
        drawBubble(graphics, DCFiesta2Go.currentType, lx, ly, (12 * z >> 8) * (500 - DCFiesta2Go.cameraX) / 500);
        drawBubble(graphics, DCFiesta2Go.enemySpawnB, lx + 24, ly + 16, 7 * z >> 8);
        drawHud(graphics, sw, sh);
        if (DCFiesta2Go.isTutorial && DCFiesta2Go.labelNames != null)
        {
            // the tutorial's instruction over the field, under the score line
            for (int k = 0; k < DCFiesta2Go.labelNames.length; k++)
            {
                Widget.drawText(graphics, DCFiesta2Go.argBuffer, DCFiesta2Go.labelNames[k], sw >> 1,
                        FONT.getHeight() + 4 + k * Widget.lineHeight(DCFiesta2Go.argBuffer), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (DCFiesta2Go.gameState == 1)
        {
            drawVeil(graphics, 0, 0, sw, sh, 0x404040, 160 * Math.min(counter, pauseTime) / Math.max(1, pauseTime));
        }
        drawVeil(graphics, 0, 0, sw, sh, 0xFFFFFF, flash * 255 / 400);
        drawForm(graphics, sw, sh);
        fullRepaint = false;
    }

    private static void drawSprite(Graphics graphics, Sprite s, int x, int y, int z)
    {
        int type = s.type < 0 || s.type >= COLOURS.length ? 0 : s.type;
        int r = s.radius * z >> 8;
        graphics.setColor(COLOURS[type]);
        if (s.shape == 3)
        {
            graphics.fillRect(x, y, r, s.height * z >> 8);
            graphics.setColor(0x202020);
            graphics.drawRect(x, y, r - 1, (s.height * z >> 8) - 1);
            return;
        }
        if (s.shape == 4)
        {
            graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
            graphics.drawArc(x - r + 1, y - r + 1, (r << 1) - 2, (r << 1) - 2, 0, 360);
            return;
        }
        drawBubble(graphics, type, x, y, r);
        if (s.state == 7)
        {
            r = DCFiesta2Go.blastRadius(s) * z >> 8;
            graphics.setColor(0xFF8000);
        }
        else if (s.state == 4)
        {
            graphics.setColor(COLOURS[s.nextType < 0 || s.nextType >= COLOURS.length ? 0 : s.nextType]);
        }
        else if (s.state == 2 || s.state == 8)
        {
            graphics.setColor(0xFFFFFF);
        }
        else
        {
            return;
        }
        graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    /** A bubble of the type's colour with a dark rim and a light spot. */
    private static void drawBubble(Graphics graphics, int type, int x, int y, int r)
    {
        graphics.setColor(COLOURS[type < 0 || type >= COLOURS.length ? 0 : type]);
        graphics.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
        graphics.setColor(0x202020);
        graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
        graphics.setColor(0xFFFFFF);
        graphics.fillArc(x - r / 2, y - r / 2, r / 3 + 1, r / 3 + 1, 0, 360);
    }

    private void drawSlot(Graphics graphics, int at, int x, int y, int sw, int sh)
    {
        int id = slots[at + 1];
        int type = slots[at + 2];
        int p = (slots[at + 6] << 8) / Math.abs(slots[at + 7]);
        int colour = COLOURS[type > 0 && type < COLOURS.length ? type : 8];
        graphics.setColor(colour);
        if (slots[at] == 1)
        {
            if (id == 1)
            {
                graphics.setColor(0xFFFFFF);
                graphics.setFont(FONT);
                graphics.drawString(Integer.toString(type), x, y - (p >> 3), Graphics.BOTTOM | Graphics.HCENTER);
            }
            else
            {
                int r = (slots[at + 5] * p >> 7) + 2;
                graphics.setColor(type > 0 && type < COLOURS.length ? colour : 0xFFFFFF);
                graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
            }
        }
        else if (id == 2)
        {
            if (type >= 0 && type < rewardIcons.length)
            {
                rewardIcons[type].setFrame(0, 1, false);
                rewardIcons[type].paint(graphics, sw >> 1, (sh >> 2) - (p >> 4));
                if (DCFiesta2Go.menuLabels != null && type < DCFiesta2Go.menuLabels.length)
                {
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(FONT);
                    graphics.drawString(DCFiesta2Go.menuLabels[type], sw >> 1, (sh >> 2) + 20 - (p >> 4), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        else if (id == 0 || id == 6)
        {
            int r = 6 + (p * 18 >> 8);
            graphics.drawArc(x - r, y - r, r << 1, r << 1, 0, 360);
        }
        else if (id == 4 || id == 8)
        {
            graphics.setColor(id == 4 ? 0xFFFFFF : 0xFFC000);
            for (int k = 0; k < 16; k += 2)
            {
                graphics.drawLine(x, y, x + (burst[k] * p * 24 >> 20), y + (burst[k + 1] * p * 24 >> 20));
            }
        }
        else
        {
            int reach = id == 1 ? 40 : slots[at + 5] * 5 / 3;
            int r = (slots[at + 5] >> 2) - (p >> 7);
            for (int k = 0; k < 16; k += 2)
            {
                if (id == 5)
                {
                    graphics.setColor(COLOURS[1 + (k >> 1) % 6]);
                }
                graphics.fillArc(x + (burst[k] * p * reach >> 20) - r, y + (burst[k + 1] * p * reach >> 20) - r, r << 1, r << 1, 0, 360);
            }
        }
    }

    /** Score, drops on the modes that count them, time, the alarm and the message ticker. */
    private static void drawHud(Graphics graphics, int sw, int sh)
    {
        int fh = FONT.getHeight();
        graphics.setFont(FONT);
        drawVeil(graphics, 0, 0, sw, fh + 2, 0, 128);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(Integer.toString(DCFiesta2Go.coinCount), 3, 1, Graphics.TOP | Graphics.LEFT);
        if (DCFiesta2Go.difficulty == 1 || DCFiesta2Go.difficulty == 2)
        {
            drawBubble(graphics, DCFiesta2Go.currentType, (sw >> 1) - 8, (fh >> 1) + 1, 5);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(Integer.toString(DCFiesta2Go.dropCounter), sw >> 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        int seconds = DCFiesta2Go.lastCheckpoint / 1000;
        graphics.setColor(alertTimer > 0 && (clock / 200 & 1) == 0 ? 0xFF4040 : 0xFFFFFF);
        graphics.drawString(seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60, sw - 3, 1, Graphics.TOP | Graphics.RIGHT);
        if (DCFiesta2Go.alarmTriggered && (clock / 150 & 1) == 0)
        {
            int t = 2 + DCFiesta2Go.score * 6 / 3000;
            graphics.setColor(0xFF2020);
            graphics.fillRect(0, fh + 2, sw, t);
            graphics.fillRect(0, sh - t, sw, t);
            graphics.fillRect(0, fh + 2, t, sh - fh - 2);
            graphics.fillRect(sw - t, fh + 2, t, sh - fh - 2);
        }
        if (DCFiesta2Go.dialogText != null && DCFiesta2Go.displayMode != 0)
        {
            int band = fh + 4;
            int down = DCFiesta2Go.displayMode == 1 ? (512 - Math.min(512, DCFiesta2Go.dialogY)) * band >> 9
                    : DCFiesta2Go.displayMode == 3 ? Math.min(512, DCFiesta2Go.dialogY) * band >> 9 : 0;
            drawVeil(graphics, 0, sh - band + down, sw, band, 0, 160);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(DCFiesta2Go.dialogText, DCFiesta2Go.hintCount, sh - band + down + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The open form over a veil that deepens while it comes in. */
    private static void drawForm(Graphics graphics, int sw, int sh)
    {
        if (DCFiesta2Go.coins2 != 0 && DCFiesta2Go.activeForm != null)
        {
            drawVeil(graphics, 0, 0, sw, sh, 0, 128 * Math.min(1000, DCFiesta2Go.coins2) / 1000);
            DCFiesta2Go.activeForm.paint(graphics);
        }
    }

    /** The map: worlds (modes 0, 3, 5), the stage strip (1, 2), a veil over the ending (4, 6). */
    public final void drawScene(Graphics graphics)
    {
        int sw = Device.getWidth();
        int sh = Device.getHeight();
        int mode = DCFiesta2Go.gameMode;
        if (mode == 4 || mode == 6)
        {
            setAlpha(graphics, 96);
            drawVeil(graphics, 0, 0, sw, sh, 0, 255);
        }
        else if (mode == 1 || mode == 2)
        {
            paintBackground(graphics);
            int world = DCFiesta2Go.currentWorld;
            int count = Config.stageTable[world].length;
            int y = arrowY();
            graphics.setClip(leftArrowX() + 8, 0, rightArrowX() - leftArrowX() - 16, sh);
            menu.setFrame(4, 1, false);
            menu.paint(graphics, stageIconX(DCFiesta2Go.currentStage), y);
            for (int s = 0; s < count; s++)
            {
                boolean shut = DCFiesta2Go.isStageLocked(world, s) || mode == 2 && s >= DCFiesta2Go.maxStage
                        && DCFiesta2Go.cameraMode < (s - DCFiesta2Go.maxStage) * 4000 + 2000;
                menu.setFrame(shut ? 6 : 5, 1, false);
                menu.paint(graphics, stageIconX(s), y);
                if (DCFiesta2Go.cellStates[world * 10 + s][0] > 0)
                {
                    menu.setFrame(2, 1, false);
                    menu.paint(graphics, stageIconX(s) + 12, y - 12);
                }
            }
            graphics.setClip(0, 0, sw, sh);
            if (DCFiesta2Go.currentText != null)
            {
                // the map's heading over the stage strip
                Widget.drawText(graphics, DCFiesta2Go.argBuffer, DCFiesta2Go.currentText, sw >> 1, y - 32, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (DCFiesta2Go.levelButtons != null && DCFiesta2Go.currentStage < DCFiesta2Go.levelButtons.length)
            {
                // The stage's button under the strip, sliding in with it; null while the buttons are built.
                Widget button = DCFiesta2Go.levelButtons[DCFiesta2Go.currentStage];
                if (button != null)
                {
                    button.setBounds((sw - DCFiesta2Go.panelWidth >> 1) - slideOffset, y + 32, DCFiesta2Go.panelWidth,
                            button.measureHeight(DCFiesta2Go.panelWidth, sh >> 1));
                    button.paint(graphics);
                }
            }
            if (mode == 1 && DCFiesta2Go.currentStage < count - 1)
            {
                menu.setFrame(1, 1, false);
                menu.paint(graphics, rightArrowX(), y);
            }
            menu.setFrame(0, 1, false);
            if (mode == 1 && DCFiesta2Go.currentStage > 0)
            {
                menu.paint(graphics, leftArrowX(), y);
            }
        }
        else
        {
            paintBackground(graphics);
            int y = pickerTop() + (pickerHeight() >> 1);
            int worlds = Config.stageTable.length;
            int w = DCFiesta2Go.currentWorld;
            drawWorld(graphics, w, (sw >> 1) - slideOffset, y);
            if (slideOffset != 0)
            {
                drawWorld(graphics, (w + (slideOffset > 0 ? 1 : worlds - 1)) % worlds, (sw >> 1) - slideOffset + (slideOffset > 0 ? 300 : -300), y);
            }
            if (mode == 3)
            {
                drawVeil(graphics, (sw >> 1) - 80, y - 60, 160, 120, 0, 160 * Math.max(0, 4000 - DCFiesta2Go.cameraMode) / 4000);
            }
            menu.setFrame(1, 1, false);
            if (mode == 0)
            {
                menu.paint(graphics, pickerRightX(), pickerArrowY());
            }
            menu.setFrame(0, 1, false);
            if (mode == 0)
            {
                menu.paint(graphics, pickerLeftX(), pickerArrowY());
            }
        }
        drawForm(graphics, sw, sh);
    }

    private static void drawWorld(Graphics graphics, int world, int x, int y)
    {
        drawImage(graphics, WORLD_IMAGE + world, x, y);
        if (DCFiesta2Go.isWorldLocked(world))
        {
            drawVeil(graphics, x - 80, y - 60, 160, 120, 0, 160);
            menu.setFrame(3, 1, false);
            menu.paint(graphics, x, y);
        }
    }

    private static void drawImage(Graphics graphics, int id, int x, int y)
    {
        Image image = ImageLoader.loadImage(id, 0, 65536);
        if (image != null)
        {
            graphics.drawImage(image, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /** The world's tiles over the screen, shifted by x, y; rebuilt after fullRepaint. */
    private static void drawTiles(Graphics graphics, int x, int y)
    {
        int sw = Device.getWidth();
        int sh = Device.getHeight();
        if (tile == null)
        {
            graphics.setColor(0x203040);
            graphics.fillRect(0, 0, sw, sh);
            return;
        }
        int tw = tile.getWidth();
        int th = tile.getHeight();
        if (fullRepaint || backdrop == null || backdrop.getWidth() != sw + tw || backdrop.getHeight() != sh + th)
        {
            backdrop = Image.createImage(sw + tw, sh + th);
            Graphics g = backdrop.getGraphics();
            for (int ty = 0; ty < sh + th; ty += th)
            {
                for (int tx = 0; tx < sw + tw; tx += tw)
                {
                    g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.drawImage(backdrop, -((x % tw + tw) % tw), -((y % th + th) % th), Graphics.TOP | Graphics.LEFT);
    }

    /** A colour over a rectangle at opacity a of 255, scaled by setAlpha's alpha, in 32-pixel tiles. */
    private static void drawVeil(Graphics graphics, int x, int y, int w, int h, int colour, int a)
    {
        a = Math.min(255, a * alpha / 255);
        if (a <= 0 || w <= 0 || h <= 0)
        {
            return;
        }
        if ((a << 24 | colour) != veilKey || veilTile == null)
        {
            int[] argb = new int[32 * 32];
            for (int k = 0; k < argb.length; k++)
            {
                argb[k] = a << 24 | colour;
            }
            veilTile = Image.createRGBImage(argb, 32, 32, true);
            veilKey = a << 24 | colour;
        }
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += 32)
        {
            for (int tx = x; tx < x + w; tx += 32)
            {
                graphics.drawImage(veilTile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(cx, cy, cw, ch);
    }
}
