import javax.microedition.lcdui.Graphics;

// Level / item select menu
public final class GameMenu
{

    private ItemList panel; // item list of the current level

    private int ticks; // total elapsed time passed to update
    /**
     * Bits set by handleKey: 1 is '4', 2 is '6', 4 is '2', 8 is '8' and 16 is '5'.
     */
    private int buttons;
    /**
     * -1 means none. It is set to the raw key on event type 3.
     */
    private int pendingKey = -1;
    private int accumulated;
    private boolean started;

    private int level; // The current level (1..N)

    private int width = MainCanvas.getCanvasWidth();
    private int height = MainCanvas.getCanvasHeight();

    private int state = 0; // 1 = description of the selected item shown, 2 = browsing the item list

    private int offsetX = 0;
    private int offsetY = 2;

    private int leftX;
    private int centerY;
    private int rightX;

    private int selected; // index of the item whose description is shown

    private boolean keyHeld;

    private static int maxLevel; // The highest selectable level

    /**
     * Items per level. These must match the row lengths of levelNames and levelDescriptions.
     */
    private static int[] levelSizes = new int[]
    {
        3, 4, 5
    }; // number of items at each level

    private SpritePlayer level1Icon;

    private SpritePlayer level2Icon;

    private SpritePlayer level3Icon;

    private SpritePlayer leftArrow;

    private SpritePlayer rightArrow;

    private SpritePlayer itemIconOff; // icon for items whose flag is 0
    private SpritePlayer itemIconOn;  // icon for items whose flag is set
    private SpritePlayer tipIcon;     // icon drawn beside the description text

    private ImageFont font;

    private String[][] levelNames;

    private String[][] levelDescriptions;

    private String[] levelTitles;

    private static int[] levelUnlockCounts = new int[]
    {
        0, 0, 0
    }; // number of flagged items per level

    // Main update / input loop for the level/item selection menu
    public final int update(int elapsed)
    {
        // Advance level arrow animation if movement currently allowed
        if(level > 1)
            leftArrow.advance(elapsed);
        if(level < maxLevel)
            rightArrow.advance(elapsed);
        ticks += elapsed;
        if(started)
        {
            // While started, the soft-key items are rebuilt on every call, before the frame gate.
            MainCanvas.clearItems();
            if(state == 2)
            {
                MainCanvas.setItem(0, 1);
                MainCanvas.setItem(5, 3);
            } else
            MainCanvas.setItem(1, 1);
        }
        // Gate updates to ~60 fps: accumulate until the per-frame threshold is reached
        accumulated += elapsed;
        // Input is handled only once 16 ms have accumulated, so three calls of 10 ms act on the
        // third with 30. The step is capped at 333 so a long stall does not jump the list.
        if(accumulated < 16)
            return 0;
        else
        {
            if((elapsed = accumulated) > 333)
                elapsed = 333;
            accumulated = 0; // reset accumulator
            // Update the item list
            if(state == 2)
                panel.update(elapsed);
            // Soft-key 5 while browsing leaves the menu
            if(pendingKey == 5 && state == 2)
            {
                resetInput(); // reset all input state
                return 40;
            }
            // Select key or soft-key 0/1 while browsing shows the item description
            if(((buttons & 0x10) != 0 || pendingKey == 1 || pendingKey == 0) && state == 2)
            {
                resetInput(); // releases buttons/pendingKey
                selected = panel.focusIndex;
                state = 1;
                MainCanvas.clearItems();
            } else
            {
                // Select key or soft-key 0/1 while the description is shown returns to the list
                if(((buttons & 0x10) != 0 || pendingKey == 0 || pendingKey == 1) && state == 1)
                {
                    resetInput(); // reset input state
                    state = 2; // switch phase
                } else
                // '2' key: only clears input
                if((buttons & 4) != 0 && state == 2)
                {
                    resetInput(); // reset input state
                } else
                // '8' key: only clears input
                if((buttons & 8) != 0 && state == 2)
                {
                    resetInput(); // resets input state
                } else
                // '6' key: next level
                if((buttons & 2) != 0 && level < maxLevel && state == 2)
                {
                    level++;
                    // Clamp level to the highest level
                    if(level > maxLevel)
                        level = maxLevel;
                    buildItems();
                    // Cleared after the level change so the same bit does not step again on the
                    // next frame.
                    resetInput();
                } else
                // '4' key: previous level
                if((buttons & 1) != 0 && level > 1 && state == 2)
                {
                    level--;

                    if(level <= 0)
                        level = 1;
                    buildItems();
                    resetInput();
                }
            }
            return 0;
        }
    }

    // Populate the item list control based on the current level
    private void buildItems()
    {
        // level must be 1..3. It indexes levelSizes, levelTitles and levelNames at level - 1.
        panel.init(0, levelSizes[level - 1], 0);
        panel.setTitle(levelTitles[level - 1], null, 1);
        for(int i = 0; i < levelSizes[level - 1]; i++)
        {
            String name = levelNames[level - 1][i];
            // Any nonzero flag shows the on icon.
            if(Game.levelFlags[level - 1][i] == 0)
                panel.setItemSprite(i, 0, name, itemIconOff, 22);
            else
                panel.setItemSprite(i, 0, name, itemIconOn, 22);
        }
        panel.setAnchor(0, (MainCanvas.getCanvasHeight() >> 2) + 15, MainCanvas.getCanvasWidth(),
                MainCanvas.getCanvasHeight() - (MainCanvas.getCanvasHeight() >> 2) - 20);
    }

    // Gradient background, level arrows, level icon, item list and the description panel of the selected item
    public final void paint(Graphics g)
    {
        g.setColor(6209524);
        g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
        GraphicsUtil.drawGradient(g, 3026328, 173297, 0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(),
                0);
        if(level > 1 && state == 2)
            leftArrow.paint(g, leftX, centerY);
        if(level < maxLevel && state == 2)
            rightArrow.paint(g, rightX, centerY);
        // A level outside 1..3 draws neither icon nor list.
        switch(level)
        {
        case 1:
            // The icon frame is the number of flagged items in the level.
            level1Icon.rewind(levelUnlockCounts[level - 1]);
            level1Icon.paint(g, offsetX, offsetY);
            panel.paint(g);
            break;

        case 2:
            level2Icon.rewind(levelUnlockCounts[level - 1]);
            level2Icon.paint(g, offsetX, offsetY);
            panel.paint(g);
            break;

        case 3:
            level3Icon.rewind(levelUnlockCounts[level - 1]);
            level3Icon.paint(g, offsetX, offsetY);
            panel.paint(g);
            break;

        }
        if(state == 1) // draw the description panel of the selected item
        {
            int margin = font.charWidth('A');
            int tipY = height / 3;
            int lineOffset = 0;
            // The wrap width leaves room for the icon and three margins.
            String[] lines = ItemList.wrapText(levelDescriptions[level - 1][selected], font,
                    MainCanvas.getCanvasWidth() - tipIcon.getWidth() - margin * 3);
            g.setColor(3120127);
            // The box starts one line above tipY and is one line taller than the text, so the icon
            // centred in it sits beside the text.
            g.fillRect(0, tipY - font.getHeight(), width - 1, (lines.length + 1) * font.getHeight());
            g.setColor(16773120);
            g.drawRect(0, tipY - font.getHeight(), width - 1, (lines.length + 1) * font.getHeight());
            int tipCenterY = tipY - font.getHeight() + ((lines.length + 1) * font.getHeight() >> 1);
            tipIcon.paint(g, margin + (tipIcon.getWidth() >> 1), tipCenterY);
            for(int i = 0; i < lines.length; i++)
            {
                font.drawString(g, lines[i], margin + margin + tipIcon.getWidth(), tipY + lineOffset, 0);
                lineOffset += font.getHeight();
            }
        }
    }

    // Key input: forwards to the list while browsing, records soft-keys and keypad state bits
    public final void handleKey(int key, int eventType)
    {
        if(state == 2)
            panel.handleKey(key, eventType);
        if(eventType == 1)
            keyHeld = false;
        // A press is taken only once until event type 1 clears keyHeld, so repeated presses
        // without a release are ignored. Event type 3 records the raw key as a soft-key.
        if(eventType != 0 || keyHeld)
        {
            if(eventType == 3)
                pendingKey = key;
        } else
        {
            int code = MainCanvas.mapKey(key);
            keyHeld = true;
            switch(code)
            { // keypad digit to state bit
            case '2':
                key = 4;
                break;

            case '4': // previous level
                key = 1;
                break;

            case '5': // select
                key = 16;
                break;

            case '6': // next level
                key = 2;
                break;

            case '8':
                key = 8;
                break;

            default: // other keys unmapped
                key = 0;
                break;
            }
            if(eventType == 0 || eventType == 1)
                buttons |= key;
            else
                buttons &= ~key;
        }
    }

    // Clear accumulated button bits and any pending key press
    private void resetInput()
    {
        buttons = 0;
        pendingKey = -1;
    }

    public final void activate()
    {
        started = true;
    }

    public final void unload()
    {
        level1Icon = null;
        level2Icon = null;
        level3Icon = null;
        itemIconOff = null;
        itemIconOn = null;
        tipIcon = null;
        leftArrow = null;
        rightArrow = null;
    }

    // Loads sprites and texts, lays out the screen and builds the first level's item list
    public final void start(ImageFont font, ImageFont smallFont)
    {
        state = 2;
        maxLevel = 3;
        level = 1;
        this.font = font;
        panel = new ItemList();
        // Icons survive between starts and are reloaded only if unload cleared them. The arrows
        // are reloaded every time.
        if(level1Icon == null)
            level1Icon = new SpritePlayer(SpriteResources.loadSpriteChecked(65810, true));
        if(level2Icon == null)
            level2Icon = new SpritePlayer(SpriteResources.loadSpriteChecked(65807, true));
        if(level3Icon == null)
            level3Icon = new SpritePlayer(SpriteResources.loadSpriteChecked(65809, true));
        started = true;
        if(itemIconOff == null)
            itemIconOff = new SpritePlayer(SpriteResources.loadSpriteChecked(65765, true));
        if(itemIconOn == null)
            itemIconOn = new SpritePlayer(SpriteResources.loadSpriteChecked(65812, true));
        if(tipIcon == null)
            tipIcon = new SpritePlayer(SpriteResources.loadSpriteChecked(65819, true));
        leftArrow = new SpritePlayer(SpriteResources.loadSpriteChecked(65651, true));
        rightArrow = new SpritePlayer(SpriteResources.loadSpriteChecked(65658, true));
        // Centers the level 1 icon horizontally, and the other level icons use the same position.
        offsetX = (width - level1Icon.getWidth()) / 2;
        offsetY = smallFont.getHeight() + smallFont.getHeight() - 10;
        font.charWidth('A');
        leftX = width / 10;
        rightX = width - width / 10;
        // The arrows sit at the vertical middle of the level 1 icon.
        centerY = offsetY + level1Icon.getHeight() / 2;
        // Each name string id is followed by its description id (139/140, 141/142, ...). Row
        // lengths must equal levelSizes.
        levelNames = new String[][]
        {
            {
                MainCanvas.readString(139), MainCanvas.readString(141), MainCanvas.readString(143)
            },
            {
                MainCanvas.readString(145), MainCanvas.readString(147), MainCanvas.readString(149), MainCanvas.readString(151)
            },
            {
                MainCanvas.readString(153), MainCanvas.readString(155), MainCanvas.readString(157), MainCanvas.readString(159), MainCanvas.readString(161)
            }
        };
        levelDescriptions = new String[][]
        {
            {
                MainCanvas.readString(140), MainCanvas.readString(142), MainCanvas.readString(144)
            },
            {
                MainCanvas.readString(146), MainCanvas.readString(148), MainCanvas.readString(150), MainCanvas.readString(152)
            },
            {
                MainCanvas.readString(154), MainCanvas.readString(156), MainCanvas.readString(158), MainCanvas.formatString(MainCanvas.readString(160),
                        new String[]
                        {
                            Integer.toString(ScoreThresholds.thresholds[4])
                        }), MainCanvas.readString(162)
            }
        };
        levelTitles = new String[]
        {
            MainCanvas.readString(136), MainCanvas.readString(137), MainCanvas.readString(138)
        };
        levelUnlockCounts = new int[]
        {
            0, 0, 0
        };
        // Count flagged items per level
        for(int i = 0; i < 3; i++)
        {
            int count = 0;
            // Reads five entries per row whatever levelSizes says, so each Game.levelFlags row
            // needs at least five. Only entries equal to 1 are counted.
            for(int j = 0; j < 5; j++)
                if(Game.levelFlags[i][j] == 1)
                    count++;
            levelUnlockCounts[i] = count;
        }
        // Construct the menu item list
        buildItems();
    }

}
