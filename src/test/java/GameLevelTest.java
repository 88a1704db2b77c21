import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Unlock, scoring and time rules of GameLevel; no display is needed.
 */
public class GameLevelTest {

    @Before
    public void clearProgress() {
        for (int w = 0; w < 5; w++) {
            GameLevel.worldProgress[w] = 0;
            for (int i = 0; i < 8; i++) {
                GameLevel.levelScores[w][i] = 0;
            }
            GameLevel.computeWorldTotal(w);
        }
        GameLevel.retries = 0;
        GameLevel.totalDeaths = 0;
        GameLevel.bossDefeated = false;
        Config.refreshPending = false;
    }

    @Test
    public void winOpensNextLevelAndKeepsBestScore() {
        GameLevel.winStage(9, 250);
        assertEquals(10, GameLevel.worldProgress[1]);
        assertEquals(250, GameLevel.levelScores[1][1]);
        assertEquals(250, GameLevel.getWorldTotal(1));
        assertTrue(Config.refreshPending);
        assertTrue(GameLevel.isStageOpen(10));
        assertFalse(GameLevel.isStageOpen(11));

        // A worse replay and an earlier level keep the best score and the progress.
        GameLevel.winStage(9, 120);
        GameLevel.winStage(8, 300);
        assertEquals(250, GameLevel.levelScores[1][1]);
        assertEquals(10, GameLevel.worldProgress[1]);
        assertEquals(550, GameLevel.getWorldTotal(1));
    }

    @Test
    public void lossCountsDeathsAndRetriesUntilAWin() {
        GameLevel.loseStage();
        GameLevel.loseStage();
        GameLevel.loseStage();
        assertEquals(3, GameLevel.totalDeaths);
        assertEquals(3, GameLevel.retries);
        assertTrue(Config.refreshPending);
        GameLevel.winStage(0, 100);
        assertEquals(0, GameLevel.retries);
        assertEquals(3, GameLevel.totalDeaths);
    }

    @Test
    public void laterWorldsOpenByTotalScore() {
        assertTrue(GameLevel.isStageOpen(0));
        assertFalse(GameLevel.isStageOpen(1));
        assertFalse(GameLevel.isStageOpen(8));
        assertFalse(GameLevel.isStageOpen(40));
        int g = 0;
        while (GameLevel.getWorldTotal(0) < ScoreThresholds.thresholds[0]) {
            assertFalse(GameLevel.isStageOpen(8));
            GameLevel.winStage(g++, 100);
        }
        assertTrue(GameLevel.isStageOpen(8));
        assertFalse(GameLevel.bossDefeated);
        GameLevel.winStage(7, 100);
        assertTrue(GameLevel.bossDefeated);
        assertEquals(8, GameLevel.worldProgress[0]);
    }

    @Test
    public void thresholdsRiseAndAreReachedByTheLowestScores() {
        int lowest = GameLevel.stageScore(300, 600000);
        assertEquals(100, lowest);
        assertTrue(GameLevel.stageScore(690, 13000) > lowest);
        for (int w = 0; w < ScoreThresholds.thresholds.length; w++) {
            if (w > 0) {
                assertTrue(ScoreThresholds.thresholds[w] > ScoreThresholds.thresholds[w - 1]);
            }
            // Worlds 0..w hold 8 * (w + 1) stages; entry 4 needs all 40.
            assertTrue(8 * Math.min(w + 1, 5) * lowest >= ScoreThresholds.thresholds[w]);
        }
    }

    @Test
    public void timesAreFormattedAsConfigReadsThem() {
        assertEquals("01:23:45", GameLevel.formatTime(83456));
        assertEquals("00:00:00", GameLevel.formatTime(9));
        assertEquals("99:59:99", GameLevel.formatTime(Integer.MAX_VALUE));
    }

    @Test
    public void theGameOpensTheStagesTheListsShowOpen() {
        // Wins every stage in turn, each with the lowest score; after each the game's rule for the
        // next stage must agree with the locks of the level lists.
        for (int won = -1; won < 40; won++) {
            if (won >= 0) {
                GameLevel.winStage(won, 100);
            }
            LevelSelectScreen.totalScore = 0;
            for (int w = 0; w < 5; w++) {
                LevelSelectScreen.totalScore += GameLevel.getWorldTotal(w);
            }
            for (int g = 0; g < 40; g++) {
                assertEquals("stage " + g + " after " + won, !LevelSelectScreen.isLevelLocked(g / 8, g % 8),
                        GameLevel.isStageOpen(g));
            }
        }
    }
}
