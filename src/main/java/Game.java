/**
 * Game-wide state read by the HUD and the achievement screen.
 */
public final class Game {
    /**
     * 5 in story mode and 4 in quick mode, as in Config.menuMode; GameLevel.enterScreen sets it.
     */
    public static int gameMode;
    /**
     * Achievement flags, 1 when earned; rows 0 to 2 use 3, 4 and 5 entries. It is the same array as
     * Config.levelScores, which saveGame and loadGame store and resetProgress clears, so the flags
     * are kept with the progress. Config never replaces that array, only its entries.
     */
    public static int[][] levelFlags = Config.levelScores;
}
