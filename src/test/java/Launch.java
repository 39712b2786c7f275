import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet as the phone does and reads the game's loading bar off screen. */
final class Launch
{
    /** Fill pixels of the loading bar, or -1 when no bar is drawn. */
    static int loadingBar(DCFiesta2Go game)
    {
        int width = Device.getWidth();
        int height = Device.getHeight();
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        game.paint(graphics);
        int[] row = new int[width];
        image.getRGB(row, 0, width, 0, height / 2, width, 1);
        int frame = 0;
        int fill = 0;
        for (int x = 0; x < width; x++)
        {
            frame += (row[x] & 0xFFFFFF) == 7540514 ? 1 : 0;
            fill += (row[x] & 0xFFFFFF) == 16529236 ? 1 : 0;
        }
        return frame > 0 ? fill : -1;
    }

    /** Starts the MIDlet and waits until its game has initialised behind the first half of its bar. */
    static DCFiesta2Go start(Main main) throws InterruptedException
    {
        main.startApp();
        Display display = Display.getDisplay(main);
        for (int i = 0; i < 100 && display.getCurrent() == null; i++)
        {
            Thread.sleep(20);
        }
        DCFiesta2Go game = (DCFiesta2Go) display.getCurrent();
        for (int i = 0; i < 100 && loadingBar(game) >= 0 && loadingBar(game) < (Device.getWidth() * 7 / 8 - 4) / 2; i++)
        {
            Thread.sleep(20);
        }
        return game;
    }
}
