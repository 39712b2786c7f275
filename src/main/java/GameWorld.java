/**
 * The pool of sprites and links the play page simulates. Live sprites are kept at the front of
 * sprites (spriteCount of them), active links at the front of links.
 */
public final class GameWorld
{
    public static Sprite[] sprites = new Sprite[160];

    public static int spriteCount;

    public static Link[] links = new Link[160];

    public static int linkCount;

    /** Alternates the direction of each simulation pass. */
    public static boolean forwardPass;

    /** Contact point and unit normal (256 = 1.0) that bounce reads. */
    public static int contactX, contactY, normalX, normalY;

    /** Settings of the level being played: gravity strength, gravity mode and level kind. */
    public static int speed, mode, level;

    /** The flow field: cols x rows cells of 16 pixels, each an x, y pair. */
    public static int cols, rows;

    public static int[] cellOffsets;

    public static int cellMode;

    /** A fixed flow direction, or 0, 0 for flow towards the camera origin. */
    public static int targetX, targetY;

    public static void reset()
    {
        spriteCount = 0;
        linkCount = 0;
    }

    /** Appends a new sprite of the given shape and mass; it is sprites[spriteCount - 1]. */
    public static Sprite spawnActor(int shape, int mass)
    {
        Sprite sprite = new Sprite();
        sprite.shape = shape;
        sprite.mass = mass;
        sprite.setFlag(1, true);
        sprites[spriteCount++] = sprite;
        return sprite;
    }

    public static void spawnGroup(int x, int y, int x2, int y2, int count, boolean pinned)
    {
    }

    /** Takes a free link, or null when all are in use. */
    public static Link createLink(int type, int length)
    {
        if (linkCount >= links.length)
        {
            return null;
        }
        Link link = links[linkCount];
        if (link == null)
        {
            link = links[linkCount] = new Link();
        }
        linkCount++;
        link.type = type;
        link.length = length;
        link.active = true;
        return link;
    }

    public static void detachLink(int index)
    {
        links[index].active = false;
    }

    public static Link findLink(int type, int key)
    {
        return null;
    }

    public static void notifyFlagged(Sprite sprite)
    {
    }

    public static int directionX(int x, int y)
    {
        return 0;
    }

    public static int directionY(int x, int y)
    {
        return 1;
    }

    public static int computeCellX(int dx, int dy, int mode)
    {
        return 0;
    }

    public static int computeCellY(int dx, int dy, int mode)
    {
        return 0;
    }
}
