import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The scene (r1 entry 0, built by tools/make_data.py) parses through DialogScene, and every
 * screen Config handles can be reached from the start entry.
 */
public class SceneDataTest {

    /** Screens that must open: tiles, full-screen groups and the two start branches. */
    private static final int[] SCREENS = {0, 1, 2, 3, 4, 5, 7, 8, 9, 12, 13, 14, 15, 16, 17, 18, 19,
        25, 26, 27, 28, 29, 30, 35, 37, 38, 39, 40, 41, 42, 43, 44};

    /** Actions that Config.tick returns on a group (besides -2 = child 0 and -3 = back). */
    private static int[] tickActions(int entry) {
        switch (entry) {
            case 37: return new int[] {5, 11, 16, 18};   // game over, pause, retry, next stage
            case 38: return new int[] {10, 3};           // level board: play, back
            case 40: return new int[] {7, 8, 3};         // ship picker: story, endless, back
            case 41: return new int[] {3};               // best times
            case 42: return new int[] {40};              // medals
            default: return new int[0];
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = DialogScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** MicroEmulator's device, so that MainCanvas (a Canvas) can load the archives. */
    private static void startDevice() throws Exception {
        org.microemu.app.Headless headless = new org.microemu.app.Headless();
        Field f = headless.getClass().getDeclaredField("emulator");
        f.setAccessible(true);
        ((org.microemu.app.Common) f.get(headless)).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        MainCanvas.attach(null);
    }

    private static void skipImages(DataInputStream in, int n) throws IOException {
        in.skipBytes(5 * n);
    }

    /** Actions of one tile record, read the way DialogScene.update reads it. */
    private static TreeSet<Integer> tileActions(byte[] data, int offset) throws IOException {
        TreeSet<Integer> actions = new TreeSet<Integer>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        int count = in.read();
        in.skipBytes(3 + 4);          // mode, flags, style, title text
        skipImages(in, 1);
        in.skipBytes(1);              // title flags
        for (int k = 0; k < 2; k++) { // soft keys: (item, action or 255)
            in.readByte();
            actions.add(in.read());
        }
        for (int e = 0; e < count; e++) {
            int type = in.read();
            in.readInt();
            if (type == 0) {
                skipImages(in, 3);
            } else if (type == 1) {
                skipImages(in, 4);
                int n = in.read();
                in.skipBytes(4 * n);
                skipImages(in, n);
            } else {
                assertEquals("entry type", 4, type);
                skipImages(in, 1);
                continue;
            }
            actions.add(in.read());
        }
        actions.remove(255);
        return actions;
    }

    @Test
    public void everyScreenIsReachableFromTheStart() throws Exception {
        startDevice();
        DialogScene scene = new DialogScene(65536, null);
        short[] targets = (short[]) field(scene, "actionTargets");
        byte[] data = (byte[]) field(scene, "data");
        short[] offsets = (short[]) field(scene, "offsets");
        int[][] groups = (int[][]) field(scene, "groups");
        int[][] branches = (int[][]) field(scene, "branches");
        int tiles = ((Integer) field(scene, "tileCount")).intValue();
        int groupEnd = ((Integer) field(scene, "groupEnd")).intValue();
        assertEquals(25, tiles);
        assertEquals(43, groupEnd);

        TreeSet<Integer> seen = new TreeSet<Integer>();
        ArrayList<Integer> todo = new ArrayList<Integer>();
        todo.add((Integer) field(scene, "cursor"));
        todo.add(Integer.valueOf(targets[0]));   // trial time-out: action 0 from any screen
        while (!todo.isEmpty()) {
            int entry = todo.remove(todo.size() - 1);
            if (entry < 0 || !seen.add(entry)) {
                continue;
            }
            TreeSet<Integer> actions = new TreeSet<Integer>();
            if (entry < tiles) {
                actions.addAll(tileActions(data, offsets[entry]));
                if (entry == 8 || entry == 9) {
                    actions.add(entry == 8 ? 49 : 45);   // language rows (Config.initItem)
                }
            } else if (entry < groupEnd) {
                for (int a : groups[entry - tiles]) actions.add(a);
                for (int a : tickActions(entry)) actions.add(a);
            } else {
                for (int a : branches[entry - groupEnd]) actions.add(a);
            }
            for (int a : actions) {
                if (a >= 0) {
                    todo.add(Integer.valueOf(targets[a]));
                }
            }
        }
        for (int screen : SCREENS) {
            assertTrue("screen " + screen + " unreachable; reached " + seen, seen.contains(screen));
        }
    }
}
