import javax.microedition.lcdui.Graphics;

/**
 * The level played on screen 37. A body falls under gravity through a row of gates, walls with a
 * gap, and dies on touching a wall, the floor or the ceiling. 4 and 6 push it left and right, 2 and
 * 8 up and down, and 5 turns gravity over. Story mode (enterScreen mode 17) plays one of 40 stages,
 * 8 per world, and is won at the goal line; quick mode (mode 15) scrolls an endless course that
 * gets harder until the body crashes, and its survival time goes into the best-times table. The
 * statics hold the progress that Config saves and loads.
 */
public class GameLevel extends Screen implements Renderable {
    /**
     * Per world, 0 until a level is won, then 8 * world + levels won. Level i of world w is open once
     * this reaches 8 * w + i.
     */
    public static int[] worldProgress = new int[5];
    /**
     * Best score of each of the 8 levels of each world; 0 while not won.
     */
    public static int[][] levelScores = new int[5][8];
    /**
     * Sum of each world's row of levelScores, kept by computeWorldTotal.
     */
    public static int[] scoreTotals = new int[5];
    /**
     * Row of ScoreThresholds.times holding the player's best quick time.
     */
    public static int bestTimeRow = 9;
    /**
     * Time of the last quick run as "mm:ss:hh"; Config ranks it, keeps the best and saves it.
     */
    public static String elapsedTimeText = "00:00:00";
    /**
     * Page chosen on screen 40: 0 is the faster body, 1 the one with stronger thrust.
     */
    public static int bodyChoice;
    /**
     * Stage entered last, 0 in quick mode; Config picks the music and the tips by it.
     */
    public static int stageIndex;
    /**
     * Story stage entered last; the level select recomputes the total of its world.
     */
    public static int lastStoryStage;
    /**
     * Story stages lost in a row; a win clears it. Above 2 the menus may offer more.
     */
    public static int retries;
    public static int totalDeaths;
    /**
     * 1 on the last level of a world, whose gates move and which has its own music.
     */
    public static int musicState;
    /**
     * 2 or 3, set by Config after enterScreen in story mode; picks one of two layouts per stage.
     */
    public static int spawnSeed;
    /**
     * Cleared when screen 40 loads; the game does not read it.
     */
    public static int counter;
    /**
     * True while the body is in play, so that a resume after an interruption opens the pause menu.
     */
    public static boolean inPlay;
    /**
     * Makes menu 15 focus its item 1, the retry, when it is reached from a lost stage.
     */
    public static boolean focusRetry;
    /**
     * Set when the last level of a world is won; the level select shows its notice once.
     */
    public static boolean bossDefeated;

    // Sprites drawn by Navigator for the HUD.
    private static final int[] HUD_SPRITES = {65594, 65656, 65778, 65785, 65803, 65823};
    private static final int TOP = 16;
    private static final int RADIUS = 5;

    private ImageFont mainFont;
    private ImageFont textFont;
    private ImageFont defaultFont;
    private boolean quick;
    private int stage;
    private boolean built;
    // Leaving the game for a screen of another group (the menu after a game, the trial time-out
    // page) makes both Config.unloadScreen(2) and Config.releaseScreen(37) call update: the HUD is
    // released once.
    private boolean hudHeld;
    private int[] gateX;
    private int[] gateY;
    private int[] gateGap;
    private int gateWidth;
    private int gateSpacing;
    // How far each gate's gap swings up and down; 0 for a still gate.
    private int[] gateSwing;
    private int lastGateX;
    private int goalX;
    // Body position and speed in 1/256 pixels, per 33 ms step.
    private int bodyX;
    private int bodyY;
    private int speedX;
    private int speedY;
    private int gravity;
    private int gravityDir;
    private int thrust;
    private int maxSpeed;
    private int cameraX;
    private int playMs;
    private int score;
    private int seed;
    private int shownKeys = -1;
    private String titleText;
    private String levelText;
    private String resultText;

    public GameLevel(ImageFont mainFont, ImageFont textFont, ImageFont defaultFont) {
        this.mainFont = mainFont;
        this.textFont = textFont;
        this.defaultFont = defaultFont;
    }

    public static void computeWorldTotal(int world) {
        // Any index outside 0..4 recomputes every world.
        if (world < 0 || world > 4) {
            for (int w = 0; w < 5; w++) {
                computeWorldTotal(w);
            }
            return;
        }
        int total = 0;
        for (int i = 0; i < 8; i++) {
            total += levelScores[world][i];
        }
        scoreTotals[world] = total;
    }

    public static int getWorldTotal(int world) {
        return scoreTotals[world];
    }

    /**
     * Whether a story stage may be played: the first level of world 0 always, the first level of a
     * later world once the total score reaches its threshold, any other once the one before is won.
     */
    static boolean isStageOpen(int stage) {
        if (stage < 0 || stage > 39) {
            return false;
        }
        int w = stage / 8;
        if (stage % 8 != 0) {
            return worldProgress[w] >= stage;
        }
        if (w == 0) {
            return true;
        }
        int total = 0;
        for (int i = 0; i < 5; i++) {
            total += getWorldTotal(i);
        }
        return total >= ScoreThresholds.thresholds[w - 1];
    }

    /**
     * 100 for reaching the goal, plus one point per 50 ms under the par time of 30 ms per pixel of
     * course.
     */
    static int stageScore(int courseLength, int ms) {
        int bonus = (courseLength * 30 - ms) / 50;
        return bonus > 0 ? 100 + bonus : 100;
    }

    /**
     * Records a won story stage: keeps the best score, opens the next level, lights the medals
     * the win earns and asks Config to save on its next tick.
     */
    static void winStage(int stage, int points) {
        int w = stage / 8;
        if (points > levelScores[w][stage % 8]) {
            levelScores[w][stage % 8] = points;
        }
        computeWorldTotal(w);
        if (worldProgress[w] < stage + 1) {
            worldProgress[w] = stage + 1;
        }
        if (stage % 8 == 7) {
            bossDefeated = true;
        }
        int total = 0;
        int worldsWon = 0;
        int won = 0;
        for (int i = 0; i < 5; i++) {
            total += getWorldTotal(i);
            if (worldProgress[i] == 8 * (i + 1)) {
                worldsWon++;
            }
            for (int l = 0; l < 8; l++) {
                if (levelScores[i][l] > 0) {
                    won++;
                }
            }
        }
        // The medals of GameMenu's pages, each lit by the feat its text names; retries still
        // counts the stages lost before this win.
        award(0, 0, true);
        award(0, 1, won >= 10);
        award(1, 0, worldProgress[0] == 8);
        award(1, 1, retries == 0);
        award(1, 2, stage % 8 == 7);
        award(2, 0, worldsWon >= 3);
        award(2, 1, stage % 8 == 7 && retries == 0);
        award(2, 2, retries >= 3);
        award(2, 3, total >= ScoreThresholds.thresholds[4]);
        award(2, 4, worldProgress[4] == 40);
        retries = 0;
        Config.refreshPending = true;
    }

    /**
     * Lights a medal of a page once earned; a lit medal stays lit until progress is reset.
     */
    private static void award(int page, int medal, boolean earned) {
        if (earned) {
            Game.levelFlags[page][medal] = 1;
        }
    }

    /**
     * Records a lost story stage and asks for a save.
     */
    static void loseStage() {
        totalDeaths++;
        retries++;
        Config.refreshPending = true;
    }

    /**
     * Formats a time as "mm:ss:hh", the form Config.parseTime reads; minutes stop at 99.
     */
    static String formatTime(int ms) {
        if (ms > 99 * 60000 + 59990) {
            ms = 99 * 60000 + 59990;
        }
        int[] parts = {ms / 60000, ms / 1000 % 60, ms / 10 % 100};
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                text.append(':');
            }
            if (parts[i] < 10) {
                text.append('0');
            }
            text.append(parts[i]);
        }
        return text.toString();
    }

    public void enterScreen(int screenId, int arg) {
        super.enterScreen(screenId, arg);
        // Mode 15 is the quick game; mode 17 the story stage screenId, which command 18 can push to
        // 40 after the last stage.
        quick = arg == 15;
        stage = quick ? 0 : Math.max(0, Math.min(39, screenId));
        Game.gameMode = quick ? 4 : 5;
        stageIndex = stage;
        if (!quick) {
            lastStoryStage = stage;
        }
        musicState = !quick && stage % 8 == 7 ? 1 : 0;
    }

    /**
     * Loading steps. They run again on the same object when the pause menu returns here, so they
     * build the course only once; a game in play then waits in state 16 until 5 is pressed.
     */
    public int getCount() {
        resetInput();
        inputFlags = 0;
        shownKeys = -1;
        if (built && getState() == 1) {
            setState(16);
        }
        return 2;
    }

    public void setSpeed(int step) {
        if (step == 0) {
            if (!built) {
                build();
            }
            SpriteCache.getInstance().addIds(HUD_SPRITES);
            hudHeld = true;
        } else {
            SpriteCache.getInstance().preload(100);
        }
    }

    public void update() {
        inPlay = false;
        for (int i = 0; hudHeld && i < HUD_SPRITES.length; i++) {
            SpriteCache.getInstance().release(HUD_SPRITES[i]);
        }
        hudHeld = false;
    }

    public void setKeyState(int key, int mode) {
        super.setKeyState(key, mode);
        // A press is also latched until the next frame, so a key let go before it still counts.
        if (mode == 0) {
            inputFlags |= keyMask;
        }
    }

    private int nextSeed(int bound) {
        seed = seed * 1103515245 + 12345;
        return bound > 0 ? (seed >>> 16) % bound : 0;
    }

    /**
     * Quick-mode difficulty, 5 at the start and 25 after 90 s; a bonus game starts 45 s in.
     */
    private int difficulty() {
        return MathUtil.scaleWithin(25, (playMs + (Config.bonusActive ? 45000 : 0)) / 1000, 90);
    }

    private void build() {
        int world = stage / 8;
        int level = stage % 8;
        int count;
        gateWidth = 18;
        if (quick) {
            seed = 7;
            count = 6;
            gateSpacing = 140;
            gravity = 36 + difficulty();
        } else {
            seed = stage * 31 + spawnSeed;
            count = 3 + world + level / 2;
            gateSpacing = 150 - 8 * world;
            gravity = 36 + 6 * world;
            titleText = MainCanvas.readString(56 + world);
            levelText = new StringBuffer().append(MainCanvas.readString(61)).append(" ").append(level + 1).toString();
        }
        // The page of screen 40 trades horizontal speed (4 or 3) against thrust (3 or 4).
        thrust = gravity + 30 + 10 * (bodyChoice == 0 ? 3 : 4);
        maxSpeed = 192 + 64 * (bodyChoice == 0 ? 4 : 3);
        gateX = new int[count];
        gateY = new int[count];
        gateGap = new int[count];
        gateSwing = new int[count];
        for (int k = 0; k < count; k++) {
            gateX[k] = width + k * gateSpacing;
            placeGate(k);
        }
        lastGateX = gateX[count - 1];
        goalX = lastGateX + gateSpacing;
        bodyX = 30 << 8;
        bodyY = (TOP + height - 8) / 2 << 8;
        gravityDir = 1;
        built = true;
    }

    private void placeGate(int k) {
        int gap;
        int swing;
        if (quick) {
            int d = difficulty();
            gap = 130 - 3 * d;
            swing = d > 15 ? (d - 15) * 3 : 0;
        } else {
            gap = 100 - 10 * (stage / 8);
            swing = stage % 8 == 7 ? 20 + 4 * (stage / 8) : 0;
        }
        gateGap[k] = gap;
        gateSwing[k] = swing;
        // The centre stays far enough from the floor and ceiling for the gap and its swing.
        gateY[k] = TOP + 8 + swing + gap / 2 + nextSeed(height - 8 - TOP - gap - 16 - 2 * swing);
    }

    private int gateCenter(int k) {
        return gateY[k] + (gateSwing[k] * MathUtil.sine(frameTick * 600 + k * 20000) >> 15);
    }

    private boolean hitsGate(int k) {
        int c = gateCenter(k);
        int half = gateGap[k] / 2;
        int x = (bodyX >> 8) - RADIUS;
        int y = (bodyY >> 8) - RADIUS;
        int floor = height - 8;
        // GraphicsUtil.collides takes y, x, height, width of each rectangle.
        return GraphicsUtil.collides(y, x, RADIUS * 2, RADIUS * 2, TOP, gateX[k], c - half - TOP, gateWidth)
                || GraphicsUtil.collides(y, x, RADIUS * 2, RADIUS * 2, c + half, gateX[k], floor - c - half, gateWidth);
    }

    /**
     * One 33 ms step of state 1: moves the body and checks for a crash or the goal.
     */
    private void step(int held) {
        playMs += 33;
        if (quick) {
            int d = difficulty();
            speedX = 320 + 16 * d;
            gravity = 36 + d;
        } else if ((held & 2) != 0) {
            speedX = Math.min(maxSpeed, speedX + 24);
        } else if ((held & 1) != 0) {
            speedX = Math.max(-maxSpeed, speedX - 24);
        } else {
            speedX -= speedX > 0 ? Math.min(8, speedX) : Math.max(-8, speedX);
        }
        speedY += gravity * gravityDir;
        if ((held & 4) != 0) {
            speedY -= thrust;
        }
        if ((held & 8) != 0) {
            speedY += thrust;
        }
        speedY = Math.max(-1024, Math.min(1024, speedY));
        bodyX += speedX;
        bodyY += speedY;
        if (bodyX < RADIUS << 8) {
            bodyX = RADIUS << 8;
            speedX = 0;
        }
        cameraX = Math.max(0, (bodyX >> 8) - width / 4);
        // Quick mode moves each gate that has left the screen to the far end of the row.
        if (quick) {
            for (int k = 0; k < gateX.length; k++) {
                if (gateX[k] + gateWidth < cameraX) {
                    gateX[k] = lastGateX = lastGateX + gateSpacing;
                    placeGate(k);
                }
            }
        }
        int y = bodyY >> 8;
        boolean crash = y - RADIUS <= TOP || y + RADIUS >= height - 8;
        for (int k = 0; k < gateX.length && !crash; k++) {
            crash = hitsGate(k);
        }
        if (crash) {
            // With the cheat code entered nothing kills: the body only stops at the floor and
            // ceiling.
            if (Config.cheatUnlocked) {
                bodyY = Math.max(TOP + RADIUS + 1, Math.min(height - 9 - RADIUS, y)) << 8;
                speedY = 0;
            } else {
                initScale(8);
                setState(2);
                return;
            }
        }
        if (!quick && bodyX >> 8 >= goalX) {
            score = stageScore(goalX, playMs);
            winStage(stage, score);
            resultText = new StringBuffer().append(MainCanvas.readString(66)).append(" ").append(score).toString();
            setState(101);
        }
    }

    /**
     * Runs one frame. States: 99 intro (stage and tip), 1 play, 2 crash, 16 waiting after the pause
     * menu, 101 stage won, 102 stage lost or quick game over. Returns -1, 1 for the pause menu, 17
     * to retry, 18 for the next stage, 5 for the post-game menu, or 11 when a quick game ends.
     */
    public int getValue(int ms) {
        if (!built) {
            build();
        }
        if (getState() == 0) {
            setState(99);
        }
        int now = getState();
        // Soft keys of Screen.enterScreen: 53 (left) confirms like 5; on the right 55 pauses, or
        // 50 leaves a finished stage for the post-game menu.
        if (shownKeys != now) {
            MainCanvas.clearItems();
            if (now != 1 && now != 2) {
                MainCanvas.setItem(53, 0);
            }
            MainCanvas.setItem(now == 101 || now == 102 ? 50 : 55, 0);
            shownKeys = now;
        }
        inputFlags |= keyMask;
        updateInputEdges();
        int held = inputFlags;
        inputFlags = 0;
        int soft = lastKey;
        lastKey = -1;
        boolean confirm = firePressed || soft == 53;
        inPlay = now == 1;

        if (now == 101 || now == 102) {
            if (quick) {
                if (confirm || soft == 50) {
                    return 11;
                }
            } else if (now == 101) {
                // The next stage only when it is open, else the post-game menu.
                if (confirm && isStageOpen(stage + 1)) {
                    return 18;
                }
                if (confirm || soft == 50) {
                    return 5;
                }
            } else {
                if (confirm) {
                    return 17;
                }
                if (soft == 50) {
                    focusRetry = true;
                    return 5;
                }
            }
        } else if (soft == 55) {
            return 1;
        }
        if (now == 1 && firePressed) {
            gravityDir = -gravityDir;
        }
        if ((now == 99 || now == 16) && confirm) {
            setState(1);
        }

        addTicks(ms);
        while (consumeFrame()) {
            frameTick++;
            stepScale(33);
            now = getState();
            if (now == 1) {
                step(held);
            } else if (now == 99 && getElapsedTicks() > 75 || now == 16 && getElapsedTicks() > 30) {
                setState(1);
            } else if (now == 2 && getElapsedTicks() > 24) {
                if (quick) {
                    totalDeaths++;
                    award(0, 2, playMs >= 60000);
                    award(1, 3, playMs >= 180000);
                    elapsedTimeText = formatTime(playMs);
                    resultText = elapsedTimeText;
                } else {
                    loseStage();
                }
                setState(102);
            }
        }
        return -1;
    }

    private void drawPanel(Graphics g, int color, int y, String line1, String line2) {
        int h = defaultFont.getHeight() * 3;
        g.setColor(color);
        g.fillRect(20, y, width - 40, h);
        g.setColor(16777215);
        g.drawRect(20, y, width - 41, h - 1);
        if (line1 != null) {
            mainFont.drawString(g, line1, width >> 1, y + defaultFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (line2 != null) {
            defaultFont.drawString(g, line2, width >> 1, y + defaultFont.getHeight() * 3 / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void paint(Graphics g) {
        // Retry and next stage put in a new level that is painted once before its loading steps.
        if (!built) {
            return;
        }
        int floor = height - 8;
        int now = getState();
        // The intro shows the tip that Config picked, in the item font, on a pale page, and the
        // stage below it.
        if (now == 99) {
            g.setColor(14542578);
            g.fillRect(0, 0, width, height);
            if (Config.transitionMenu != null) {
                Config.transitionMenu.paint(g);
            }
            if (!quick) {
                Navigator.drawBanner(g, stage + 1);
                drawPanel(g, 2113696, height - defaultFont.getHeight() * 3 - 10, titleText, levelText);
            }
            return;
        }
        // The crash shake moves everything but the HUD.
        int ox = shakeX - cameraX;
        int oy = shakeY;
        g.setColor(1056826);
        g.fillRect(0, 0, width, height);
        g.setColor(4212824);
        g.fillRect(0, 0, width, TOP + oy);
        g.fillRect(0, floor + oy, width, height - floor);
        g.setColor(3978097);
        for (int k = 0; k < gateX.length; k++) {
            int x = gateX[k] + ox;
            if (x < width && x + gateWidth > 0) {
                int c = gateCenter(k);
                int half = gateGap[k] / 2;
                g.fillRect(x, TOP + oy, gateWidth, c - half - TOP);
                g.fillRect(x, c + half + oy, gateWidth, floor - c - half);
            }
        }
        // The goal is a chequered line across the course.
        if (!quick) {
            for (int y = TOP; y < floor; y += 8) {
                g.setColor((y / 8 & 1) == 0 ? 16777215 : 0);
                g.fillRect(goalX + ox, y + oy, 8, Math.min(8, floor - y));
            }
        }
        // The body blinks while waiting in state 16; a line points where gravity pulls.
        if (now != 16 || (frameTick & 4) == 0) {
            int x = (bodyX >> 8) + ox;
            int y = (bodyY >> 8) + oy;
            g.setColor(now == 2 || now == 102 ? 16711680 : 16752672);
            g.fillArc(x - RADIUS, y - RADIUS, RADIUS * 2, RADIUS * 2, 0, 360);
            g.setColor(16777215);
            g.drawLine(x, y, x, y + gravityDir * (RADIUS + 4));
        }
        Navigator.drawTime(g, playMs);
        if (!quick) {
            Navigator.drawLevel(g, stage + 1);
        }
        if (now == 101) {
            drawPanel(g, 2129952, (height >> 1) - defaultFont.getHeight(), levelText, resultText);
        } else if (now == 102) {
            drawPanel(g, 10485760, (height >> 1) - defaultFont.getHeight(), quick ? null : levelText, resultText);
        }
    }
}
