import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu screens, message boxes and the lists of the level board and the item guide, played
 * with the keys in the real game: every list is an ItemList that DialogScene and Config build
 * from the scene file. The tests run in name order from the first start on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start(null);
    }

    /** Follows a scene action as DialogScene does when a list or screen reports it. */
    private static void act(final int action) throws Exception {
        final Method apply = DialogScene.class.getDeclaredMethod("applyAction", int.class);
        apply.setAccessible(true);
        final Object stage = Phone.stage();
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    apply.invoke(stage, action);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Thread.sleep(100);
    }

    /** Opens a screen through the scene action that leads to it, and waits for it. */
    private static ItemList open(int action, int screen) throws Exception {
        act(action);
        Phone.waitForScreen(screen);
        return Phone.list();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    private static int leftSoftKey() throws Exception {
        return (Integer) field(MainCanvas.class, "leftId");
    }

    private static int rightSoftKey() throws Exception {
        return (Integer) field(MainCanvas.class, "rightId");
    }

    /** The wrapped lines an item shows. */
    private static String[] lines(ItemList list, int item) throws Exception {
        return ((String[][]) field(list, "lines"))[item];
    }

    private static int scrollY(ItemList list) throws Exception {
        return (Integer) field(list, "scrollY");
    }

    private static int maxScroll(ItemList list) throws Exception {
        Method limit = ItemList.class.getDeclaredMethod("maxScroll");
        limit.setAccessible(true);
        return (Integer) limit.invoke(list);
    }

    private static boolean messageShown() throws Exception {
        return (Boolean) field(Config.class, "dialogShown");
    }

    @Test
    public void a_firstStartAsksLanguageThenSound() throws Exception {
        // Language popup: rows from the language packs; the left soft key shows the focused
        // language's own word as soon as the focus moves.
        assertEquals(8, Phone.screen());
        ItemList list = Phone.list();
        assertEquals(4, list.style);
        String[][] languages = MainCanvas.getLevelTable();
        assertEquals(languages[0][0], lines(list, 0)[0]);
        assertEquals(languages[1][0], lines(list, 1)[0]);
        assertEquals(0, leftSoftKey());
        Phone.press(Phone.DOWN);
        assertEquals(1, list.focusIndex);
        assertEquals(languages[1][1], field(MainCanvas.class, "leftLabel"));
        Phone.press(Phone.UP);
        assertEquals(languages[0][1], field(MainCanvas.class, "leftLabel"));
        Phone.press(Phone.FIRE);

        // Sound prompt: the select soft key activates the focused item, here "no".
        Phone.waitForScreen(7);
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        assertEquals(0, MainCanvas.getLevelIndex());
        assertEquals(0, MainCanvas.getSoundMode());
    }

    @Test
    public void b_mainMenuSkipsHiddenItemsAndShowsItsSoftKeys() throws Exception {
        ItemList menu = open(50, 0);
        // With no demo and no links items 0, 1, 3, 5 and 8 are hidden: their slots stay empty
        // and the focus passes them.
        assertNull(lines(menu, 0));
        assertEquals(2, menu.focusIndex);
        Phone.press(Phone.DOWN);
        assertEquals(4, menu.focusIndex);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(13, menu.focusIndex);
        assertEquals(0, leftSoftKey());
        assertEquals(6, rightSoftKey());
        // Fire on the last item, Exit, opens the exit confirmation.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3);
    }

    @Test
    public void c_exitConfirmGoesBackOnNo() throws Exception {
        open(50, 0);
        // The right soft key, Exit, leads here through the tile's soft-key pair.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        ItemList confirm = Phone.list();
        assertTrue(((String[]) field(confirm, "titleLines")).length > 0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(0);
    }

    @Test
    public void d_optionsSoundChoiceCyclesAndSwitchesSound() throws Exception {
        ItemList options = open(53, 4);
        assertEquals(0, options.focusIndex);
        assertEquals(0, options.selectedIndices[0]);
        String off = lines(options, 0)[0];
        Phone.press(Phone.RIGHT);
        assertEquals(1, options.selectedIndices[0]);
        assertNotEquals(off, lines(options, 0)[0]);
        assertEquals(3, MainCanvas.getSoundMode());
        // Two choices: fire steps on and wraps round to the first.
        Phone.press(Phone.FIRE);
        assertEquals(0, options.selectedIndices[0]);
        assertEquals(off, lines(options, 0)[0]);
        assertEquals(0, MainCanvas.getSoundMode());
        // Items 1 to 3 are hidden.
        Phone.press(Phone.DOWN);
        assertEquals(4, options.focusIndex);
    }

    @Test
    public void e_languageListFromOptions() throws Exception {
        ItemList options = open(53, 4);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(9);
        ItemList languages = Phone.list();
        assertEquals(MainCanvas.getLevelTable()[1][0], lines(languages, 1)[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, languages.focusIndex);
        // Back returns to the options with their focus kept.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(4);
        assertEquals(4, Phone.list().focusIndex);
        // Choosing the language already in use goes back without a restart.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
        assertEquals(0, MainCanvas.getLevelIndex());
    }

    @Test
    public void f_resetConfirmWrapsPastItsText() throws Exception {
        // A world list built with a score (its group loads again after the sound prompt's, as
        // after play) shows the cleared state after the reset.
        GameLevel.levelScores[0][0] = 244;
        GameLevel.worldProgress[0] = 1;
        open(55, 7);
        open(13, 13);
        Phone.choose(56);
        Phone.waitForScreen(19);
        assertEquals(0, Phone.list().itemModes[1]);
        assertTrue(lines(Phone.list(), 0)[0].contains(MainCanvas.readString(66)));
        ItemList confirm = open(51, 2);
        assertEquals(MainCanvas.readString(99), lines(confirm, 0)[0]);
        assertTrue(lines(confirm, 2).length > 0);
        Phone.press(Phone.DOWN);
        assertEquals(1, confirm.focusIndex);
        // Item 2 is a text: the focus wraps round to the first item.
        Phone.press(Phone.DOWN);
        assertEquals(0, confirm.focusIndex);
        GameLevel.worldProgress[0] = 3;
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4);
        assertEquals(0, GameLevel.worldProgress[0]);
        open(13, 13);
        Phone.choose(56);
        Phone.waitForScreen(19);
        assertEquals(1, Phone.list().itemModes[1]);
        assertFalse(lines(Phone.list(), 0)[0].contains(MainCanvas.readString(66)));
    }

    @Test
    public void g_helpScrollsAndAboutFits() throws Exception {
        ItemList help = open(1, 1);
        // A text page: nothing to focus, no left soft key, Back on the right.
        assertEquals(-1, leftSoftKey());
        assertEquals(5, rightSoftKey());
        int max = maxScroll(help);
        assertTrue(max > 0);
        int width = (Integer) field(help, "width");
        ImageFont font = (ImageFont) field(help, "itemFont");
        for (int i = 0; i < help.itemCount; i++) {
            for (String line : lines(help, i)) {
                assertTrue(line, font.stringWidth(line) <= width);
            }
        }
        // Down scrolls a line at a time until the last line shows, then stays.
        Phone.press(Phone.DOWN);
        int first = scrollY(help);
        assertTrue(first > 0 && first <= max);
        for (int i = 0; i < 30 && scrollY(help) < max; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(max, scrollY(help));
        Phone.press(Phone.DOWN);
        assertEquals(max, scrollY(help));
        Phone.press(Phone.UP);
        assertTrue(scrollY(help) < max);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.screen());

        ItemList about = open(54, 5);
        Phone.press(Phone.DOWN);
        assertEquals(0, maxScroll(about));
        assertEquals(0, scrollY(about));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
    }

    @Test
    public void h_levelListsLockLevels() throws Exception {
        ItemList worlds = open(13, 13);
        assertEquals(0, worlds.focusIndex);
        // Each world has its own list; with no score the first level of a later world is locked.
        int[] lists = {18, 17, 12, 14};
        for (int w = 0; w < 4; w++) {
            Phone.choose(57 + w);
            Phone.waitForScreen(lists[w]);
            assertEquals(1, Phone.list().itemModes[0]);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(13);
        }
        Phone.choose(56);
        Phone.waitForScreen(19);
        ItemList levels = Phone.list();
        // The title ends in two backslash-n pairs that leave room for the unlock hint.
        String title = MainCanvas.readString(244);
        assertArrayEquals(new String[] {title.substring(0, title.indexOf("\\n")), "", ""},
                (String[]) field(levels, "titleLines"));
        // With no progress only level 1 is open.
        assertEquals(0, levels.itemModes[0]);
        for (int i = 1; i < 8; i++) {
            assertEquals(1, levels.itemModes[i]);
            assertEquals(MainCanvas.readString(22), lines(levels, i)[0]);
        }
        Phone.press(Phone.DOWN, Phone.FIRE);
        Thread.sleep(200);
        assertEquals(19, Phone.screen());
        assertEquals(-1, field(Phone.stage(), "cursor"));
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(38);
    }

    @Test
    public void i_messageBoxShowsOnTheBoardAndClosesWithOk() throws Exception {
        if (Phone.screen() != 38) {
            open(7, 38);
        }
        Phone.awaitMessage();
        ItemList box = (ItemList) field(Config.class, "dialogMenu");
        assertEquals(4, box.style);
        String[] text = lines(box, 0);
        assertTrue(text.length > 1);
        String[] messages = (String[]) field(Config.class, "messageTexts");
        assertEquals(messages[1], String.join(" ", text));
        assertEquals(1, leftSoftKey());
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(messageShown());
        assertEquals(38, Phone.screen());
    }

    @Test
    public void j_levelBoardListScrollsAndFollowsLocks() throws Exception {
        if (Phone.screen() != 38) {
            open(7, 38);
        }
        if (messageShown()) {
            Phone.awaitMessage();
            Phone.press(Phone.SOFT_LEFT);
        }
        Object board = field(Phone.config(), "levelSelect");
        ItemList rows = (ItemList) field(board, "levelList");
        assertEquals(0, rows.focusIndex);
        assertEquals(0, leftSoftKey());
        // Level 2 is locked: the board takes its Select soft key away.
        Phone.press(Phone.DOWN);
        assertEquals(1, rows.focusIndex);
        assertEquals(-1, leftSoftKey());
        // Eight rows overflow the board's list: it scrolls to the last and wraps to the first.
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(7, rows.focusIndex);
        assertTrue(maxScroll(rows) > 0);
        assertEquals(maxScroll(rows), scrollY(rows));
        Phone.press(Phone.DOWN);
        assertEquals(0, rows.focusIndex);
        assertEquals(0, scrollY(rows));
        assertEquals(0, leftSoftKey());
        // Back (soft key 5) leaves the board.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
    }

    @Test
    public void l_pauseMenuSoundChoice() throws Exception {
        ItemList pause = open(11, 16);
        assertEquals(0, pause.focusIndex);
        // Item 2 shows only in story mode; up wraps round to the sound choice.
        assertNull(lines(pause, 2));
        Phone.press(Phone.UP);
        assertEquals(3, pause.focusIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, pause.selectedIndices[3]);
        assertEquals(3, MainCanvas.getSoundMode());
        Phone.press(Phone.LEFT);
        assertEquals(0, MainCanvas.getSoundMode());
        open(50, 0);
    }

    @Test
    public void n_itemGuideListPagesAndDescriptions() throws Exception {
        open(61, 42);
        Object guide = field(Phone.config(), "gameMenu");
        ItemList panel = (ItemList) field(guide, "panel");
        String firstTitle = ((String[]) field(panel, "titleLines"))[0];
        Phone.press(Phone.DOWN);
        assertEquals(1, panel.focusIndex);
        Phone.press(Phone.FIRE);
        assertEquals(1, field(guide, "state"));
        assertEquals(1, field(guide, "selected"));
        Phone.press(Phone.FIRE);
        assertEquals(2, field(guide, "state"));
        // The next page rebuilds the list with its own title.
        Phone.press(Phone.RIGHT);
        assertEquals(0, panel.focusIndex);
        assertNotEquals(firstTitle, ((String[]) field(panel, "titleLines"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
    }

    @Test
    public void o_exitConfirmClosesTheGameOnYes() throws Exception {
        open(50, 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        Phone.pressToClose(Phone.FIRE);
    }
}
