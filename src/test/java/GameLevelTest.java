import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Unlock, scoring and medal rules of GameLevel; no display is needed.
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
        for (int[] page : Game.levelFlags) {
            java.util.Arrays.fill(page, 0);
        }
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
    public void medalsAreLitByTheFeatsTheirTextsName() {
        // A first win after three losses in a row: First Flight and Iron Will, not Untouched.
        GameLevel.loseStage();
        GameLevel.loseStage();
        GameLevel.loseStage();
        GameLevel.winStage(0, 100);
        assertMedals("100/0000/00100");
        for (int g = 1; g < 7; g++) {
            GameLevel.winStage(g, 100);
        }
        // The boss after a loss: Boss Breaker and, with all eight levels, Moon Walker; not Ace Pilot.
        GameLevel.loseStage();
        GameLevel.winStage(7, 100);
        assertMedals("100/1110/00100");
        GameLevel.winStage(8, 100);
        assertEquals(0, Game.levelFlags[0][1]);
        GameLevel.winStage(9, 100);
        assertEquals(1, Game.levelFlags[0][1]);
        for (int g = 10; g < 24; g++) {
            GameLevel.winStage(g, 100);
        }
        // Ace Pilot from the boss of world 1, Star Hunter from the third star.
        assertMedals("110/1110/11100");
        for (int g = 24; g < 40; g++) {
            GameLevel.winStage(g, 100);
        }
        // The score total and the Black Hole's eight levels; only the Endless times stay dark.
        assertMedals("110/1110/11111");
    }

    private static void assertMedals(String pages) {
        StringBuffer lit = new StringBuffer();
        for (int p = 0; p < 3; p++) {
            for (int i = 0; i < 3 + p; i++) {
                lit.append(Game.levelFlags[p][i]);
            }
            lit.append(p < 2 ? "/" : "");
        }
        assertEquals(pages, lit.toString());
    }
}
