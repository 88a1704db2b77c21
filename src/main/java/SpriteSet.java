/**
 * Holds the menu state, labels and sprite players that loadResources fills in three separate
 * parts: part 0 sets the scroll flags, menu position and ten labels, while parts 1 and 2 wrap
 * loaded frames in SpritePlayer instances. The static initialized flag is shared by every
 * instance, so only the first part-0 load in a run, when no bonus is active, gets both scroll
 * values at 0. tickHold works as a repeating timer that fires once holdLimit ticks have built up.
 * reset clears only the selection and start tick.
 */
public final class SpriteSet {
    int startTick;
    int endTick;
    int selectedIndex = -1;
    private Sprite[] iconFrames;
    private Sprite[] itemFrames;

    SpritePlayer iconA;
    SpritePlayer iconB;
    SpritePlayer cursorSprite;
    SpritePlayer arrowSprite;
    SpritePlayer starSprite;
    SpritePlayer barSprite;
    SpritePlayer coinSprite;
    SpritePlayer heartSprite;
    SpritePlayer bombSprite;
    SpritePlayer gemSprite;
    int menuIndex;
    private int holdTimer;
    /**
     * Tick count tickHold must reach before it fires.
     */
    private int holdLimit = 200;
    ImageFont owner;
    int count;
    String[] labels;
    int scrollX;
    int scrollY;
    boolean visible;
    public static boolean initialized;

    public SpriteSet(ImageFont font) {
        this.owner = font;
    }

    /**
     *  Loads one part: 0 sets up menu state and labels, 1 the icon sprites, 2 the item sprites.
     */
    public final void loadResources(int part) {
        switch (part) {
            case 0:
                // An active bonus sets both scroll values to 1; otherwise the first load sets both
                // to 0, and later loads set scrollY to 1 but leave scrollX as it was.
                if (Config.bonusActive) {
                    this.scrollX = 1;
                    this.scrollY = 1;
                } else if (!initialized) {
                    this.scrollX = 0;
                    this.scrollY = 0;
                    initialized = true;
                } else {
                    this.scrollY = 1;
                }
                this.menuIndex = 0;
                this.visible = true;
                // A part-0 load also resets this shared GameLevel counter.
                GameLevel.counter = 0;
                // Array positions do not follow string id order; for example, index 4 holds string
                // 164 and index 6 holds string 165.
                this.labels = new String[10];
                this.labels[0] = MainCanvas.readString(163);
                this.labels[1] = MainCanvas.readString(166);
                this.labels[2] = MainCanvas.readString(167);
                this.labels[3] = MainCanvas.readString(168);
                this.labels[4] = MainCanvas.readString(164);
                this.labels[5] = MainCanvas.readString(169);
                this.labels[6] = MainCanvas.readString(165);
                this.labels[7] = MainCanvas.readString(170);
                this.labels[8] = MainCanvas.readString(171);
                this.labels[9] = MainCanvas.readString(172);
                break;
            case 1: {
                int[] ids = {65651, 65658};
                for (int i = 0; i < ids.length; i++) {
                    this.iconFrames = SpriteResources.loadSpritesChecked(ids, true);
                }
                // Fields take returned entries by fixed position, so the ids array and these
                // indices must change together.
                this.iconA = new SpritePlayer(this.iconFrames[0], true);
                this.iconB = new SpritePlayer(this.iconFrames[1], true);
                break;
            }
            case 2: {
                int[] ids = {65706, 65707, 65755, 65818, 65828,
                                65754, 65753, 65820};
                for (int i = 0; i < ids.length; i++) {
                    this.itemFrames = SpriteResources.loadSpritesChecked(ids, true);
                }
                // Assignment order differs from field declaration order: heartSprite takes entry 4
                // and coinSprite takes entry 7.
                this.cursorSprite = new SpritePlayer(this.itemFrames[0], true);
                this.arrowSprite = new SpritePlayer(this.itemFrames[1], true);
                this.starSprite = new SpritePlayer(this.itemFrames[2], true);
                this.barSprite = new SpritePlayer(this.itemFrames[3], true);
                this.heartSprite = new SpritePlayer(this.itemFrames[4], true);
                this.bombSprite = new SpritePlayer(this.itemFrames[5], true);
                this.gemSprite = new SpritePlayer(this.itemFrames[6], true);
                this.coinSprite = new SpritePlayer(this.itemFrames[7], true);
                break;
            }
            default:
                break;
        }
    }

    /**
     *  Clears both selectedIndex and startTick to -1 and 0.
     */
    final void reset() {
        this.selectedIndex = -1;
        // endTick is left unchanged.
        this.startTick = 0;
    }

    final boolean tickHold(int dt) {
        this.holdTimer += dt;
        // Surplus beyond the limit is discarded, not carried over: with dt 70, totals go 70, 140,
        // then 210 clamped to 200, which fires and restarts at 0, so 10 ticks are lost.
        if (this.holdTimer >= this.holdLimit) this.holdTimer = this.holdLimit;
        if (this.holdTimer == this.holdLimit) {
            this.holdTimer = 0;
            return true;
        }
        return false;
    }
}
