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

    public static int radiusDivisor = 16;

    public static int rowHeight = 1;

    public static int speedScale = 100;

    public static int unitX = 1;

    public static int unitY = 1;

    /** world, stage, sub-stage to the level number in the level data. */
    public static int[][][] stageTable = {
        {{0}, {1}, {2}, {3}, {4}},
        {{5}, {6}, {7}, {8}, {9}},
        {{10}, {11}, {12}, {13}, {14}}
    };

    /** Two score thresholds per stage. */
    public static int[][] scoreThresholds = {
        {100, 200, 100, 200, 100, 200, 100, 200, 100, 200},
        {100, 200, 100, 200, 100, 200, 100, 200, 100, 200},
        {100, 200, 100, 200, 100, 200, 100, 200, 100, 200}
    };

    /** Seconds per stage, indexed world * 9 + stage. */
    public static int[] timeLimits = new int[27];

    /** Rows of world, stage, reward type. */
    public static int[][] rewardTable = {};

    /** Rows of world, stage, key. */
    public static int[][] unlockTable = {};

    public static int[] powerupRates = {0};

    public static int[] pairTable = {0, 0};

    public static int[] percentTable = {0};
}
