/*
 * Checks Device.mapKey for the number keys 2, 4, 5, 6, 8, star and pound, and for the codes the
 * game gives its up, left, fire, right and down actions.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest
{
    @BeforeClass
    public static void boot()
    {
        Phone.boot();
    }

    @Test
    public void numberKeysAndThePhonesArrowsAndFireGiveTheGameActions()
    {
        DCFiesta2Go game = new DCFiesta2Go()
        {
        };
        Device.init(null, game);
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_STAR, Canvas.KEY_POUND};
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        // The MIDP key codes themselves (KEY_NUM2 is 50, KEY_STAR 42, KEY_POUND 35), so mapKey
        // leaves them unchanged; the actions loop reads only the first five, so up must give 50,
        // left 52 and fire 53.
        int[] expected = {50, 52, 53, 54, 56, 42, 35};
        for (int i = 0; i < keys.length; i++)
        {
            assertEquals(expected[i], Device.mapKey(keys[i]));
        }
        for (int i = 0; i < actions.length; i++)
        {
            assertEquals(expected[i], Device.mapKey(game.getKeyCode(actions[i])));
        }
    }
}
