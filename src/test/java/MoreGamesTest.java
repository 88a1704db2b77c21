/*
 * Drives one game started with links.jad through the main-menu cheat keys and then the more games
 * pages, checking MenuBuilder's fields and the URLs the game hands to platformRequest. All tests
 * share one running game and Phone's request log, so NAME_ASCENDING order matters: each test
 * begins on the screen the previous one left. Phone.refuseRequests decides whether a link opening
 * fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What a distributor switches on with links.jad: the cheat keys on the main menu, and the more
 * games pages (DCHOC-5 with a "nolink" and a "none" part, DCHOC-GMG-2 putting a link in its place):
 * flipping, the 'nolink' page, the page of a link the phone cannot open, and opening a link.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("links.jad");
        Phone.watchRequests();
        Phone.answerPrompts();
        Phone.waitForScreen(0);
    }

    static void openMoreGames() throws Exception {
        String text = MainCanvas.readString(50);
        // Steps the focus down until the focused text is string 50, failing after 20 steps so that
        // a missing entry cannot loop forever.
        for (int i = 0; !text.equals(Phone.texts(Phone.list())[Phone.list().focusIndex]); i++) {
            assertTrue("no more games entry", i < 20);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(27);
    }

    /**
     * A page counts as shown only when selectedIndex names it and activeMenu is that same item
     * object.
     */
    static void assertPage(int index) throws Exception {
        assertEquals(index, MenuBuilder.selectedIndex);
        assertSame(MenuBuilder.menuItems[index], MenuBuilder.activeMenu);
    }

    @Test
    public void a_cheatKeysOnTheMainMenuShowTheCheatMessage() throws Exception {
        // After the seventh key, Config.cheatUnlocked must be set and the overlay must show string
        // 23, then clear itself within four seconds.
        Phone.press('4', '7', '2', '8', '4', '8', '9');
        assertTrue(Config.cheatUnlocked);
        ItemList message = (ItemList) Phone.get(Phone.config(), "overlayMenu");
        assertEquals(MainCanvas.readString(23), Phone.texts(message)[0]);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get(Phone.config(), "overlayMenu") == null;
            }
        }, 4000);
    }

    @Test
    public void b_pagesFlipWithLeftAndRight() throws Exception {
        openMoreGames();
        assertArrayEquals(new String[] {"http://localhost/games?id=1&aid=YOUR_APP_ID&clk=0&car=demo&lng=en", "nolink",
            "http://localhost/games?id=4"}, MenuBuilder.links);
        assertPage(0);
        // RIGHT goes from 0 to 1; two LEFTs go from 1 to 0 and then wrap to 2; RIGHT from 2 wraps
        // back to 0, so the three pages flip in a circle.
        Phone.press(Phone.RIGHT);
        assertPage(1);
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertPage(2);
        Phone.press(Phone.RIGHT);
        assertPage(0);
    }

    @Test
    public void c_nolinkPageAndBack() throws Exception {
        // From page 0, RIGHT shows the nolink page, and SOFT_LEFT there opens firstButton with
        // selectedIndex -2; SOFT_LEFT on it returns to page 1 without any platformRequest.
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(-2, MenuBuilder.selectedIndex);
        assertSame(MenuBuilder.firstButton, MenuBuilder.activeMenu);
        assertEquals(MainCanvas.readString(180), Phone.texts(MenuBuilder.firstButton)[0]);
        Phone.press(Phone.SOFT_LEFT);
        assertPage(1);
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void d_linkThePhoneCannotOpenShowsTheFailurePage() throws Exception {
        // LEFT from page 1 shows page 0, and SOFT_LEFT requests its link; the refused request must
        // leave the game running on secondButton (-1), whose SOFT_LEFT returns to the main menu
        // and nulls menuItems.
        Phone.refuseRequests = true;
        Phone.press(Phone.LEFT, Phone.SOFT_LEFT);
        assertEquals(Arrays.asList(MenuBuilder.links[0]), Phone.requests);
        assertEquals(-1, MenuBuilder.selectedIndex);
        assertSame(MenuBuilder.secondButton, MenuBuilder.activeMenu);
        assertEquals(MainCanvas.readString(181), Phone.texts(MenuBuilder.secondButton)[0]);
        assertFalse(Phone.destroyed());
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        assertNull(MenuBuilder.menuItems);
    }

    @Test
    public void e_openingALinkClosesTheGame() throws Exception {
        // Clears the log and reopens the pages, since menuItems was nulled; the game must end
        // before the held key is released.
        Phone.refuseRequests = false;
        Phone.requests.clear();
        openMoreGames();
        Phone.press(Phone.LEFT);
        assertPage(2);
        Phone.pressToClose(Phone.SOFT_LEFT);
        assertEquals(Arrays.asList("http://localhost/games?id=4"), Phone.requests);
    }
}
