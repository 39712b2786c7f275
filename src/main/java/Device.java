import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The phone: screen size, keys, soft commands, resources by numeric id, texts by id in the chosen
 * language, records, sound and the application's properties.
 * Resources lie in the jar under /res/: data as /res/&lt;id&gt;, images as /res/&lt;id&gt;.png,
 * texts as /res/text.&lt;language code&gt; (lines of id, tab, text), languages in
 * /res/languages (lines of code, tab, display name), both in UTF-8; sounds are MIDI files.
 * Soft commands are drawn over the bottom corners of the full-screen canvas and given by the
 * soft keys or a tap on their label; their labels are texts 1000 + id. Application property n is the JAD attribute "Property-n".
 */
public final class Device
{
    private static MIDlet midlet;

    private static Canvas canvas;

    private static String[][] languages;

    private static int language = -1;

    private static Hashtable texts = new Hashtable();

    private static Hashtable images = new Hashtable();

    private static Hashtable assets = new Hashtable();

    /** Volume, 0 (mute) to MAX_VOLUME. */
    private static int volume = 3;

    public static final int MAX_VOLUME = 5;

    /** The sound playing, or null. */
    static Player player;

    private static SceneController session;

    public static MIDlet getMidlet()
    {
        return midlet;
    }

    public static void init(MIDlet owner, Canvas screen)
    {
        midlet = owner;
        canvas = screen;
    }

    // ---- screen ----

    public static int getWidth()
    {
        return canvas != null ? canvas.getWidth() : 240;
    }

    public static int getHeight()
    {
        return canvas != null ? canvas.getHeight() : 320;
    }

    public static void refresh()
    {
        if (canvas != null)
        {
            canvas.repaint();
        }
    }

    // ---- keys ----

    /** The game action of a key: 50, 52, 53, 54, 56 for up, left, fire, right, down; 42 and 35 for * and #. */
    public static int mapKey(int keyCode)
    {
        if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6
                || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
        {
            return keyCode;
        }
        int action = 0;
        try
        {
            action = canvas != null ? canvas.getGameAction(keyCode) : 0;
        }
        catch (IllegalArgumentException e)
        {
        }
        switch (action)
        {
        case Canvas.UP:
            return Canvas.KEY_NUM2;
        case Canvas.LEFT:
            return Canvas.KEY_NUM4;
        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
        case Canvas.DOWN:
            return Canvas.KEY_NUM8;
        default:
            return keyCode;
        }
    }

    /** Category of a soft command: 0 selects or confirms (as fire does), 1 any other. */
    public static int getKeyCategory(int command)
    {
        return command == 0 || command == 1 ? 0 : 1;
    }

    /** A soft command was taken: its press is done with. */
    public static void releaseKey(int keyCode)
    {
        InputState.commandBar.reset();
    }

    public static void clearKeys()
    {
        InputState.keys.reset();
    }

    // ---- soft commands ----

    /** Soft key codes of the phone: left and right. */
    private static final int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;

    /** The commands shown: [0] over the left soft key, [1] over the right one; -1 for none. */
    private static int[] shownCommands = {-1, -1};

    /** Text style of the labels, from setCommandStyle. */
    private static Object[] commandStyle;

    /**
     * Shows a soft command: a selecting one (category 0) over the left soft key, any other over
     * the right one, or over the other key when its own is taken.
     */
    public static void addCommand(int id, int priority)
    {
        if (shownCommands[0] == id || shownCommands[1] == id)
        {
            return;
        }
        int side = getKeyCategory(id) == 0 ? 0 : 1;
        if (shownCommands[side] != -1)
        {
            side = 1 - side;
        }
        if (shownCommands[side] == -1)
        {
            shownCommands[side] = id;
        }
    }

    public static void clearCommands()
    {
        shownCommands[0] = shownCommands[1] = -1;
    }

    static int commandOfKey(int keyCode)
    {
        return keyCode == LEFT_SOFT_KEY ? shownCommands[0] : keyCode == RIGHT_SOFT_KEY ? shownCommands[1] : -1;
    }

    /** The command whose label is at x, y, or -1. */
    static int commandAt(int x, int y)
    {
        int height = commandFont().getHeight() + 4;
        if (y < getHeight() - height)
        {
            return -1;
        }
        for (int side = 0; side < 2; side++)
        {
            int id = shownCommands[side];
            if (id != -1)
            {
                int width = commandFont().stringWidth(commandLabel(id)) + 8;
                if (side == 0 ? x < width : x >= getWidth() - width)
                {
                    return id;
                }
            }
        }
        return -1;
    }

    private static Font commandFont()
    {
        return commandStyle != null && commandStyle[0] instanceof Font ? (Font) commandStyle[0] : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /** Draws the labels of the soft commands at the bottom corners. */
    static void paintCommands(Graphics graphics)
    {
        Font font = commandFont();
        int height = font.getHeight() + 4;
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setFont(font);
        for (int side = 0; side < 2; side++)
        {
            int id = shownCommands[side];
            if (id != -1)
            {
                String label = commandLabel(id);
                int width = font.stringWidth(label) + 8;
                int x = side == 0 ? 0 : getWidth() - width;
                graphics.setColor(0x000000);
                graphics.fillRect(x, getHeight() - height, width, height);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(label, x + 4, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    private static String commandLabel(int id)
    {
        String label = getText(1000 + id);
        return label.length() > 0 ? label : Integer.toString(id);
    }

    // ---- resources ----

    public static byte[] loadResource(int id)
    {
        return read("/res/" + id);
    }

    private static byte[] read(String name)
    {
        InputStream in = Device.class.getResourceAsStream(name);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static String readText(String name)
    {
        byte[] data = read(name);
        try
        {
            return new String(data, "UTF-8");
        }
        catch (IOException e)
        {
            return new String(data);
        }
    }

    public static Image loadImage(int id)
    {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null)
        {
            try
            {
                image = Image.createImage("/res/" + id + ".png");
                images.put(key, image);
            }
            catch (IOException e)
            {
                return null;
            }
        }
        return image;
    }

    /** The font data of a text style. */
    public static byte[] getLabel(int id)
    {
        return loadResource(id);
    }

    /** Records an asset of the chosen language: its resource id and flags, by kind. */
    public static void registerAsset(int kind, int id, int flags)
    {
        assets.put(new Integer(kind), new int[] {id, flags});
    }

    /** The text style the soft commands' labels are drawn in. */
    public static void setCommandStyle(Object[] style)
    {
        commandStyle = style;
    }

    /** Lets the phone take back the memory of what the game dropped. */
    public static void cleanup()
    {
        System.gc();
    }

    // ---- texts ----

    public static String[][] getLanguages()
    {
        if (languages == null)
        {
            Vector list = new Vector();
            String all = readText("/res/languages");
            int start = 0;
            while (start < all.length())
            {
                int end = all.indexOf('\n', start);
                if (end < 0)
                {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                int tab = line.indexOf('\t');
                if (tab > 0)
                {
                    list.addElement(new String[] {line.substring(tab + 1), line.substring(0, tab)});
                }
                start = end + 1;
            }
            languages = new String[list.size()][];
            list.copyInto(languages);
        }
        return languages;
    }

    /** The chosen language; until one is chosen, the phone's (microedition.locale) or else the first. */
    public static int getLanguage()
    {
        if (language < 0)
        {
            String locale = System.getProperty("microedition.locale");
            String[][] all = getLanguages();
            int index = 0;
            for (int i = 0; locale != null && i < all.length; i++)
            {
                if (locale.startsWith(all[i][1]))
                {
                    index = i;
                }
            }
            selectLanguage(index);
        }
        return language;
    }

    /** Chooses the language by its index in getLanguages. */
    public static void selectLanguage(int index)
    {
        if (index < 0 || index >= getLanguages().length)
        {
            index = 0;
        }
        language = index;
        texts.clear();
        String all = readText("/res/text." + languages[index][1]);
        int start = 0;
        while (start < all.length())
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
            {
                end = all.length();
            }
            String line = all.substring(start, end);
            int tab = line.indexOf('\t');
            if (tab > 0)
            {
                StringBuffer text = new StringBuffer();
                for (int i = tab + 1; i < line.length(); i++)
                {
                    char c = line.charAt(i);
                    if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
                    {
                        text.append('\n');
                        i++;
                    }
                    else if (c != '\r')
                    {
                        text.append(c);
                    }
                }
                texts.put(Integer.valueOf(line.substring(0, tab).trim()), text.toString());
            }
            start = end + 1;
        }
    }

    /** Chooses the language by its code. */
    public static void setLanguage(String code)
    {
        String[][] all = getLanguages();
        for (int i = 0; i < all.length; i++)
        {
            if (all[i][1].equals(code))
            {
                selectLanguage(i);
                return;
            }
        }
    }

    public static String getText(int id)
    {
        getLanguage();
        String text = (String) texts.get(new Integer(id));
        return text != null ? text : "";
    }

    /** Replaces %0, %1, ... in text by the arguments. */
    public static String format(String text, String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            String mark = "%" + i;
            int at;
            while ((at = text.indexOf(mark)) >= 0)
            {
                text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    // ---- records ----

    public static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try
            {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Saves the record; mode is the store's RecordStore.AUTHMODE_PRIVATE (0) or AUTHMODE_ANY (1). */
    public static void saveRecord(String name, byte[] data, int mode)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true, mode, false);
            try
            {
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    // ---- sound ----

    /** Plays sound id (a MIDI resource) loops times, -1 without end; a muted volume plays nothing. */
    public static void playSound(int id, int loops)
    {
        stopSound();
        if (volume == 0)
        {
            return;
        }
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            setVolume(volume);
            player.start();
        }
        catch (Exception e)
        {
            player = null;
        }
    }

    public static void stopSound()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }

    public static int getVolume()
    {
        return volume;
    }

    public static void setVolume(int value)
    {
        volume = value;
        if (value == 0)
        {
            stopSound();
        }
        else if (player != null && player.getControl("VolumeControl") != null)
        {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(value * 100 / MAX_VOLUME);
        }
    }

    // ---- application ----

    /** The application property number n, or null. */
    public static String getProperty(int n)
    {
        return midlet != null ? midlet.getAppProperty("Property-" + n) : null;
    }

    public static SceneController createSceneController()
    {
        if (session == null)
        {
            session = new SceneController();
        }
        return session;
    }

    public static void finishGame()
    {
    }

    public static void exit()
    {
        if (midlet != null)
        {
            midlet.notifyDestroyed();
        }
    }
}
