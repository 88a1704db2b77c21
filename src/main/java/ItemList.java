import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu list of every menu screen, message box and text page: an optional title, then rows of
 * buttons, choices and texts. Up/down move the focus bar and scroll the rows when they overflow,
 * and update hands back what the keys did.
 */
public final class ItemList
{

    public static SpritePlayer upArrow;   // drawn above the rows while they are scrolled down
    public static SpritePlayer downArrow; // drawn below the rows while more rows follow
    public static int paddingTop;    // room kept above the rows for upArrow
    public static int paddingBottom; // room kept below the rows for downArrow
    /**
     * Title bar sprites of the screens that imitate the list look without a list: screens 40 and
     * 41 draw titleBar, the level-select board draws boardTitleBar. setFonts loads them.
     */
    public static SpritePlayer titleBar;
    public static SpritePlayer boardTitleBar;

    private static ImageFont defaultTitleFont;
    private static ImageFont defaultItemFont;
    private static ImageFont defaultFocusFont;

    public int focusIndex;
    /**
     * Pixels the drawn rows still lag behind the scroll position after a key scrolled them.
     * update eases it to 0, and 0 draws the rows where they belong.
     */
    public int scrollLag;
    public int[] softKeyCodes;    // soft-key item ids: slot 0 left, slot 1 right, -1 none
    public int[] selectedIndices; // current choice of each choice item
    public int[] itemModes;       // 1 = locked: drawn with its locked picture, does nothing
    public ImageFont[] itemFonts; // per-item font used during the on phases of blinkPatterns
    public int[][] blinkPatterns; // per-item durations in ms, alternating on and off
    public int itemCount;
    public int style; // from setStyle; 4 and 5 are popup boxes

    private int mode;  // 0 rows start at the left, 1 rows are centred
    private int flags; // bit 0 centres the rows vertically when they fit

    private int[] types; // -1 empty slot, 0 button, 1 text, 2 choice
    private String[] texts;
    private int[] actions;
    private Image[][] images;       // per state: normal, focused, locked
    private SpritePlayer[] sprites; // one sequence per state
    private String[][] choices;
    private Image[][] choiceImages;       // one per choice
    private SpritePlayer[] choiceSprites; // one sequence per choice
    private String[][] lines; // wrapped text of each item
    private int[] itemY;      // top of each item within the rows
    private int[] itemH;

    private String titleText;
    private Image titleImage;
    private SpritePlayer titleSprite;
    private int titleFlags; // bit 0 centres the title
    private String[] titleLines;

    private ImageFont titleFont;
    private ImageFont itemFont;
    private ImageFont focusFont;

    private Layout insets = new Layout();
    private int x;
    private int y;
    private int width;
    private int height;
    private int rowsTop;    // top of the rows below the title, from the top of the box
    private int rowsHeight; // visible height of the rows
    private int rowsOffset; // shift that centres rows shorter than rowsHeight
    private int contentHeight;
    private int scrollY;
    private int blinkTime;
    private int[] pending; // result of the last key, handed out by update

    /**
     * Sets the fonts of every list built afterwards: titles, items and the focused item. The
     * title bar sprites are loaded on the first call.
     */
    public static void setFonts(ImageFont title, ImageFont item, ImageFont focus)
    {
        defaultTitleFont = title;
        defaultItemFont = item;
        defaultFocusFont = focus;
        if(titleBar == null)
        {
            titleBar = new SpritePlayer(65553);
            boardTitleBar = new SpritePlayer(65554);
        }
    }

    /**
     * Splits text into lines no wider than width. Lines also break at '\n' and at the two
     * characters backslash and 'n'. A word wider than the line is cut.
     */
    public static String[] wrapText(String text, ImageFont font, int width)
    {
        Vector result = new Vector();
        int length = text.length();
        int start = 0;
        int space = -1; // last space of the current line
        for(int i = 0; i <= length; i++)
        {
            char c = i < length ? text.charAt(i) : '\n';
            if(c == '\n' || c == '\\' && i + 1 < length && text.charAt(i + 1) == 'n')
            {
                result.addElement(text.substring(start, i));
                if(c == '\\')
                    i++;
                start = i + 1;
                space = -1;
            } else
            if(c == ' ')
                space = i;
            else
            {
                while(i > start && font.stringWidth(text.substring(start, i + 1)) > width)
                {
                    if(space > start)
                    {
                        // Spaces before the break are dropped with it
                        int end = space;
                        while(end > start && text.charAt(end - 1) == ' ')
                            end--;
                        result.addElement(text.substring(start, end));
                        start = space + 1;
                    } else
                    {
                        result.addElement(text.substring(start, i));
                        start = i;
                    }
                    space = -1;
                }
            }
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    /**
     * Empties the list and sizes it for count items. mode 1 centres the rows, mode 0 starts them
     * at the left; bit 0 of flags centres the rows vertically when they fit.
     */
    public final void init(int mode, int count, int flags)
    {
        this.mode = mode;
        this.flags = flags;
        itemCount = count;
        types = new int[count];
        for(int i = 0; i < count; i++)
            types[i] = -1;
        texts = new String[count];
        actions = new int[count];
        images = new Image[count][];
        sprites = new SpritePlayer[count];
        choices = new String[count][];
        choiceImages = new Image[count][];
        choiceSprites = new SpritePlayer[count];
        lines = new String[count][];
        itemY = new int[count];
        itemH = new int[count];
        selectedIndices = new int[count];
        itemModes = new int[count];
        itemFonts = null;
        blinkPatterns = null;
        softKeyCodes = new int[]
        {
            -1, -1
        };
        titleText = null;
        titleImage = null;
        titleSprite = null;
        titleLines = null;
        titleFont = defaultTitleFont;
        itemFont = defaultItemFont;
        focusFont = defaultFocusFont;
        focusIndex = 0;
        scrollY = 0;
        scrollLag = 0;
        pending = null;
        setStyle(0);
    }

    /**
     * type 0 is a button that reports action, type 1 a text or picture. images holds the
     * pictures of the normal, focused and locked states.
     */
    public final void setItem(int index, int type, String text, Image[] images, int action)
    {
        setEntry(index, text == null && images == null ? -1 : type, text, action);
        this.images[index] = images;
    }

    public final void setItemSprite(int index, int type, String text, SpritePlayer sprite, int action)
    {
        setEntry(index, text == null && sprite == null ? -1 : type, text, action);
        sprites[index] = sprite;
    }

    /**
     * Item that cycles through choices on left, right and fire, and reports action after each
     * change. The current choice is selectedIndices[index].
     */
    public final void setChoiceItem(int index, String text, Image[] images, String[] choices, Image[] choiceImages, int action)
    {
        setEntry(index, 2, text, action);
        this.images[index] = images;
        this.choices[index] = choices;
        this.choiceImages[index] = choiceImages;
    }

    public final void setChoiceSprite(int index, String text, SpritePlayer sprite, String[] choices, SpritePlayer choiceSprite, int action)
    {
        setEntry(index, 2, text, action);
        sprites[index] = sprite;
        this.choices[index] = choices;
        choiceSprites[index] = choiceSprite;
    }

    private void setEntry(int index, int type, String text, int action)
    {
        types[index] = type;
        texts[index] = text;
        actions[index] = action;
        images[index] = null;
        sprites[index] = null;
        choices[index] = null;
        choiceImages[index] = null;
        choiceSprites[index] = null;
    }

    // Bit 0 of flags centres the title
    public final void setTitle(String text, Image image, int flags)
    {
        titleText = text;
        titleImage = image;
        titleSprite = null;
        titleFlags = flags;
    }

    public final void setTitleSprite(String text, SpritePlayer sprite, int flags)
    {
        titleText = text;
        titleImage = null;
        titleSprite = sprite;
        titleFlags = flags;
    }

    /**
     * Styles 4 and 5 draw the list as a popup box; any other style draws it straight on the screen
     * and keeps the bottom line free for the soft-key labels.
     */
    public final void setStyle(int style)
    {
        this.style = style;
        boolean popup = style == 4 || style == 5;
        insets.left = popup ? 6 : 4;
        insets.right = insets.left;
        insets.top = popup ? 6 : 2;
        insets.bottom = popup ? 6 : MainCanvas.getLineHeight();
        insets.padX = 2;
        insets.padY = 1;
        insets.spacing = 2;
    }

    // A null font keeps the default
    public final void applyFonts(ImageFont title, ImageFont item, ImageFont focus)
    {
        if(title != null)
            titleFont = title;
        if(item != null)
            itemFont = item;
        if(focus != null)
            focusFont = focus;
    }

    // Places the list at (x, y) for paint and lays it out for w by h
    public final void setAnchor(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        layout(w, h, false);
    }

    /**
     * Wraps the texts to w and works out the rows for a box of w by h. keepScroll keeps the
     * scroll position; otherwise the rows start at the top. Either way the focused item is
     * scrolled into view.
     */
    public final void layout(int w, int h, boolean keepScroll)
    {
        width = w;
        height = h;
        int innerW = w - insets.left - insets.right;
        int top = insets.top;
        if(titleImage != null)
            top += titleImage.getHeight();
        if(titleSprite != null)
            top += titleSprite.getHeight();
        titleLines = titleText == null ? null : wrapText(titleText, titleFont, innerW);
        if(titleLines != null)
            top += titleLines.length * titleFont.getHeight();
        if(top > insets.top)
            top += insets.spacing;
        rowsTop = top + paddingTop;
        rowsHeight = Math.max(0, h - rowsTop - paddingBottom - insets.bottom);
        int lineH = lineHeight();
        int rowY = 0;
        for(int i = 0; i < itemCount; i++)
        {
            if(types[i] < 0)
                continue;
            int pictureW = pictureSize(i, false);
            String text = textOf(i);
            lines[i] = null;
            int textH = 0;
            if(text != null)
            {
                // Buttons and choices are wrapped with the focus font they get when focused
                lines[i] = wrapText(text, types[i] == 1 ? itemFont : focusFont,
                        innerW - 2 * insets.padX - (pictureW > 0 ? pictureW + insets.padX : 0));
                textH = lines[i].length * lineH;
            }
            itemY[i] = rowY;
            itemH[i] = Math.max(pictureSize(i, true), textH) + 2 * insets.padY;
            rowY += itemH[i] + insets.spacing;
        }
        contentHeight = rowY > 0 ? rowY - insets.spacing : 0;
        rowsOffset = 0;
        if((flags & 1) != 0 && contentHeight < rowsHeight)
            rowsOffset = rowsHeight - contentHeight >> 1;
        if(!keepScroll)
            scrollY = 0;
        scrollY = Math.min(scrollY, maxScroll());
        scrollLag = 0;
        if(isFocusable(focusIndex))
            showItem(focusIndex);
    }

    // Widest title or item plus the insets, at most maxWidth
    public final int getPreferredWidth(int maxWidth)
    {
        int w = 0;
        if(titleImage != null)
            w = titleImage.getWidth();
        if(titleSprite != null)
            w = Math.max(w, titleSprite.getWidth());
        if(titleText != null)
            w = Math.max(w, textWidth(titleText, titleFont));
        for(int i = 0; i < itemCount; i++)
        {
            if(types[i] < 0)
                continue;
            int itemW = pictureSize(i, false);
            String text = textOf(i);
            if(text != null)
                itemW += (itemW > 0 ? insets.padX : 0) + textWidth(text, types[i] == 1 ? itemFont : focusFont);
            w = Math.max(w, itemW + 2 * insets.padX);
        }
        return Math.min(w + insets.left + insets.right, maxWidth);
    }

    // Height of the title and all rows when laid out at width, at most maxHeight
    public final int getPreferredHeight(int width, int maxHeight)
    {
        layout(width, maxHeight, true);
        return Math.min(rowsTop + contentHeight + paddingBottom + insets.bottom, maxHeight);
    }

    /**
     * Focuses the item at index, taken modulo itemCount. An index without a button or choice
     * moves on to the next item that has one.
     */
    public final void moveFocusTo(int index)
    {
        if(itemCount == 0)
            return;
        index %= itemCount;
        if(index < 0)
            index += itemCount;
        focusIndex = index;
        for(int k = 0; k < itemCount; k++)
        {
            if(isFocusable((index + k) % itemCount))
            {
                focusIndex = (index + k) % itemCount;
                break;
            }
        }
        scrollLag = 0;
        if(isFocusable(focusIndex))
            showItem(focusIndex);
    }

    /**
     * Called when the list comes on screen: drops pending input, restarts the blinking and shows
     * the soft keys. Choices may have been changed from outside, so the texts are wrapped again.
     */
    public final void reset()
    {
        pending = null;
        blinkTime = 0;
        layout(width, height, true);
        MainCanvas.clearItems();
        for(int i = 0; i < softKeyCodes.length; i++)
            if(softKeyCodes[i] != -1)
                MainCanvas.setItem(softKeyCodes[i], 0);
    }

    public final void dispose()
    {
        if(titleSprite != null)
            titleSprite.dispose();
        titleSprite = null;
        titleImage = null;
        for(int i = 0; i < itemCount; i++)
        {
            if(sprites[i] != null)
                sprites[i].dispose();
            if(choiceSprites[i] != null)
                choiceSprites[i].dispose();
            sprites[i] = null;
            choiceSprites[i] = null;
            images[i] = null;
            choiceImages[i] = null;
        }
    }

    /**
     * Advances the animations by elapsed ms and returns what the keys did since the last call:
     * null for nothing, {1, action} for an activated item, {0, code} for soft key code.
     */
    public final int[] update(int elapsed)
    {
        if(titleSprite != null)
            titleSprite.advance(elapsed);
        // A sprite shared by several items is advanced once
        for(int k = 0; k < itemCount * 2; k++)
        {
            SpritePlayer sprite = spriteAt(k);
            boolean seen = sprite == null || sprite == titleSprite;
            for(int j = 0; j < k && !seen; j++)
                seen = spriteAt(j) == sprite;
            if(!seen)
                sprite.advance(elapsed);
        }
        upArrow.advance(elapsed);
        downArrow.advance(elapsed);
        blinkTime += elapsed;
        if(scrollLag != 0)
        {
            // Fast while far away, at least a pixel per 4 ms near the end
            int move = (Math.abs(scrollLag) * elapsed >> 7) + (elapsed >> 2) + 1;
            scrollLag = scrollLag > 0 ? Math.max(0, scrollLag - move) : Math.min(0, scrollLag + move);
        }
        int[] result = pending;
        pending = null;
        return result;
    }

    /**
     * eventType 0 is a press, 3 a soft key whose item id is keyCode; releases and repeats are
     * ignored.
     * Up/down move the focus at once, left/right change a choice, fire activates the focused item
     * or, with none, stands for the left soft key. A soft key of value 0 activates the focused
     * item; other soft keys are reported by update.
     */
    public final void handleKey(int keyCode, int eventType)
    {
        if(eventType == 3)
        {
            if(MainCanvas.getValue(keyCode) == 0 && isFocusable(focusIndex))
                select(0);
            else
                pending = new int[]
                {
                    0, keyCode
                };
            return;
        }
        if(eventType != 0)
            return;
        switch(MainCanvas.mapKey(keyCode))
        {
        case 50:
            step(-1);
            break;

        case 56:
            step(1);
            break;

        case 52:
            select(-1);
            break;

        case 54:
            select(1);
            break;

        case 53:
            if(isFocusable(focusIndex))
                select(0);
            else if(softKeyCodes[0] != -1)
                pending = new int[]
                {
                    0, softKeyCodes[0]
                };
            break;

        }
    }

    // dir 0 is fire; -1 and 1 step a choice and do nothing on a button
    private void select(int dir)
    {
        int i = focusIndex;
        if(!isFocusable(i) || itemModes[i] == 1)
            return;
        if(types[i] == 2)
        {
            int count = choices[i] == null ? 0 : choices[i].length;
            if(count > 0)
                selectedIndices[i] = (selectedIndices[i] + (dir == 0 ? 1 : dir) + count) % count;
            layout(width, height, true);
        } else
        if(dir != 0)
            return;
        pending = new int[]
        {
            1, actions[i]
        };
    }

    /**
     * Moves the focus to the next button or choice in direction dir. Past the last one the rows
     * scroll on while hidden rows remain, then the focus wraps around.
     */
    private void step(int dir)
    {
        int oldScroll = scrollY;
        int next = -1;
        for(int i = focusIndex + dir; i >= 0 && i < itemCount && next == -1; i += dir)
            if(isFocusable(i))
                next = i;
        if(next == -1)
        {
            if(dir < 0 ? scrollY > 0 : scrollY < maxScroll())
                scrollY = Math.max(0, Math.min(scrollY + dir * itemFont.getHeight(), maxScroll()));
            else
                for(int i = dir < 0 ? itemCount - 1 : 0; i >= 0 && i < itemCount && next == -1; i += dir)
                    if(isFocusable(i))
                        next = i;
        }
        if(next != -1)
        {
            focusIndex = next;
            showItem(next);
        }
        scrollLag += scrollY - oldScroll;
    }

    public final void paint(Graphics g)
    {
        paintAt(g, x, y);
    }

    // Draws the list with the top-left corner of its box at (x, y)
    public final void paintAt(Graphics g, int x, int y)
    {
        if(style == 4 || style == 5)
        {
            g.setColor(14542578); // pale blue box
            g.fillRect(x, y, width, height);
            g.setColor(2109536); // dark blue frame, two pixels
            g.drawRect(x, y, width - 1, height - 1);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        int left = x + insets.left;
        int innerW = width - insets.left - insets.right;
        int top = y + insets.top;
        boolean centred = (titleFlags & 1) != 0;
        if(titleImage != null)
        {
            g.drawImage(titleImage, centred ? left + (innerW - titleImage.getWidth() >> 1) : left, top,
                    Graphics.TOP | Graphics.LEFT);
            top += titleImage.getHeight();
        }
        if(titleSprite != null)
        {
            // Sprites are drawn around their centre
            titleSprite.paint(g, centred ? left + (innerW >> 1) : left + (titleSprite.getWidth() >> 1),
                    top + (titleSprite.getHeight() >> 1));
            top += titleSprite.getHeight();
        }
        if(titleLines != null)
        {
            for(int i = 0; i < titleLines.length; i++)
            {
                if(centred)
                    titleFont.drawString(g, titleLines[i], left + (innerW >> 1), top, Graphics.TOP | Graphics.HCENTER);
                else
                    titleFont.drawString(g, titleLines[i], left, top, Graphics.TOP | Graphics.LEFT);
                top += titleFont.getHeight();
            }
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int rowsY = y + rowsTop;
        g.clipRect(x, rowsY, width, rowsHeight);
        int base = rowsY + rowsOffset - scrollY + scrollLag;
        for(int i = 0; i < itemCount; i++)
        {
            int itemTop = base + itemY[i];
            if(types[i] >= 0 && itemTop < rowsY + rowsHeight && itemTop + itemH[i] > rowsY)
                paintItem(g, i, left, itemTop, innerW);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if(scrollY > 0)
            upArrow.paint(g, x + (width >> 1), rowsY - (paddingTop >> 1));
        if(scrollY < maxScroll())
            downArrow.paint(g, x + (width >> 1), rowsY + rowsHeight + (paddingBottom >> 1));
    }

    // One row: the focus bar, the picture at the left and the text lines beside it
    private void paintItem(Graphics g, int i, int left, int top, int innerW)
    {
        boolean focused = i == focusIndex && isFocusable(i);
        if(focused)
        {
            g.setColor(itemModes[i] == 1 ? 8421504 : 3698880); // grey when locked, else blue
            g.fillRect(left, top, innerW, itemH[i]);
        }
        int textX = left + insets.padX;
        int textW = innerW - 2 * insets.padX;
        SpritePlayer sprite = spriteOf(i);
        if(sprite != null && sprite.getSequenceCount() > 1)
        {
            int sequence = Math.min(types[i] == 2 && choiceSprites[i] != null ? selectedIndices[i] : stateOf(i),
                    sprite.getSequenceCount() - 1);
            if(sprite.getSequenceIndex() != sequence)
                sprite.setSequence(sequence, -2, true);
        }
        int pictureW = pictureSize(i, false);
        if(pictureW > 0)
        {
            // A picture without text is centred in mode 1
            int pictureX = lines[i] == null && mode == 1 ? left + (innerW - pictureW >> 1) : textX;
            Image image = imageOf(i);
            if(image != null)
                g.drawImage(image, pictureX, top + (itemH[i] - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            else
                sprite.paint(g, pictureX + (pictureW >> 1), top + (itemH[i] >> 1));
            textX += pictureW + insets.padX;
            textW -= pictureW + insets.padX;
        }
        if(lines[i] != null)
        {
            ImageFont font = focusFont;
            if(itemFonts != null && itemFonts[i] != null && blinkOn(i))
                font = itemFonts[i];
            else if(!focused)
                font = itemFont;
            int lineH = lineHeight();
            int lineY = top + (itemH[i] - lines[i].length * lineH >> 1);
            for(int k = 0; k < lines[i].length; k++)
            {
                if(mode == 1)
                    font.drawString(g, lines[i][k], textX + (textW >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
                else
                    font.drawString(g, lines[i][k], textX, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += lineH;
            }
        }
    }

    // True while blinkTime is in an on phase of the item's pattern, or when it has none
    private boolean blinkOn(int i)
    {
        if(blinkPatterns == null || blinkPatterns[i] == null)
            return true;
        int[] pattern = blinkPatterns[i];
        int total = 0;
        for(int k = 0; k < pattern.length; k++)
            total += pattern[k];
        int time = blinkTime % total;
        int phase = 0;
        while(time >= pattern[phase])
            time -= pattern[phase++];
        return (phase & 1) == 0;
    }

    private boolean isFocusable(int i)
    {
        return i >= 0 && i < itemCount && (types[i] == 0 || types[i] == 2);
    }

    // Picture state: 0 normal, 1 focused, 2 locked
    private int stateOf(int i)
    {
        if(itemModes[i] == 1)
            return 2;
        return i == focusIndex ? 1 : 0;
    }

    // Text of an item; a choice shows its current choice after it
    private String textOf(int i)
    {
        String[] c = choices[i];
        if(types[i] != 2 || c == null || c.length == 0 || c[selectedIndices[i]] == null)
            return texts[i];
        return texts[i] == null ? c[selectedIndices[i]] : texts[i] + " " + c[selectedIndices[i]];
    }

    // Picture of an item in its current state or choice, or null
    private Image imageOf(int i)
    {
        Image[] set = images[i];
        int index = stateOf(i);
        if(types[i] == 2 && choiceImages[i] != null)
        {
            set = choiceImages[i];
            index = selectedIndices[i];
        }
        if(set == null || set.length == 0)
            return null;
        Image image = set[Math.min(index, set.length - 1)];
        return image != null ? image : set[0];
    }

    private SpritePlayer spriteOf(int i)
    {
        return types[i] == 2 && choiceSprites[i] != null ? choiceSprites[i] : sprites[i];
    }

    // Item sprites for k below itemCount, then choice sprites
    private SpritePlayer spriteAt(int k)
    {
        return k < itemCount ? sprites[k] : choiceSprites[k - itemCount];
    }

    private int pictureSize(int i, boolean vertical)
    {
        Image image = imageOf(i);
        if(image != null)
            return vertical ? image.getHeight() : image.getWidth();
        SpritePlayer sprite = spriteOf(i);
        if(sprite != null)
            return vertical ? sprite.getHeight() : sprite.getWidth();
        return 0;
    }

    // Rows keep one line height whether or not they are focused
    private int lineHeight()
    {
        return Math.max(itemFont.getHeight(), focusFont.getHeight());
    }

    private int maxScroll()
    {
        return Math.max(0, contentHeight - rowsHeight);
    }

    // Scrolls just enough for item i to show, its top first when it is taller than the rows
    private void showItem(int i)
    {
        int top = rowsOffset + itemY[i];
        if(top + itemH[i] > scrollY + rowsHeight)
            scrollY = top + itemH[i] - rowsHeight;
        if(top < scrollY)
            scrollY = top;
    }

    // Width of the widest line when text breaks only at its newlines
    private static int textWidth(String text, ImageFont font)
    {
        String[] parts = wrapText(text, font, Integer.MAX_VALUE);
        int w = 0;
        for(int i = 0; i < parts.length; i++)
            w = Math.max(w, font.stringWidth(parts[i]));
        return w;
    }
}
