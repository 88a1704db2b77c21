/**
 * Tables shared by the level lists and the best-times screen: the total score that opens each
 * world, and the ten rows of the quick-mode best-times table.
 */
public final class ScoreThresholds {
    /**
     * Total score that opens worlds 1 to 4; entry 4 is quoted by one achievement. A won stage
     * scores at least 100, so winning every stage of the worlds before always reaches the next
     * threshold.
     */
    public static int[] thresholds = {600, 1400, 2200, 3000, 4000};
    /**
     * Quick-mode survival times as "mm:ss:hh", longest first, as Config.insertScore expects. Row 9
     * starts as the player's row, GameLevel.bestTimeRow.
     */
    public static String[] times = {"01:30:00", "01:15:00", "01:00:00", "00:50:00", "00:40:00", "00:30:00", "00:25:00", "00:20:00", "00:15:00", "0:00:00"};
    /**
     * Names of the rows: the preset rows use strings 88 to 96 and the player's row string 97.
     */
    public static String[] timeLabels = {MainCanvas.readString(88), MainCanvas.readString(89), MainCanvas.readString(90), MainCanvas.readString(91), MainCanvas.readString(92), MainCanvas.readString(93), MainCanvas.readString(94), MainCanvas.readString(95), MainCanvas.readString(96), MainCanvas.readString(97)};
}
