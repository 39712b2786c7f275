import javax.microedition.lcdui.Image;

/**
 * A set of image frames: frame rectangles read from frame-set data, and the images they cut.
 */
public final class ImageLoader
{
    /** x, y (the frame's origin offset), width and height of the frame last selected. */
    public short[] frameRect = new short[4];

    private short[][] data;

    public ImageLoader(short[][] data)
    {
        this.data = data;
    }

    public static short[][] loadData(int[] ids, boolean keep)
    {
        return new short[ids.length][];
    }

    public static short[][] loadSet(int[] ids, boolean keep)
    {
        return loadData(ids, keep);
    }

    public static Image getCached(int id, int frame, int scale)
    {
        return null;
    }

    public static Image load(int id, int frame, int scale)
    {
        return Device.loadImage(id);
    }

    public static Image loadImage(int id, int frame, int scale)
    {
        return Device.loadImage(id);
    }

    public final void configure(int frame, int count, boolean loop)
    {
    }

    public final void prepare(int frame, int count, boolean loop)
    {
    }

    public final void setFrame(int frame, int count, boolean loop)
    {
    }
}
