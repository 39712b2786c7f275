/**
 * A body of the GameWorld: a bubble, a flying shot, a wall block, a ring or a boss part.
 * Positions and velocities are 16.16 fixed point; radius, height and the bounds are whole pixels.
 * The velocity is implicit (Verlet): it is the step from (prevX, prevY) to (x, y).
 */
public final class Sprite
{
    /** Theme of the level being played, read from the level's settings record. */
    public static int levelTheme;

    /** Bounds set by the last updateBounds call, read by overlaps. */
    private static int boundsLeft, boundsTop, boundsRight, boundsBottom;

    public int x, y;

    public int prevX, prevY;

    /** Rest position the moving groups and motion paths start from. */
    public int baseX, baseY;

    /** Target of a sprite that follows a moving path. */
    public int targetX, targetY;

    /** Radius of a circle, or width of a rectangle. */
    public int radius;

    public int height;

    public int mass;

    /** Shape the sprite was spawned with (1 circle, 3 rectangle, 4 ring). */
    public int shape;

    public byte type;

    public byte nextType;

    public byte variant;

    public byte chainDepth;

    public int chainId;

    public int id;

    public int team;

    public int flags;

    public int states;

    public int state;

    public int mode;

    public int timer;

    public int velocity;

    public int slot;

    public int focusType;

    public int group;

    public int anchorId;

    public int childCount;

    public int bufferLevel;

    public int shieldTime;

    public int collideFlags;

    public int collisionRole;

    public int effectCountdown;

    public int offsetY;

    public int motionType;

    public int[] motionParams;

    public int[] params;

    public int subtype;

    public int tag;

    public boolean enabled;

    public boolean hittable;

    public boolean marked;

    public boolean superBlast;

    public final boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag, boolean on)
    {
        if (on)
        {
            flags |= flag;
        }
        else
        {
            flags &= ~flag;
        }
    }

    public final boolean hasState(int bit)
    {
        return (states & bit) != 0;
    }

    public final void setState(int bit, boolean on)
    {
        if (on)
        {
            states |= bit;
        }
        else
        {
            states &= ~bit;
        }
    }

    /** Places the sprite at a pixel position, at rest. */
    public final void setPos(int px, int py)
    {
        x = prevX = px << 16;
        y = prevY = py << 16;
    }

    public final int getVelocityX()
    {
        return x - prevX;
    }

    public final int getVelocityY()
    {
        return y - prevY;
    }

    public final void setVelocity(int vx, int vy)
    {
        prevX = x - vx;
        prevY = y - vy;
    }

    public final boolean isAlive()
    {
        return hasFlag(1);
    }

    public final boolean isPiece()
    {
        return type >= 1 && type <= 10;
    }

    public final boolean isVisible()
    {
        return true;
    }

    public final void updatePosition()
    {
    }

    public final void updateVelocity()
    {
    }

    public final void updateState()
    {
    }

    public final void bounce(int restitution)
    {
    }

    public final void collide(Sprite other, int index, int otherIndex)
    {
    }

    /** Stores the sprite's bounding box for overlaps. */
    public final void updateBounds()
    {
        int px = x >> 16;
        int py = y >> 16;
        if (shape == 3)
        {
            boundsLeft = px;
            boundsTop = py;
            boundsRight = px + radius;
            boundsBottom = py + height;
        }
        else
        {
            boundsLeft = px - radius;
            boundsTop = py - radius;
            boundsRight = px + radius;
            boundsBottom = py + radius;
        }
    }

    /** Whether the bounds of the last updateBounds call meet the given rectangle. */
    public static boolean overlaps(int left, int top, int width, int height)
    {
        return boundsLeft < left + width && boundsRight > left && boundsTop < top + height && boundsBottom > top;
    }
}
