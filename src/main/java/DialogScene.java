/*
 * Drives a screen graph loaded from one binary resource, where tiles (built ItemLists), groups and
 * branches share one index space and numbered actions map to target entries. An action only
 * records a target in cursor, and the next idle update calls prepareSelection. prepareSelection
 * resolves branches, builds a step list and calls advanceState. advanceState tears down the old
 * focus and then either finishes at once or parks in state 3. In state 3, update loads screens and
 * tile lists in 50 ms batches, then any pending sprite work, then pauses 150 ms before focusing
 * the target and returning to idle. While idle, view ticks and the focused list's results become
 * actions, with a history stack for going back.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entries are indexed as [0, tileCount) tiles, [groupStart, groupEnd) groups and the rest
 * branches; state 0 is idle and 3 is the multi-frame load, while steps 2, 4 and 5 run only inside
 * a single advanceState call.
 */
public final class DialogScene
{
    /**
     * Every screen operation goes through this object: loading, painting, labels, list setup and
     * command notification.
     */
    private Config view;
    /**
     * Whole resource kept after load; tile, group and branch records are read from it later at
     * offsets[index].
     */
    private byte[] data;
    /**
     * Maps an action number to a target entry index, or -1 when the action has no target and only
     * reaches view.onCommand.
     */
    private short[] actionTargets;
    /**
     * Byte offset of each entry's record in data, one per entry across all three ranges.
     */
    private short[] offsets;
    /**
     * Group code per entry, or -1 for none; also used as an index into loadedGroups. Tiles sharing
     * a code are loaded together.
     */
    private byte[] codes;
    /**
     * Entry currently shown, -1 until the first load finishes.
     */
    private int focusIndex = -1;
    /**
     * Pending target entry, first taken from the resource header, then set by applyAction; cleared
     * to -1 in the focus step. While it is not -1 and the scene is idle, the next update starts
     * loading.
     */
    private int cursor = -1;
    /**
     * List of the focused tile; null while a group or branch is focused and after teardown.
     */
    private ItemList currentItem;
    /**
     * Child action numbers of the focused group, used by action -2.
     */
    private int[] childIndices;
    /**
     * Two actions of the current branch: index 0 is taken when view.isOptionEnabled holds for it,
     * index 1 otherwise.
     */
    private int[] branch;
    /**
     * Built list per tile, null until phase 3 parses it or after releaseItem.
     */
    private ItemList[] items;
    /**
     * Flattened (key, action) pairs from each tile's soft keys, searched when the list reports
     * result type 0.
     */
    private short[][] navEntries;
    /**
     * Child action lists per group; NO_ENTRIES when the record length is zero.
     */
    private int[][] groups;
    /**
     * Two actions per branch, read with readOptionalByte so 255 becomes -1.
     */
    private int[][] branches;
    /**
     * Number of tiles; also where the group range starts.
     */
    private int tileCount;
    private int groupStart;
    private int groupCount;

    /// <summary>
    /// End index (exclusive) of group block. Groups are at absolute indices
    /// [groupStart .. groupEnd).
    /// </summary>
    private int groupEnd;

    /**
     * Size of the branch range that starts at groupEnd.
     */
    private int branchCount;

    /**
     * True after a forward action, so the next focused tile starts at item 0; back and history
     * pops clear it so the saved item focus is restored.
     */
    private boolean jumping;

    /// <summary>
    /// TRUE when leaving the focused entry pushes it onto the history.
    /// </summary>
    private boolean keepInHistory;

    // History stack for back navigation
    private short[] history;
    /**
     * Count of valid history entries: applyAction pushes and pops, and the focus step truncates.
     */
    private int historyLength;
    /**
     * Step count of the current load pass: prelude + postlude + queue length, or the pending
     * sprite count in batch mode. It is always above zero while state is 3.
     */
    private int stepLimit;
    /**
     * Next step of the current pass, counted from 0.
     */
    private int stepIndex;
    /**
     * Steps that call view.loadScreen for the target group; zero when the group code is unchanged
     * or matches by Config.matchesFlag.
     */
    private int preludeCount;
    /**
     * Steps that call view.loadScreenData, taken from view.screenCost(cursor).
     */
    private int postludeCount;
    /**
     * Share of the progress bar given to the sprite pass; the first pass gets 100 minus this.
     */
    private int stepWeight;

    /// <summary>
    /// TRUE while pending sprite cache work is processed.
    /// </summary>
    private boolean batchMode;

    // Preload queue (tile indices to preload)
    private short[] queue;

    // Focus states per tile
    private byte[] states;

    // Groups whose resources are loaded
    private boolean[] loadedGroups;

    // Short pause after loading completes
    private boolean pauseFlag;
    /**
     * Time the post-load pause began; read only while pauseFlag is set.
     */
    private long startTime;

    /// <summary>
    /// Image lookup cache: avoids loading the same sprite or image multiple times.
    /// </summary>
    private static Hashtable imageCache;
    /**
     * Only 0, 1 and 3 are ever stored, and 1 only briefly in activate before prepareSelection
     * moves on.
     */
    private int state;
    /**
     * Focus saved across branch resolution, which moves focusIndex temporarily.
     */
    private int savedFocus;
    /**
     * Set by activate; the next load rebuilds every needed tile and, once a focus exists, releases
     * all built lists and the image cache.
     */
    private boolean dirtyFlag;
    /**
     * Shared empty child list for groups whose record has no entries.
     */
    private static final int[] NO_ENTRIES = new int[0];

    /**
     * Any IOException from load is swallowed, so a failed resource leaves the later arrays unset.
     */
    public DialogScene(int tilesId, Config view)
    {
        try
        {
            load(tilesId, view);
        }
        catch (IOException e)
        {
            // Resource load failure
        }
    }

    /**
     * Called once per frame with the elapsed time; it either advances loading or, when idle,
     * drives the view and the focused list.
     */
    public final void update(int delta)
    {
        // While any state other than idle runs, input is not routed and AppHost.skipFrame stays set.
        if (state != 0)
        {
            AppHost.skipFrame = true;
            if (state == 3)
            {
                // Returns after each batch, so the pause logic below runs only once stepIndex has
                // reached stepLimit.
                if (stepIndex < stepLimit)
                {
                    // Process steps in batches of up to 50 ms.
                    long batchStart = System.currentTimeMillis();
                    while (true)
                    {
                        // Steps are numbered across phases, and subtracting each phase's count
                        // gives the phase-local ordinal. Example: preludeCount 2, postludeCount 1
                        // and a queue of 3 give stepLimit 6; stepIndex 4 gives 4-2=2, which is not
                        // below 1, then 2-1=1, so queue[1] is parsed.
                        int ordinal;

                        if (batchMode)
                        {
                            // Prefetch images
                            SpriteResources.loadNextFrame();
                        }
                        else if ((ordinal = stepIndex) < preludeCount)
                        {
                            // Phase 1: Setup
                            byte id = codes[cursor];
                            view.loadScreen(id, ordinal);
                        }
                        else if ((ordinal -= preludeCount) < postludeCount)
                        {
                            // Phase 2: Prelude
                            view.loadScreenData(cursor, ordinal);
                        }
                        else
                        {
                            // Phase 3: Load tile data
                            ordinal -= postludeCount;
                            // Each queue entry is a tile index whose record starts at
                            // offsets[idx].
                            short idx = queue[ordinal];
                            try
                            {
                                // Created here because loadImages reads the cache without a null
                                // check; the focus step drops it after every load.
                                if (imageCache == null) imageCache = new Hashtable();

                                // Parse tile data from buffer
                                short offset = offsets[idx];
                                // Record layout: entry count, align, num, style, title key with
                                // one image descriptor, flags, two soft-key (key, action) pairs,
                                // then listLen typed entries.
                                DataInputStream instream = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
                                int listLen = instream.read();
                                Vector entries = new Vector();

                                // One-slot holders for loadImages' outputs; each call clears both
                                // slots, so results are copied to locals before the next call.
                                Image[][] images = new Image[1][];
                                SpritePlayer[] sprites = new SpritePlayer[1];

                                int align = instream.read();
                                int num = instream.read();
                                ItemList list = new ItemList();
                                // applyItemState gets phase 0 before setup and phase 1 after all
                                // entries; the focus step uses 2 and 3.
                                view.applyItemState(idx, list, 0);
                                view.initItem(idx, list, align, listLen, num);
                                Config.setStyleOf(list, instream.read());

                                int key = instream.readInt();
                                // Passes -1 where entries pass their own position.
                                String titleText = view.getLabel(idx, key, -1);

                                // Each image descriptor is a 4-byte key and a 1-byte type, so a
                                // call consumes 5 bytes per descriptor.
                                loadImages(instream, 1, images, sprites);

                                Image img = null;
                                if (images[0] != null)
                                    img = images[0][0];
                                SpritePlayer sprite = sprites[0];

                                int flags = instream.read();

                                // Register title
                                if (titleText != null || sprite != null || img != null)
                                {
                                    if (sprite != null)
                                        view.setTitleFor(idx, list, titleText, sprite, flags);
                                    else
                                        Config.setTitleImage(idx, list, titleText, img, flags);
                                }

                                // Soft keys left/right
                                byte leftKey = instream.readByte();
                                int leftAction = instream.read();
                                // An action of 255 means no navigation entry for this soft key;
                                // otherwise the key byte and action form a (key, action)
                                // pair.
                                if (leftAction != 255)
                                {
                                    entries.addElement(new Integer(leftKey));
                                    entries.addElement(new Integer(leftAction));
                                }
                                // The soft key is applied whether or not an action exists; slot 0
                                // is left and slot 1 is right.
                                view.setSoftKey(list, leftKey, 0);

                                byte rightKey = instream.readByte();
                                int rightAction = instream.read();
                                if (rightAction != 255)
                                {
                                    entries.addElement(new Integer(rightKey));
                                    entries.addElement(new Integer(rightAction));
                                }
                                view.setSoftKey(list, rightKey, 1);

                                // Entries
                                for (int entry = 0; entry < listLen; entry++)
                                {
                                    int type;
                                    // The type byte decides how many bytes follow; types 2 and 3
                                    // are skipped by fixed lengths.
                                    switch (type = instream.read())
                                    {
                                        // Type 4 has one image and no group byte, and it is
                                        // registered as type 1 with group -1.
                                        case 4:
                                            {
                                                int key2 = instream.readInt();
                                                String text2 = view.getLabel(idx, key2, entry);
                                                loadImages(instream, 1, images, sprites);
                                                Image[] images2 = images[0];
                                                SpritePlayer sprites2 = sprites[0];
                                                view.setLevelItem(idx, list, entry, 1, text2, sprites2, images2, -1);
                                                break;
                                            }
                                        // Type 0 has three image descriptors and a trailing group
                                        // byte, where 255 means none.
                                        case 0:
                                            {
                                                int key2 = instream.readInt();
                                                String text2 = view.getLabel(idx, key2, entry);
                                                loadImages(instream, 3, images, sprites);
                                                Image[] images2 = images[0];
                                                SpritePlayer sprites2 = sprites[0];

                                                int groupId = readOptionalByte(instream);

                                                view.setLevelItem(idx, list, entry, type, text2, sprites2, images2, groupId);
                                                break;
                                            }
                                        case 2:
                                            {
                                                instream.skip(27L);
                                                break;
                                            }
                                        // Choice entry: four images for the entry itself, then
                                        // choiceCount label keys, one image descriptor per choice
                                        // and a group byte. With choiceCount 0, no keys are read
                                        // and loadImages leaves both slots null.
                                        case 1:
                                            {
                                                int key3 = instream.readInt();
                                                String text3 = view.getLabel(idx, key3, entry);
                                                loadImages(instream, 4, images, sprites);
                                                Image[] images3 = images[0];
                                                SpritePlayer sprites3 = sprites[0];

                                                int choiceCount = instream.read();
                                                String[] choiceLabels = new String[choiceCount];

                                                for (int c = 0; c < choiceCount; c++)
                                                {
                                                    int labelKey = instream.readInt();
                                                    choiceLabels[c] = view.getLabel(idx, labelKey, entry);
                                                }

                                                loadImages(instream, choiceCount, images, sprites);

                                                Image[] choiceImages = images[0];
                                                SpritePlayer choiceSprite = sprites[0];

                                                int groupId = readOptionalByte(instream);

                                                view.setChoiceLevel(idx, list, entry, text3, sprites3, images3, choiceLabels,
                                                    choiceSprite, choiceImages, groupId);
                                                break;
                                            }
                                        case 3:
                                            {
                                                instream.skip(26L);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }

                                // Phase 1 runs after the entries exist and before layout.
                                view.applyItemState(idx, list, 1);
                                view.layoutMenu(list);

                                // Reset cursor after load
                                list.moveFocusTo(0);
                                // Storing the list marks the tile as built; prepareSelection skips
                                // tiles with a non-null slot unless dirtyFlag is set.
                                items[idx] = list;

                                // Register extra navigation entries
                                if (entries.size() > 0)
                                {
                                    // Pairs are flattened into a short array, key then action; a
                                    // tile with no soft-key actions keeps whatever navEntries held
                                    // before.
                                    short[] ks = new short[entries.size()];
                                    for (int entry2 = 0; entry2 < entries.size(); entry2++)
                                        ks[entry2] = (short) ((Integer) entries.elementAt(entry2)).intValue();
                                    navEntries[idx] = ks;
                                }
                            }
                            catch (IOException e)
                            {
                                // Tile parsing error - skip tile
                            }
                        }
                        // The step counts even when parsing failed, so a bad record leaves
                        // items[idx] null and loading continues.
                        stepIndex++;
                        int elapsed = (int) (System.currentTimeMillis() - batchStart);
                        // At least one step runs per frame, however long it takes.
                        if (stepIndex >= stepLimit || elapsed >= 50)
                            break;
                    }
                    return;
                }

                // Process pending sprite cache work
                int cnt;
                // After the first pass, sprites queued during it are loaded in a second pass that
                // reuses stepIndex and stepLimit; batchMode keeps this pass from starting twice.
                if (!batchMode && (cnt = SpriteResources.getPendingCount()) > 0)
                {
                    stepIndex = 0;
                    stepLimit = cnt;
                    batchMode = true;
                    return;
                }

                // Nothing left to preload - wait for pause timer then finalize
                long curTime = System.currentTimeMillis();
                // The first frame with nothing left starts a 150 ms pause, during which
                // getProgress reports 100.
                if (!pauseFlag)
                {
                    pauseFlag = true;
                    startTime = curTime;
                }

                int dt = (int) (curTime - startTime);
                boolean finished;
                if (dt < 150)
                    finished = false;
                else
                {
                    pauseFlag = false;
                    finished = true;
                }

                // Runs the focus step and returns to idle.
                if (finished)
                    advanceState();
                return;
            }
        }
        else if (cursor != -1)
        {
            // A pending selection starts loading
            AppHost.skipFrame = true;
            // Loading starts on the frame after the action that set cursor, since applyAction only
            // records the target.
            prepareSelection();
            return;
        }

        // Pass the frame time to the view
        int action = view.tick(focusIndex, delta);
        applyAction(action);

        if (currentItem != null)
        {
            int[] result = currentItem.update(delta);
            // The list's focus is copied every frame so it can be restored when this tile is
            // entered again.
            states[focusIndex] = (byte) currentItem.focusIndex;

            if (result != null)
            {
                // Result type 1 carries an action to apply directly; type 0 carries a key to look
                // up in this tile's soft-key pairs.
                if (result[0] == 1)
                {
                    applyAction(result[1]);
                }
                else if (result[0] == 0)
                {
                    // Check navigation entries by entry key
                    boolean handled = false;
                    short[] ks = navEntries[focusIndex];
                    if (ks != null)
                    {
                        // Pairs are read two at a time, and every matching pair applies, not just
                        // the first.
                        for (int entry3 = 0; entry3 < ks.length; )
                        {
                            short k1 = ks[entry3++];
                            short k2 = ks[entry3++];
                            if (k1 == result[1])
                            {
                                applyAction(k2);
                                handled = true;
                            }
                        }
                    }
                    // An unmatched key whose MainCanvas.getValue is 2 is treated as back (action
                    // -3).
                    if (!handled && result[1] != -1 && MainCanvas.getValue(result[1]) == 2)
                        applyAction(-3);
                }
            }
        }
    }

    /**
     * Shows the loading screen with getProgress while loading; otherwise paints the focused entry
     * and, for tiles, its list on top.
     */
    public final void paint(Graphics g)
    {
        if (isActive())
        {
            view.paintLoading(g, getProgress());
        }
        else
        {
            // Draw current focused tile
            view.paintScreen(focusIndex, g);
            if (currentItem != null)
                view.paintWithMenu(focusIndex, g, currentItem);
        }
    }

    /**
     * Keys reach the focused list first and then the view, which also gets the focused index.
     */
    public final void handleKey(int key, int mode)
    {
        // Ignore keys during loading states
        boolean blocked = state != 0 && state != 5;
        if (blocked) return;

        if (currentItem != null)
            currentItem.handleKey(key, mode);

        if (view != null)
            view.onKey(focusIndex, key, mode);
    }

    /**
     * Marks everything for rebuild and reloads cursor, or the focused entry when no target is
     * pending. When the scene is idle, the reload starts on the next update instead.
     */
    public final void activate()
    {
        dirtyFlag = true;

        // Set cursor to focus if cursor is unset
        if (cursor == -1)
            cursor = focusIndex;

        if (state != 0)
        {
            // State 1 makes advanceState begin with teardown of the current focus.
            state = 1;
            prepareSelection();
        }
    }

    /**
     * True only during the multi-frame load, since states 2 and 4 are never stored.
     */
    private boolean isActive()
    {
        return state >= 2 && state <= 4;
    }

    /**
     * Does nothing while loading; otherwise clears the list's scroll lag and resets the view.
     */
    public final void deactivate()
    {
        if (isActive()) return;

        // Reset scroll on current item
        if (currentItem != null)
            currentItem.scrollLag = 0;

        view.resetState();
    }

    public final void reset()
    {
        view.requestExit();
    }

    /**
     * Header: action count, a skipped byte, that many action targets as shorts, the loadedGroups
     * size, the three range sizes, one code byte and one offset short per entry, then the initial
     * cursor.
     */
    private void load(int tilesId, Config view) throws IOException
    {
        this.view = view;
        data = MainCanvas.loadResource(tilesId);

        DataInputStream instream = new DataInputStream(new ByteArrayInputStream(data));

        int counter = instream.read();
        // Unused header byte
        instream.read();

        actionTargets = new short[counter];
        int i = 0;
        while (i < counter)
            actionTargets[i++] = instream.readShort();

        loadedGroups = new boolean[instream.read()];

        tileCount = instream.read();
        // Groups follow tiles directly, so group g sits at entry tileCount + g.
        groupStart = tileCount;

        groupCount = instream.read();
        groupEnd = groupStart + groupCount;

        int extraCount = instream.read();
        // Example: 5 tiles, 2 groups and 1 branch give 8 entries: tiles 0-4, groups 5-6 and branch
        // 7.
        int total = tileCount + groupCount + extraCount;

        codes = new byte[total];
        for (int j = 0; j < total; j++)
            codes[j] = instream.readByte();
        offsets = new short[total];
        for (int k = 0; k < total; k++)
            offsets[k] = instream.readShort();

        // Initial target; the first update sees it with state 0 and starts loading.
        cursor = instream.read();

        items = new ItemList[tileCount];
        navEntries = new short[tileCount][];
        groups = new int[groupCount][];
        branches = new int[extraCount][];
        states = new byte[tileCount];

        // Parse group data
        for (int idx = tileCount; idx < tileCount + groupCount; idx++)
        {
            // Group records are read here; tile records wait for phase 3.
            readGroup(idx);
        }

        // Parse branch data
        for (int idx2 = tileCount + groupCount; idx2 < total; idx2++)
        {
            // Position within the branch range, the same value selectBranch computes as index -
            // groupEnd.
            int indx = idx2 - tileCount - groupCount;
            short offset = offsets[idx2];
            DataInputStream ins2 = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
            int key1 = readOptionalByte(ins2);
            int key2 = readOptionalByte(ins2);
            branches[indx] = new int[] { key1, key2 };
        }

        branchCount = extraCount;

        // Sized to the total entry count.
        history = new short[tileCount + extraCount + groupCount];
        historyLength = 0;
        keepInHistory = false;
    }

    /// <summary>
    /// State machine in 6 steps (0-5).
    /// </summary>
    private void advanceState()
    {
        // Starts from the stored state and runs consecutive steps in one call: 1 tears down the
        // focus, 4 focuses the target and 5 ends in idle. It stops at step 3 only when there are
        // load steps; otherwise it runs straight on to idle.
        int step = state;

        do
        {
            switch (step)
            {
                case 1:
                    // Skipped on the first load, when nothing is focused yet.
                    if (focusIndex != -1)
                    {
                        // Check if view cleanup was requested
                        if (dirtyFlag)
                        {
                            // Releases every tile list, drops the image cache and clears
                            // currentItem.
                            dirtyFlag = false;

                            // Dispose all items
                            int j = tileCount;
                            while (--j >= 0)
                                releaseItem(j);

                            imageCache = null;
                            currentItem = null;
                        }

                        // Release groups no longer needed
                        byte srcGroup = codes[cursor];
                        // srcGroup holds the target's code; curCode holds the code being left.
                        byte curCode = -1;
                        if (focusIndex != -1)
                            curCode = codes[focusIndex];

                        // Leaving an ungrouped tile frees only its own list. Leaving a group for
                        // an unrelated one unloads every loaded group except the target's,
                        // together with their tile lists. The same or a matching code keeps
                        // everything.
                        if (curCode == -1)
                        {
                            if (isBasic(focusIndex))
                                releaseItem(focusIndex);
                        }
                        else if (curCode != srcGroup && !Config.matchesFlag(curCode, srcGroup))
                        {
                            int l = loadedGroups.length;
                            while (--l >= 0)
                            {
                                if (loadedGroups[l] && l != srcGroup)
                                {
                                    view.unloadScreen(l);

                                    // Dispose the items of that group
                                    int k = codes.length;
                                    while (--k >= 0)
                                    {
                                        if (codes[k] == l && isBasic(k))
                                            releaseItem(k);
                                    }
                                    loadedGroups[l] = false;
                                }
                            }
                        }

                        // Called for the entry being left in every case.
                        view.releaseScreen(focusIndex);

                        currentItem = null;
                        childIndices = null;
                        branch = null;

                        MainCanvas.clearItems();
                    }
                    break;

                case 4:
                    {
                        // Mark the target group as loaded
                        byte targetGroup = codes[cursor];
                        // Entries with code -1 belong to no group and mark nothing.
                        if (targetGroup != -1)
                            loadedGroups[targetGroup] = true;

                        // Cache entries are needed only while building lists, so they are dropped
                        // once loading ends.
                        imageCache = null;
                        view.setSoundOn(false);

                        // Focus the selected entry
                        int oldIdx = focusIndex;
                        focusIndex = cursor;
                        cursor = -1;

                        // Truncate history back to the focused entry
                        for (int l = historyLength; --l >= 0;)
                        {
                            // Searching from the top, the latest occurrence of the new focus is
                            // cut off with everything above it. Example: history [2,5,7] with
                            // focus 5 leaves length 1.
                            if (history[l] == focusIndex)
                            {
                                historyLength = l;
                                break;
                            }
                        }

                        int activeId = focusIndex;
                        // Tiles get their saved list, groups their child actions and branches
                        // their action pair; only tiles and groups can set keepInHistory.
                        if (isBasic(activeId))
                        {
                            currentItem = items[activeId];

                            // Forward jumps start at item 0; back navigation restores the index
                            // saved in states, read as unsigned.
                            if (jumping)
                                currentItem.moveFocusTo(0);
                            else
                                currentItem.moveFocusTo(states[focusIndex] & 0xff);

                            // Phases 2 and 3 wrap the list's reset.
                            view.applyItemState(activeId, currentItem, 2);
                            currentItem.reset();
                            view.applyItemState(activeId, currentItem, 3);

                            keepInHistory = Config.shouldDraw(activeId);
                        }
                        else if (activeId >= groupStart && activeId < groupStart + groupCount)
                        {
                            // Group entry
                            childIndices = groups[activeId - groupStart];
                            keepInHistory = Config.shouldDraw(activeId);
                        }
                        else
                        {
                            // Branch element
                            selectBranch(activeId);
                        }

                        // The action returned by the following tick is not applied.
                        view.onMenuChanged(oldIdx, focusIndex, currentItem);
                        view.tick(focusIndex, 0);
                    }
                    break;

                case 5:
                    state = 0;
                    return;

                default:
                    break;
            }

            // With step 3 and stepLimit 0, the loop continues to step 4 within the same call.
            step++;
        }
        while (!(step == 3 && stepLimit > 0));

        // Entering the load state turns sound back on and starts a fresh first pass.
        if (step == 3)
        {
            view.setSoundOn(true);
            stepIndex = 0;
            batchMode = false;
            MainCanvas.clearItems();
        }

        state = step;
    }

    private void prepareSelection()
    {
        // Save the focused tile for state restoration
        savedFocus = focusIndex;

        // Resolve branch entries until a non-branch target is reached
        int branchStart = groupStart + groupCount;
        // A branch target picks one of its two actions by view.isOptionEnabled, and applyAction
        // turns that action into a new cursor. This repeats until cursor leaves the branch range.
        // Meanwhile focusIndex is the branch, so applyAction saves no item state and pushes
        // nothing.
        while (cursor >= branchStart && cursor < branchStart + branchCount)
        {
            focusIndex = cursor;
            selectBranch(cursor);

            if (view.isOptionEnabled(cursor))
                applyAction(branch[0]);
            else
                applyAction(branch[1]);
        }

        // Restore focus
        focusIndex = savedFocus;

        // Build the preload queue
        preludeCount = 0;
        // bodyCode is the target's group code. currentCode is the focused entry's code, or -1 when
        // dirty or unfocused, so the whole group reloads.
        byte bodyCode = codes[cursor];

        byte currentCode = -1;
        if (!dirtyFlag && focusIndex != -1)
            currentCode = codes[focusIndex];

        // Same group or no group: only the target tile is queued, and only if its list is missing
        // or dirty.
        if (bodyCode == -1 || bodyCode == currentCode)
        {
            if (isBasic(cursor) && (items[cursor] == null || dirtyFlag))
            {
                queue = new short[] { (short) cursor };
            }
            else
                queue = new short[0];
        }
        else
        {
            // Switching groups queues prelude steps unless the codes match, plus every enabled
            // tile of the target group whose list is missing or dirty. Example: tiles 0, 2 and 3
            // share the code and 2 is built, so the queue is [0,3].
            if (!Config.matchesFlag(bodyCode, currentCode))
                preludeCount = Config.delayFor(bodyCode);

            Vector tagCollection = new Vector();
            int ordinal = 0;
            while (ordinal < codes.length)
            {
                if (codes[ordinal] == bodyCode && isBasic(ordinal) && (items[ordinal] == null || dirtyFlag) && Config.isMenuEnabled(ordinal))
                    tagCollection.addElement(new Short((short) ordinal));
                ordinal++;
            }

            int size = tagCollection.size();
            queue = new short[size];
            int i = 0;
            while (i < size)
            {
                queue[i] = ((Short) tagCollection.elementAt(i)).shortValue();
                i++;
            }
        }

        postludeCount = view.screenCost(cursor);

        // A total of zero lets advanceState finish in this call without entering state 3.
        stepLimit = preludeCount + postludeCount + queue.length;
        // The first pass fills 25% of the progress bar and any sprite pass fills the remaining
        // 75%.
        stepWeight = 75;

        advanceState();
    }

    private boolean isBasic(int index)
    {
        return index < tileCount;
    }

    /**
     * The index is relative to groupEnd; branches are never pushed onto history.
     */
    private void selectBranch(int index)
    {
        branch = branches[index - groupEnd];
        keepInHistory = false;
    }

    /// <summary>
    /// Reads count image descriptors; sheet types yield a SpritePlayer in sprites[0],
    /// otherwise an Image[] in results[0].
    /// </summary>
    private static void loadImages(DataInputStream instream, int count, Image[][] results, SpritePlayer[] sprites) throws IOException
    {
        // Both slots are cleared first, so a call with every key -1 or with count 0 yields null in
        // both.
        results[0] = null;
        sprites[0] = null;

        int[] keys = new int[count];
        byte[] types = new byte[count];

        boolean hasSheet = false;
        boolean hasEntries = false;

        for (int idx = 0; idx < count; idx++)
        {
            keys[idx] = instream.readInt();
            types[idx] = instream.readByte();

            // Types 2 and 3 are sprite sheets; one such descriptor turns the whole set into a
            // SpritePlayer.
            if (types[idx] == 2 || types[idx] == 3)
                hasSheet = true;

            if (keys[idx] != -1)
                hasEntries = true;
        }

        if (!hasEntries) return;

        if (hasSheet)
        {
            Sprite[] sels = new Sprite[count];
            int i = 0;
            while (i < count)
            {
                int key = keys[i];
                Integer iKey = new Integer(key);
                // Sprites and images share one cache keyed by the integer key.
                Sprite sd = (Sprite) imageCache.get(iKey);
                if (sd == null)
                {
                    sd = SpriteResources.loadSprite(key);
                    imageCache.put(iKey, sd);
                }
                sels[i] = sd;
                i++;
            }
            sprites[0] = new SpritePlayer(sels);
        }
        else
        {
            results[0] = new Image[count];
            int idx = 0;

            while (idx < count)
            {
                int key = keys[idx];
                Integer iKey = new Integer(key);
                Image result = (Image) imageCache.get(iKey);

                if (result == null)
                {
                    // Type 0 loads through MainCanvas and type 1 through SpriteResources; other
                    // types leave the slot null.
                    if (types[idx] == 0)
                        result = MainCanvas.loadImage(key);
                    else if (types[idx] == 1)
                        result = SpriteResources.getImage(key);

                    // Null results are not cached, so the same key is tried again on the next
                    // lookup.
                    if (result != null)
                    {
                        imageCache.put(iKey, result);
                    }
                }

                results[0][idx] = result;
                idx++;
            }
        }
    }

    /**
     * Reads a group record, a length byte followed by that many optional bytes, and stores the
     * child action list at index - groupStart.
     */
    private void readGroup(int index) throws IOException
    {
        int[] arr = NO_ENTRIES;
        // Equal to offsets[index], since groupStart equals tileCount.
        short offset = offsets[tileCount + (index - groupStart)];

        DataInputStream instream = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        int len = instream.read();

        if (len > 0)
        {
            arr = new int[len];
            int idx = 0;
            while (idx < len)
            {
                arr[idx] = readOptionalByte(instream);
                idx++;
            }
        }

        groups[index - groupStart] = arr;
    }

    /**
     * 255 and end of stream both yield -1, because read() returns -1 at the end.
     */
    private static int readOptionalByte(DataInputStream instream) throws IOException
    {
        int nav = instream.read();
        int r;
        if (nav == 255)
            r = -1;
        else
            r = nav;
        return r;
    }

    /**
     * Action codes: -1 means none, -2 the first child of the focused group, -3 back, and
     * non-negative values index actionTargets. Other negative values do nothing.
     */
    private void applyAction(int action)
    {
        // The top of history is read before any change, so the pop and the target comparison use
        // the same value.
        short peek = -1;
        if (historyLength > 0)
            peek = history[historyLength - 1];

        if (action == -1) return;

        if (action == -2)
        {
            // Group: select its first element
            if (childIndices != null && childIndices.length > 0)
                applyAction(childIndices[0]);
            return;
        }

        if (action == -3)
        {
            // Back
            jumping = false;
            // Back with an empty history stays where it is.
            if (historyLength == 0) return;
            // The popped entry becomes the pending target, and the next idle update loads it.
            cursor = peek;
            historyLength--;
            return;
        }

        if (action >= 0)
        {
            short next = actionTargets[action];

            // A target of -1 still reaches view.onCommand but moves nothing.
            if (next != -1)
            {
                jumping = true;
                cursor = next;

                // Remember the focus of the current item
                if (isBasic(focusIndex))
                    states[focusIndex] = (byte) currentItem.focusIndex;

                // Returning to the previous entry pops the history
                if (peek == next)
                {
                    // Going to the entry on top of the stack counts as going back: it pops instead
                    // of pushing and restores the saved list focus.
                    jumping = false;
                    historyLength--;
                }
                else if (keepInHistory)
                {
                    // Only entries that set keepInHistory are pushed; branches never are.
                    history[historyLength++] = (short) focusIndex;
                }
            }

            // Notified for every non-negative action, including ones without a target.
            view.onCommand(action);
        }
    }

    /// <summary>
    /// Disposes the cached item at the index.
    /// </summary>
    private void releaseItem(int index)
    {
        if (items[index] != null)
        {
            items[index].dispose();
            items[index] = null;
        }
    }

    /**
     * Returns -1 outside state 3 and 100 during the final pause; otherwise it reports progress
     * from the current pass. stepLimit is above zero in state 3, so the division is defined.
     * Example: first pass at step 3 of 6 gives 3*25/6 = 12, and the sprite pass at 4 of 10 gives
     * 25 + 4*75/10 = 55.
     */
    public final int getProgress()
    {
        int result = -1;
        if (state == 3)
        {
            if (pauseFlag)
            {
                return 100;
            }
            int rangeBase = 100 - stepWeight;
            if (batchMode)
                result = rangeBase + (stepIndex * stepWeight) / stepLimit;
            else
                result = (stepIndex * rangeBase) / stepLimit;
        }
        return result;
    }
}
