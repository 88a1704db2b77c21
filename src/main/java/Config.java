/*
 * Runs a menu-driven game front end on a MIDP canvas. A host calls the per-screen hooks here to
 * load and release screen resources, route key events, advance one frame with tick and draw with
 * paintScreen or paintWithMenu. tick returns event codes for the host to act on, and onCommand
 * reacts to chosen menu entries by starting a GameLevel, switching sound or wiping progress. Much
 * of the state is static and shared with GameLevel, MenuBuilder, LevelSelectScreen and
 * ScoreThresholds, including the best-time table and per-world progress. Progress lives in a
 * "gamedata" record that saveGame writes and loadGame reads in the same field order, and a small
 * "settings" record keeps the level choice and one flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu controller: drives the menu screens, starts games and saves and loads progress.
 */
public final class Config {

    /**
     * Wall-clock milliseconds from System.currentTimeMillis. tick takes the frame delta between
     * currentTime and lastTime. Because lastTime starts at zero, the first measured delta is huge
     * and is clamped to 200.
     */
    private static long currentTime;
    private static long lastTime;
    /**
     * Set by onKey when a confirming key is pressed on screen 41. tick returns 3 on that screen
     * while it is set, and several other screens clear it on every frame.
     */
    private boolean dialogDone;
    private String titleText;
    private String subtitleText;
    private String footerText;
    /**
     * Set on the first tick after resetState. The next onKey clears it and restarts the music of
     * the current screen.
     */
    private boolean pendingKeySetup;
    private static String[] messageTexts;
    private String[] thresholdLabels;
    private String formatText;
    private DCGravity gameHost;
    private Renderable currentScreen;
    public static boolean refreshPending;
    private SpritePlayer splashSprite;
    private SpritePlayer helpSprite;
    /**
     * Countdown in milliseconds for screen 26. tick returns -2 once it drops below zero, so that
     * screen stays up for at most about 5000 ms of clamped frame time.
     */
    private int timeLeft;
    private boolean skipInput;
    private ItemList currentMenu;
    /**
     * Holds the most recent screen id, written by tick and onMenuChanged. paintLoading compares it
     * with 8 to choose the plain loading layout.
     */
    public static int currentScreenId;
    /**
     * One-shot flag raised by resetState and consumed by the next tick.
     */
    private static boolean justEntered;
    /**
     * Cleared by command 20. While it is false, releaseScreen(37) calls update on the current
     * screen.
     */
    private boolean screenChanged;
    /**
     * Track id that playMusicFor last handled. -1 means none, which forces the next playMusicFor
     * call with a real track to start playback.
     */
    private int lastTrack;
    /**
     * True after a link was opened from screen 27. While it is set, playMusicFor ignores calls for
     * screen 27 and the call made right after leaving it.
     */
    private boolean linkOpened;
    private boolean soundEnabled;
    private int lastScreenId;
    /**
     * Index into MainCanvas.getLevelTable, or -1 when nothing has been chosen; isOptionEnabled
     * reports option 43 only in that case. It is stored in byte 0 of the settings record.
     */
    private int levelIndex;
    /**
     * Stage handed to enterScreen by startScreenWithSeed. The level select sets it, command 18
     * increments it, and it is saved and loaded as a single byte.
     */
    private static byte storedStage;
    private LevelSelectScreen levelSelect;

    // Key codes of the cheat sequence
    private static final int[] secretCodeSequence = {52, 55, 50, 56, 52, 56, 57};
    /**
     * Set once the key sequence has been typed on screen 0. After that saveGame writes nothing and
     * onKey stops recording keys.
     */
    public static boolean cheatUnlocked;
    /**
     * Ring buffer of the last secretCodeSequence.length mapped key commands, allocated on first
     * use. keyHistoryIndex counts every recorded key and picks the slot modulo the buffer length.
     */
    private int[] keyHistory;
    private int keyHistoryIndex;
    /**
     * Message box shown after the sequence is entered. paintWithMenu draws it over screen 0 until
     * overlayTimer runs out.
     */
    private ItemList overlayMenu;

    /** Transition menu, non-null while the transition text is shown. */
    public static ItemList transitionMenu;
    private int overlayTimer; // overlay display time left (ms)
    /**
     * True when property 5, the same link list that loadScreenData splits, is present. It makes
     * main menu items 1 and 5 eligible for display.
     */
    private boolean hasLinks;
    /**
     * True when the trial status is 4. getLabel uses it to swap a label on screen 3, and
     * setLevelItem uses it to choose which main menu item blinks.
     */
    private boolean isSpecialMode;
    private TrialManager trial;
    private boolean menuActive;
    private boolean continueAllowed;
    private boolean skipNextFrame;
    private ImageFont smallFont;
    private ImageFont mainFont;
    private ImageFont textFont;
    private ImageFont highlightFont;
    private static ImageFont defaultFont;
    public static boolean bonusActive;
    /**
     * -1 until command 4 sets it to 5, or command 8 or 38 sets it to 4. Mode 5 makes command 26
     * start from the stored stage; mode 4 changes the code the options screen returns.
     */
    public static int menuMode = -1;
    private static ItemList dialogMenu;
    private static boolean dialogShown = false;
    /**
     * Milliseconds tick has spent with the dialog open. onKey ignores closing keys until this
     * passes 100.
     */
    private static int dialogTimer;
    /**
     * Sum of GameLevel.getWorldTotal over five worlds, recomputed on every setLevelItem call. It
     * is compared with ScoreThresholds.thresholds to lock world entries, to pick focus and to show
     * unlock hints.
     */
    private static int scoreTotal;
    private static boolean bonusUnlocked;
    private SpritePlayer languageSprite;
    private SpriteSet optionsSet;
    private GameMenu gameMenu;
    /**
     * 3 by 5 table saved as one byte per entry by saveGame and cleared by resetProgress.
     */
    public static int[][] levelScores = new int[3][5];
    private int elapsedTicks;
    /**
     * Position in a 7000 ms cycle. tick derives scrollOffset from it.
     */
    private static int animTick;
    /**
     * Value from 0 to 256 that drawClippedText uses as the fraction of overflow to shift text
     * left; 256 means fully shifted.
     */
    private static int scrollOffset;
    /**
     * Set when a choice is made on the options screen in menuMode 5, together with bonusValue.
     * isOptionEnabled(52) reports it and copies bonusValue into GameLevel.bodyChoice.
     */
    private static boolean bonusEarned;
    public static int bonusValue;
    /**
     * Row of GameLevel.levelScores for the world whose list setLevelItem is filling.
     */
    private static int worldRow;
    /**
     * String keys for MainCanvas.readString. pickTitleIcon picks one at random for the transition
     * text.
     */
    private int[] titleIcons;
    private int lastIconIndex;
    public static SpritePlayer logoSprite;
    public static SpritePlayer backgroundSprite;

    public Config(DCGravity host, ImageFont mainFont, ImageFont textFont, ImageFont defaultFont) {
        MainCanvas.getCanvasHeight();
        // Gives screen 26 its full display time before it is first used.
        timeLeft = 5000;
        lastTrack = -1;
        levelIndex = -1;
        isSpecialMode = false;

        // Twelve string keys. pickTitleIcon draws from the first eleven, or from all twelve once
        // GameLevel.stageIndex reaches 8.
        titleIcons = new int[]{77, 78, 79, 80, 81, 82, 83, 84, 85, 124, 125, 86};
        lastIconIndex = -1;

        gameHost = host;
        Config.defaultFont = defaultFont;
        this.mainFont = mainFont;
        this.textFont = textFont;
        hasLinks = MainCanvas.getProperty(5) != null;
        // continueAllowed comes from command 2 of the same TrialManager. It later decides whether
        // loadScreen builds the trial screens and whether option 44 is enabled.
        trial = MainCanvas.getOptions();
        isSpecialMode = trial.getStatus() == 4;
        continueAllowed = trial.handleCommand(2);

        try {
            smallFont = new ImageFont(null, null, Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException e) {
        }
        // ItemList keeps these fonts statically, so every menu built afterwards draws with them.
        ItemList.setFonts(this.mainFont, this.textFont, Config.defaultFont);

        // loadGame has to come before insertScore, because insertScore ranks the
        // GameLevel.elapsedTimeText that loadGame restores. A truncated save makes loadGame call
        // resetProgress instead.
        loadGame();
        try {
            insertScore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        lastTrack = -1;
        // A value for property 7 takes the level from MainCanvas. A level table with one row
        // selects that row. Otherwise levelIndex stays -1 until the user picks one.
        if (MainCanvas.getProperty(7) != null) {
            levelIndex = MainCanvas.getLevelIndex();
        } else if (MainCanvas.getLevelTable().length == 1) {
            levelIndex = 0;
        }

        byte[] data;
        // A saved settings record overrides that choice. Byte 0 is the level index, with -1 mapped
        // to 0, and the host restarts on it. Byte 3 is the flag that saveSettings writes from
        // soundEnabled.
        if ((data = MainCanvas.readRecord("settings")) != null) {
            levelIndex = data[0];
            if (levelIndex == -1) {
                levelIndex = 0;
            }
            gameHost.restart(levelIndex);
            soundEnabled = data[3] == 1;
        }

        // The same index is passed as both insertion point and end, so insertLevelTime shifts
        // nothing. It only writes the current elapsed time and the default label into that slot.
        insertLevelTime(GameLevel.bestTimeRow, GameLevel.elapsedTimeText, GameLevel.bestTimeRow);

        Font font = null;
        logoSprite = new SpritePlayer(SpriteResources.loadSprite(65808));
        backgroundSprite = new SpritePlayer(SpriteResources.loadSprite(65817));

        Image image;
        // When image 65541 does not load, a device font is passed in its place, so ImageFont
        // receives either the image or a font.
        if ((image = MainCanvas.loadImage(65541)) == null) {
            font = Font.getFont(32, 0, 8);
        }
        try {
            new ImageFont(image, MainCanvas.openStream(65542), font, 0, -1);
        } catch (Exception e) {
        }

        // The level select, options screen and game menu are built once here. Later the hooks only
        // load and release their resources per visit.
        levelSelect = new LevelSelectScreen(this.mainFont, this.textFont);

        optionsSet = new SpriteSet(this.textFont);

        gameMenu = new GameMenu();

        new GameLevel(this.mainFont, this.textFont, Config.defaultFont);

        // Text that paintLoading shows in front of the percentage. loadScreen(0, ...) reads it
        // again.
        footerText = MainCanvas.readString(44);
    }

    /**
     * Resets all screen transition flags.
     */
    public final void resetState() {
        // The next tick consumes justEntered and raises pendingKeySetup, so the following key
        // restarts the screen's music. Resetting lastTrack makes that restart play even if
        // the track did not change.
        justEntered = true;
        screenChanged = true;
        lastTrack = -1;
    }

    /**
     * Per-frame update of the given screen; returns the next menu event or -1.
     */
    public final int tick(int screenId, int elapsed) {
        // The screen ids match those of paintScreen, and the id is kept in currentScreenId for
        // paintLoading.
        currentScreenId = screenId;

        // A save requested through refreshPending, as the options screen does in menuMode 5, runs
        // here once per request before any screen logic.
        if (refreshPending) {
            saveGame();
            refreshPending = false;
        }

        // While the message dialog is open it receives every frame update and the screen behind it
        // is frozen. This branch uses the caller's elapsed, not the clamped wall-clock delta
        // computed further down.
        if (dialogShown) {
            AppHost.skipFrame = true;
            dialogTimer += elapsed;
            dialogMenu.update(elapsed);
            return -1;
        }

        // Text scroll cycle of 7 seconds
        if ((animTick += elapsed) > 7000) {
            animTick -= 7000;
        }
        if (animTick < 1000) {
            scrollOffset = 0;
        } else if (animTick < 3500) {
            // At animTick 2250: (1250 << 8) / 2500 = 128, so text is half-way through its scroll.
            // The shift is applied before the division because + binds tighter than <<.
            scrollOffset = (animTick - 1000 << 8) / 2500;
        } else if (animTick < 4500) {
            scrollOffset = 256;
        } else {
            // The subtractions total 4500, so this phase runs from 256 down to 0. At animTick
            // 5750: 256 - (1250 << 8) / 2500 = 128.
            scrollOffset = 256 - (animTick - 1000 - 1000 - 2500 << 8) / 2500;
        }
        elapsedTicks += elapsed;

        if (!menuActive) {
            AppHost.skipFrame = true;
        }
        // requestExit sets this. The next tick returns 0 once, before the frame delta is measured
        // and before any screen logic runs.
        if (skipNextFrame) {
            skipNextFrame = false;
            return 0;
        }

        // Delta time, clamped to 1..200 ms
        elapsed = (int) ((currentTime = System.currentTimeMillis()) - lastTime);
        if (elapsed >= 200) {
            elapsed = 200;
        }
        if (elapsed < 1) {
            elapsed = 1;
        }
        lastTime = currentTime;

        // On the first tick after resetState, screen 37 with GameLevel.inPlay returns 11 at
        // once. Any other case arms pendingKeySetup for onKey.
        if (justEntered) {
            justEntered = false;
            if (screenId == 37 && GameLevel.inPlay) {
                return 11;
            }
            pendingKeySetup = true;
        }

        switch (screenId) {
            case 0:
                AppHost.skipFrame = true;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 13:
            case 15:
            case 16:
            case 21:
            case 22:
            case 24:
                AppHost.skipFrame = true;
                // Visiting any of these screens clears dialogDone, so screen 41 returns 3 only
                // after a new confirming key arrives there.
                dialogDone = false;
                break;
            case 25:
                AppHost.skipFrame = true;
                // A back action in onKey sets skipInput. Either that or the end of the splash
                // animation returns -2 and clears the flag.
                if (skipInput || splashSprite.isFinished()) {
                    skipInput = false;
                    return -2;
                }
                splashSprite.advance(elapsed);
                break;
            case 26:
                // Screen 26 also returns -2 when timeLeft runs out. Otherwise the help sprite
                // advances and control falls through to the default case.
                if (skipInput) {
                    return -2;
                }
                if ((timeLeft -= elapsed) < 0) {
                    return -2;
                }
                helpSprite.advance(elapsed);
                // falls through
            default:
                AppHost.skipFrame = true;
                break;
            case 27: {
                AppHost.skipFrame = true;
                int result = 0;
                // arrowTimer accumulates elapsed time for this screen, and paintScreen turns it into
                // the bounce of the page arrows.
                MenuBuilder.arrowTimer += elapsed;

                // With no link labels there is nothing to show, and result 2 closes the screen
                // immediately.
                if (MenuBuilder.links.length == 0) {
                    result = 2;
                } else {
                    ItemList menuItem = null;
                    // selectedIndex picks the page. 0 and up index menuItems, -1 is the
                    // secondButton page shown after openUrl fails, and -2 is the firstButton page
                    // shown for a "nolink" entry.
                    if (MenuBuilder.selectedIndex >= 0) {
                        menuItem = MenuBuilder.menuItems[MenuBuilder.selectedIndex];
                    } else if (MenuBuilder.selectedIndex == -1) {
                        menuItem = MenuBuilder.secondButton;
                    } else if (MenuBuilder.selectedIndex == -2) {
                        menuItem = MenuBuilder.firstButton;
                    }
                    // update runs only while the active item matches the selected page. After the
                    // user changes page, the else branch makes the new item active, records its
                    // index in lastIndex and resets it.
                    if (MenuBuilder.activeMenu != null && MenuBuilder.activeMenu == menuItem) {
                        int[] buttonState;
                        // A non-null result means the active item finished with a button.
                        // buttonState[1] holds the value of that button.
                        if ((buttonState = MenuBuilder.activeMenu.update(elapsed)) != null) {
                            if (MenuBuilder.lastIndex < 0) {
                                // Leaving the firstButton page returns to returnPage, the page
                                // saved when "nolink" was hit. Leaving the secondButton page
                                // closes the screen.
                                if (MenuBuilder.lastIndex == -2) {
                                    MenuBuilder.selectedIndex = MenuBuilder.returnPage;
                                } else {
                                    result = 2;
                                }
                            } else if (buttonState[1] == MenuBuilder.linkCommand) {
                                MenuBuilder.pendingUrl = MenuBuilder.links[MenuBuilder.lastIndex];
                                if (MenuBuilder.pendingUrl.equals("nolink")) {
                                    MenuBuilder.returnPage = MenuBuilder.lastIndex;
                                    MenuBuilder.selectedIndex = -2;
                                } else if (AppHost.openUrl(MenuBuilder.pendingUrl)) {
                                    result = 1;
                                } else {
                                    MenuBuilder.selectedIndex = -1;
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        MenuBuilder.lastIndex = MenuBuilder.selectedIndex;
                        MenuBuilder.activeMenu = menuItem;
                        menuItem.reset();
                    }
                    // Closing clears every MenuBuilder static and the softkey items, so the next
                    // visit must rebuild them through loadScreenData.
                    if (result != 0) {
                        MenuBuilder.lastIndex = 0;
                        MenuBuilder.selectedIndex = 0;
                        MainCanvas.clearItems();
                        MenuBuilder.activeMenu = null;
                        MenuBuilder.menuItems = null;
                        MenuBuilder.secondButton = null;
                        MenuBuilder.firstButton = null;
                        MenuBuilder.leftArrowImage = null;
                        MenuBuilder.rightArrowImage = null;
                    }
                }

                if (result != 0) {
                    // linkOpened is set only when a link was opened. It is then returned to the
                    // host as -3 in both cases.
                    linkOpened = result == 1;
                    return -3;
                }
                break;
            }
            case 28:
            case 29:
            case 30:
            case 39: {
                int overlayResult;
                // A nonzero result means the trial flow finished. Status 4 sets isSpecialMode.
                // Screen 30 returns -3 and the other three screens return -2.
                if ((overlayResult = trial.advance(elapsed)) != 0) {
                    isSpecialMode = overlayResult == 4;
                    if (screenId != 30) {
                        return -2;
                    }
                    return -3;
                }
                break;
            }
            case 32:
            case 33:
            case 34:
            case 65538:
                break;
            case 37: {
                // Screen.exitRequested forces the music of screen 37 to restart from the beginning
                // once, then the flag is cleared.
                if (Screen.exitRequested) {
                    playMusicFor(37, true);
                    Screen.exitRequested = false;
                }
                // getValue advances the game screen. Its results map as follows: 11 ranks the
                // time, saves and returns 5; 1 marks the screen changed and returns 11; 17 returns
                // 16; anything else is passed through unchanged.
                int screenResult = currentScreen.getValue(elapsed);
                int screenState;
                // Only these states of the running screen set AppHost.skipFrame; in other states
                // the flag keeps whatever value it already has.
                if ((screenState = ((Screen) currentScreen).getState()) == 99 || screenState == 100 || screenState == 102 || screenState == 16 || screenState == 103 || screenState == 101) {
                    AppHost.skipFrame = true;
                }
                if (screenResult == 11) {
                    insertScore();
                    saveGame();
                    return 5;
                }
                if (screenResult == 1) {
                    screenChanged = true;
                    return 11;
                }
                if (screenResult == 17) {
                    return 16;
                }
                return screenResult;
            }
            case 38: {
                AppHost.skipFrame = true;
                int levelSelectResult;
                // The level select's result 22 becomes 10 and result 7 becomes 3. Other results
                // keep the screen open.
                if ((levelSelectResult = levelSelect.update(elapsed)) == 22) {
                    return 10;
                }
                if (levelSelectResult == 7) {
                    return 3;
                }
                break;
            }
            case 40: {
                AppHost.skipFrame = true;
                SpriteSet set = this.optionsSet;
                int navAction;
                // Each exit path of the labelled block sets navAction. Breaking out skips the
                // sprite animation and the state commit below, and the value is turned into a
                // return code after the block: 8 gives 7, 7 gives 3, 9 gives 8.
                nav: {
                    // scrollY holds the next value of scrollX and is copied into scrollX at the
                    // end of the frame. scrollX 0 shows message 0 and moves to 1, 1 moves to 2,
                    // and 3 is the paging state.
                    if (set.scrollX == 0) {
                        showMessage(0, true);
                        set.scrollY = 1;
                    } else if (set.scrollX == 1) {
                        set.scrollY = 2;
                    }
                    // startTick is the held-key mask from onKey: 1 for command 52, 2 for 54, 4 for
                    // 50, 8 for 56 and 16 for 53. Bit 2 on page 0 starts a move forward (direction
                    // 2), and bit 1 on page 1 starts a move back (direction 1).
                    if ((set.startTick & 2) != 0 && set.menuIndex <= 0) {
                        set.scrollY = 3;
                        set.count = 2;
                    } else if ((set.startTick & 1) != 0 && set.menuIndex >= 1) {
                        set.scrollY = 3;
                        set.count = 1;
                    } else {
                        // selectedIndex holds the last value delivered with pressed == 3 in onKey.
                        // Value 5 leaves the screen and the caller gets 3.
                        if (set.selectedIndex == 5) {
                            set.reset();
                            MainCanvas.clearItems();
                            navAction = 7;
                            break nav;
                        }
                        // A value of 0, or a held 53 while menuIndex is below 2, chooses the
                        // current page. The page becomes GameLevel.bodyChoice, and in menuMode 5 it
                        // is also recorded as the bonus and a save is requested for the next tick.
                        if (set.selectedIndex == 0 || (set.startTick & 0x10) != 0 && set.menuIndex < 2) {
                            GameLevel.bodyChoice = set.menuIndex;
                            if (menuMode == 5) {
                                bonusEarned = true;
                                bonusValue = GameLevel.bodyChoice;
                                refreshPending = true;
                            }
                            set.reset();
                            MainCanvas.clearItems();
                            navAction = menuMode == 4 ? 9 : 8;
                            break nav;
                        }
                    }
                    // In state 3, tickHold paces the move. When it reports true, the page changes
                    // by one and scrollY returns to 2, so menuIndex only ever moves between 0 and
                    // 1.
                    if (set.scrollX == 3) {
                        if (set.count == 2) {
                            if (set.menuIndex < 1 && set.tickHold(elapsed)) {
                                set.menuIndex++;
                                set.scrollY = 2;
                            }
                        } else if (set.count == 1 && set.menuIndex >= 1 && set.tickHold(elapsed)) {
                            set.menuIndex--;
                            set.scrollY = 2;
                        }
                    }
                    if (set.iconA != null) {
                        set.iconA.advance(elapsed);
                    }
                    if (set.iconB != null) {
                        set.iconB.advance(elapsed);
                    }
                    if (set.cursorSprite != null) {
                        set.cursorSprite.advance(elapsed);
                    }
                    if (set.barSprite != null) {
                        set.barSprite.advance(elapsed);
                    }
                    if (set.starSprite != null) {
                        set.starSprite.advance(elapsed);
                    }
                    // In state 2 the softkeys become items 0 and 5 and the flag is cleared. In
                    // state 0 only item 1 is set and the flag stays up, so this repeats until
                    // state 2 is reached.
                    if (set.visible) {
                        MainCanvas.clearItems();
                        if (set.scrollX == 2) {
                            MainCanvas.setItem(0, 0);
                            MainCanvas.setItem(5, 0);
                            set.visible = false;
                        } else if (set.scrollX == 0) {
                            MainCanvas.setItem(1, 0);
                        }
                    }
                    // The next scrollX is committed only here, so a change made this frame takes
                    // effect on the following frame.
                    set.scrollX = set.scrollY;
                    navAction = -1;
                }
                if (navAction == 8) {
                    return 7;
                }
                if (navAction == 7) {
                    return 3;
                }
                if (navAction == 9) {
                    return 8;
                }
                break;
            }
            case 41:
                AppHost.skipFrame = true;
                if (dialogDone) {
                    return 3;
                }
                break;
            case 42:
                AppHost.skipFrame = true;
                if (gameMenu.update(elapsed) == 40) {
                    return 40;
                }
                break;
        }

        // Overlay countdown
        if (overlayTimer > 0) {
            overlayTimer -= elapsed;
            if (overlayTimer <= 0) {
                if (overlayMenu != null) {
                    overlayMenu.dispose();
                    overlayMenu = null;
                }
            }
        }
        return -1;
    }

    /**
     * Draws a single line clipped to the given width; text wider than the width scrolls back and forth.
     */
    public static void drawClippedText(Graphics g, ImageFont font, String text, int x, int y, int width) {
        // The caller's clip is saved here and restored at the end, so drawing with a narrower clip
        // does not leak out.
        int textWidth = font.stringWidth(text);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, font.getHeight());
        // width is reduced by one before the comparison. With textWidth 150 and width 101, the
        // overflow is 50: at scrollOffset 128 the text moves 25 px left, and at 256 it moves 50 px
        // so its end shows. Text that fits is drawn centred at x + width / 2.
        if (textWidth > --width) {
            font.drawString(g, text, x - ((textWidth - width) * scrollOffset >> 8), y, 20);
        } else {
            font.drawString(g, text, x + (width >> 1), y, 17);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints the given screen.
     */
    public final void paintScreen(int screenId, Graphics g) {
        // Screen ids match the cases of tick and onKey, so a screen added in one method needs a
        // case in the others.
        switch (screenId) {
            default:
                break;
            case 0:
                fillBackground(g);
                break;
            case 25:
                g.setColor(16777215);
                g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
                splashSprite.paint(g, MainCanvas.getCanvasWidth() >> 1, MainCanvas.getCanvasHeight() >> 1);
                break;
            case 26:
                g.setColor(16777215);
                g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
                helpSprite.paint(g, 0, 0);
                break;
            case 27:
                drawGradientBackground(g);
                // While a button page is active, only that page is drawn, with no arrows and no
                // link page.
                if (MenuBuilder.lastIndex < 0) {
                    if (MenuBuilder.lastIndex == -1) {
                        MenuBuilder.secondButton.paintAt(g, 0, 0);
                    }
                    if (MenuBuilder.lastIndex == -2) {
                        MenuBuilder.firstButton.paintAt(g, 0, 0);
                    }
                    break;
                }
                if (MenuBuilder.activeMenu != null) {
                    int leftMargin = 0;
                    // With more than one page, arrows are drawn, and the page is shifted right by
                    // the arrow width plus 5 px to leave room for the left arrow.
                    if (MenuBuilder.nonNullCount > 1) {
                        leftMargin = MenuBuilder.rightArrowImage.getWidth() + 5;
                    }
                    MenuBuilder.activeMenu.paintAt(g, leftMargin, 0);
                    if (MenuBuilder.lastIndex > -1 && MenuBuilder.nonNullCount > 1) {
                        // arrowTimer / 120 % 5 cycles 0 to 4, changing every 120 ms; for example arrowTimer
                        // 720 gives 1. The arrows use the MIDP anchors LEFT|VCENTER and
                        // RIGHT|VCENTER at mid height and move outward as the offset grows.
                        int bounceOffset = MenuBuilder.arrowTimer / 120 % 5;
                        g.drawImage(MenuBuilder.leftArrowImage, 5 - bounceOffset, MainCanvas.getCanvasHeight() / 2, 6);
                        g.drawImage(MenuBuilder.rightArrowImage, MainCanvas.getCanvasWidth() - 5 + bounceOffset, MainCanvas.getCanvasHeight() / 2, 10);
                    }
                }
                break;
            case 28:
            case 29:
            case 30:
            case 39: {
                drawGradientBackground(g);
                TrialManager trialManager = this.trial;
                // The trial screen is drawn only when the TrialManager reports a link; otherwise
                // only the gradient shows.
                if (trialManager.hasLink && trialManager.currentScreen != null) {
                    trialManager.currentScreen.paintAt(g, 0, 0);
                }
                break;
            }
            case 32:
            case 33:
            case 34:
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
                break;
            case 37:
                if (currentScreen != null) {
                    currentScreen.paint(g);
                }
                break;
            case 38:
                levelSelect.paint(g);
                break;
            case 40: {
                SpriteSet set = this.optionsSet;
                GraphicsUtil.drawGradient(g, 105982, 8444060, 0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(), 0);
                // Page 0 draws arrowSprite and page 1 draws coinSprite as its picture.
                if (set.menuIndex == 0) {
                    if (set.arrowSprite != null) {
                        set.arrowSprite.paint(g, 0, 0);
                    }
                } else if (set.coinSprite != null) {
                    set.coinSprite.paint(g, 0, 0);
                }
                if (set.heartSprite != null) {
                    set.heartSprite.paint(g, 0, 0);
                }
                if (set.starSprite != null) {
                    set.starSprite.paint(g, set.starSprite.getWidth(), set.starSprite.getHeight());
                }
                // The three label rows start at y 91 and are one font height apart. Each page then
                // draws five gems and a number of bombs per row: 4, 3 and 2 on page 0, and 3, 4
                // and 2 on page 1.
                set.owner.drawString(g, set.labels[1], (MainCanvas.getCanvasWidth() >> 1) - 50, 91, 20);
                set.owner.drawString(g, set.labels[2], (MainCanvas.getCanvasWidth() >> 1) - 50, 91 + set.owner.getHeight(), 20);
                set.owner.drawString(g, set.labels[3], (MainCanvas.getCanvasWidth() >> 1) - 50, 91 + (set.owner.getHeight() << 1), 20);
                int startX;
                if (set.menuIndex == 0) {
                    if (set.cursorSprite != null) {
                        set.cursorSprite.paint(g, set.cursorSprite.getWidth() + 12, set.cursorSprite.getHeight() + 24);
                    }
                    set.owner.drawString(g, set.labels[4], (MainCanvas.getCanvasWidth() >> 1) + 10, 20, 20);
                    set.owner.drawString(g, set.labels[5], (MainCanvas.getCanvasWidth() >> 1) + 10, 20 + set.owner.getHeight(), 20);
                    set.owner.drawString(g, set.labels[8], (MainCanvas.getCanvasWidth() >> 1) + 10, 0 + (MainCanvas.getCanvasHeight() >> 1) - (set.owner.getHeight() >> 1), 20);
                    // The icon run starts at h + h/10 + h/20 of the heart sprite height h, plus 8,
                    // and steps h/5. With h = 50: 50 + 5 + 2 = 57, so the icons are drawn at x 65,
                    // 75, 85, and so on.
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 5; k++) {
                        set.gemSprite.paint(g, startX + 8, 91 + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 4; k++) {
                        set.bombSprite.paint(g, startX + 8, 91 + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 5; k++) {
                        set.gemSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() + set.owner.getHeight() / 2));
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 3; k++) {
                        set.bombSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() + set.owner.getHeight() / 2));
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 5; k++) {
                        set.gemSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() << 1) + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 2; k++) {
                        set.bombSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() << 1) + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                } else {
                    if (set.barSprite != null) {
                        set.barSprite.paint(g, set.barSprite.getWidth() + 12, set.barSprite.getHeight() + 24);
                    }
                    set.owner.drawString(g, set.labels[6], (MainCanvas.getCanvasWidth() >> 1) + 10, 20, 20);
                    set.owner.drawString(g, set.labels[7], (MainCanvas.getCanvasWidth() >> 1) + 10, 20 + set.owner.getHeight(), 20);
                    set.owner.drawString(g, set.labels[9], (MainCanvas.getCanvasWidth() >> 1) + 10, (MainCanvas.getCanvasHeight() >> 1) - (set.owner.getHeight() >> 1), 20);
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 5; k++) {
                        set.gemSprite.paint(g, startX + 8, 91 + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 3; k++) {
                        set.bombSprite.paint(g, startX + 8, 91 + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 5; k++) {
                        set.gemSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() + set.owner.getHeight() / 2));
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 4; k++) {
                        set.bombSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() + set.owner.getHeight() / 2));
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 5; k++) {
                        set.gemSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() << 1) + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                    startX = set.heartSprite.getHeight() + set.heartSprite.getHeight() / 10 + set.heartSprite.getHeight() / 20;
                    for (int k = 0; k < 2; k++) {
                        set.bombSprite.paint(g, startX + 8, 91 + (set.owner.getHeight() << 1) + set.owner.getHeight() / 2);
                        startX += set.heartSprite.getHeight() / 5;
                    }
                }
                // Page arrows appear only in state 2. iconA is drawn on the left when a previous
                // page exists, and iconB on the right when a next page exists.
                if (set.scrollY == 2) {
                    if (set.menuIndex >= 1 && set.iconA != null) {
                        set.iconA.paint(g, 12, (MainCanvas.getCanvasHeight() >> 1) - 48);
                    }
                    if (set.menuIndex < 1 && set.iconB != null) {
                        set.iconB.paint(g, MainCanvas.getCanvasWidth() - set.iconB.getWidth() - 4, (MainCanvas.getCanvasHeight() >> 1) - 50);
                    }
                }
                ItemList.titleBar.paint(g, 0, 0);
                mainFont.drawString(g, subtitleText, MainCanvas.getCanvasWidth() >> 1, 0, 17);
                break;
            }
            case 41:
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
                drawGradientBackground(g);
                ItemList.titleBar.paint(g, 0, 0);
                mainFont.drawString(g, this.titleText, MainCanvas.getCanvasWidth() >> 1, 0, 17);
                // Rows of the time table sit 12 px apart from y 35. The row at
                // GameLevel.bestTimeRow is drawn with defaultFont and 1 px higher; the others
                // use textFont. Times are right-aligned against the width of times[0] measured in
                // mainFont.
                for (int i4 = 0; i4 < ScoreThresholds.times.length; i4++) {
                    if (i4 == GameLevel.bestTimeRow) {
                        if (i4 != ScoreThresholds.times.length - 1) {
                            defaultFont.drawString(g, ScoreThresholds.timeLabels[i4], 10, 35 + i4 * 12 - 1, 0);
                            defaultFont.drawString(g, ScoreThresholds.times[i4], MainCanvas.getCanvasWidth() - mainFont.stringWidth(ScoreThresholds.times[0]) - 10, 35 + i4 * 12 - 1, 0);
                        } else {
                            defaultFont.drawString(g, ScoreThresholds.timeLabels[i4], 10, 35 + i4 * 12 - 1, 0);
                            defaultFont.drawString(g, ScoreThresholds.times[i4], MainCanvas.getCanvasWidth() - mainFont.stringWidth(ScoreThresholds.times[0]) - 10, 35 + i4 * 12 - 1, 0);
                        }
                    } else {
                        textFont.drawString(g, ScoreThresholds.timeLabels[i4], 10, 35 + i4 * 12, 0);
                        textFont.drawString(g, ScoreThresholds.times[i4], MainCanvas.getCanvasWidth() - mainFont.stringWidth(ScoreThresholds.times[0]) - 10, 35 + i4 * 12, 0);
                    }
                }
                break;
            case 42:
                gameMenu.paint(g);
                break;
        }

        // The message dialog is painted last, so it covers whichever screen is under it.
        if (dialogShown) {
            dialogMenu.paint(g);
        }
    }

    /**
     * Shows a centered message dialog with the given text.
     */
    public static void showMessage(int messageKey, boolean ifShown) {
        // Needs dialogMenu from loadScreen(3, 0) and messageTexts from loadScreen(5, ...);
        // messageKey indexes the five strings read there.
        String title = messageTexts[messageKey];
        dialogMenu.setItem(0, 1, title, null, -1);
        int dialogW = MainCanvas.getCanvasWidth() * 3 / 4;
        // The dialog is three quarters of the canvas width, with its height limited to three
        // quarters of the canvas height and at least three default-font lines tall.
        int dialogH = Math.max(dialogMenu.getPreferredHeight(dialogW, MainCanvas.getCanvasHeight() * 3 / 4), defaultFont.getHeight() * 3);
        // Because - binds tighter than >>, this centres the dialog. On a 240 by 320 canvas, a 180
        // px wide dialog is placed at x = (240 - 180) >> 1 = 30.
        dialogMenu.setAnchor(MainCanvas.getCanvasWidth() - dialogW >> 1, MainCanvas.getCanvasHeight() - dialogH >> 1, dialogW, dialogH);
        dialogTimer = 0;
        dialogShown = true;
    }

    /**
     * Called when a menu screen is entered.
     */
    public final void onMenuChanged(int previousScreenId, int screenIndex, ItemList menuItems) {
        // previousScreenId is kept as lastScreenId at the end and is compared with earlier screen ids
        // such as 27, 37 and 41. screenIndex is the screen being entered.
        switch (screenIndex) {
            case 0:
                menuActive = false;
                if (previousScreenId == 27) {
                    // Coming back from screen 27 puts focus on main menu item 5.
                    menuItems.moveFocusTo(5);
                }
                break;
            case 4:
            case 16:
                menuActive = false;
                break;
            case 12:
                // Focus follows the progress of world 3; a value above 31 focuses item 0 instead.
                menuItems.moveFocusTo(GameLevel.worldProgress[3] > 31 ? 0 : GameLevel.worldProgress[3]);
                break;
            case 13:
                // Focus goes to the highest threshold reached. A scoreTotal at or above
                // thresholds[1] but below thresholds[2] focuses item 2, and a total below
                // thresholds[0] focuses item 0.
                if (scoreTotal >= ScoreThresholds.thresholds[3]) {
                    menuItems.moveFocusTo(4);
                    break;
                }
                if (scoreTotal >= ScoreThresholds.thresholds[2]) {
                    menuItems.moveFocusTo(3);
                    break;
                }
                if (scoreTotal >= ScoreThresholds.thresholds[1]) {
                    menuItems.moveFocusTo(2);
                    break;
                }
                if (scoreTotal >= ScoreThresholds.thresholds[0]) {
                    menuItems.moveFocusTo(1);
                    break;
                }
                menuItems.moveFocusTo(0);
                break;
            case 14:
                menuItems.moveFocusTo(GameLevel.worldProgress[4] > 39 ? 0 : GameLevel.worldProgress[4]);
                break;
            case 15:
                if (previousScreenId == 37) {
                    // Coming from the game screen clears the sprite cache before this menu is
                    // shown.
                    SpriteCache.getInstance().clear();
                }
                // GameLevel.focusRetry is one-shot: it moves focus to item 1 and is cleared, so
                // later visits use the normal focus rules.
                if (GameLevel.focusRetry) {
                    menuItems.moveFocusTo(1);
                    GameLevel.focusRetry = false;
                    break;
                }
                if (previousScreenId == 41) {
                    menuItems.moveFocusTo(2);
                }
                break;
            case 17:
                menuItems.moveFocusTo(GameLevel.worldProgress[2] > 23 ? 0 : GameLevel.worldProgress[2]);
                break;
            case 18:
                menuItems.moveFocusTo(GameLevel.worldProgress[1] > 15 ? 0 : GameLevel.worldProgress[1]);
                break;
            case 19:
                menuItems.moveFocusTo(GameLevel.worldProgress[0] > 7 ? 0 : GameLevel.worldProgress[0]);
                break;
            case 35:
                // Entering screen 35 sets the destroyed flag on the application host.
                AppHost.instance.destroyed = true;
                break;
            case 37:
                menuActive = true;
                break;
            case 38:
            case 41:
            case 65538: {
                // These screens replace the softkey items with a single one: item 1 for 38 and 41,
                // item 14 for 65538.
                MainCanvas.clearItems();
                switch (screenIndex) {
                    case 38:
                        MainCanvas.setItem(1, 0);
                        break;
                    case 41:
                        MainCanvas.setItem(1, 0);
                        break;
                    case 65538:
                        MainCanvas.setItem(14, 0);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 42:
                if (gameMenu == null) {
                    gameMenu = new GameMenu();
                }
                // gameMenu is rebuilt on demand if released, then started with the fonts and
                // activated on every entry.
                gameMenu.start(defaultFont, this.mainFont);
                gameMenu.activate();
                break;
            default:
                break;
        }
        // Leaving screen 4 always writes the settings record.
        if (previousScreenId == 4) {
            saveSettings();
        }
        lastScreenId = previousScreenId;
        // After a link was opened, re-entering screen 27 keeps the current music. Coming from the
        // game screen into anything but 16 forces the new track to restart.
        if (!this.linkOpened || previousScreenId != 27) {
            if (previousScreenId == 37 && screenIndex != 16) {
                playMusicFor(screenIndex, true);
            } else {
                playMusicFor(screenIndex, false);
            }
        }
        currentMenu = menuItems;
        currentScreenId = screenIndex;
    }

    /**
     * Key event for the given screen.
     */
    public final void onKey(int screenId, int keyCode, int pressed) {
        // pressed selects the kind of event. In the options screen, 0 sets held bits, 1 clears
        // them and 3 delivers a value in keyCode.
        int keyCommand = MainCanvas.mapKey(keyCode);
        if (pendingKeySetup) {
            pendingKeySetup = false;
            playMusicFor(screenId, true);
        }
        // A back action is either a press that maps to 53, or a value event whose
        // MainCanvas.getValue is 0.
        boolean isBackAction = pressed == 0 && keyCommand == 53
                || pressed == 3 && MainCanvas.getValue(keyCode) == 0;
        // The dialog takes every key. The closing keys count only once dialogTimer has passed 100
        // ms; before that they go to dialogMenu like any other key.
        if (dialogShown) {
            if (dialogTimer > 100 && (pressed == 3 && keyCode == 1 || pressed == 0 && MainCanvas.mapKey(keyCode) == 53)) {
                dialogShown = false;
                return;
            }
            dialogMenu.handleKey(keyCode, pressed);
            return;
        }
        switch (screenId) {
            default:
                break;
            case 0:
                // The sequence is recorded only on key presses, on the main menu, when property 16
                // exists and before it has been entered.
                if (pressed == 0 && MainCanvas.getProperty(16) != null && !cheatUnlocked) {
                    if (keyHistory == null) {
                        keyHistory = new int[secretCodeSequence.length];
                    }
                    keyHistory[keyHistoryIndex % secretCodeSequence.length] = keyCommand;
                    boolean mismatch = false;
                    for (int i = 0; i < secretCodeSequence.length && !mismatch; i++) {
                        // After writing slot p = index % 7, reading from p + 1 visits the oldest
                        // entry first and ends at p. The check therefore matches only when the
                        // last seven commands equal the sequence in order; unfilled slots hold 0
                        // until seven keys have been seen.
                        if (keyHistory[(keyHistoryIndex + i + 1) % secretCodeSequence.length] != secretCodeSequence[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatUnlocked = true;
                        // The overlay takes three quarters of the width and three quarters of the
                        // height minus one line height, centred, and lasts 2000 ms of clamped tick
                        // time.
                        int w = MainCanvas.getCanvasWidth() - (MainCanvas.getCanvasWidth() >> 2);
                        int h = MainCanvas.getCanvasHeight() - (MainCanvas.getCanvasHeight() >> 2) - MainCanvas.getLineHeight();
                        int x = MainCanvas.getCanvasWidth() - w >> 1;
                        int y = MainCanvas.getCanvasHeight() - h >> 1;
                        overlayTimer = 2000;
                        overlayMenu = new ItemList();
                        overlayMenu.init(1, 1, 3);
                        overlayMenu.setItem(0, 1, MainCanvas.readString(23), null, -1);
                        overlayMenu.softKeyCodes[0] = 1;
                        overlayMenu.setStyle(4);
                        overlayMenu.setAnchor(x, y, w, h);
                    }
                    keyHistoryIndex++;
                    return;
                }
                break;
            case 7:
                return;
            case 8:
                // On screen 8, mapped keys 50 and 56 store column 1 of the focused level table row
                // as level entry 0.
                if (pressed == 0 && (keyCommand == 50 || keyCommand == 56)) {
                    MainCanvas.setLabel(0, MainCanvas.getLevelTable()[currentMenu.focusIndex][1]);
                    return;
                }
                break;
            case 25:
            case 26:
                if (isBackAction) {
                    skipInput = true;
                    return;
                }
                break;
            case 27:
                // Commands 52 and 54 step the page with wrap-around, but only while a link page is
                // active. With three pages, 52 on page 0 goes to page 2.
                if (MenuBuilder.activeMenu != null) {
                    if (MenuBuilder.menuItems != null) {
                        int command = 0;
                        if (pressed == 0) {
                            command = MainCanvas.mapKey(keyCode);
                        }
                        if (MenuBuilder.lastIndex >= 0) {
                            if (command == 52) {
                                if (--MenuBuilder.selectedIndex < 0) {
                                    MenuBuilder.selectedIndex = MenuBuilder.menuItems.length - 1;
                                }
                            } else if (command == 54 && ++MenuBuilder.selectedIndex > MenuBuilder.menuItems.length - 1) {
                                MenuBuilder.selectedIndex = 0;
                            }
                        }
                    }
                    // The active item receives the raw event in every case, after any page change.
                    MenuBuilder.activeMenu.handleKey(keyCode, pressed);
                }
                return;
            case 28:
            case 29:
            case 30:
            case 39: {
                TrialManager trialManager = this.trial;
                // The trial screen receives keys only while it has a link and has not finished;
                // otherwise keys are dropped.
                if (trialManager.hasLink && !trialManager.finished) {
                    if (trialManager.currentScreen != null) {
                        trialManager.currentScreen.handleKey(keyCode, pressed);
                    }
                    return;
                }
                return;
            }
            case 32:
            case 33:
            case 34:
            case 37:
                if (currentScreen != null) {
                    currentScreen.setKeyState(keyCode, pressed);
                    return;
                }
                break;
            case 38:
                levelSelect.handleKey(keyCode, pressed);
                return;
            case 40: {
                SpriteSet set = this.optionsSet;
                // Mapped commands become held bits in startTick, which tick reads: 52 gives 1, 54
                // gives 2, 50 gives 4, 56 gives 8 and 53 gives 16. A press sets the bit and a
                // release clears it.
                if (pressed == 0 || pressed == 1) {
                    int mapped = MainCanvas.mapKey(keyCode);
                    int mask = 0;
                    switch (mapped) {
                        case 50:
                            mask = 4;
                            break;
                        case 52:
                            mask = 1;
                            break;
                        case 53:
                            mask = 16;
                            break;
                        case 54:
                            mask = 2;
                            break;
                        case 56:
                            mask = 8;
                            break;
                        default:
                            break;
                    }
                    if (pressed == 0) {
                        set.startTick |= mask;
                        // Raw key codes 48 to 57 also set bit keyCode - 48 in endTick; for example
                        // 53 sets bit 5, value 32.
                        if (keyCode >= 48 && keyCode <= 57) {
                            set.endTick |= 1 << keyCode - 48;
                            return;
                        }
                    } else {
                        set.startTick &= ~mask;
                        if (keyCode >= 48 && keyCode <= 57) {
                            set.endTick &= ~(1 << keyCode - 48);
                            return;
                        }
                    }
                } else if (pressed == 3) {
                    // The value event stores its keyCode in selectedIndex, which tick checks for 0
                    // and 5.
                    set.selectedIndex = keyCode;
                }
                return;
            }
            case 41:
                // Either a value event of 1 or a press mapped to 53 confirms screen 41, and tick
                // then returns 3.
                if (pressed == 3 && keyCode == 1 || pressed == 0 && keyCommand == 53) {
                    dialogDone = true;
                }
                break;
            case 42:
                gameMenu.handleKey(keyCode, pressed);
                return;
            case 65538:
                return;
        }
    }

    /**
     * Whether the given menu option is enabled.
     */
    public final boolean isOptionEnabled(int optionId) {
        // Queried per labelled option; unknown labels are disabled.
        switch (optionId) {
            case 43:
                return levelIndex == -1;
            case 44:
                return continueAllowed;
            case 45:
                return true;
            case 47:
                return false;
            case 48:
                return false;
            case 49:
                return true;
            case 50:
                return trial.handleCommand(3);
            case 51:
                return trial.handleCommand(5);
            case 52:
                // Querying option 52 also copies the saved bonusValue into GameLevel.bodyChoice
                // when a bonus was earned.
                if (bonusEarned) {
                    GameLevel.bodyChoice = bonusValue;
                }
                return bonusEarned;
            case 53:
                return menuMode == 5;
            case 54:
                return GameLevel.retries > 2;
            default:
                return false;
        }
    }

    /**
     * Paints the background of a menu screen and then the menu itself.
     */
    public final void paintWithMenu(int screenId, Graphics g, ItemList menuItems) {
        // Menus with style 4 or 5 are overlays drawn over a plain fill. The main menu gets
        // its solid background, and every other menu gets the gradient.
        if (isOverlayMenu(menuItems)) {
            g.setColor(16777215);
            g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
        } else if (screenId == 0) {
            fillBackground(g);
        } else {
            drawGradientBackground(g);
            // Screens 18, 17, 12 and 14 show thresholdLabels 0 to 3 while scoreTotal is below the
            // matching threshold, the same threshold that locks item 0 of each list in
            // setLevelItem.
            if (screenId == 18 && scoreTotal < ScoreThresholds.thresholds[0]) {
                drawClippedText(g, textFont, this.thresholdLabels[0], 10, 30, MainCanvas.getCanvasWidth() - 20);
            }
            if (screenId == 17 && scoreTotal < ScoreThresholds.thresholds[1]) {
                drawClippedText(g, textFont, this.thresholdLabels[1], 10, 30, MainCanvas.getCanvasWidth() - 20);
            }
            if (screenId == 12 && scoreTotal < ScoreThresholds.thresholds[2]) {
                drawClippedText(g, textFont, this.thresholdLabels[2], 10, 30, MainCanvas.getCanvasWidth() - 20);
            }
            if (screenId == 14 && scoreTotal < ScoreThresholds.thresholds[3]) {
                drawClippedText(g, textFont, this.thresholdLabels[3], 10, 30, MainCanvas.getCanvasWidth() - 20);
            }
        }
        menuItems.paint(g);
        // The overlay from the key sequence is drawn only over the main menu, on top of its items.
        if (screenId == 0 && overlayMenu != null) {
            overlayMenu.paint(g);
        }
    }

    /**
     * Fill the screen rectangle with a solid background colour.
     */
    private static void fillBackground(Graphics g) {
        int canvasW = MainCanvas.getCanvasWidth();
        int canvasH = MainCanvas.getCanvasHeight();
        g.setColor(478840);
        g.fillRect(0, 0, canvasW, canvasH);
    }

    /**
     * Draw a vertical gradient background.
     */
    private static void drawGradientBackground(Graphics g) {
        // Drawn under most menu screens and under the trial, link and time-table screens.
        GraphicsUtil.drawGradient(g, 3026328, 2849, 0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(), 0);
    }

    /**
     * Handles a menu command.
     */
    public final void onCommand(int command) {
        // Commands with no case, and those that only return, leave all state unchanged.
        switch (command) {
            case -257:
                return;
            case -256:
                return;
            case 2:
                soundEnabled = true;
                break;
            case 4:
                // Mode 5 marks the mode that later starts levels from the stored stage and records
                // the options-screen bonus.
                menuMode = 5;
                return;
            case 8:
                menuMode = 4;
                currentScreen = createGameLevel();
                startScreen(currentScreen);
                return;
            case 10:
                // The level select's savedPosition becomes the stage that startScreenWithSeed
                // passes on.
                storedStage = (byte) LevelSelectScreen.savedPosition;
                currentScreen = createGameLevel();
                startScreenWithSeed(currentScreen);
                return;
            case 15:
            case 22:
            case 42:
                System.out.println("case MenuIDs.EVENT_QUICK_GAME_COMPLETED:");
                return;
            case 16:
                currentScreen = createGameLevel();
                startScreenWithSeed(currentScreen);
                return;
            case 18:
                // Advances to the following stage and starts it with a new GameLevel.
                storedStage++;
                currentScreen = createGameLevel();
                startScreenWithSeed(currentScreen);
                return;
            case 20:
                screenChanged = false;
                // Clearing screenChanged makes releaseScreen(37) call update on the screen being
                // finished.
                currentScreen.finish();
                return;
            case 21:
            case 41: {
                // Command 41 reads toggle 0 and command 21 reads toggle 3. These are the indices
                // that applyItemState fills on screens 4 and 16. The setting is then saved.
                int toggleIndex = command == 41 ? 0 : 3;
                setSoundMode(this.currentMenu.selectedIndices[toggleIndex] != 0);
                MainCanvas.playTrack(65546, 1);
                saveSettings();
                return;
            }
            case 23:
            case 24:
            case 43:
            case 44:
            case 46:
                // All these commands wipe progress and clear the saved game; the restart builds
                // every list again, so none keeps the cleared scores.
                resetProgress();
                gameHost.restart(MainCanvas.getLevelIndex());
                return;
            case 25:
                // Disposes the transition text built by pickTitleIcon, if one is still shown.
                if (transitionMenu != null) {
                    transitionMenu.dispose();
                    transitionMenu = null;
                    return;
                }
                break;
            case 26:
                if (menuMode == 5) {
                    currentScreen = createGameLevel();
                    startScreenWithSeed(currentScreen);
                    return;
                }
                currentScreen = createGameLevel();
                startScreen(currentScreen);
                return;
            case 33:
                return;
            case 34:
                return;
            case 35:
                return;
            case 36:
                return;
            case 37:
                return;
            case 38:
                bonusActive = true;
                menuMode = 4;
                currentScreen = createGameLevel();
                startScreen(currentScreen);
                return;
            case 45:
                // Command 45 restarts only when the focused level differs from the current one,
                // then refreshes a time-table slot and saves. Choosing the current level does
                // nothing more. Command 49 always restarts and saves.
                levelIndex = currentMenu.focusIndex;
                if (levelIndex != MainCanvas.getLevelIndex()) {
                    gameHost.restart(levelIndex);
                    insertLevelTime(GameLevel.bestTimeRow, GameLevel.elapsedTimeText, GameLevel.bestTimeRow);
                    saveSettings();
                    return;
                }
                break;
            case 47:
                setSoundMode(true);
                return;
            case 48:
                setSoundMode(false);
                return;
            case 49:
                levelIndex = currentMenu.focusIndex;
                gameHost.restart(levelIndex);
                saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Inserts the best elapsed time into the time table if it beats an entry.
     */
    private void insertScore() {
        // Ranks the current elapsed time into ScoreThresholds.times, which is kept in descending
        // order of parseTime values. The result moves GameLevel.bestTimeRow to the new row.
        long[] parsedTimes = new long[10];
        for (int i = 0; i < ScoreThresholds.times.length; i++) {
            parsedTimes[i] = parseTime(ScoreThresholds.times[i]);
        }
        // A missing time is treated as the zero time, so parseTime has text to read.
        if (GameLevel.elapsedTimeText == null) {
            GameLevel.elapsedTimeText = "00:00:00";
        }
        long base = parseTime(ScoreThresholds.times[GameLevel.bestTimeRow]);
        long newTime = parseTime(GameLevel.elapsedTimeText);
        int oldIndex = GameLevel.bestTimeRow;
        // Example: parsed table 5000, 3000, 1000, 0, bestTimeRow 2 and new time 4000. Since
        // 4000 > 1000, the first entry below 4000 is index 1. Row 1 moves to row 2, replacing the
        // old row 2, and 4000 goes in at index 1.
        if (newTime > base) {
            for (int i = 0; i < parsedTimes.length; i++) {
                if (parsedTimes[i] < newTime) {
                    GameLevel.bestTimeRow = i;
                    break;
                }
            }
            insertLevelTime(GameLevel.bestTimeRow, GameLevel.elapsedTimeText, oldIndex);
        }
    }

    /**
     * Shifts the time table down and inserts a time at the given position.
     */
    private static void insertLevelTime(int positionIndex, String timeValue, int endIndex) {
        // Rows from positionIndex to endIndex - 1 move down one place, which drops the old
        // row at endIndex. When endIndex is not above positionIndex, nothing moves and
        // only the slot is overwritten.
        for (int i = endIndex; i > positionIndex; i--) {
            ScoreThresholds.times[i] = ScoreThresholds.times[i - 1];
            ScoreThresholds.timeLabels[i] = ScoreThresholds.timeLabels[i - 1];
        }
        ScoreThresholds.times[positionIndex] = timeValue;
        // The inserted row always gets the label of string 97.
        ScoreThresholds.timeLabels[positionIndex] = MainCanvas.readString(97);
    }

    /**
     * Parses a "xx:yy:zz" time text into a comparable number.
     */
    private static long parseTime(String str) {
        // Both zero forms give 0; resetProgress writes the seven-character form. Any other text
        // must have two-digit fields at positions 0, 3 and 6.
        if (str.equals("00:00:00") || str.equals("0:00:00") || str == null) {
            return 0L;
        }
        String sh = str.substring(0, 2);
        String sm = str.substring(3, 5);
        String ss = str.substring(6, 8);
        int h;
        if (sh.equals("00")) {
            h = 0;
        } else {
            h = Integer.parseInt(sh);
        }
        int m;
        if (sm.equals("00")) {
            m = 0;
        } else {
            m = Integer.parseInt(sm);
        }
        int s;
        if (ss.equals("00")) {
            s = 0;
        } else {
            s = Integer.parseInt(ss);
        }
        // Field weights keep the order of two-digit values. For "01:02:03": 1*60000 + 2*1000 +
        // 3*10 = 62030. The largest middle field, 59, gives 59000, which stays below one unit of
        // the first field.
        return h * 60 * 1000 + m * 1000 + s * 10;
    }

    private Renderable createGameLevel() {
        // Every start builds a fresh GameLevel with the three shared fonts; the previous current
        // screen is replaced.
        return new GameLevel(mainFont, textFont, defaultFont);
    }

    private void startScreen(Renderable screen) {
        new StringBuffer().append("Creating newgame class").append(screen.getClass().getName()).toString();
        // Each start first builds a new transition text, then sizes the screen to the canvas and
        // enters it at stage 0 with mode 15.
        if (screen != null) {
            pickTitleIcon();
            currentScreen = screen;
            currentScreen.setSize(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
            currentScreen.enterScreen(0, 15);
        }
    }

    private void startScreenWithSeed(Renderable screen) {
        new StringBuffer().append("Creating newgame class").append(screen.getClass().getName()).toString();
        if (screen != null) {
            pickTitleIcon();
            currentScreen = screen;
            currentScreen.setSize(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
            // The stored stage is entered with mode 17. GameLevel.spawnSeed is then set to
            // MathUtil.nextRandom(2) + 2.
            currentScreen.enterScreen(storedStage, 17);
            GameLevel.spawnSeed = MathUtil.nextRandom(2) + 2;
        }
    }

    /**
     * Returns the text for a menu element, or null when it is empty.
     */
    public final String getLabel(int screenIndex, int strKey, int state) {
        // Chosen strings are replaced by screen and state. On screen 0, state 0 returns the trial
        // link URL directly instead of a string.
        if (screenIndex == 3) {
            if (state == 0 && isSpecialMode) {
                strKey = 21;
            }
        } else if (screenIndex == 0) {
            if (state == 0) {
                return trial.getLinkUrl();
            }
            // Of these tests only state == 2 decides the outcome, and it selects string 27.
            if (state != 8 && state != 3 && state == 2) {
                strKey = 27;
            }
        } else if (screenIndex == 2) {
            if (state == 0) {
                strKey = 99;
            } else if (state == 1) {
                strKey = 100;
            } else if (state == 2) {
                strKey = 101;
            }
        }
        String text;
        // An empty string becomes null, so callers treat it as no text. A null from readString is
        // passed through.
        if ((text = MainCanvas.readString(strKey)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    public final void applyItemState(int screenIndex, ItemList menuItems, int action) {
        // Action 1 gives screens 7 and 8 the small device font for their items. Action 2 syncs
        // toggles with the current sound mode: any mode other than 0 counts as on.
        if (action != 0) {
            if (action == 1) {
                switch (screenIndex) {
                    case 7:
                        menuItems.applyFonts(null, this.smallFont, this.smallFont);
                        break;
                    case 8:
                        menuItems.applyFonts(null, this.smallFont, this.smallFont);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (action == 2) {
                int isOn;
                if (MainCanvas.getSoundMode() == 0) {
                    isOn = 0;
                } else {
                    isOn = 1;
                }
                switch (screenIndex) {
                    case 0:
                        // A language sprite without sequences is fetched again and set as the
                        // title, then rewound to its first frame.
                        if (languageSprite != null) {
                            if (languageSprite.getSequenceCount() == 0) {
                                languageSprite = selectLanguageSprite();
                                menuItems.setTitleSprite(null, languageSprite, 1);
                            }
                            languageSprite.rewind(0);
                            return;
                        }
                        break;
                    case 4:
                        // Screens 4 and 16 keep the toggle at different indices; onCommand reads
                        // the same indices back for commands 41 and 21.
                        menuItems.selectedIndices[0] = isOn;
                        break;
                    case 16:
                        menuItems.selectedIndices[3] = isOn;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    public static boolean isMenuEnabled(int screenIndex) {
        // Screen 9 is hidden when the level table has only one row, the same case where the
        // constructor picks that row automatically.
        if (screenIndex == 9 && MainCanvas.getLevelTable().length == 1) {
            return false;
        }
        return true;
    }

    public static boolean matchesFlag(int first, int second) {
        // True when either argument is 1.
        return second == 1 || first == 1;
    }

    public static int delayFor(int screenId) {
        // Fixed value per screen; unknown screens get 0.
        switch (screenId) {
            case 0:
                return 100;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Loads the resources of a screen in steps.
     */
    public final void loadScreen(int screenIndex, int step) {
        // Resources are loaded in steps.
        switch (screenIndex) {
            default:
                break;
            case 0:
                if (step == 0) {
                    highlightFont = defaultFont;
                    // Starts from defaultFont, so a failed image font load leaves the highlight
                    // font usable.
                    Font font = Font.getFont(32, 1, 8);
                    try {
                        highlightFont = new ImageFont(MainCanvas.loadImage(65543), MainCanvas.openStream(65544), font, 16711680, 0);
                    } catch (IOException e) {
                    }
                    formatText = new String(MainCanvas.readString(68));
                    // One unlock text per threshold, made by inserting each threshold into the
                    // format of string 68. The indices match ScoreThresholds.thresholds and the
                    // checks in paintWithMenu.
                    thresholdLabels = new String[]{MainCanvas.formatString(formatText, new String[]{Integer.toString(ScoreThresholds.thresholds[0])}), MainCanvas.formatString(formatText, new String[]{Integer.toString(ScoreThresholds.thresholds[1])}), MainCanvas.formatString(formatText, new String[]{Integer.toString(ScoreThresholds.thresholds[2])}), MainCanvas.formatString(formatText, new String[]{Integer.toString(ScoreThresholds.thresholds[3])})};

                    // Step 0 queues sprite ids and sorts them; every later step passes its step
                    // number to preload.
                    SpriteCache.getInstance().addIds(new int[]{65643, 65657, 65597, 65651, 65658});
                    SpriteCache.getInstance().sortIds();
                } else {
                    SpriteCache.getInstance().preload(step);
                }

                titleText = MainCanvas.readString(87);
                footerText = MainCanvas.readString(44);
                return;
            case 2:
                titleText = MainCanvas.readString(87);
                subtitleText = MainCanvas.readString(163);
                return;
            case 3:
                if (step == 0) {
                    // showMessage depends on this dialog, which is built in step 0 of screen 3.
                    // The trial screens are built only when continueAllowed.
                    dialogMenu = new ItemList();
                    dialogMenu.init(1, 1, 1);
                    dialogMenu.softKeyCodes[0] = 1;
                    dialogMenu.setStyle(4);
                    if (continueAllowed) {
                        trial.buildScreens();
                        return;
                    }
                    break;
                }
                if (step == 1) {
                    return;
                }
                break;
            case 4:
                if (step == 0) {
                    splashSprite = new SpritePlayer(SpriteResources.loadSprite(65557), false);
                    return;
                }
                if (step == 1) {
                    String lang;
                    // The help sprite is chosen by the code from getLevelName. Any code not listed
                    // uses the same sprite as "el".
                    if ((lang = MainCanvas.getLevelName()).equals("de")) {
                        helpSprite = new SpritePlayer(SpriteResources.loadSpriteChecked(65847, false), false);
                        return;
                    }
                    if (lang.equals("el")) {
                        helpSprite = new SpritePlayer(SpriteResources.loadSpriteChecked(65745, false), false);
                        return;
                    }
                    if (lang.equals("es")) {
                        helpSprite = new SpritePlayer(SpriteResources.loadSpriteChecked(65844, false), false);
                        return;
                    }
                    if (lang.equals("fr")) {
                        helpSprite = new SpritePlayer(SpriteResources.loadSpriteChecked(65843, false), false);
                        return;
                    }
                    if (lang.equals("it")) {
                        helpSprite = new SpritePlayer(SpriteResources.loadSpriteChecked(65846, false), false);
                        return;
                    }
                    if (lang.equals("pt")) {
                        helpSprite = new SpritePlayer(SpriteResources.loadSpriteChecked(65845, false), false);
                        return;
                    }
                    helpSprite = new SpritePlayer(SpriteResources.loadSpriteChecked(65745, false), false);
                    return;
                }
                if (step == 2) {
                    return;
                }
                break;
            case 5:
                titleText = MainCanvas.readString(87);
                subtitleText = MainCanvas.readString(163);
                // messageKey of showMessage indexes these five strings; the options screen uses
                // entry 0.
                messageTexts = new String[]{MainCanvas.readString(120), MainCanvas.readString(121), MainCanvas.readString(70), MainCanvas.readString(71), MainCanvas.readString(134)};
                break;
        }
    }

    /**
     * Frees the resources of a screen.
     */
    public final void unloadScreen(int screenIndex) {
        // Releases what loadScreen built for the same screen id.
        switch (screenIndex) {
            case 0:
                if (languageSprite != null) {
                    languageSprite.dispose();
                    languageSprite = null;
                }
                highlightFont = null;
                SpriteCache.getInstance().clear();
                return;
            case 2:
                if (currentScreen != null) {
                    currentScreen.update();
                }
                break;
            case 4:
                // The splash sprite has to exist here, since it is disposed without a null check.
                splashSprite.dispose();
                splashSprite = null;
                if (helpSprite != null) {
                    helpSprite.dispose();
                    helpSprite = null;
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final int screenCost(int screenIndex) {
        switch (screenIndex) {
            case 27:
            case 30:
            case 34:
                return 100;
            case 37:
                // Screen 37 asks the running game screen, so currentScreen must be set before this
                // is called.
                return currentScreen.getCount();
            case 38:
                return 6;
            case 40:
                return 4;
            default:
                return 0;
        }
    }

    public final void setSoundOn(boolean soundOn) {
        // Turning sound on resets the player and forgets the last track, so the next playMusicFor
        // call starts playback.
        if (soundOn) {
            MainCanvas.resetPlayer();
            lastTrack = -1;
            return;
        }
        AppHost.instance.resetTimer();
    }

    /**
     * Loads the data of a screen.
     */
    public final void loadScreenData(int screenIndex, int step) {
        switch (screenIndex) {
            case 27:
                if (step == 1) {
                    // Palette data: one byte n, then n groups of four ints stored as
                    // palette[column][row]. For n = 2, the ints are row 0 columns 0 to 3, then row
                    // 1. An IOException leaves the palette partly filled.
                    byte[] paletteData = MainCanvas.loadResource(65552);
                    ByteArrayInputStream bais = new ByteArrayInputStream(paletteData);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        byte rows = dis.readByte();
                        MenuBuilder.resourceIds = new int[4][rows];
                        for (int i = 0; i < rows; i++) {
                            for (int index = 0; index < 4; index++) {
                                MenuBuilder.resourceIds[index][i] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException e) {
                    }
                    MainCanvas.putItem(34, 178, null, 0);

                    // Link list separated by "!.!"
                    String[] labels;
                    String linkList;
                    if ((linkList = MainCanvas.getProperty(5)) != null) {
                        int linkCount = 0;
                        int separator;
                        // Counts the segments of the link list. "a!.!b!.!c" gives 3, and a
                        // trailing separator adds no extra segment.
                        for (int pos = 0; pos < linkList.length(); pos = separator + "!.!".length()) {
                            linkCount++;
                            if ((separator = linkList.indexOf("!.!", pos)) == -1) {
                                break;
                            }
                        }
                        labels = new String[linkCount];
                        int start = 0;
                        String language = MainCanvas.readString(179);
                        for (int i = 0; i < linkCount; i++) {
                            int end;
                            if ((end = linkList.indexOf("!.!", start)) == -1) {
                                end = linkList.length();
                            }
                            // Empty segments and "nolink" become "nolink", "none" becomes null,
                            // and any other text gets aid, clk, car and lng query parameters added
                            // when they are missing.
                            if (start < end) {
                                String text = linkList.substring(start, end);
                                if ("none".equals(text)) {
                                    labels[i] = null;
                                } else if (!"nolink".equals(text)) {
                                    if (text.indexOf("aid=") == -1) {
                                        text = new StringBuffer().append(text).append("&aid=YOUR_APP_ID").toString();
                                    }
                                    if (text.indexOf("clk=") == -1) {
                                        text = new StringBuffer().append(text).append("&clk=0").toString();
                                    }
                                    if (text.indexOf("car=") == -1) {
                                        text = new StringBuffer().append(text).append("&car=").append(MainCanvas.getProperty(2)).toString();
                                    }
                                    if (text.indexOf("lng") == -1) {
                                        text = new StringBuffer().append(text).append("&lng=").append(language).toString();
                                    }
                                    labels[i] = text;
                                } else {
                                    labels[i] = "nolink";
                                }
                            } else {
                                labels[i] = "nolink";
                            }

                            String appLink;
                            // A per-index application property replaces the segment's value. A
                            // value of "none", or one equal to property 25, becomes null.
                            if ((appLink = MainCanvas.getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(i).toString())) != null && !appLink.equals("")) {
                                if ((appLink = appLink.trim()).equals("none") || appLink.equals(MainCanvas.getProperty(25))) {
                                    appLink = null;
                                }
                                labels[i] = appLink;
                            }
                            start = end + "!.!".length();
                        }
                    } else {
                        labels = new String[]{"none"};
                    }

                    // Palette rows are passed in the order 1, 3, 0, 2. With no link list, a single
                    // "none" label is used.
                    MenuBuilder.buildMenu(MenuBuilder.resourceIds[1], MenuBuilder.resourceIds[3], MenuBuilder.resourceIds[0], MenuBuilder.resourceIds[2], labels, 34, 5);
                    return;
                }
                if (step == 2) {
                    // Step 2 of screen 27 writes the settings record.
                    saveSettings();
                    return;
                }
                break;
            case 30:
                if (step == 1) {
                    // Runs command 4 on the trial and rebuilds its screens.
                    trial.handleCommand(4);
                    trial.buildScreens();
                    return;
                }
                break;
            case 34:
                return;
            case 37:
                try {
                    // Failures are printed and otherwise ignored, leaving the screen at its
                    // previous speed.
                    currentScreen.setSpeed(step);
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    break;
                }
            case 38:
                levelSelect.enterMode(step);
                return;
            case 40:
                optionsSet.loadResources(step);
                return;
            default:
                break;
        }
    }

    public final void releaseScreen(int screenIndex) {
        switch (screenIndex) {
            case 37:
                // Runs only after command 20 cleared screenChanged.
                if (!screenChanged && currentScreen != null) {
                    currentScreen.update();
                    return;
                }
                break;
            case 38:
                if (levelSelect != null) {
                    levelSelect.releaseLabels();
                }
                break;
            case 40:
                if (this.optionsSet != null) {
                    SpriteSet set = this.optionsSet;
                    // Leaving the options screen clears bonusActive and the sprite cache, disposes
                    // each loaded sprite, and drops the two page icons without disposing them.
                    bonusActive = false;
                    SpriteCache.getInstance().clear();
                    set.iconA = null;
                    set.iconB = null;
                    if (set.cursorSprite != null) {
                        set.cursorSprite.dispose();
                        set.cursorSprite = null;
                    }
                    if (set.barSprite != null) {
                        set.barSprite.dispose();
                        set.barSprite = null;
                    }
                    if (set.starSprite != null) {
                        set.starSprite.dispose();
                        set.starSprite = null;
                    }
                    if (set.arrowSprite != null) {
                        set.arrowSprite.dispose();
                        set.arrowSprite = null;
                    }
                    if (set.coinSprite != null) {
                        set.coinSprite.dispose();
                        set.coinSprite = null;
                    }
                    if (set.bombSprite != null) {
                        set.bombSprite.dispose();
                        set.bombSprite = null;
                    }
                    if (set.gemSprite != null) {
                        set.gemSprite.dispose();
                        set.gemSprite = null;
                    }
                    return;
                }
                break;
            case 42:
                // gameMenu must exist, because onMenuChanged(42) builds it if missing.
                gameMenu.unload();
                return;
            default:
                break;
        }
    }

    private static void setSoundMode(boolean enabled) {
        int mode;
        if (enabled) {
            mode = 3;
        } else {
            mode = 0;
        }
        // Mode 3 when enabled and 0 otherwise; applyItemState treats any nonzero mode as on.
        MainCanvas.setSoundMode(mode);
    }

    /**
     * Starts the music track that belongs to the given screen.
     */
    private void playMusicFor(int menuIndex, boolean forceRestart) {
        // After a link was opened from screen 27, music is left untouched both for that screen and
        // for the first screen entered from it.
        if (linkOpened && (menuIndex == 27 || lastScreenId == 27)) {
            return;
        }
        int track = -1;
        switch (menuIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 22:
            case 24:
            case 38:
            case 40:
            case 41:
            case 42:
            case 65536:
            case 65537:
                // Menu screens share one track, and screens 26 and 65538 share another. The game
                // screen picks by GameLevel.musicState, but falls back to the screen-26 track at
                // stage 0 or in any other state.
                track = 65545;
                break;
            case 26:
            case 65538:
                track = 65549;
                break;
            case 37:
                if (GameLevel.stageIndex != 0) {
                    if (GameLevel.musicState == 0) {
                        track = 65548;
                        break;
                    }
                    if (GameLevel.musicState == 1) {
                        track = 65547;
                        break;
                    }
                }
                track = 65549;
                break;
            default:
                break;
        }

        // A screen with no track stops playback. Otherwise the track is started only when it
        // differs from the last one or a restart is forced, and a forced restart resets the player
        // first. Two menu screens in a row without force keep the music running.
        if (track == -1) {
            MainCanvas.resetPlayer();
        } else if (track != lastTrack || forceRestart) {
            if (forceRestart) {
                MainCanvas.resetPlayer();
            }
            MainCanvas.playTrack(track, -1);
        }
        lastTrack = track;
    }

    private void saveSettings() {
        // Bytes 1 and 2 stay zero. A levelIndex of -1 is stored as -1, which the constructor reads
        // back as 0.
        byte[] rms = new byte[4];
        rms[0] = (byte) levelIndex;
        rms[3] = soundEnabled ? (byte) 1 : (byte) 0;
        MainCanvas.saveRecord("settings", rms, 1);
    }

    /**
     * Clears all progress and the saved game data.
     */
    private void resetProgress() {
        GameLevel.retries = 0;
        storedStage = 0;
        GameLevel.totalDeaths = 0;
        bonusEarned = false;
        LevelSelectScreen.tutorialShown = false;
        bonusValue = 0;

        // Clears every per-level score in five worlds of eight levels; the world totals are
        // cleared below.
        for (int r = 0; r < 5; r++) {
            for (int l = 0; l < 8; l++) {
                GameLevel.levelScores[r][l] = 0;
            }
        }

        SpriteSet.initialized = false;

        for (int w = 0; w < 5; w++) {
            GameLevel.worldProgress[w] = 0;
        }

        // Removes the row at GameLevel.bestTimeRow by moving later rows up. With ten rows and
        // index 3, rows 4 to 9 move to 3 to 8.
        for (int i = GameLevel.bestTimeRow; i < ScoreThresholds.times.length - 1; i++) {
            ScoreThresholds.times[i] = ScoreThresholds.times[i + 1];
            ScoreThresholds.timeLabels[i] = ScoreThresholds.timeLabels[i + 1];
        }

        // The freed last row gets the zero time and the default label, and bestTimeRow is set
        // to point at it.
        ScoreThresholds.times[ScoreThresholds.times.length - 1] = "0:00:00";
        ScoreThresholds.timeLabels[ScoreThresholds.times.length - 1] = MainCanvas.readString(97);

        GameLevel.bestTimeRow = ScoreThresholds.times.length - 1;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                levelScores[i][j] = 0;
            }
        }

        scoreTotal = 0;

        for (int i = 0; i < 5; i++) {
            GameLevel.scoreTotals[i] = 0;
        }

        LevelSelectScreen.introShown = false;
        LevelSelectScreen.totalScore = 0;

        for (int i = 0; i < 5; i++) {
            LevelSelectScreen.levelUnlocked[i] = false;
        }

        // After a reset only the first level of the level select is open.
        LevelSelectScreen.levelUnlocked[0] = true;

        for (int i = 0; i < 5; i++) {
            LevelSelectScreen.starEarned[i] = false;
        }

        LevelSelectScreen.currentLevel = 0;

        MainCanvas.saveBuffer("gamedata", null, 1);
    }

    private void saveGame() {
        // Trial status 4 and an entered key sequence both skip saving entirely.
        if (MainCanvas.getOptions().getStatus() == 4) {
            return;
        }

        if (cheatUnlocked) {
            return;
        }

        ByteBuffer bb;
        (bb = new ByteBuffer()).buffer = new ByteArrayOutputStream();
        bb.output = new DataOutputStream(bb.buffer);
        // The buffer is put in write mode, so ByteBuffer's write calls and the direct writeUTF
        // below go to the byte stream.
        bb.reading = false;

        ByteBuffer bb2 = bb;

        // The field order must match loadGame exactly. This leading byte is read and discarded
        // there.
        bb.writeByte(0);

        bb2.writeInt(GameLevel.retries);
        bb2.writeByte(storedStage);
        bb2.writeInt(GameLevel.totalDeaths);
        bb2.writeBoolean(bonusEarned);
        bb2.writeInt(bonusValue);

        for (int r = 0; r < 5; r++) {
            for (int l = 0; l < 8; l++) {
                bb2.writeInt(GameLevel.levelScores[r][l]);
            }
        }

        bb2.writeBoolean(SpriteSet.initialized);
        bb2.writeBoolean(LevelSelectScreen.introShown);

        for (int w = 0; w < 5; w++) {
            bb2.writeInt(GameLevel.worldProgress[w]);
        }

        // The stored time becomes the larger of the table entry at bestTimeRow and the current
        // elapsed time, and GameLevel.elapsedTimeText is updated to it.
        if (parseTime(ScoreThresholds.times[GameLevel.bestTimeRow]) > parseTime(GameLevel.elapsedTimeText)) {
            GameLevel.elapsedTimeText = ScoreThresholds.times[GameLevel.bestTimeRow];
        }

        String str = GameLevel.elapsedTimeText;
        if (!bb2.reading) {
            try {
                // Written straight to the DataOutputStream. An IOException is dropped, which
                // leaves the record shorter, and loadGame would then hit end of data.
                bb2.output.writeUTF(str);
            } catch (IOException e3) {
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                bb2.writeByte(levelScores[i][j]);
            }
        }
        bb2.writeBoolean(LevelSelectScreen.tutorialShown);
        bb2.writeBoolean(bonusUnlocked);
        MainCanvas.saveBuffer("gamedata", bb2, 0);
    }

    /**
     * Loads the saved game; a truncated record resets progress.
     */
    private void loadGame() {
        ByteBuffer bb;

        // Without a record, the static defaults stay. Each world's total is recomputed right after
        // its eight scores are read.
        if ((bb = MainCanvas.readBuffer("gamedata")) != null) {
            try {
                bb.readUnsignedByte();
                GameLevel.retries = bb.readInt();
                storedStage = bb.readByte();
                GameLevel.totalDeaths = bb.readInt();
                bonusEarned = bb.readBoolean();
                bonusValue = bb.readInt();

                for (int r = 0; r < 5; r++) {
                    for (int l = 0; l < 8; l++) {
                        GameLevel.levelScores[r][l] = bb.readInt();
                    }
                    GameLevel.computeWorldTotal(r);
                }

                SpriteSet.initialized = bb.readBoolean();
                LevelSelectScreen.introShown = bb.readBoolean();

                for (int w = 0; w < 5; w++) {
                    GameLevel.worldProgress[w] = bb.readInt();
                }

                GameLevel.elapsedTimeText = bb.readUTF();

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        levelScores[i][j] = bb.readByte();
                    }
                }

                LevelSelectScreen.tutorialShown = bb.readBoolean();
                bonusUnlocked = bb.readBoolean();
                return;
            } catch (Exception e4) {
                // A record that ends early still leaves the fields read so far in place, and
                // resetProgress then overwrites them with fresh values.
                resetProgress();
                return;
            }
        }
    }

    public final void requestExit() {
        // Makes the next tick return 0 once, before any timing or screen logic.
        skipNextFrame = true;
    }

    private static boolean isOverlayMenu(ItemList menuItems) {
        // Menus marked by style 4 or 5 count as overlays: they get a plain fill in
        // paintWithMenu and centred preferred-size layout in layoutMenu.
        return menuItems.style == 4 || menuItems.style == 5;
    }

    /**
     * Whether an item of the given menu is shown.
     */
    private boolean isItemVisible(int menuIndex, int itemIndex) {
        // Items not listed are visible; setLevelItem and setChoiceLevel skip every item reported
        // hidden here.
        switch (menuIndex) {
            case 0:
                if (itemIndex == 1) {
                    // When links exist, main menu items 1 and 5 are alternatives chosen by
                    // soundEnabled. Item 0 appears only when the trial has a link URL.
                    return hasLinks && !soundEnabled;
                }
                if (itemIndex == 5) {
                    return hasLinks && soundEnabled;
                }
                if (itemIndex == 0) {
                    return trial.getLinkUrl() != null;
                }
                if (itemIndex == 8) {
                    return false;
                }
                if (itemIndex == 3) {
                    return false;
                }
                break;
            case 4:
                if (itemIndex == 0) {
                    return true;
                }
                if (itemIndex == 1) {
                    return false;
                }
                if (itemIndex == 2) {
                    return false;
                }
                if (itemIndex == 4) {
                    // The level entry of menu 4 appears only when there is more than one level to
                    // choose.
                    return MainCanvas.getLevelTable().length > 1;
                }
                if (itemIndex == 3) {
                    return false;
                }
                if (itemIndex == 5) {
                    return true;
                }
                break;
            case 15:
                if (itemIndex == 0) {
                    return true;
                }
                if (itemIndex == 1) {
                    return true;
                }
                if (itemIndex == 2) {
                    return true;
                }
                if (itemIndex == 3) {
                    return true;
                }
                break;
            case 16:
                if (itemIndex == 3) {
                    return true;
                }
                if (itemIndex == 4) {
                    return false;
                }
                if (itemIndex == 6) {
                    return false;
                }
                if (itemIndex == 5) {
                    return false;
                }
                if (itemIndex == 1) {
                    return true;
                }
                if (itemIndex == 2) {
                    // Item 2 of menu 16 appears only in menuMode 5.
                    return menuMode == 5;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void initItem(int screenIndex, ItemList menuItems, int mode, int count, int flags) {
        // Only screens 8 and 9 are filled here, with one row per level table entry. Every other
        // screen just gets its ItemList sized.
        if (screenIndex != 8 && screenIndex != 9) {
            menuItems.init(mode, count, flags);
            return;
        }

        String[][] levelTable = MainCanvas.getLevelTable();

        menuItems.init(mode, levelTable.length, flags);

        // Screen 8 rows send command 49, which always restarts. Screen 9 rows send 45, which restarts
        // only on a different level.
        int command = screenIndex == 8 ? 49 : 45;

        for (int i = 0; i < levelTable.length; i++) {
            menuItems.setItem(i, 0, levelTable[i][0], null, command);
        }
    }

    private static SpritePlayer selectLanguageSprite() {
        SpriteCache cache = SpriteCache.getInstance();

        int id = -1;

        String lang;
        // Language codes map to title sprite ids; "el" and "en" share one. An unlisted code leaves
        // the id at -1, which is still passed to the cache.
        if ((lang = MainCanvas.getLevelName()).equals("de")) {
            id = 65841;
        } else if (lang.equals("el")) {
            id = 65842;
        } else if (lang.equals("es")) {
            id = 65840;
        } else if (lang.equals("fr")) {
            id = 65839;
        } else if (lang.equals("it")) {
            id = 65837;
        } else if (lang.equals("pt")) {
            id = 65838;
        } else if (lang.equals("en")) {
            id = 65842;
        }

        SpritePlayer sprite;
        // A sprite with no sequences is released and fetched once more; the second result is
        // returned either way.
        if ((sprite = cache.getSprite(id)).getSequenceCount() == 0) {
            cache.release(id);
            sprite = cache.getSprite(id);
        }

        return sprite;
    }

    public final void setTitleFor(int screenIdx, ItemList menuItems, String title, SpritePlayer titleSprite, int key) {
        // The main menu always uses the language sprite. For other screens the title text is used
        // only when no label sprite is given.
        if (screenIdx == 0) {
            languageSprite = selectLanguageSprite();
            languageSprite.setSequence(0, -2, false);
            menuItems.setTitleSprite(languageSprite == null ? title : null, languageSprite, key);
            return;
        }
        menuItems.setTitleSprite(titleSprite == null ? title : null, titleSprite, key);
    }

    public static void setTitleImage(int screenIdx, ItemList menuItems, String fallbackText, Image titleImage, int key) {
        if (screenIdx == 15) {
            // Screen 15 falls back to string 27 instead of the supplied text when there is no
            // title image.
            menuItems.setTitle(titleImage == null ? MainCanvas.readString(27) : null, titleImage, key);
            return;
        }
        menuItems.setTitle(titleImage == null ? fallbackText : null, titleImage, key);
    }

    public final void setSoftKey(ItemList menuItems, int softKeyCode, int slot) {
        // softKeyCode is stored at the given slot of softKeyCodes.
        menuItems.softKeyCodes[slot] = softKeyCode;
    }

    /**
     * Adds a level entry; locked levels get the locked text, others their number and best score.
     */
    public final void setLevelItem(int menuIndex, ItemList menuItems, int itemIndex, int itemType, String label, SpritePlayer itemSprite, Image[] itemImages, int type) {
        // Hidden items are skipped entirely, including the score total below.
        if (isItemVisible(menuIndex, itemIndex)) {
            scoreTotal = 0;
            for (int w = 0; w < 5; w++) {
                scoreTotal += GameLevel.getWorldTotal(w);
            }

            boolean locked;
            // Each world list locks item 0 by score threshold and items 1 to 7 by world progress.
            // For example, menu 17 item 3 needs worldProgress[2] of at least 19. Menus 19, 18, 17,
            // 12 and 14 are worlds 0 to 4, and item 0 of menu 19 is never locked.
            switch (menuIndex) {
                case 12:
                    if (itemIndex == 0) {
                        locked = ScoreThresholds.thresholds[2] > scoreTotal;
                        break;
                    }
                    if (itemIndex == 1) {
                        locked = GameLevel.worldProgress[3] < 25;
                        break;
                    }
                    if (itemIndex == 2) {
                        locked = GameLevel.worldProgress[3] < 26;
                        break;
                    }
                    if (itemIndex == 3) {
                        locked = GameLevel.worldProgress[3] < 27;
                        break;
                    }
                    if (itemIndex == 4) {
                        locked = GameLevel.worldProgress[3] < 28;
                        break;
                    }
                    if (itemIndex == 5) {
                        locked = GameLevel.worldProgress[3] < 29;
                        break;
                    }
                    if (itemIndex == 6) {
                        locked = GameLevel.worldProgress[3] < 30;
                        break;
                    }
                    if (itemIndex == 7) {
                        locked = GameLevel.worldProgress[3] < 31;
                        break;
                    }
                    locked = false;
                    break;
                case 14:
                    if (itemIndex == 0) {
                        locked = ScoreThresholds.thresholds[3] > scoreTotal;
                        break;
                    }
                    if (itemIndex == 1) {
                        locked = GameLevel.worldProgress[4] < 33;
                        break;
                    }
                    if (itemIndex == 2) {
                        locked = GameLevel.worldProgress[4] < 34;
                        break;
                    }
                    if (itemIndex == 3) {
                        locked = GameLevel.worldProgress[4] < 35;
                        break;
                    }
                    if (itemIndex == 4) {
                        locked = GameLevel.worldProgress[4] < 36;
                        break;
                    }
                    if (itemIndex == 5) {
                        locked = GameLevel.worldProgress[4] < 37;
                        break;
                    }
                    if (itemIndex == 6) {
                        locked = GameLevel.worldProgress[4] < 38;
                        break;
                    }
                    if (itemIndex == 7) {
                        locked = GameLevel.worldProgress[4] < 39;
                        break;
                    }
                    locked = false;
                    break;
                case 17:
                    if (itemIndex == 0) {
                        locked = ScoreThresholds.thresholds[1] > scoreTotal;
                        break;
                    }
                    if (itemIndex == 1) {
                        locked = GameLevel.worldProgress[2] < 17;
                        break;
                    }
                    if (itemIndex == 2) {
                        locked = GameLevel.worldProgress[2] < 18;
                        break;
                    }
                    if (itemIndex == 3) {
                        locked = GameLevel.worldProgress[2] < 19;
                        break;
                    }
                    if (itemIndex == 4) {
                        locked = GameLevel.worldProgress[2] < 20;
                        break;
                    }
                    if (itemIndex == 5) {
                        locked = GameLevel.worldProgress[2] < 21;
                        break;
                    }
                    if (itemIndex == 6) {
                        locked = GameLevel.worldProgress[2] < 22;
                        break;
                    }
                    if (itemIndex == 7) {
                        locked = GameLevel.worldProgress[2] < 23;
                        break;
                    }
                    locked = false;
                    break;
                case 18:
                    if (itemIndex == 0) {
                        locked = ScoreThresholds.thresholds[0] > scoreTotal;
                        break;
                    }
                    if (itemIndex == 1) {
                        locked = GameLevel.worldProgress[1] < 9;
                        break;
                    }
                    if (itemIndex == 2) {
                        locked = GameLevel.worldProgress[1] < 10;
                        break;
                    }
                    if (itemIndex == 3) {
                        locked = GameLevel.worldProgress[1] < 11;
                        break;
                    }
                    if (itemIndex == 4) {
                        locked = GameLevel.worldProgress[1] < 12;
                        break;
                    }
                    if (itemIndex == 5) {
                        locked = GameLevel.worldProgress[1] < 13;
                        break;
                    }
                    if (itemIndex == 6) {
                        locked = GameLevel.worldProgress[1] < 14;
                        break;
                    }
                    if (itemIndex == 7) {
                        locked = GameLevel.worldProgress[1] < 15;
                        break;
                    }
                    locked = false;
                    break;
                case 19:
                    if (itemIndex != 0) {
                        if (itemIndex == 1) {
                            locked = GameLevel.worldProgress[0] < 1;
                            break;
                        }
                        if (itemIndex == 2) {
                            locked = GameLevel.worldProgress[0] < 2;
                            break;
                        }
                        if (itemIndex == 3) {
                            locked = GameLevel.worldProgress[0] < 3;
                            break;
                        }
                        if (itemIndex == 4) {
                            locked = GameLevel.worldProgress[0] < 4;
                            break;
                        }
                        if (itemIndex == 5) {
                            locked = GameLevel.worldProgress[0] < 5;
                            break;
                        }
                        if (itemIndex == 6) {
                            locked = GameLevel.worldProgress[0] < 6;
                            break;
                        }
                        if (itemIndex == 7) {
                            locked = GameLevel.worldProgress[0] < 7;
                            break;
                        }
                    }
                    locked = false;
                    break;
                default:
                    locked = false;
                    break;
            }

            // A locked item gets mode 1 and the text of string 22 in place of its label.
            if (locked) {
                menuItems.itemModes[itemIndex] = 1;
                label = MainCanvas.readString(22);
            } else if (menuIndex == 19 || menuIndex == 18 || menuIndex == 17 || menuIndex == 12 || menuIndex == 14) {
                switch (menuIndex) {
                    case 12:
                        // worldRow maps the menu to its row of GameLevel.levelScores, in the
                        // same world order as the lock rules above.
                        worldRow = 3;
                        break;
                    case 14:
                        worldRow = 4;
                        break;
                    case 17:
                        worldRow = 2;
                        break;
                    case 18:
                        worldRow = 1;
                        break;
                    case 19:
                        worldRow = 0;
                        break;
                    default:
                        break;
                }

                // Items are numbered from 1. With a best score of 120, item 3 reads as the label,
                // " 4   ", string 66 and " 120"; without a score only the number is added.
                if (GameLevel.levelScores[worldRow][itemIndex] > 0) {
                    label = new StringBuffer().append(label).append(" ").append(itemIndex + 1).append("   ").append(MainCanvas.readString(66)).append(" ").append(GameLevel.levelScores[worldRow][itemIndex]).toString();
                } else {
                    label = new StringBuffer().append(label).append(" ").append(itemIndex + 1).toString();
                }
            }

            if (itemSprite != null) {
                menuItems.setItemSprite(itemIndex, itemType, label, itemSprite, type);
            } else {
                menuItems.setItem(itemIndex, itemType, label, itemImages, type);
            }

            // On the main menu, item 0 blinks in special mode. Item 1 blinks whenever it is hidden
            // or the mode is not special.
            if (menuIndex == 0) {
                boolean highlight = false;
                if (itemIndex == 1) {
                    if (!isItemVisible(0, 1) || !isSpecialMode) {
                        highlight = true;
                    }
                } else if (itemIndex == 0 && isSpecialMode) {
                    highlight = true;
                }
                if (highlight) {
                    // Durations handed to ItemList for blinking. Both per-item arrays are created
                    // on first use with one slot per item.
                    int[] blinkPattern = {300, 300, 300, 300, 1000, 300};
                    if (menuItems.blinkPatterns == null) {
                        menuItems.blinkPatterns = new int[menuItems.itemCount][];
                    }
                    menuItems.blinkPatterns[itemIndex] = blinkPattern;
                    if (menuItems.itemFonts == null) {
                        menuItems.itemFonts = new ImageFont[menuItems.itemCount];
                    }
                    menuItems.itemFonts[itemIndex] = this.highlightFont;
                }
            }
        }
    }

    public final void setChoiceLevel(int menuIndex, ItemList menuItems, int itemIndex, String label, SpritePlayer sprite, Image[] images, String[] choices, SpritePlayer choiceSprite, Image[] choiceImages, int action) {
        if (isItemVisible(menuIndex, itemIndex)) {
            // Screen 15 offers only the first choice, and only in the sprite form; without any
            // sprite nothing is added there.
            if (menuIndex == 15) {
                // Only the first choice is offered on this screen
                String[] firstOnly = new String[1];
                for (int i = 0; i < firstOnly.length; i++) {
                    firstOnly[i] = choices[i];
                }
                if (sprite != null || choiceSprite != null) {
                    menuItems.setChoiceSprite(itemIndex, label, sprite, firstOnly, choiceSprite, action);
                }
                return;
            }

            // The sprite variant is used whenever either sprite is given; otherwise the image
            // variant is used.
            if (sprite != null || choiceSprite != null) {
                menuItems.setChoiceSprite(itemIndex, label, sprite, choices, choiceSprite, action);
                return;
            }
            menuItems.setChoiceItem(itemIndex, label, images, choices, choiceImages, action);
        }
    }

    public static void setStyleOf(ItemList menuItems, int style) {
        menuItems.setStyle(style);
    }

    /**
     * Lays out a menu: full screen, or centered at its preferred size for overlay menus.
     */
    public final void layoutMenu(ItemList menuItems) {
        // Regular menus fill the canvas. Overlays are centred in the area above one line height.
        // On a 240 by 320 canvas with 20 px lines and a 200 by 100 preferred size: x = 20 and y =
        // (300 - 100) >> 1 = 100.
        int width = MainCanvas.getCanvasWidth();
        int height = MainCanvas.getCanvasHeight();
        int x = 0;
        int y = 0;
        if (isOverlayMenu(menuItems)) {
            int maxWidth = MainCanvas.getCanvasWidth();
            int maxHeight = MainCanvas.getCanvasHeight() - MainCanvas.getLineHeight();
            width = menuItems.getPreferredWidth(maxWidth);
            height = menuItems.getPreferredHeight(width, maxHeight);
            x = maxWidth - width >> 1;
            y = maxHeight - height >> 1;
        }
        menuItems.setAnchor(x, y, width, height);
    }

    public static boolean shouldDraw(int menuIndex) {
        // Screens 7, 8, 25 and 26 report false; every other id reports true.
        switch (menuIndex) {
            case 7:
            case 8:
            case 25:
            case 26:
                return false;
            default:
                return true;
        }
    }

    /**
     * Builds the transition menu with a random text, avoiding the previous one.
     */
    private void pickTitleIcon() {
        (transitionMenu = new ItemList()).init(1, 1, 3);

        // Below stage 8, only the first eleven titleIcons entries can be picked, so the last entry
        // appears only from stage 8 on.
        int choice = MathUtil.nextRandom(GameLevel.stageIndex < 8 ? 11 : 12);

        // A repeat moves three places on, which can never land on the same entry. With 11 choices,
        // 9 repeated becomes (9 + 3) % 11 = 1.
        if (lastIconIndex != -1 && lastIconIndex == choice) {
            choice = (choice + 3) % (GameLevel.stageIndex < 8 ? 11 : 12);
        }

        transitionMenu.setItem(0, 1, MainCanvas.readString(titleIcons[choice]), null, -1);
        transitionMenu.setAnchor(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());

        lastIconIndex = choice;
    }

    /**
     * Paints the loading screen with the given progress in percent.
     */
    public final void paintLoading(Graphics g, int progress) {
        // progress is a percentage that sets the bar fill and appears in the text line.
        int w = MainCanvas.getCanvasWidth();
        int h = MainCanvas.getCanvasHeight();

        // Screen id 8 in currentScreenId selects the plain layout. The plain layout is also used when
        // the sprites loaded in the constructor are missing.
        if (backgroundSprite != null && currentScreenId != 8) {
            g.setColor(14437380);
            g.fillRect(0, 0, w, h);
            backgroundSprite.drawAt(w >> 1, h >> 1);
        } else {
            g.setColor(13592074);
            g.fillRect(0, 0, w, h);
        }

        if (logoSprite != null && currentScreenId != 8) {
            logoSprite.drawAt(w >> 1, h + logoSprite.getHeight() >> 1);
            logoSprite.advance(50);
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight());
            // The bar is half the canvas width, and its height is 8/208 of the canvas height but
            // at least 5 px. On 240 by 320: barW 120, barH 12, barX 60, barY 154, and progress 50
            // fills (120 - 4) * 50 / 100 = 58 px inside a 2 px border.
            int barW = MainCanvas.getCanvasWidth() * 88 / 176;
            int barH;
            if ((barH = (MainCanvas.getCanvasHeight() << 3) / 208) < 5) {
                barH = 5;
            }
            int barX = MainCanvas.getCanvasWidth() - barW >> 1;
            int barY = MainCanvas.getCanvasHeight() - barH >> 1;
            int fill = (barW - 4) * progress / 100;
            g.setColor(13592074);
            g.drawRect(barX, barY, barW - 1, barH - 1);
            g.fillRect(barX + 2, barY + 2, fill, barH - 4);
        }

        // The text is placed a quarter of the height below (h + logo height) / 2, so its position
        // uses logoSprite's height in both layouts.
        defaultFont.drawString(g, new StringBuffer().append(footerText).append(" ").append(progress).append(" %").toString(), w >> 1, (h + logoSprite.getHeight() >> 1) + (h >> 2), 65);
    }
}
