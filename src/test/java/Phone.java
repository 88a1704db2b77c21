import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the game in MicroEmulator's headless host inside this JVM (one start a
 * JVM, so each test class runs in a fork of its own) and drives it with key events, as a player
 * on the phone would.
 */
final class Phone {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static DCGravity game;

    /** Starts the game with the properties of a JAD under src/test/resources, or none. */
    static DCGravity start(String jad) throws Exception {
        List<String> args = new ArrayList<String>();
        args.add("--appclassloader");
        args.add("system");
        args.add("DCGravity");
        if (jad != null) {
            args.add("--propertiesjad");
            // a file path: MicroEmulator reads --propertiesjad only from a file that exists
            args.add(new java.io.File(Phone.class.getResource(jad).toURI()).getPath());
        }
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        return awaitLoaded();
    }

    /** Waits until the game has loaded and its scene has settled. */
    private static DCGravity awaitLoaded() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return AppHost.instance != null && stage() != null && idle();
            }
        }, 20000);
        game = (DCGravity) AppHost.instance;
        return game;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the scene has settled on the given entry. */
    static void waitForScreen(final int id) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen() == id && idle();
            }
        }, 20000);
    }

    /** Presses and releases a key on the event thread, then lets the host run a few ticks. */
    static void press(final int key) throws Exception {
        final MainCanvas canvas = (MainCanvas) Display.getDisplay(AppHost.instance).getCurrent();
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(key);
            }
        });
        Thread.sleep(90);
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                canvas.keyReleased(key);
            }
        });
        Thread.sleep(150);
    }

    /** Puts a key down (true) or lets it go (false) on the event thread, to hold keys in play. */
    static void hold(final int key, final boolean down) throws Exception {
        final MainCanvas canvas = (MainCanvas) Display.getDisplay(AppHost.instance).getCurrent();
        Display.getDisplay(AppHost.instance).callSerially(new Runnable() {
            public void run() {
                if (down) {
                    canvas.keyPressed(key);
                } else {
                    canvas.keyReleased(key);
                }
            }
        });
    }

    /** Presses the keys in turn, e.g. press(DOWN, DOWN, FIRE). */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** The entry the scene shows: a tile, group or branch id of the scene file. */
    static int screen() throws Exception {
        return field(stage(), "focusIndex").getInt(stage());
    }

    static boolean idle() throws Exception {
        return field(stage(), "state").getInt(stage()) == 0 && field(stage(), "cursor").getInt(stage()) == -1;
    }

    /** The focused item of the scene's current list. */
    static ItemList list() throws Exception {
        return (ItemList) field(stage(), "currentItem").get(stage());
    }

    static Config config() throws Exception {
        return (Config) field(stage(), "view").get(stage());
    }

    static Object stage() throws Exception {
        Field f = DCGravity.class.getDeclaredField("currentStage");
        f.setAccessible(true);
        return f.get(AppHost.instance);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Starts the game as start(jad) does, on a phone whose record store already holds one record
     * (as it does after earlier launches).
     */
    static DCGravity start(String jad, String store, byte[] record) throws Exception {
        org.microemu.app.Headless headless = new org.microemu.app.Headless();
        Field f = headless.getClass().getDeclaredField("emulator");
        f.setAccessible(true);
        org.microemu.app.Common common = (org.microemu.app.Common) f.get(headless);
        List<String> args = new ArrayList<String>(java.util.Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "DCGravity", "--propertiesjad", new java.io.File(Phone.class.getResource(jad).toURI()).getPath()));
        common.initParams(args, new org.microemu.app.util.DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
        org.microemu.MIDletBridge.getRecordStoreManager().openRecordStore(store, true).addRecord(record, 0, record.length);
        common.initMIDlet(true);
        return awaitLoaded();
    }

    /** URLs the game has handed to platformRequest since watchRequests. */
    static final List<String> requests = new ArrayList<String>();
    static boolean refuseRequests;

    /**
     * From now on records the game's platformRequest calls; while refuseRequests is set the
     * device refuses them with ConnectionNotFoundException, as a phone without a browser does.
     */
    static void watchRequests() {
        final org.microemu.MicroEmulator device = org.microemu.MIDletBridge.getMicroEmulator();
        org.microemu.MIDletBridge.setMicroEmulator(new org.microemu.MicroEmulator() {
            public org.microemu.RecordStoreManager getRecordStoreManager() { return device.getRecordStoreManager(); }
            public org.microemu.app.launcher.Launcher getLauncher() { return device.getLauncher(); }
            public String getAppProperty(String key) { return device.getAppProperty(key); }
            public java.io.InputStream getResourceAsStream(String name) { return device.getResourceAsStream(name); }
            public void notifyDestroyed(org.microemu.MIDletContext c) { device.notifyDestroyed(c); }
            public void destroyMIDletContext(org.microemu.MIDletContext c) { device.destroyMIDletContext(c); }
            public int checkPermission(String permission) { return device.checkPermission(permission); }
            public boolean platformRequest(String url) {
                requests.add(url);
                if (refuseRequests) {
                    Phone.<RuntimeException>raise(new javax.microedition.io.ConnectionNotFoundException(url));
                }
                return device.platformRequest(url);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    /** Whether the game has ended itself (destroyApp(false) or the exit screen). */
    static boolean destroyed() {
        return AppHost.instance.destroyed;
    }

    /** The texts of the items of a list. */
    static String[] texts(ItemList list) throws Exception {
        return (String[]) get(list, "texts");
    }

    /** Answers the first start's prompts: the first language, and no sound. */
    static void answerPrompts() throws Exception {
        waitForScreen(8);
        press(FIRE);
        waitForScreen(7);
        press(DOWN, FIRE);
    }

    /** Moves the focus of the shown list to the item with text string id, and picks it. */
    static void choose(int id) throws Exception {
        String text = MainCanvas.readString(id);
        for (int i = 0; i < 20; i++) {
            if (text.equals(texts(list())[list().focusIndex])) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no item " + text);
    }

    /** Waits until the message box a screen opens on its first visit takes the closing key. */
    static void awaitMessage() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) get(config(), "dialogShown")).booleanValue()
                        && ((Integer) get(config(), "dialogTimer")).intValue() > 100;
            }
        }, 3000);
    }

    /** Closes the message box a screen opens on its first visit. */
    static void closeMessage() throws Exception {
        awaitMessage();
        press('5');
    }

    /** From the main menu on a first visit: Play, the first ship, the first level of the board. */
    static void playStory() throws Exception {
        choose(27);
        waitForScreen(40);
        closeMessage();
        press(FIRE);
        waitForScreen(38);
        closeMessage();
        press(FIRE);
    }

    /** Puts down a key that ends the game and waits until it has; the game is gone before the key comes up. */
    static void pressToClose(int key) throws Exception {
        hold(key, true);
        waitFor(new Condition() {
            public boolean holds() {
                return destroyed();
            }
        }, 3000);
    }
}
