/*
 * One game, started here from trial.jad, is shared by all four tests, which run in name order.
 * Each test picks up on the screen the previous one left: a ends on the main menu (screen 0) that
 * b searches, and b returns there for c's story run. c stops on the demo page (screen 29) whose
 * left soft key d presses. The requests recorded from the start are what d compares with the buy
 * link.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A demo a distributor switches on in the JAD (trial.jad: buy link, 2 s of play, 3 launches): the
 * info page at start, the buy entry of the main menu, the play time running out into the demo page
 * and the buy key opening the link and closing the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTrialTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("trial.jad");
        // Recording starts before any page can open a link, so Phone.requests in d holds
        // everything asked for since launch.
        Phone.watchRequests();
        Phone.answerPrompts();
    }

    /**
     * Reads the options object afresh on each call rather than keeping one across the tests.
     */
    static TrialManager trial() {
        return MainCanvas.getOptions();
    }



    @Test
    public void a_infoPageAtStartCountsTheLaunch() throws Exception {
        Phone.waitForScreen(28);
        // Without a record passed to start, the first launch writes a count of 1 into "pc".
        assertArrayEquals(new byte[] {1}, MainCanvas.readRecord("pc"));
        // The info page's second text is string 182 and then string 183 with its placeholder
        // filled by "3".
        String left = MainCanvas.formatString(MainCanvas.readString(183), new String[] {"3"});
        assertEquals(MainCanvas.readString(182) + "\\n" + left, Phone.texts(trial().currentScreen)[1]);
        assertEquals(1, trial().currentScreen.softKeyCodes[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        assertTrue(trial().exiting);
    }

    @Test
    public void b_buyEntryOfTheMainMenuShowsTheBuyPage() throws Exception {
        assertTrue(Arrays.asList(Phone.texts(Phone.list())).contains(MainCanvas.readString(48)));
        Phone.choose(48);
        Phone.waitForScreen(30);
        assertEquals(MainCanvas.readString(49), Phone.texts(trial().currentScreen)[1]);
        assertArrayEquals(new int[] {24, 5}, trial().currentScreen.softKeyCodes);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
    }

    @Test
    public void c_playTimeRunsOutIntoTheDemoPage() throws Exception {
        Phone.playStory();
        Phone.waitForScreen(37);
        Phone.waitForScreen(29);
        assertFalse(trial().exiting);
        assertTrue(trial().pendingState > 2000);
        assertEquals(MainCanvas.readString(185) + "\\n" + MainCanvas.readString(40), Phone.texts(trial().currentScreen)[1]);
        // Soft keys 24 and 6 stand on the demo page where the buy page showed 24 and 5.
        assertArrayEquals(new int[] {24, 6}, trial().currentScreen.softKeyCodes);
    }

    @Test
    public void d_buyKeyOpensTheLinkAndClosesTheGame() throws Exception {
        // pressToClose returns only once the game has closed, so the request list is complete when
        // it is read.
        Phone.pressToClose(Phone.SOFT_LEFT);
        assertEquals(Arrays.asList("http://localhost/buy"), Phone.requests);
    }
}
