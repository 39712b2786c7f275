/**
 * A body of the GameWorld: a bubble, a flying shot, a wall block, a ring or a boss part.
 * Positions and velocities are 16.16 fixed point; radius, height and the bounds are whole pixels.
 * The velocity is implicit (Verlet): it is the step from (prevX, prevY) to (x, y).
 * <p>
 * Flags (setFlag and setState name the same bits): 1 live, 2 flying shot, 4 pinned (moved only by
 * the game's code), 8 spawns units, 32 not drawn, 64 marked. States: 0 idle, 1 struck (pops when
 * timer runs out), 2 popping (explodes when timer runs out), 3 dead, 4 turns into nextType when the
 * negative timer reaches 0, 5 stuck shot settling, 6 pops when the negative timer reaches 0, 7 blast,
 * 8 held (timer and effectCountdown run down). Types: 0 wall or target, 1 to 6 colours, 7 heavy
 * bubble or spawner marker, 8 joker, 9 spawner bubble, 10 recolour bubble, 11 bonus part, 12 special.
 */
public final class Sprite
{
    /** Theme of the level being played, read from the level's settings record. */
    public static int levelTheme;

    /** Bounds set by the last updateBounds call, read by overlaps. */
    private static int boundsLeft, boundsTop, boundsRight, boundsBottom;

    /** Contact normal (256 = 1.0, pointing into the circle) and depth (16.16) found by touch. */
    private static int touchX, touchY, touchDepth;

    public int x, y;

    public int prevX, prevY;

    /** Rest position the moving groups and motion paths start from. */
    public int baseX, baseY;

    /** Target of a sprite that follows a moving path. */
    public int targetX, targetY;

    /** Radius of a circle or ring, or width of a rectangle (whose x, y is its top left). */
    public int radius;

    public int height;

    public int mass;

    /** Shape the sprite was spawned with (1 circle, 3 rectangle, 4 ring). */
    public int shape;

    public byte type;

    public byte nextType;

    /** Kind of a special (type 12): the command it triggers. */
    public byte variant;

    public byte chainDepth;

    public int chainId;

    /** Unique among the sprites spawned since the game started. */
    public int id;

    /** 1 for circles; 3 and 4 meet only team 1. */
    public int team;

    public int flags;

    public int state;

    /** 12 for every bubble; 17 pops at any touch of its type. */
    public int mode = 12;

    /** The running count of the state; in state 0 it counts steps up. */
    public int timer;

    /** Sprites held together by links share the group of the one they hang on. */
    public int group;

    public int anchorId;

    /** When a shot was fired: the play time (ms) of its stage then. */
    public int launchTime;

    /** Links that hang on this sprite. */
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

    public boolean hittable = true;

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
        return hasFlag(bit);
    }

    public final void setState(int bit, boolean on)
    {
        setFlag(bit, on);
    }

    /** Places the sprite at a pixel position, at rest; the position is also its rest position. */
    public final void setPos(int px, int py)
    {
        x = prevX = baseX = px << 16;
        y = prevY = baseY = py << 16;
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

    /** A live coloured bubble: colours, jokers and spawner bubbles. */
    public final boolean isAlive()
    {
        return hasFlag(1) && type >= 1 && type <= 9 && type != 7;
    }

    /** A bubble that can be matched or shot out: the live ones and the recolour bubble. */
    public final boolean isPiece()
    {
        return type >= 1 && type <= 10 && type != 7;
    }

    public final boolean isVisible()
    {
        return !hasFlag(32);
    }

    /**
     * One Verlet step. Pinned sprites stay where the game put them; the rest keep their velocity,
     * and circles that are not flying are pulled along the level's flow.
     */
    public final void updatePosition()
    {
        int vx = x - prevX;
        int vy = y - prevY;
        prevX = x;
        prevY = y;
        if (hasFlag(4))
        {
            return;
        }
        if (shape == 1 && !hasFlag(2))
        {
            vx += GameWorld.directionX(x >> 16, y >> 16) * GameWorld.speed >> 6;
            vy += GameWorld.directionY(x >> 16, y >> 16) * GameWorld.speed >> 6;
        }
        x += vx;
        y += vy;
    }

    /** Friction: a body that is not flying loses an eighth of its speed each step. */
    public final void updateVelocity()
    {
        if (!hasFlag(2))
        {
            prevX += x - prevX >> 3;
            prevY += y - prevY >> 3;
        }
    }

    /** Runs the state's timer and its end. */
    public final void updateState()
    {
        switch (state)
        {
        case 0:
            timer++;
            break;
        case 1:
        case 2:
            if (timer <= 0)
            {
                if (state == 1)
                {
                    // the struck bubble counts as popped; its chain counts its own
                    DCFiesta2Go.advanceTime(1);
                }
                DCFiesta2Go.explode(this);
            }
            else
            {
                timer--;
            }
            break;
        case 3:
            setFlag(1, false);
            break;
        case 4:
            if (++timer >= 0)
            {
                type = nextType;
                // only a spawner bubble spawns, as spawnUnit has it
                setFlag(8, type == 9);
                state = 0;
            }
            break;
        case 5:
            if (--timer <= 0)
            {
                state = 0;
            }
            break;
        case 6:
            if (++timer >= 0)
            {
                DCFiesta2Go.removeSprite(this);
            }
            break;
        case 7:
            timer--;
            break;
        case 8:
            timer--;
            effectCountdown--;
            break;
        default:
            break;
        }
    }

    /**
     * Moves the sprite onto the contact point GameWorld holds and reflects the part of its velocity
     * that runs against GameWorld's normal, scaled by restitution (256 = 1.0).
     */
    public final void bounce(int restitution)
    {
        int vx = x - prevX;
        int vy = y - prevY;
        int along = vx * GameWorld.normalX + vy * GameWorld.normalY >> 8;
        if (along < 0)
        {
            along = along * (256 + restitution) >> 8;
            vx -= along * GameWorld.normalX >> 8;
            vy -= along * GameWorld.normalY >> 8;
        }
        x = GameWorld.contactX;
        y = GameWorld.contactY;
        prevX = x - vx;
        prevY = y - vy;
    }

    /**
     * Meets other when they overlap and the game lets them (canHit, onActorHit each way,
     * resolveCollision): they are pushed apart by their masses, pinned ones not at all. A flying
     * shot bounces back; one that resolveCollision stuck stops flying.
     */
    public final void collide(Sprite other, int index, int otherIndex)
    {
        Sprite circle = this;
        Sprite body = other;
        if (shape != 1)
        {
            circle = other;
            body = this;
        }
        if (circle.shape != 1 || !DCFiesta2Go.canHit(this, other) || !circle.touch(body))
        {
            return;
        }
        int nx = touchX;
        int ny = touchY;
        int depth = touchDepth;
        if (!DCFiesta2Go.onActorHit(this, other) || !DCFiesta2Go.onActorHit(other, this)
                || !DCFiesta2Go.resolveCollision(this, other))
        {
            return;
        }
        if (circle.hasFlag(2) && circle.state == 5)
        {
            circle.setFlag(2, false);
        }
        if (body.hasFlag(2) && body.state == 5)
        {
            body.setFlag(2, false);
        }
        int share = circle.hasFlag(4) ? 0 : 65536 / circle.mass;
        int otherShare = body.hasFlag(4) || body.shape == 4 ? 0 : 65536 / body.mass;
        if (share + otherShare == 0)
        {
            return;
        }
        circle.push(nx, ny, (int) ((long) depth * share / (share + otherShare)));
        body.push(-nx, -ny, (int) ((long) depth * otherShare / (share + otherShare)));
    }

    /** Moves the sprite depth (16.16) along the normal and bounces it off that normal. */
    private void push(int nx, int ny, int depth)
    {
        if (hasFlag(4) || shape == 4)
        {
            return;
        }
        GameWorld.contactX = x + (int) ((long) nx * depth >> 8);
        GameWorld.contactY = y + (int) ((long) ny * depth >> 8);
        GameWorld.normalX = nx;
        GameWorld.normalY = ny;
        bounce(hasFlag(2) ? 256 : 0);
    }

    /**
     * Whether this circle overlaps body (a circle, a rectangle, or a ring it lies inside); sets the
     * normal that pushes this circle out and the depth.
     */
    private boolean touch(Sprite body)
    {
        int dx;
        int dy;
        int reach;
        if (body.shape == 3)
        {
            int left = body.x;
            int top = body.y;
            int right = left + (body.radius << 16);
            int bottom = top + (body.height << 16);
            if (x > left && x < right && y > top && y < bottom)
            {
                // the centre is inside: out through the nearest side
                int out = Math.min(Math.min(x - left, right - x), Math.min(y - top, bottom - y));
                touchX = out == x - left ? -256 : out == right - x ? 256 : 0;
                touchY = touchX != 0 ? 0 : out == y - top ? -256 : 256;
                touchDepth = out + (radius << 16);
                return true;
            }
            dx = x - Math.max(left, Math.min(x, right));
            dy = y - Math.max(top, Math.min(y, bottom));
            reach = radius << 16;
        }
        else
        {
            dx = x - body.x;
            dy = y - body.y;
            reach = radius + body.radius << 16;
        }
        int length = length(dx, dy);
        if (body.shape == 4)
        {
            // a ring keeps the circles inside it
            int gap = length + (radius - body.radius << 16);
            if (length == 0 || length >= body.radius << 16 || gap <= 0)
            {
                return false;
            }
            touchX = (int) (-((long) dx << 8) / length);
            touchY = (int) (-((long) dy << 8) / length);
            touchDepth = gap;
            return true;
        }
        if (length >= reach)
        {
            return false;
        }
        if (length == 0)
        {
            touchX = 0;
            touchY = -256;
        }
        else
        {
            touchX = (int) (((long) dx << 8) / length);
            touchY = (int) (((long) dy << 8) / length);
        }
        touchDepth = reach - length;
        return true;
    }

    /** Length of a 16.16 vector, in 16.16. */
    private static int length(int dx, int dy)
    {
        long square = ((long) dx * dx + (long) dy * dy) >> 16;
        long root = 0;
        long bit = 1L << 62;
        while (bit > square)
        {
            bit >>= 2;
        }
        while (bit != 0)
        {
            if (square >= root + bit)
            {
                square -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) (root << 8);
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
