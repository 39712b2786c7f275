import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of image frames. Its data is loadData's: data[0] is a frame table resource, big-endian
 * shorts of 7 per frame (image index, source x, y, width, height, origin x, y); data[1 + k] holds
 * the resource id of image k as two shorts (high, low). A frame is drawn with its origin at the
 * point given, so frameRect (origin x, origin y, width, height) places it.
 */
public final class ImageLoader
{
    private static Hashtable cache = new Hashtable();

    /** Origin x, origin y, width and height of the frame selected last. */
    public short[] frameRect = new short[4];

    private short[] frames;

    private Image[] images;

    private int frame;

    public ImageLoader(short[][] data)
    {
        frames = data[0] != null ? data[0] : new short[7];
        images = new Image[data.length - 1];
        for (int k = 0; k < images.length; k++)
        {
            images[k] = loadImage((data[k + 1][0] & 0xFFFF) << 16 | (data[k + 1][1] & 0xFFFF), 0, 65536);
        }
        setFrame(0, 1, false);
    }

    /** The frame table of ids[0] and the image ids that follow it. */
    public static short[][] loadData(int[] ids, boolean keep)
    {
        short[][] data = new short[ids.length][];
        byte[] table = Device.loadResource(ids[0]);
        if (table != null)
        {
            data[0] = new short[table.length >> 1];
            for (int i = 0; i < data[0].length; i++)
            {
                data[0][i] = (short) ((table[i << 1] & 0xFF) << 8 | (table[(i << 1) + 1] & 0xFF));
            }
        }
        for (int k = 1; k < ids.length; k++)
        {
            data[k] = new short[] {(short) (ids[k] >> 16), (short) ids[k]};
        }
        return data;
    }

    /** The image of the id if it was loaded before, else null. */
    public static Image getCached(int id, int frame, int scale)
    {
        return (Image) cache.get(new Integer(id));
    }

    public static Image loadImage(int id, int frame, int scale)
    {
        Image image = getCached(id, frame, scale);
        if (image == null && (image = Device.loadImage(id)) != null)
        {
            cache.put(new Integer(id), image);
        }
        return image;
    }

    /** Selects a frame; frameRect then describes it. */
    public final void setFrame(int index, int count, boolean loop)
    {
        int frameCount = frames.length / 7;
        frame = frameCount > 0 ? Math.max(0, Math.min(index, frameCount - 1)) : 0;
        int at = frame * 7;
        if (at + 6 < frames.length)
        {
            frameRect[0] = frames[at + 5];
            frameRect[1] = frames[at + 6];
            frameRect[2] = frames[at + 3];
            frameRect[3] = frames[at + 4];
        }
    }

    /** Draws the selected frame with its origin at x, y. */
    public final void paint(Graphics graphics, int x, int y)
    {
        int at = frame * 7;
        if (at + 6 >= frames.length || frames[at] >= images.length || images[frames[at]] == null)
        {
            return;
        }
        graphics.drawRegion(images[frames[at]], frames[at + 1], frames[at + 2], frames[at + 3], frames[at + 4], 0,
                x - frames[at + 5], y - frames[at + 6], Graphics.TOP | Graphics.LEFT);
    }
}
