/*
 * Serves as a static hub between the app host and the device screen, keys, resources, sound and
 * storage. Canvas key callbacks queue events, and processInput later replays them to the host as
 * handleKey calls. Packed archives are read into one shared byte array that getEntry, readString
 * and readBufferEntry slice, with only the last loaded archive kept. A single music Player is
 * managed with loop counting and timed restarts. During repaintNow, paint draws the host's frame
 * and then two soft-key slots chosen by setItem. attach must run first, since nearly every method
 * dereferences instance or midlet; loadGameData must run before strings, items or painting are
 * used.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements PlayerListener {
    private static AppHost midlet;
    private static boolean shown;
    private static boolean skipResume;
    /**
     * The left soft-key slot: id -1 means empty, and paint then draws nothing for it; the value is
     * the priority setItem compares against.
     */
    private static int leftId;
    private static String leftLabel;
    private static Image leftImage;
    private static int leftValue;
    /**
     * The right soft-key slot, with the same meaning as the left fields.
     */
    private static int rightId;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightValue;
    /**
     * Entries keyed by item key OR a tag in the high byte: 0 holds the label id, 0x1000000 the
     * label text, 0x2000000 the image and 0x3000000 the priority value.
     */
    private static Hashtable items;
    private static Font font;
    /**
     * paint draws only while this is set, which happens only inside repaintNow.
     */
    private static boolean repainting;
    private static MainCanvas instance;
    /**
     * Keys currently held; pressedCount is the index of the last one, so -1 means none.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    /**
     * Three event queues, each capped at five entries; their counts are also last-index values.
     * Overflowing events are dropped, but the pending flag is still set.
     */
    private static int[] pressedEvents;
    private static int pressedEventCount;
    private static int[] releasedEvents;
    private static int releasedCount;
    private static int[] repeatedEvents;
    private static int repeatedCount;
    private static boolean pressedPending = false;
    private static boolean releasedPending = false;
    private static boolean repeatedPending = false;
    private static ImageFont textRenderer;
    private static int lineHeight;
    private static final String[] mimeTypes = new String[] { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
    private static Player player;
    /**
     * Resource id of the current music track, or -1 after resetPlayer.
     */
    private static int trackId;
    private static int soundMode;
    /**
     * Remaining plays before the track is dropped; -1 loops forever and is never decremented.
     */
    private static int loopsLeft;
    /**
     * Start time of an endless track; nonzero only while updateTrack's restart timer is running.
     */
    private static long playStart;
    /**
     * Name and contents of the single cached archive; loading any other archive replaces both.
     */
    private static String loadedName;
    private static byte[] data;
    private static int levelIndex;
    private static String[] levelNames;
    private static String[][] levelTable;
    /**
     * Slot key-1 holds property key, for keys 1 to 25.
     */
    private static String[] properties;
    private static String resourcePrefix;
    private static boolean readOnly;
    private static TrialManager options;
    private static Renderer renderer;

    static {
        String[] resExtensions = new String[] { ".mid", ".wav", ".amr", ".mp3" };
        char[] markupPrefixes = new char[] { '#', '\u2212', '-' };
        // An empty prefix means resources are looked up by their bare names.
        resourcePrefix = "";
        int[] trackIds = new int[] { 65545, 65546, 65547, 65548, 65549 };
    }

    public MainCanvas() {
        pressedKeys = new int[5];
        pressedEvents = new int[5];
        releasedEvents = new int[5];
        repeatedEvents = new int[5];
        // Every count starts at -1 because it holds the index of the last element, not a size.
        pressedCount = -1;
        pressedEventCount = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    /**
     * Clearing playStart stops updateTrack from restarting the track; the player itself is kept,
     * so resumePlayer can start it again.
     */
    public static void stopMusic() {
        playStart = 0L;
        if(player != null) 
            try { player.stop(); } catch(Exception e) {}
    }

    /**
     * Removes every copy of keyCode from the held list in place, shifting later entries down by
     * the number of matches seen so far. For example, [3,5,7] with 5 released gives [3,7] and a
     * pressedCount of 1.
     */
    protected final void keyReleased(int keyCode) {
        int offset = 0;
        for(int i = 0; i <= pressedCount; i++) {
            if(pressedKeys[i] == keyCode) offset++;
            if(i + offset <= pressedCount) pressedKeys[i] = pressedKeys[i + offset];
        }
        pressedCount -= offset;
        // The release is queued even if the key was not in the held list.
        if(releasedCount < 4) releasedEvents[++releasedCount] = keyCode;
        releasedPending = true;
    }

    /**
     * The host is paused whenever the canvas leaves the screen, and any error it throws is
     * swallowed.
     */
    protected final void hideNotify() { try { midlet.pauseApp(); } catch(Throwable t) {} }

    /**
     * For example, id 0x20003 loads archive "r2" and returns a copy of its entry 3. The entry
     * comes from whatever archive is then cached, so callers must not assume an earlier archive is
     * still loaded.
     */
    public static byte[] loadResource(int id) {
        byte[] res = null;
        if(id != -1) {
            // high 16 bits select the archive, low 16 bits the entry inside it
            int pack = id >>> 16;
            int index = id & 0xFFFF;
            String filename = new StringBuffer().append("r").append(pack).toString();
            loadArchive(filename);
            return getEntry(index);
        }
        return res;
    }

    /**
     * Soft keys (-6 and -7) are never queued as repeats.
     */
    protected final void keyRepeated(int keyCode) {
        if(keyCode != -6 && keyCode != -7) {
            if(repeatedCount < 4) repeatedEvents[++repeatedCount] = keyCode;
            repeatedPending = true;
        }
    }

    /**
     * Returns true at once when the named archive is already cached. Otherwise it clears the cache
     * first, so a missing resource or a read failure leaves loadedName null and the next call
     * tries again.
     */
    private static boolean loadArchive(String filename) {
        boolean result = false;
        if(filename.equals(loadedName)) result = true;
        else {
            AppHost.skipFrame = true;
            loadedName = null;
            data = null;
            try {
                InputStream input = null;
                data = new byte[4];
                if((input = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(filename).toString())) != null) {
                    // first four bytes hold the total archive size
                    input.read(data, 0, 4);
                    // The size counts the four header bytes too, which is why filling starts at
                    // offset 4.
                    int size = readInt(0);
                    int offset = 4;
                    data = new byte[size];
                    // read may return fewer bytes than asked, so the loop keeps reading until the
                    // whole archive is filled.
                    for(; offset < size; offset += input.read(data, offset, size - offset));
                    input.close();
                    loadedName = filename;
                    result = true;
                }
            }
            catch(Exception e) {}
        }
        return result;
    }

    /**
     * Also refreshes whichever slot is showing this id, so the next paint shows the new text
     * without calling setItem.
     */
    public static void setLabel(int id, String label) {
        items.put(new Integer(0x1000000 | id), label);
        if(leftId == id) leftLabel = label;
        if(rightId == id) rightLabel = label;
    }

    /**
     * The key must have been stored by putItem first; otherwise unboxing the missing entry throws
     * NullPointerException.
     */
    public static int getValue(int id) { return ((Integer)items.get(new Integer(0x3000000 | id))).intValue(); }

    public static void stopAndClear() { closePlayer(null); }

    /**
     * skipResume makes the showNotify raised by setCurrent skip the host's startApp.
     */
    public static void show(boolean b) {
        shown = false;
        skipResume = true;
        Display.getDisplay(midlet).setCurrent(instance);
    }

    /**
     * The canvas is created once, while the host reference is replaced on every call.
     */
    public static void attach(AppHost midlet) {
        if(instance == null) instance = new MainCanvas();
        MainCanvas.midlet = midlet;
    }

    public static int getCanvasWidth() { return instance.getWidth(); }

    public static int getLevelIndex() { return levelIndex; }

    /**
     * Reads packaged properties, lets descriptor properties override them, then builds the level
     * tables by probing level archives. It also sets up the soft-key font and line height.
     */
    public static void loadGameData() {
        AppHost.skipFrame = true;
        properties = new String[25];
        if(!"null".equals("null")) resourcePrefix = "null";
        try {
            InputStream is = null;
            // Resource "p" holds repeated pairs of one key byte and one UTF string, read until end
            // of stream.
            if((is = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString())) != null) {
                DataInputStream dis = new DataInputStream(is);
                try { while(true) {
                    byte key = dis.readByte();
                    // A key outside 1 to 25 throws; the outer catch absorbs it and ends reading
                    // with the properties gathered so far.
                    properties[key - 1] = dis.readUTF();
                } }
                catch(EOFException e) { dis.close(); }
            }
        }
        catch(Exception ex) {}

        // application descriptor properties override the packaged ones
        for(int i = 1; i <= 25; i++) {
            String prop = null;
            if((prop = midlet.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null) properties[i - 1] = prop;
        }

        int index = 0;
        Vector v = new Vector();
        // Level 0 is always recorded, and level n is added only if archive "l"+n+"_0" exists.
        // Probing stops at the first missing number. Each level records strings 0, 1 and 3 of its
        // own archive, because readString uses levelIndex.
        do {
            levelIndex = index;
            v.addElement(readString(0));
            v.addElement(readString(1));
            v.addElement(readString(3));
            index++;
        }
        while(loadArchive(new StringBuffer().append("l").append(index).append("_0").toString()));

        levelTable = new String[index][2];
        levelNames = new String[index];
        int vi = 0;
        int startLevel = 0;
        for(int i = 0; i < levelTable.length; i++) {
            levelTable[i][0] = ((String)v.elementAt(vi++));
            levelNames[i] = ((String)v.elementAt(vi++));
            // The start level is the last level whose name equals property 7; if none match, level
            // 0 is used.
            if(levelNames[i].equals(properties[6])) startLevel = i;
            levelTable[i][1] = ((String)v.elementAt(vi++));
        }

        levelIndex = startLevel;
        items = new Hashtable();
        leftId = -1;
        rightId = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Font height plus 6 pixels of padding; setTextRenderer may raise it later.
        lineHeight = font.getHeight() + 2 + 2 + 2;
    }

    public static String[][] getLevelTable() { return levelTable; }

    /**
     * Mode 0 drops the player and its track. Any other mode closes the current player, which stays
     * referenced in the CLOSED state, so resumePlayer builds a fresh one for trackId.
     */
    public static void setSoundMode(int mode) {
        soundMode = mode;
        if(mode == 0) resetPlayer();
        else {
            closePlayer(player);
            resumePlayer();
        }
    }

    /**
     * If createPlayer fails and returns null, the getState call throws, the catch absorbs it and
     * null is returned. Volume is always set to 50.
     */
    private static Player startPlayer(int trackId) {
        Player t = null;
        try {
            t = createPlayer(trackId);
            if(t.getState() != Player.PREFETCHED) t.prefetch();
            VolumeControl v = null;
            if((v = (VolumeControl)t.getControl("VolumeControl")) != null) v.setLevel(50);
            t.start();
        }
        catch(Exception ex) {}
        return t;
    }

    /**
     * Unlike the event queues, the held list grows by one slot whenever it is full, so any number
     * of held keys is tracked.
     */
    protected final void keyPressed(int keyCode) {
        if(++pressedCount >= pressedKeys.length) {
            int[] temp;
            pressedKeys = new int[(temp = pressedKeys).length + 1];
            System.arraycopy(temp, 0, pressedKeys, 0, temp.length);
        }
        pressedKeys[pressedCount] = keyCode;
        if(pressedEventCount < 4) pressedEvents[++pressedEventCount] = keyCode;
        pressedPending = true;
    }

    /**
     * Property 22 is parsed as a column of the third row. A column holding -2 yields "" and a
     * string id yields that level string; single-character strings count as absent. A non-numeric
     * property or a column outside 0 to 4 throws. The result is never null.
     */
    public static String getSoftKeyLabel(int n) {
        String s = null;
        int[][] results = { { -1, -2, -2, -2, -2 }, { -1, -2, -2, -2, -1 },
                            { -1, 173, -2, 174, 175 } };

        String szType = getProperty(22);

        if(szType != null) {
            int type = Integer.parseInt(szType);
            s = readString(results[2][type]);
            if(s != null && s.length() == 1) s = null;
        }

        if(s != null) return s;
        return "";
    }

    /**
     * Replays queued events in the order press, release, repeat. handleKey gets action 0 for a
     * press, 1 for a release, 2 for a repeat and 3 for a soft-key press. Each queue is reset to
     * empty after it is drained.
     */
    public static void processInput() {
        if(pressedPending) {
            for(int i = 0; i <= pressedEventCount; i++) {
                // Mode 3 matches neither branch of updateTrack.
                updateTrack(3);
                int keyCode;
                // A soft-key press is sent as the id of the item in that slot, not as a key code,
                // and is dropped when the slot is empty.
                if((keyCode = pressedEvents[i]) == -6) {
                    if(leftId != -1) midlet.handleKey(leftId, 3);
                } else if(keyCode == -7) {
                    if(rightId != -1) midlet.handleKey(rightId, 3);
                } else midlet.handleKey(keyCode, 0);
            }
            pressedPending = false;
            pressedEventCount = -1;
        }
        if(releasedPending) {
            for(int i = 0; i <= releasedCount; i++) {
                int keyCode;
                keyCode = releasedEvents[i];
                int offset = 0;
                for(int j = 0; j <= pressedCount; j++) {
                    if(pressedKeys[j] == keyCode) offset++;
                    if(j + offset <= pressedCount) pressedKeys[j] = pressedKeys[j + offset];
                }
                pressedCount -= offset;
                // Soft-key releases are not forwarded; the held-list compaction still runs for
                // them.
                if(keyCode != -6 && keyCode != -7) midlet.handleKey(keyCode, 1);
            }
            releasedPending = false;
            releasedCount = -1;
        }
        if(repeatedPending) {
            for(int i = 0; i <= repeatedCount; i++) {
                int keyCode;
                keyCode = repeatedEvents[i];
                midlet.handleKey(keyCode, 2);
            }
            repeatedPending = false;
            repeatedCount = -1;
        }
    }

    /**
     * One argument fills "%U"; several fill "%0U", "%1U" and so on. Only the first occurrence of
     * each placeholder is replaced. For example, "Lv %0U/%1U" with {"2","5"} gives "Lv 2/5". A
     * null args array throws inside the try, and s is returned unchanged.
     */
    public static String formatString(String s, String[] args) {
        try {
            if(args.length == 1) s = replace(s, "%U", args[0]);
            else for(int i = 0; i < args.length; i++) 
                s = replace(s, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
        } catch(Exception e) {}
        return s;
    }

    public static int getLineHeight() { return lineHeight; }

    /**
     * -1 maps to null and -2 to "". Other ids name an entry in archive "l"+levelIndex+"_"+pack,
     * stored with the two-byte length prefix that readUTF expects. Any failure returns null. The
     * lookup replaces the cached archive.
     */
    public static String readString(int id) {
        String s = null;
        if(id == -1) return null;
        if(id == -2) return "";
        try {
            int pack = id >>> 16;
            int index = id & 0xFFFF;
            loadArchive(new StringBuffer().append("l").append(levelIndex).append("_").append(pack).toString());
            byte[] tmp = getEntry(index);
            DataInputStream input = null;
            input = new DataInputStream(new ByteArrayInputStream(tmp));
            s = input.readUTF();
            input.close();
        } catch(Exception e) {}
        return s;
    }

    /**
     * In read-only mode only calls with offset_ 1 write. The store is deleted and recreated, so it
     * holds exactly one record, which gets id 1 and matches readRecord's getRecord(1). Null data
     * just deletes the store.
     */
    public static void saveRecord(String filename, byte[] data, int offset_) {
        AppHost.skipFrame = true;
        if(readOnly && offset_ != 1) return;
        try { RecordStore.deleteRecordStore(filename); }
        catch(Exception e) {}
        if(data != null) try {
            RecordStore r = RecordStore.openRecordStore(filename, true);
            try { r.addRecord(data, 0, data.length); }
            finally { r.closeRecordStore(); }
        } catch(Exception e) {}
    }

    /**
     * Places an item in a soft-key slot. updateMode 1 forces the left slot, any mode other than 0
     * or 1 forces the right, and mode 0 chooses by value. Values 0 and 1 prefer the left slot, and
     * other values prefer the right.
     */
    public static void setItem(int key, int updateMode) {
        String label = (String)items.get(new Integer(0x1000000 | key));
        Image img = (Image)items.get(new Integer(0x2000000 | key));
        int value = ((Integer)items.get(new Integer(0x3000000 | key))).intValue();
        boolean slot = true;
        int rk = -1;
        if(updateMode == 0) {
            if(value == 0 || value == 1) {
                // Example: the left slot holds A with value 1, and B with value 0 arrives. Since 0
                // < 1, A is displaced: B takes the left slot and A is re-placed on the right with
                // mode 3. A value of 1 or more sends the new item right instead.
                if(leftId != -1) {
                    if(value < leftValue) rk = leftId;
                    else slot = false;
                }
            } else {
                if(rightId == -1) slot = false;
                else if(value > rightValue) {
                    rk = rightId;
                    slot = false;
                }
            }
            // the displaced item moves to the other soft key
            if(rk != -1) {
                // clearItems empties both slots, so after a displacement only the displaced item
                // and the new item are shown.
                clearItems();
                if(slot) setItem(rk, 3);
                else setItem(rk, 1);
            }
        } else if(updateMode != 1) slot = false;
        if(slot) {
            leftId = key;
            leftImage = img;
            leftLabel = label;
            leftValue = value;
        } else {
            rightId = key;
            rightImage = img;
            rightLabel = label;
            rightValue = value;
        }
    }

    /**
     * loopsLeft of 3 lets the track end three times before resetPlayer drops it. Events from
     * players other than the current one do not affect looping.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if(event == "endOfMedia" && player == MainCanvas.player) {
                if(loopsLeft != -1) loopsLeft--;
                if(loopsLeft == 0) {
                    resetPlayer();
                } else MainCanvas.player.start();
            }
            if(event == "deviceUnavailable" && player.getState() != Player.CLOSED) stopMusic();
            if(event == "deviceAvailable" && player.getState() != Player.CLOSED && 
                soundMode != 0) resumePlayer();
        }
        catch(Exception e) {}
    }

    public static int getCanvasHeight() { return instance.getHeight(); }

    public static String getLevelName() { return levelNames[levelIndex]; }

    /**
     * Keys run from 1 to 25. Key 5 gets post-processing; any other key returns its stored value as
     * is.
     */
    public static String getProperty(int key) {
        String s = properties[key - 1];
        if(key == 5) {
            // "!.!"-separated list, each part may be overridden by a DCHOC-GMG-n property
            String specified = s;
            s = null;
            if(specified != null) {
                String r = properties[24];
                boolean allNone = true;
                int count = 0;
                int startPos2;
                // Counts the parts, so "a!.!b!.!c" gives 3. An empty string gives 0 parts, which
                // leaves allNone true and the result null.
                for(int prev = 0; prev < specified.length(); 
                    prev = startPos2 + "!.!".length()) {
                    count++;
                    startPos2 = specified.indexOf("!.!", prev);
                    if(startPos2 == -1) startPos2 = specified.length();
                }
                String[] modules = new String[count];
                    int startPos1 = 0;
                    for(int i2 = 0; i2 < modules.length; i2++) {
                    startPos2 = specified.indexOf("!.!", startPos1);
                    if(startPos2 == -1) startPos2 = specified.length();
                    String sub = specified.substring(startPos1, startPos2);
                    String propName = new StringBuffer().append("DCHOC-GMG-").append(i2).toString();
                    String altVal = null;
                    // A non-empty descriptor override replaces part i. An override equal to
                    // property 25 turns that part into "none". For example, "a!.!b" with override
                    // 1 set to "c" gives "a!.!c".
                    if((altVal = midlet.getAppProperty(propName)) != null && !altVal.equals("")) {
                        if(altVal.equals(r)) altVal = "none";
                        sub = altVal;
                    }
                    if(!sub.equals("none") && allNone) allNone = false;
                    modules[i2] = sub;
                    startPos1 = startPos2 + "!.!".length();
                }

                // If every part is "none", the result is null rather than a joined string.
                if(allNone == false) {
                    s = modules[0];
                    for(int i2 = 1; i2 < modules.length; i2++) 
                        s = new StringBuffer().append(s).append("!.!").append(modules[i2]).toString();
                }
            }
        }
        return s;
    }

    /**
     * A bitmap font only ever raises lineHeight, to its height plus 4; a null renderer leaves it
     * unchanged.
     */
    public static void setTextRenderer(ImageFont textRenderer) {
        MainCanvas.textRenderer = textRenderer;
        int x;
        if(MainCanvas.textRenderer != null && (x = MainCanvas.textRenderer.getHeight() + 2 + 2) > lineHeight) lineHeight = x;
    }

    /**
     * Setting trackId to -1 and player to null keeps resumePlayer and updateTrack from restarting
     * anything.
     */
    public static void resetPlayer() {
        playStart = 0L;
        closePlayer(player);
        trackId = -1;
        player = null;
    }

    /**
     * Mode 0 sends a release for every held key, empties the held list and stops the restart
     * timer. Mode 2 restarts an endless track once its time in milliseconds has passed. Any other
     * mode does nothing.
     */
    public static void updateTrack(int mode) {
        int i;
        if(mode == 0) {
            for(i = 0; i <= pressedCount; i++) 
                midlet.handleKey(pressedKeys[i], 1);
            
            pressedCount = -1;
        }
        if(mode == 0) playStart = 0L;
        if(mode == 2 && playStart != 0L) {
            long timeElapsed = System.currentTimeMillis() - playStart;
            int delay;
            switch(trackId) {
                case 65545:
                    delay = 26161;
                    break;
                case 65546:
                    delay = 376;
                    break;
                case 65547:
                    delay = 40122;
                    break;
                case 65548:
                    delay = 47997;
                    break;
                case 65549:
                    delay = 45983;
                    break;
                // An unlisted track gets 0, so it is restarted on every mode-2 call while the
                // timer runs.
                default:
                    delay = 0;
                    break;
            }

            // restart the looping track once its length has elapsed
            if(timeElapsed > delay) {
                closePlayer(player);
                player = startPlayer(trackId);
                playStart = System.currentTimeMillis();
            }
        }
    }

    public static String getAppProperty(String key) { return midlet.getAppProperty(key); }

    /**
     * Uses the same offset arithmetic as getEntry, but passes the shared archive array, offset and
     * length to ByteBuffer.wrap instead of copying into a new array.
     */
    public static ByteBuffer readBufferEntry(int id) {
        ByteBuffer b = null;
        if(id != -1) {
            int pack = id >>> 16;
            int index = id & 0xFFFF;
            String filename = new StringBuffer().append("r").append(pack).toString();
            loadArchive(filename);
            int length = data.length;
            int count = readInt(4);
            int offset = readInt(8 + (index << 2));
            if(index == count - 1) length -= offset;
            else length = readInt(8 + (index << 2) + 4) - offset;
            b = ByteBuffer.wrap(data, offset, length);
        }
        return b;
    }

    /**
     * A reading buffer is saved directly when its view covers its whole array; otherwise its slice
     * is copied out. A writing buffer is saved from its stream's bytes. A null buffer makes
     * saveRecord just delete the store.
     */
    public static void saveBuffer(String filename, ByteBuffer buffer, int offset_) {
        byte[] tmp = null;
        if(buffer != null) {
            if(buffer.reading) {
                if(buffer.offset == 0 && buffer.length == buffer.data.length) tmp = buffer.data;
                else {
                    tmp = new byte[buffer.length];
                    System.arraycopy(buffer.data, buffer.offset, tmp, 0, buffer.length);
                }
            } else tmp = buffer.buffer.toByteArray();
        }
        saveRecord(filename, tmp, offset_);
    }

    /**
     * Only the slots are cleared; the items table keeps every label, image and value.
     */
    public static void clearItems() {
        leftId = -1;
        leftImage = null;
        leftLabel = null;
        rightId = -1;
        rightImage = null;
        rightLabel = null;
    }

    public static DataInputStream openStream(int id) {
        if(id != -1) return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
        else return null;
    }

    /**
     * Nothing happens while sound is off or for track -1. A loopCount of -1 starts the timer that
     * updateTrack uses to restart the track.
     */
    public static void playTrack(int trackId, int loopCount) {
        if(soundMode != 0 && trackId != -1) {
            closePlayer(null);
            resetPlayer();
            loopsLeft = loopCount;
            player = startPlayer(trackId);
            MainCanvas.trackId = trackId;
            if(loopCount == -1) playStart = System.currentTimeMillis();
        }
    }

    /**
     * Reads a big-endian int from the cached archive; for example, bytes 00 00 01 2C give 300.
     */
    private static int readInt(int i) {
        return ((data[i] & 0xFF) << 24) | ((data[i + 1] & 0xFF) << 16) |
               ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
    }

    /**
     * Digits, star and pound pass through unchanged. Other codes are mapped through their game
     * action to the matching keypad digit; for example, UP gives KEY_NUM2. Codes with no game
     * action, or -11111, give 0, and an exception from getGameAction also leaves 0.
     */
    public static int mapKey(int k) {
        if(k >= KEY_NUM0 && k <= KEY_NUM9 || k == KEY_STAR || k == KEY_POUND) return k;
        int n = 0;
        try {
            if(k == -11111) n = 0;
            else n = instance.getGameAction(k); 
        } catch(Exception ex) {}
        int result = 0;
        if(n != 0) {
            if(n == FIRE) result = KEY_NUM5;
            else if(n == UP) result = KEY_NUM2;
            else if(n == DOWN) result = KEY_NUM8;
            else if(n == LEFT) result = KEY_NUM4;
            else if(n == RIGHT) result = KEY_NUM6;
            else result = 0;
            return result;
        } else return 0;
    }

    /**
     * The stream is always opened with the first MIME type. Registering the canvas as listener
     * routes end-of-media and device events to playerUpdate.
     */
    private static Player createPlayer(int trackId) {
        try {
            Player t = Manager.createPlayer(new ByteArrayInputStream(loadResource(trackId)), mimeTypes[0]);
            t.addPlayerListener(instance);
            return t;
        }
        catch(Exception ex) { return null; }
    }

    /**
     * serviceRepaints blocks until paint has run, so repainting is true throughout that paint.
     * Repaints requested any other way draw nothing.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    public static void setReadOnly() { readOnly = true; }

    /**
     * Returns record 1, or null if the store is absent or unreadable. Closing is tried even when
     * opening failed, and the resulting exception is swallowed.
     */
    public static byte[] readRecord(String filename) {
        AppHost.skipFrame = true;
        RecordStore r = null;
        byte[] data = null;
        try {
            data = (r = RecordStore.openRecordStore(filename, false)).getRecord(1);
        } catch(Exception e) {}
        try { r.closeRecordStore(); } catch(Exception e) {}
        return data;
    }

    /**
     * The label is resolved now from the current level's archive. A null image leaves any image
     * stored earlier for this key in place.
     */
    public static void putItem(int key, int labelId, Image image, int value) {
        items.put(new Integer(0 | key), new Integer(labelId));
        items.put(new Integer(0x1000000 | key), readString(labelId));
        if(image != null) items.put(new Integer(0x2000000 | key), image);
        items.put(new Integer(0x3000000 | key), new Integer(value));
    }

    /**
     * Returns a copy of one entry. With three entries, entry 1 spans from the offset at byte 12 to
     * the offset at byte 16. The last entry runs to the end of the archive.
     */
    private static byte[] getEntry(int index) {
        // archive layout: size, entry count, then one start offset per entry
        int length = data.length;
        int count = readInt(4);
        int offset = readInt(8 + (index << 2));
        if(index == count - 1) length -= offset;
        else length = readInt(8 + (index << 2) + 4) - offset;
        byte[] entry = new byte[length];
        System.arraycopy(data, offset, entry, 0, length);
        return entry;
    }

    public final void paint(Graphics g) {
        if(repainting) {
            // Sprites drawn with drawAt use the renderer's Graphics, so it is this frame's.
            getRenderer().setGraphics(g);
            midlet.paint(g);
            final int w = instance.getWidth();
            final int h = instance.getHeight();
            g.setClip(0, 0, w, h);
            final int lower = h - 2;
            g.setFont(font);
                        
            if(leftId != -1) {
                // Anchor 20 is TOP|LEFT, so the image is drawn with its bottom edge on the line
                // two pixels above the screen bottom.
                if(leftImage != null) g.drawImage(leftImage, 2, lower - leftImage.getHeight(), 20);
                else if(textRenderer != null) textRenderer.drawString(g, leftLabel, 2, lower, Graphics.LEFT | Graphics.BOTTOM);
                else {
                    // outlined text: black border, white fill
                    int h_ = lower - 1;
                    g.setColor(0);
                    g.drawString(leftLabel, 2, h_, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(leftLabel, 3, h_ - 1, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(leftLabel, 4, h_, Graphics.LEFT | Graphics.BOTTOM);
                    g.drawString(leftLabel, 3, h_ + 1, Graphics.LEFT | Graphics.BOTTOM);
                    g.setColor(16777215); 
                    g.drawString(leftLabel, 3, h_, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            if(rightId != -1) {
                if(rightImage != null) g.drawImage(rightImage, w - 2 - rightImage.getWidth(), lower - rightImage.getHeight(), 20);
                else if(textRenderer != null) {
                    // The bitmap-font label is right-aligned by measuring its width and
                    // subtracting it, while still using a LEFT anchor.
                    textRenderer.drawString(g, rightLabel, instance.getWidth() - 2 - textRenderer.stringWidth(rightLabel), lower, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    // Draws the same outline as the left label, anchored at the right edge
                    // instead.
                    final int w2 = w - 2;
                    int h2 = lower - 1;
                    g.setColor(0);
                    g.drawString(rightLabel, w2 - 1, h2, Graphics.RIGHT | Graphics.BOTTOM);
                    g.drawString(rightLabel, w2, h2 - 1, Graphics.RIGHT | Graphics.BOTTOM);
                    g.drawString(rightLabel, w2 + 1, h2, Graphics.RIGHT | Graphics.BOTTOM);
                    g.drawString(rightLabel, w2, h2 + 1, Graphics.RIGHT | Graphics.BOTTOM);
                    g.setColor(16777215);
                    g.drawString(rightLabel, w2, h2, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
    }

    public static int getSoundMode() { return soundMode; }

    public static Image loadImage(int id) {
        Image img = null;
        if(id != -1) {
            byte[] b;		
            img = Image.createImage(b = loadResource(id), 0, b.length);
        }
        return img;
    }

    public static ByteBuffer readBuffer(String filename) {
        byte[] tmp;
        if((tmp = readRecord(filename)) != null) return ByteBuffer.wrap(tmp, 0, tmp.length);
        else return null;
    }

    public static void setLevelIndex(int i) { levelIndex = i; }

    /**
     * Starts the existing player again, or builds a new one for trackId if it was closed. It also
     * restarts the timer for endless tracks.
     */
    private static void resumePlayer() {
        if(soundMode != 0 && player != null) {
            try {
                if(player.getState() != Player.CLOSED) player.start();
                else player = startPlayer(trackId);
            }
            catch(Exception ex) {}
            if(loopsLeft == -1) playStart = System.currentTimeMillis();
        }
    }

    /**
     * Replaces only the first occurrence of find.
     */
    private static String replace(String s, String find, String replace) {
        int start;
        if((start = s.indexOf(find)) >= 0) return new StringBuffer().append(s.substring(0, start)).append(replace).append(s.substring(start + find.length())).toString();
        else return s;
    }

    /**
     * Stops, frees and closes the player; any failure partway is ignored.
     */
    private static void closePlayer(Player p) {
        if(p != null) try {
            p.stop();
            p.deallocate();
            p.close();
        }
        catch(Exception ex) {}
    }

    /**
     * The first showNotify after show() is consumed; later ones resume the host.
     */
    protected final void showNotify() {
        try {
            if(skipResume) skipResume = false;
            else midlet.startApp();
        }
        catch(Throwable t) {}
    }

    /**
     * Created on first use and shared afterwards.
     */
    public static TrialManager getOptions() {
        if(options == null) options = new TrialManager();
        return options;
    }

    /**
     * Created on first use; paint hands it each frame's Graphics.
     */
    public static Renderer getRenderer() {
        if(renderer == null) renderer = new Renderer();
        return renderer;
    }
}
