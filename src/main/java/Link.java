/**
 * A link between two sprites of the GameWorld: type 1 keeps them near a rest length (pushes close
 * pairs apart, pulls distant ones back), type 2 is a spring with a stiffness. DCFiesta2Go.advance
 * resolves the links each step and drops inactive ones to the tail of GameWorld.links.
 */
public final class Link
{
    public Sprite first;

    public Sprite second;

    public int type;

    /** Rest length in pixels. */
    public int length;

    public int stiffness;

    public boolean active;

    /** Ties a to b: a hangs on b and joins b's group. */
    public final void connect(Sprite a, Sprite b)
    {
        first = a;
        second = b;
        active = true;
        a.group = b.group;
        b.bufferLevel++;
    }
}
