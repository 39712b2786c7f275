/**
 * The game's tables: stages, scores, time limits, rewards, unlocks, power-up rates and the scale
 * values of the play field.
 */
public final class Config
{
    /** Pixels per cell of the level grid, and half a cell. */
    public static int scale = 20;

    public static int offset = 10;

    /** World to view scale, 256 = 1.0. */
    public static int zoomScale = 256;

    /** Bonus group radii: a packed value v gives (v << 8) / radiusDivisor pixels. */
    public static int radiusDivisor = 16;

    /** Height of the walls of the seesaw and wave rows, in units of 20 pixels. */
    public static int rowHeight = 1;

    /** Speed of the moving paths in percent. */
    public static int speedScale = 100;

    /** Sway of the moving boss parts, in pixels. */
    public static int unitX = 8;

    public static int unitY = 8;

    /**
     * World, stage, sub-stage to the level number in the level data. Level 0 is the tutorial's and
     * level 64 the help's demonstration.
     */
    public static int[][][] stageTable = {
        {{1}, {2}, {3}, {4}, {5, 6}},
        {{7}, {8}, {9}, {10}, {11}},
        {{12}, {13}, {14}, {15}, {16}}
    };

    /** Per world, the two score thresholds of each stage at stage * 2 and stage * 2 + 1. */
    public static int[][] scoreThresholds = {
        {200, 500, 200, 500, 100, 300, 1000, 2500, 200, 500},
        {200, 500, 200, 500, 200, 500, 200, 500, 200, 500},
        {200, 500, 200, 500, 200, 500, 200, 500, 200, 500}
    };

    /** Seconds per stage, indexed world * 9 + stage. */
    public static int[] timeLimits = {
        60, 90, 90, 90, 120, 0, 0, 0, 0,
        120, 120, 120, 120, 120, 0, 0, 0, 0,
        150, 150, 150, 150, 150, 0, 0, 0, 0
    };

    /** Rows of world, stage, reward type: the form shown when the map's reveal opens that stage. */
    public static int[][] rewardTable = {
        {0, 1, 0}, {0, 2, 2}, {0, 3, 1}, {0, 4, 5},
        {1, 1, 8}, {1, 2, 6}, {1, 3, 7}, {1, 4, 4},
        {2, 1, 3}, {2, 2, -5}
    };

    /** Rows of world, stage, special kind (-5 the joker): the kind is open once that stage is. */
    public static int[][] unlockTable = {
        {0, 1, 0}, {0, 2, 2}, {0, 3, 1}, {0, 4, 5},
        {1, 1, 8}, {1, 2, 6}, {1, 3, 7}, {1, 4, 4},
        {2, 1, 3}, {2, 2, -5}
    };

    /** Chance per mille that a spawned bubble is a special. */
    public static int[] powerupRates = {0, 50, 100, 200};

    public static int[] pairTable = {0, 0};

    /**
     * Chain reach beyond touching, in percent of the two radii. approxDistance reads up to 8 percent
     * long, so the first gives touching bubbles (radii 12 and 12: 27 against at most 26) their reach.
     */
    public static int[] percentTable = {15, 25, 50};
}
