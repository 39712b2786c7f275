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

    /** Settings of the level being played: flow strength, gravity mode and level kind. */
    public static int speed, mode, level;

    /** The flow field: cols x rows cells of 16 pixels, each an x, y pair (256 = 1.0). */
    public static int cols, rows;

    public static int[] cellOffsets;

    public static int cellMode;

    /** A fixed flow direction, or 0, 0 for flow towards the camera origin. */
    public static int targetX, targetY;

    /** Id of the last sprite spawned. */
    private static int lastId;

    public static void reset()
    {
        spriteCount = 0;
        linkCount = 0;
        // the flow field is the level's own: the loading builds it once the level is read
        cellOffsets = null;
    }

    /**
     * Appends a new live sprite of the given shape and mass; it is sprites[spriteCount - 1]. A
     * circle is on team 1; each sprite starts as a group of its own.
     */
    public static Sprite spawnActor(int shape, int mass)
    {
        Sprite sprite = new Sprite();
        sprite.shape = shape;
        sprite.mass = mass;
        sprite.id = sprite.group = ++lastId;
        if (shape == 1)
        {
            sprite.team = 1;
        }
        sprite.setFlag(1, true);
        sprites[spriteCount++] = sprite;
        return sprite;
    }

    /**
     * Spawns count bubbles evenly from (x, y) to (x2, y2), each tied to the next by a spring link;
     * with pinned set, the two ends are pinned. The bubbles are the last count sprites.
     */
    public static void spawnGroup(int x, int y, int x2, int y2, int count, boolean pinned)
    {
        Sprite previous = null;
        for (int i = 0; i < count; i++)
        {
            Sprite sprite = spawnActor(1, 1000);
            sprite.radius = 12;
            int step = count > 1 ? count - 1 : 1;
            sprite.setPos(x + (x2 - x) * i / step, y + (y2 - y) * i / step);
            sprite.setFlag(4, pinned && (i == 0 || i == count - 1));
            if (previous != null)
            {
                Link link = createLink(2, DCFiesta2Go.approxDistance(x2 - x, y2 - y) / step);
                if (link != null)
                {
                    link.stiffness = 128;
                    link.connect(sprite, previous);
                }
            }
            previous = sprite;
        }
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

    /** Deactivates a link; its sprite no longer hangs on the other. */
    public static void detachLink(int index)
    {
        Link link = links[index];
        if (link.active && link.second != null)
        {
            link.second.bufferLevel--;
        }
        link.active = false;
    }

    /** The first active link of the type whose rest length is key, or null. */
    public static Link findLink(int type, int key)
    {
        for (int i = 0; i < linkCount; i++)
        {
            if (links[i].active && links[i].type == type && links[i].length == key)
            {
                return links[i];
            }
        }
        return null;
    }

    /** A marked sprite keeps its mark while it flies; once it has landed the mark goes. */
    public static void notifyFlagged(Sprite sprite)
    {
        if (!sprite.hasFlag(2))
        {
            sprite.setFlag(64, false);
        }
    }

    /**
     * The flow direction at a pixel position (256 = 1.0), from the cell that holds it. While the
     * level is read (its spawners already hang their first bubbles along the flow) the field is not
     * built yet, and the cell's direction is worked out as the field's builder does.
     */
    public static int directionX(int x, int y)
    {
        return cellOffsets == null ? computeCellX(flowX(x), flowY(y), cellMode) : cellOffsets[cell(x, y)];
    }

    public static int directionY(int x, int y)
    {
        return cellOffsets == null ? computeCellY(flowX(x), flowY(y), cellMode) : cellOffsets[cell(x, y) + 1];
    }

    /** From the centre of the cell that holds x to the camera origin, or the fixed direction. */
    private static int flowX(int x)
    {
        return targetX == 0 && targetY == 0 ? DCFiesta2Go.cameraOriginX - ((x >> 4 << 4) + 8) : targetX;
    }

    private static int flowY(int y)
    {
        return targetX == 0 && targetY == 0 ? DCFiesta2Go.cameraOriginY - ((y >> 4 << 4) + 8) : targetY;
    }

    private static int cell(int x, int y)
    {
        int col = Math.max(0, Math.min(cols - 1, x >> 4));
        int row = Math.max(0, Math.min(rows - 1, y >> 4));
        return row * cols + col << 1;
    }

    /** The x part of the unit vector along (dx, dy), 256 = 1.0. */
    public static int computeCellX(int dx, int dy, int mode)
    {
        int length = DCFiesta2Go.approxDistance(dx, dy);
        return length == 0 ? 0 : (dx << 8) / length;
    }

    public static int computeCellY(int dx, int dy, int mode)
    {
        int length = DCFiesta2Go.approxDistance(dx, dy);
        return length == 0 ? 0 : (dy << 8) / length;
    }
}
