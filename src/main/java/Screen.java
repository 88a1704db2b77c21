/*
 * Base screen state that subclasses build on: setKeyState folds press and release events into
 * keyMask bits, updateInputEdges turns the fire and action bits of inputFlags into one-frame press
 * flags, and setState and setProgress record the tick each change started so elapsed counts can be
 * read back. addTicks and consumeFrame pace updates in 33-tick frames, while initScale and
 * stepScale drive the shared shakeX and shakeY offsets, which shrink to zero. enterScreen
 * registers menu items before calling Navigator.init, and finish clears input before telling
 * AppHost.
 */
import javax.microedition.lcdui.Graphics;

public class Screen {
    protected int width;
    protected int height;
    protected int phase;
    protected int state;
    protected int keyMask;
    protected int inputFlags;
    /**
     * -1 means no key has been recorded; resetInput restores it.
     */
    protected int lastKey = -1;
    protected int curState;
    protected int prevState;
    protected int progress;
    protected int prevProgress;
    protected boolean finished;
    public static boolean loaded;
    protected int frameTick;
    protected int progressTick;
    public static int screenId;
    protected boolean redraw;
    /**
     * Ticks added but not yet spent as frames by consumeFrame.
     */
    private int tickAccum;
    protected boolean firePressed;
    private boolean prevFire;
    protected boolean actionPressed;
    private boolean prevAction;
    public static boolean exitRequested = false;
    private int stateStartTick;
    private int progressStartTick;
    protected int offsetX;
    protected int offsetY;
    private static int speedCounter;
    private static int speedMax;
    private static int speedScale;
    protected static int shakeX;
    protected static int shakeY;

    /**
     *  Detects rising edges of fire/action keys.
     */
    public final void updateInputEdges() {
        // prevFire and prevAction are overwritten on every call, so this must run exactly once per
        // frame or a press can be missed or reported twice.
        boolean fire = (inputFlags & 0x10) != 0;
        boolean action = (inputFlags & 0x20) != 0;
        firePressed = fire && !prevFire;
        actionPressed = action && !prevAction;
        prevFire = fire;
        prevAction = action;
    }

    public void enterScreen(int screenId, int arg) {
        MainCanvas.putItem(50, -2, null, 0);
        MainCanvas.setLabel(50, MainCanvas.readString(2));
        MainCanvas.putItem(51, -2, null, 0);
        MainCanvas.putItem(52, -2, null, 0);
        MainCanvas.setLabel(52, MainCanvas.readString(3));
        MainCanvas.putItem(53, -2, null, 0);
        MainCanvas.setLabel(53, MainCanvas.readString(17));
        MainCanvas.putItem(55, 7, null, 2);
        MainCanvas.setLabel(55, MainCanvas.readString(7));
        // Stored in a static field, so the last screen entered sets it for every instance.
        Screen.screenId = screenId;
        Navigator.init(this);
    }

    /**
     *  Maps key event to keyMask via MainCanvas.mapKey, mode 0=press 1=release 3=lastKey.
     */
    public void setKeyState(int key, int mode) {
        // Mode 0 sets the mapped bit and mode 1 clears it; mapped values outside the six cases
        // give mask 0 and leave keyMask unchanged. Any other mode except 3 is ignored.
        if (mode == 0 || mode == 1) {
            int mapped = MainCanvas.mapKey(key);
            int mask = 0;
            switch (mapped) {
                case 48:
                    mask = 256;
                    break;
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
            if (mode == 0) {
                this.keyMask |= mask;
            } else {
                this.keyMask &= ~mask;
                return;
            }
        }
        else if (mode == 3) {
            this.lastKey = key;
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     *  Marks screen as done, resets input, signals the app host.
     */
    public final void finish() {
        // Input is cleared before the host is notified.
        this.resetInput();
        this.finished = true;
        AppHost.instance.screenFinished();
    }

    /**
     *  Clears lastKey (to -1) and keyMask.
     */
    protected final void resetInput() {
        this.lastKey = -1;
        this.keyMask = 0;
    }

    public final int getState() {
        return this.curState;
    }

    /**
     *  Saves prev, sets new state, records timer; leaving state 99 or 100 requests exit.
     */
    protected final void setState(int newState) {
        // Checks the old state before it is overwritten, so exit is requested whenever state 99 or
        // 100 is left, even if newState is the same value.
        if (this.curState == 100 || this.curState == 99) Screen.exitRequested = true;
        this.prevState = this.curState;
        this.curState = newState;
        // getElapsedTicks measures from this frameTick value.
        this.stateStartTick = this.frameTick;
    }

    protected final void setProgress(int newProgress) {
        this.prevProgress = this.progress;
        this.progress = newProgress;
        // getProgressElapsed measures from this progressTick value.
        this.progressStartTick = this.progressTick;
    }

    protected final int getElapsedTicks() {
        return this.frameTick - this.stateStartTick;
    }

    protected final int getProgressElapsed() {
        return this.progressTick - this.progressStartTick;
    }

    static SpritePlayer getSprite(final int spriteId) {
        return SpriteCache.getInstance().getSprite(spriteId);
    }

    protected static void drawSprite(final Graphics graphics, final int spriteId, final int x, final int y, final int frameIndex) {
        final SpritePlayer sprite = SpriteCache.getInstance().getSprite(spriteId);
        sprite.seekFrame(frameIndex);
        sprite.paint(graphics, x, y);
    }

    public final void addTicks(int ticks) {
        this.tickAccum += ticks;
    }

    public final boolean consumeFrame() {
        // Strictly greater, so exactly 33 gives no frame; after addTicks(50) the first call
        // returns true and leaves 17, and the second returns false.
        if (this.tickAccum > 33) {
            this.tickAccum -= 33;
            return true;
        }
        return false;
    }

    static void initScale(int max) {
        // The counter starts at 600 and speedMax stays 600, so the shake bound begins at the full
        // max.
        speedCounter = 600;
        speedMax = 600;
        speedScale = max;
    }

    static void stepScale(int dt) {
        // The counter drops by 33 per call whatever dt is; with max 10 the first bound is
        // 10*567/600 = 9, and the 19th call reaches -27 and zeroes both offsets.
        if ((speedCounter -= 33) > 0) {
            int t;
            shakeX = MathUtil.randomInt(t = speedScale * speedCounter / speedMax);
            shakeY = MathUtil.randomInt(t);
        } else {
            shakeX = 0;
            shakeY = 0;
        }
    }
}
