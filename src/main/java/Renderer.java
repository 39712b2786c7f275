import javax.microedition.lcdui.Graphics;

/**
 * Draws the play page and the map with MIDP's Graphics: the field, the bubbles, the aim, the
 * effects and the HUD, and the camera that looks at them.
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

    public static int frameCount;

    public static int frameOffset;

    public static int shakeX, shakeY;

    public static int slideOffset;

    public static ImageLoader touchSprite;

    public static ImageLoader dividerImage;

    public static ImageLoader specialRewardIcon;

    public static ImageLoader[] rewardIcons = new ImageLoader[9];

    public static ImageLoader[] rankIcons = new ImageLoader[3];

    /** The field in view pixels. */
    public int left, top, width, height;

    /** Countdown of the camera's closing move. */
    public int countdown;

    /** The level's bounds: minX, minY and the sizes maxX, maxY. */
    public int minX, minY, maxX, maxY;

    public int scrollX, scrollY;

    /** Time the camera has run since setupViews. */
    public int elapsed;

    public static void initTables()
    {
    }

    public static void loadTiles()
    {
    }

    public static void clearCache()
    {
    }

    public static void clearAll()
    {
    }

    public static void clearScreen()
    {
    }

    public static void resetBackground()
    {
    }

    public static void updateLayout()
    {
    }

    public static void handleEvent(int step)
    {
    }

    public static void handleIndex(int step)
    {
    }

    public static void setScroll(int x)
    {
    }

    public static void setTarget(int world)
    {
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

    public static void drawFrame(Graphics graphics, int percent, int page)
    {
        paintBackground(graphics);
    }

    public static void drawBackdrop(Graphics graphics, int alpha, int step)
    {
        paintBackground(graphics);
    }

    public static void drawFade(Graphics graphics, int value, int total)
    {
    }

    public static void setAlpha(Graphics graphics, int alpha)
    {
    }

    public static ImageLoader menuSprite()
    {
        return touchSprite;
    }

    public static int leftArrowX()
    {
        return 0;
    }

    public static int rightArrowX()
    {
        return 0;
    }

    public static int pickerArrowY()
    {
        return 0;
    }

    public static int pickerLeftX()
    {
        return 0;
    }

    public static int pickerRightX()
    {
        return 0;
    }

    public static int pickerTop()
    {
        return 0;
    }

    public static int pickerHeight()
    {
        return 0;
    }

    public final int arrowY()
    {
        return 0;
    }

    public final int stageIconX(int stage)
    {
        return 0;
    }

    public final void resetView()
    {
    }

    public final void setupViews()
    {
    }

    public final void resetScene()
    {
    }

    public final void clearBuffers()
    {
    }

    public final void clearLayers()
    {
    }

    public final void clearSprites()
    {
    }

    public final void clearEffects()
    {
    }

    public final void flush()
    {
    }

    public final void flushEffects()
    {
    }

    public final void setBounds(int left, int top, int right, int bottom)
    {
    }

    public final void setTarget(int x, int y)
    {
    }

    public final void setOffset(int x, int y)
    {
    }

    public final void setSpeed(int speed)
    {
    }

    public final void setZoom(int zoom)
    {
    }

    public final void lookAt(int x, int y)
    {
    }

    public final void tick(int delta)
    {
    }

    public final void update(int delta)
    {
    }

    public final void shake()
    {
    }

    public final void startBonusEffect()
    {
    }

    /** A particle burst at a 16.16 position. */
    public final void spawnParticle(int id, int x, int y, int type, int a, int b)
    {
    }

    /** An effect at a pixel position. */
    public final void playEffect(int effect, int x, int y, int size, int count, boolean once)
    {
    }

    public final void paint(Graphics graphics)
    {
        paintBackground(graphics);
    }

    public final void drawScene(Graphics graphics)
    {
        paintBackground(graphics);
    }
}
