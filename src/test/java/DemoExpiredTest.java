import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A demo without a buy link (nolink.jad: one launch) started once more on a phone whose "pc"
 * record already counts one launch: the expired page holds, and only its exit key ends it.
 */
public class DemoExpiredTest {

    @Test
    public void launchPastTheLimitOpensTheExpiredPageThatOnlyExits() throws Exception {
        Phone.start("nolink.jad", "pc", new byte[] {1});
        Phone.watchRequests();
        Phone.answerPrompts();
        Phone.waitForScreen(28);
        assertArrayEquals(new byte[] {2}, MainCanvas.readRecord("pc"));
        TrialManager trial = MainCanvas.getOptions();
        assertEquals(MainCanvas.readString(184) + "\\n" + MainCanvas.readString(187), Phone.texts(trial.currentScreen)[1]);
        assertArrayEquals(new int[] {-1, 6}, trial.currentScreen.softKeyCodes);

        Phone.press(Phone.FIRE, Phone.SOFT_LEFT, '5', Phone.DOWN);
        Thread.sleep(300);
        assertEquals(28, Phone.screen());
        assertFalse(trial.exiting);
        assertFalse(Phone.destroyed());

        Phone.pressToClose(Phone.SOFT_RIGHT);
        assertTrue(trial.finished);
        assertTrue(Phone.requests.isEmpty());
    }
}
