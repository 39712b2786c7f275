import javax.microedition.lcdui.Canvas;

/**
 * Drives the play page as the game does: GameScreen's page 6 loads a stage of the stage table,
 * takes keys, soft commands and taps, and steps the game frame by frame.
 */
final class Stage
{
    static GameScreen screen;

    /** Loads the stage through page 6's loading steps, from a fresh start of the game. */
    static void open(int world, int stage) throws Exception
    {
        Phone.boot();
        if (screen == null)
        {
            DCFiesta2Go.initBuffers();
            screen = new GameScreen(new DCFiesta2Go()
            {
            });
        }
        // the renderer's images, where it has none yet
        if (Renderer.touchSprite == null)
        {
            Renderer.touchSprite = new ImageLoader(new short[][] {null});
        }
        for (int i = 0; i < Renderer.rankIcons.length; i++)
        {
            if (Renderer.rankIcons[i] == null)
            {
                Renderer.rankIcons[i] = Renderer.touchSprite;
            }
        }
        DCFiesta2Go.clearProgress();
        DCFiesta2Go.savedWorld = -1;
        // the same draws on every run
        java.lang.reflect.Field seed = DCFiesta2Go.class.getDeclaredField("randomSeed");
        seed.setAccessible(true);
        seed.setInt(null, 1);
        DCFiesta2Go.currentWorld = world;
        DCFiesta2Go.currentStage = stage;
        ((int[]) screen.sharedState[2])[0] = 0;
        for (int step = 0; step <= 99; step++)
        {
            screen.loadStage(6, step);
        }
        screen.enterState(2, 6, null);
    }

    /** Past the start: 5 on a first visit, then the opening camera run. */
    static void play()
    {
        if (DCFiesta2Go.gameState == 5)
        {
            key(Canvas.KEY_NUM5);
            frames(1);
        }
        DCFiesta2Go.camera.elapsed = 3000;
        frames(2);
        DCFiesta2Go.camera.elapsed = 0;
    }

    /** Frames of 33 ms; the result code of the last. */
    static int frames(int count)
    {
        int result = 0;
        for (int i = 0; i < count; i++)
        {
            result = DCFiesta2Go.updateFrame(screen.sharedState, 33);
        }
        return result;
    }

    static void key(int keyCode)
    {
        screen.onKeyInput(6, keyCode, 0);
    }

    static void release(int keyCode)
    {
        screen.onKeyInput(6, keyCode, 1);
    }

    static void command(int id)
    {
        screen.onKeyInput(6, id, 3);
    }

    /** Taps the screen where the sprite is. */
    static void tap(Sprite sprite)
    {
        screen.onPointerInput(6, ((sprite.x >> 16) * Config.zoomScale >> 8) - Renderer.viewX,
                ((sprite.y >> 16) * Config.zoomScale >> 8) - Renderer.viewY, 0);
    }

    /** Taps the sprite and plays until the shot and the pops it set off are over. */
    static void shoot(Sprite target)
    {
        tap(target);
        for (int i = 0; i < 300; i++)
        {
            frames(1);
            if (i > 31 && !busy())
            {
                return;
            }
        }
    }

    private static boolean busy()
    {
        for (int i = 0; i < GameWorld.spriteCount; i++)
        {
            Sprite sprite = GameWorld.sprites[i];
            if (sprite.hasFlag(2) || sprite.state == 1 || sprite.state == 2 || sprite.state == 5 || sprite.state == 6
                    || sprite.state == 7)
            {
                return true;
            }
        }
        return false;
    }

    /** Live bubbles of the type, or of any colour for -1. */
    static int count(int type)
    {
        int count = 0;
        for (int i = 0; i < GameWorld.spriteCount; i++)
        {
            Sprite sprite = GameWorld.sprites[i];
            if (sprite.isAlive() && !sprite.hasFlag(2) && (type == -1 || sprite.type == type))
            {
                count++;
            }
        }
        return count;
    }

    /** The live bubble of the type nearest the shooter. */
    static Sprite nearest(int type)
    {
        Sprite best = null;
        for (int i = 0; i < GameWorld.spriteCount; i++)
        {
            Sprite sprite = GameWorld.sprites[i];
            if (sprite.isAlive() && !sprite.hasFlag(2) && sprite.type == type && (best == null || sprite.y > best.y))
            {
                best = sprite;
            }
        }
        return best;
    }

    /** A bubble put on the field at a pixel position. */
    static Sprite bubble(int type, int x, int y)
    {
        Sprite sprite = GameWorld.spawnActor(1, 1000);
        sprite.type = (byte) type;
        sprite.radius = 12;
        sprite.setPos(x, y);
        return sprite;
    }
}
