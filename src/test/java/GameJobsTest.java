/*
 * Six tests share one game started in start() and run in name order, each beginning on the screen
 * the one before left. a ends in a new level's intro that b plays, b ends on the level list where
 * c's first FIRE lands, and c ends on the main menu. d ends on the best-times screen that e leaves
 * by its own restart. The statics of GameLevel, Game and ScoreThresholds carry progress from test
 * to test. e zeroes them and clears DCGravity's loading fields, so the values it reads back come
 * from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs played through the menus with the phone's keys, in one run and in this order:
 * lose a story stage and retry it, win it, pause, resume and quit, play the quick game to its end,
 * start the game again on the same record store, and see the medals earned.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * Copies of the best-times rows taken before any run, so d can tell where its time landed and
     * e can put the table back as a fresh start has it.
     */
    private static String[] presetTimes;
    private static String[] presetLabels;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
        presetTimes = (String[]) ScoreThresholds.times.clone();
        presetLabels = (String[]) ScoreThresholds.timeLabels.clone();
        Phone.answerPrompts();
        Phone.waitForScreen(0);
    }



    /**
     * Callers read it only while the level screen shows; another kind of screen object would fail
     * the cast.
     */
    static GameLevel level() throws Exception {
        return (GameLevel) Phone.get(Phone.config(), "currentScreen");
    }

    /** A field of the running level, also those it has from Screen. */
    static Object of(String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so the loop climbs the superclasses; at
        // Object the last NoSuchFieldException is rethrown, which is the only way out besides a
        // found field.
        for (Class<?> c = GameLevel.class; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(level());
            } catch (NoSuchFieldException e) {
                if (c == Object.class) {
                    throw e;
                }
            }
        }
    }

    static int num(String name) throws Exception {
        return ((Integer) of(name)).intValue();
    }

    static void waitForState(final int state, long ms) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // The screen is checked first, so && keeps level() from being read while another
                // screen is current.
                return Phone.screen() == 37 && level().getState() == state;
            }
        }, ms);
    }

    /**
     * Plays as a player would: holds right (unless quick) and holds up while the body would sink
     * below the middle of the next gap, until the level leaves state 1 or ms have passed.
     */
    static void steer(boolean right, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        boolean up = false;
        Phone.hold(Phone.RIGHT, right);
        while (level().getState() == 1 && System.currentTimeMillis() < end) {
            int[] gateX = (int[]) of("gateX");
            // Positions are fixed point with 8 fraction bits: a bodyX of 2560 is pixel 10.
            int x = num("bodyX") >> 8;
            // Target when no gate lies ahead: halfway between 16 and height - 8, e.g. height 160
            // gives (16 + 152) / 2 = 84.
            int target = (16 + num("height") - 8) / 2;
            int best = Integer.MAX_VALUE;
            for (int k = 0; k < gateX.length; k++) {
                // Takes the leftmost gate whose right edge plus 5 px has not yet fallen behind the
                // body, and aims at that gate's gateY.
                if (gateX[k] + num("gateWidth") + 5 >= x && gateX[k] < best) {
                    best = gateX[k];
                    target = ((int[]) of("gateY"))[k];
                }
            }
            // Predicts y ten steps on as bodyY + speedY * 10 in pixels; holding up is wanted when
            // that lies below the target, i.e. a larger y.
            boolean want = (num("bodyY") + num("speedY") * 10) >> 8 > target;
            if (want != up) {
                Phone.hold(Phone.UP, up = want);
            }
            Thread.sleep(20);
        }
        // Both keys are released so the next test's presses don't meet a held key.
        Phone.hold(Phone.UP, false);
        Phone.hold(Phone.RIGHT, false);
    }

    @Test
    public void a_aLostStageCountsAndRetries() throws Exception {
        Phone.playStory();
        waitForState(1, 8000);
        GameLevel lost = level();
        // Without a key the body falls to the floor.
        waitForState(102, 8000);
        // The fall counts one retry and one death.
        assertEquals(1, GameLevel.retries);
        assertEquals(1, GameLevel.totalDeaths);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        // State 99 on a different level object is the intro of the retried stage 0.
        waitForState(99, 3000);
        assertNotSame(lost, level());
        assertEquals(0, GameLevel.stageIndex);
        // The intro's stage number stands centred under its banner.
        final int w = MainCanvas.getCanvasWidth();
        final GameLevel intro = level();
        final Image shot = Image.createImage(w, 60);
        // Painting runs on the display thread into a 60 px high offscreen image; the sleep after
        // it gives that call time to finish.
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                MainCanvas.getRenderer().setGraphics(shot.getGraphics());
                intro.paint(shot.getGraphics());
            }
        });
        Thread.sleep(200);
        int[] rgb = new int[w * 60];
        shot.getRGB(rgb, 0, w, 0, 0, w, 60);
        int left = w, right = -1;
        for (int i = 0; i < rgb.length; i++) {
            // Pixels of 0xF0F0F0 are taken as the stage number. It is centred when left + right is
            // close to w, e.g. w 176, left 80, right 95 gives 175.
            if ((rgb[i] & 0xffffff) == 0xF0F0F0) {
                left = Math.min(left, i % w);
                right = Math.max(right, i % w);
            }
        }
        assertTrue(left + " " + right, Math.abs(left + right - w) <= 2);
    }

    @Test
    public void b_aWonStageOpensTheNextLevelAndListsItsScore() throws Exception {
        waitForState(1, 8000);
        steer(true, 40000);
        // 101 is the state the level reaches when the stage is won; the win also clears retries.
        assertEquals(101, level().getState());
        int score = num("score");
        assertEquals(1, GameLevel.worldProgress[0]);
        assertEquals(0, GameLevel.retries);
        assertEquals(score, GameLevel.levelScores[0][0]);

        Thread.sleep(300);
        // From the result screen to screen 15, the main menu and the worlds list, then the first
        // world's level list (19).
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);
        Phone.choose(238);
        Phone.waitForScreen(0);
        Phone.choose(206);
        Phone.waitForScreen(13);
        Phone.choose(56);
        Phone.waitForScreen(19);
        ItemList list = Phone.list();
        assertTrue(Phone.texts(list)[0].endsWith(" " + score));
        // Focus lands on level 2, now open (mode 0), while level 3 stays locked (mode 1).
        assertEquals(1, list.focusIndex);
        assertEquals(0, list.itemModes[1]);
        assertEquals(1, list.itemModes[2]);
    }

    @Test
    public void c_pauseKeepsTheLevelAndQuitReturnsToTheMenu() throws Exception {
        // Level 2 from its list, through the level board.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(38);
        Phone.press(Phone.FIRE);
        waitForState(1, 8000);
        GameLevel playing = level();
        assertEquals(1, GameLevel.stageIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(16);
        // The play clock is sampled on pause; 500 ms later, after resuming, it must be unchanged,
        // and the level comes back in state 16 before play goes on.
        int played = num("playMs");
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(37);
        assertSame(playing, level());
        assertEquals(16, level().getState());
        assertEquals(played, num("playMs"));
        waitForState(1, 3000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(16);
        Phone.choose(234);
        Phone.waitForScreen(0);
    }

    @Test
    public void d_theQuickGameEndsWithItsTimeInTheBestTimes() throws Exception {
        // Item 205 starts the quick game, mode 4.
        Phone.choose(205);
        waitForState(1, 8000);
        assertEquals(4, Game.gameMode);
        // Survives past the 15 s of the last preset row, then lets the body fall.
        steer(false, 16000);
        waitForState(102, 20000);
        String time = GameLevel.elapsedTimeText;
        // Times are fixed-width "00:00:00" strings, so string order is time order; a time between
        // rows 7 and 8 enters at row 8 and pushes the old row 8 down to row 9.
        assertTrue(time.compareTo(presetTimes[8]) > 0 && time.compareTo(presetTimes[7]) < 0);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        Phone.choose(87);
        Phone.waitForScreen(41);
        assertEquals(8, GameLevel.bestTimeRow);
        assertEquals(time, ScoreThresholds.times[8]);
        assertEquals(MainCanvas.readString(97), ScoreThresholds.timeLabels[8]);
        assertEquals(presetTimes[8], ScoreThresholds.times[9]);
    }

    @Test
    public void e_progressAndBestTimeSurviveARestart() throws Exception {
        // Values to expect after the restart, kept before the statics are zeroed.
        final String best = GameLevel.elapsedTimeText;
        final int score = GameLevel.levelScores[0][0];
        final Object before = Phone.stage();
        // A new start: the statics as a fresh JVM has them, and DCGravity's loading steps run
        // again, building a new Config and DialogScene on the same record store.
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    // The zeroing runs on the display thread so no paint or key handler sees it
                    // half done.
                    GameLevel.worldProgress[0] = 0;
                    GameLevel.levelScores[0][0] = 0;
                    GameLevel.computeWorldTotal(0);
                    GameLevel.elapsedTimeText = "00:00:00";
                    Game.levelFlags[0][0] = 0;
                    GameLevel.bestTimeRow = 9;
                    System.arraycopy(presetTimes, 0, ScoreThresholds.times, 0, 10);
                    System.arraycopy(presetLabels, 0, ScoreThresholds.timeLabels, 0, 10);
                    for (String name : new String[] {"loaded", "loading"}) {
                        set(name, Boolean.FALSE);
                    }
                    for (String name : new String[] {"rootStage", "currentStage", "pendingStage"}) {
                        set(name, null);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // A new stage object that differs from the old one, and an idle phone, mark the
                // reloading as finished.
                return Phone.stage() != null && Phone.stage() != before && Phone.idle();
            }
        }, 20000);
        Phone.waitForScreen(7);
        // The restart asks the sound question again; DOWN and FIRE answer it as the first start
        // did.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(0);
        // Progress, best time and score are read back from the record store the first run wrote.
        assertEquals(1, GameLevel.worldProgress[0]);
        Phone.choose(87);
        Phone.waitForScreen(41);
        assertEquals(best, ScoreThresholds.times[GameLevel.bestTimeRow]);
        assertEquals(8, GameLevel.bestTimeRow);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        Phone.choose(206);
        Phone.waitForScreen(13);
        Phone.choose(56);
        Phone.waitForScreen(19);
        assertTrue(Phone.texts(Phone.list())[0].endsWith(" " + score));
        assertEquals(0, Phone.list().itemModes[1]);
    }

    @Test
    public void f_medalsEarnedInPlayStayLitAndAnEndlessMinuteLightsSurvivor() throws Exception {
        // First Flight, lit by the stage won before the restart.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(13);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        Phone.choose(209);
        Phone.waitForScreen(42);
        Object medals = Phone.get(Phone.config(), "gameMenu");
        SpritePlayer[] icons = (SpritePlayer[]) Phone.get(Phone.get(medals, "panel"), "sprites");
        // Icon 0 shows lit by the stage won before the restart; icon 2 stays dark.
        assertSame(Phone.get(medals, "itemIconOn"), icons[0]);
        assertSame(Phone.get(medals, "itemIconOff"), icons[2]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        // An Endless run that has lasted a minute when the body falls; the clock stands still in
        // the intro.
        Phone.choose(205);
        waitForState(99, 8000);
        // The clock stands still in the intro (state 99), so setting playMs to 60000 there makes
        // the coming fall end a run of a minute.
        Field played = GameLevel.class.getDeclaredField("playMs");
        played.setAccessible(true);
        played.setInt(level(), 60000);
        waitForState(102, 12000);
        // The minute lights flag 2 of the first page, and flag 3 of the second page stays dark.
        assertEquals(1, Game.levelFlags[0][2]);
        assertEquals(0, Game.levelFlags[1][3]);
    }

    /**
     * The running application instance is a DCGravity, so its private fields can be written
     * directly.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = DCGravity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(AppHost.instance, value);
    }
}
