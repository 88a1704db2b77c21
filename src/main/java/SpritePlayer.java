/*
 * Plays sprite animations. Each Sprite is one sequence of layers with their own durations, and a
 * player holds either a single Sprite or an array of them with one selected. advance moves a
 * fixed-point tick counter through the layers while honouring a loop count. drawAt renders the
 * current layer directly, or through an offscreen image when tint, transforms or renderer state
 * require it, and those images are pooled in static Vectors shared by every player. setSequence,
 * rewind and seekFrame reset or restore the position, and dispose releases the sprites the player
 * holds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpritePlayer {

    /**
     * Either frames is set (multi-sequence mode, with frameSet the selected entry) or it is null
     * and frameSet is the only sprite.
     */
    private Sprite[] frames;
    private Sprite frameSet;
    /**
     * Index of the current layer in frameSet. frameTick is the time spent in that layer, in 1/1024
     * ticks.
     */
    private int frameIndex;
    private int frameTick;
    /**
     * When true, time left over after a layer ends is dropped instead of being carried into the
     * next layer.
     */
    private boolean looping;
    /**
     * -2 lets the sprite's own isLooping decide, -1 plays forever, and a positive n plays n times.
     * rewind copies this into loopsLeft.
     */
    private int loopMode;
    /**
     * Plays remaining: -1 means endless, and 0 means finished.
     */
    private int loopsLeft;
    private static boolean offscreenEnabled = true;
    /**
     * Offscreen canvases in use by a draw in progress; freeBuffers holds the ones any player may
     * reuse. Both are created on the first pooled draw.
     */
    private static Vector busyBuffers;
    private static Vector freeBuffers;
    /**
     * Fixed-point format for frameTick, speed and renderer scales: 10 fractional bits, so
     * FIXED_ONE (1024) stands for 1.0.
     */
    private static int FIXED_SHIFT = 10;
    private static int FIXED_ONE = 1 << FIXED_SHIFT;
    /**
     * Playback rate in fixed point; 1024 moves one tick for each tick passed to advance.
     */
    private int speed = FIXED_ONE;
    /**
     * Completed passes through the sequence since the last rewind, used to build an absolute frame
     * number.
     */
    private int wrapCount;

    public SpritePlayer(int spriteId) {
        this(SpriteResources.loadSprite(spriteId));
    }

    /**
     * A one-element array collapses to single-sprite mode. Without a looping argument the loop
     * mode is -2.
     */
    public SpritePlayer(Sprite[] data) {
        if (data.length == 1) {
            this.setFrames(null, data[0], -2);
        } else {
            this.setFrames(data, null, -2);
        }
    }

    public SpritePlayer(Sprite data) {
        this.setFrames(null, data, -2);
    }

    /**
     * looping true maps to endless play (-1), and false maps to a single play.
     */
    public SpritePlayer(Sprite[] data, boolean looping) {
        if (data.length == 1) {
            this.setFrames(null, data[0], looping ? -1 : 1);
        } else {
            this.setFrames(data, null, looping ? -1 : 1);
        }
    }

    public SpritePlayer(Sprite data, boolean looping) {
        this.setFrames(null, data, looping ? -1 : 1);
    }

    public SpritePlayer() {
    }

    /**
     * Builds a new player over the same sprites, starting at layer 0 of the first sequence; the
     * position is not carried over. Any positive loop count becomes 1, because the constructors
     * only know endless or once, so a player with loopMode 3 copies as 1.
     */
    public final SpritePlayer copy() {
        if (this.loopMode == -2) {
            if (this.frames == null) {
                return new SpritePlayer(this.frameSet);
            } else {
                return new SpritePlayer(this.frames);
            }
        } else {
            if (this.frames == null) {
                return new SpritePlayer(this.frameSet, this.loopMode == -1);
            } else {
                return new SpritePlayer(this.frames, this.loopMode == -1);
            }
        }
    }

    /**
     * Releases the sprites held before, then calls applyDelta with 1 for each incoming sprite.
     * Finally it restarts at sequence 0, layer 0, with the looping flag on.
     */
    private void setFrames(Sprite[] frameArray, Sprite single, int loop) {
        if (this.frames != null) {
            this.dispose();
        } else if (this.frameSet != null) {
            this.frameSet.release();
        }
        this.frames = frameArray;
        if (frameArray != null) {
            for (int i = frameArray.length; --i >= 0;) {
                SpriteResources.applyDelta(frameArray[i], 1);
            }
        } else {
            SpriteResources.applyDelta(single, 1);
            this.frameSet = single;
        }
        this.setSequence(0, loop, true);
    }

    /**
     * Returns the selected sequence's total duration in ticks, not its number of layers.
     */
    public final int getFrameCount() {
        return this.frameSet.getTotalDuration();
    }

    /**
     * Start of the current layer plus the whole ticks spent in it, so start 12 with frameTick 3 *
     * 1024 + 500 gives 15.
     */
    public final int getPosition() {
        return this.frameSet.getFrameStart(this.frameIndex) + (this.frameTick >> FIXED_SHIFT);
    }

    public final Sprite getFrameSet() {
        return this.frameSet;
    }

    public final Frame getFrame(int frame) {
        return this.frameSet.getLayer(this.frameIndex).findTile(frame);
    }

    /**
     * A repeating player wraps the target, and any other player is capped at the end. With a total
     * of 30, target 70 seeks to 10 and sets wrapCount to 2, while a player on its last play given
     * 40 goes to 30.
     */
    public final void seekFrame(int target) {
        int clamped = target;
        int total = this.frameSet.getTotalDuration();
        boolean looped = this.isRepeating();
        if (looped) {
            clamped %= total;
        } else if (clamped > total) {
            clamped = total;
        }
        this.rewind(0);
        boolean savedLoop = this.looping;
        int savedSpeed = this.speed;
        // Replaying from layer 0 at normal speed with looping off carries ticks across layer
        // boundaries instead of dropping them, so the player lands exactly on the target.
        this.looping = false;
        this.speed = FIXED_ONE;
        this.advance(clamped);
        this.speed = savedSpeed;
        this.looping = savedLoop;
        if (looped) {
            // rewind cleared wrapCount, so the number of whole passes is restored from the
            // unwrapped target.
            this.wrapCount = target / total;
        }
    }

    /**
     * dt is in ticks and is scaled by speed into 1/1024 ticks. Each pass of the loop leaves one
     * layer whose duration is used up. With durations 2 and 3, starting at layer 0, advance(4) at
     * normal speed ends in layer 1 with 2 ticks spent there, or with 0 if looping is true. Past
     * the last layer a positive loopsLeft counts down; at 0 the player holds the last layer, and
     * otherwise it wraps to layer 0.
     */
    public final void advance(int dt) {
        if (dt > 0) {
            dt *= this.speed;
            if (dt == 0 && this.speed > 0) {
                dt = 1;
            }
        }
        int dur = this.frameSet.getFrameDuration(this.frameIndex);
        int maxTick = dur << FIXED_SHIFT;
        for (this.frameTick += dt;
                this.frameTick >> FIXED_SHIFT >= dur;
                maxTick = dur << FIXED_SHIFT) {
            this.frameTick -= maxTick;
            if (this.looping) {
                this.frameTick = 0;
            }
            int total = this.frameSet.getLayerCount();
            this.frameIndex++;
            if (this.frameIndex >= total) {
                if (this.loopsLeft > 0) {
                    this.loopsLeft--;
                }
                if (this.loopsLeft == 0) {
                    this.frameIndex = total - 1;
                    // maxTick still belongs to the last layer, so the position reads as that
                    // layer's final tick.
                    this.frameTick = maxTick - 1;
                    return;
                }
                this.frameIndex = 0;
                this.wrapCount++;
            }
            dur = this.frameSet.getFrameDuration(this.frameIndex);
        }
    }

    /**
     * Draws the current layer with its origin at x, y. Sprite modifiers, when present, add
     * offsets, rotation and scale and may set the tint. The layer is drawn directly when nothing
     * needs compositing; otherwise it is rendered into an offscreen image, which is then drawn
     * with the current transform and flip.
     */
    public final void drawAt(int x, int y) {
        Sprite src = this.frameSet;
        FrameData layer = this.frameSet.getLayer(this.frameIndex);
        int[][] ops = layer.getEvents();
        int opCount = ops.length;
        if (opCount == 0) {
            return;
        }
        Renderer r = MainCanvas.getRenderer();
        int baseColor = r.getTint();
        int rotation = r.getRotation();
        int scaleX = r.getScaleX();
        int scaleY = r.getScaleY();
        int frame = this.getPosition();
        boolean applyMods = false;
        if (applyMods = this.frameSet.hasModifiers()) {
            // Modifier channels: 1 and 2 offset the position, 5 adds rotation, 3 and 4 scale, and
            // 0 supplies the tint only while the renderer tint is -8355712.
            x += this.frameSet.hasModifiers() ? this.frameSet.getModifierValue(1, this.getPosition(), this.isRepeating()) : 0;
            y += this.frameSet.hasModifiers() ? this.frameSet.getModifierValue(2, this.getPosition(), this.isRepeating()) : 0;
            boolean repeating = this.isRepeating();
            int rotationOffset = src.getModifierValue(5, frame, repeating);
            int tint = baseColor == -8355712 ? src.getModifierValue(0, frame, repeating) : baseColor;
            int parentScaleX = src.getModifierValue(3, frame, repeating);
            int parentScaleY = src.getModifierValue(4, frame, repeating);
            rotation += rotationOffset;
            baseColor = tint;
            // Scales are fixed point, so a sprite scale of 512 on a renderer scale of 2048 gives
            // 1024.
            scaleX = (parentScaleX * scaleX) >> 10;
            scaleY = (parentScaleY * scaleY) >> 10;
        }
        // A tint with zero in its top byte draws nothing. This check comes before saveState, so
        // there is no state to restore.
        if ((baseColor & 0xFF000000) == 0) {
            return;
        }
        if (applyMods) {
            r.saveState();
            r.setTint(baseColor);
            r.setRotation(rotation);
            r.setScale(scaleX, scaleY);
        }
        int originX = src.getOriginX();
        int originY = src.getOriginY();
        boolean composite = false;
        boolean useBuffer = false;
        int flip = 0;
        OffscreenCanvas image = null;
        if (opCount == 1 && ops[0][0] == 1) {
            // A single image op is drawn straight from its prepared image.
            int[] op = ops[0];
            useBuffer = true;
            composite = true;
            originX = -op[1];
            originY = -op[2];
            image = SpriteResources.getFrame(op[3]);
            int flags = op[4];
            // Bits 0 and 1 of the op's flags become the flip value passed to drawSprite.
            if ((flags & 1) != 0) {
                flip = 1;
            }
            if ((flags & 2) != 0) {
                flip |= 2;
            }
        }
        if (!composite) {
            // Direct drawing needs tint -8355712, a save depth and target depth of at most 1, mode
            // 0, and either no scale or rotation or no op of kind 1, 5, 7 or 9. Anything else goes
            // through an image. Setting i to opCount ends the scan at the first matching op.
            if (baseColor == -8355712 && r.getSaveDepth() <= 1 && r.getTargetDepth() <= 1 && r.getMode() == 0) {
                if (r.getScaleX() != 1024 || r.getScaleY() != 1024 || r.getRotation() != 0) {
                    for (int i = 0; i < opCount; i++) {
                        switch (ops[i][0]) {
                            case 1:
                            case 5:
                            case 7:
                            case 9:
                                composite = true;
                                i = opCount;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                composite = true;
            }
        }
        // Absolute frame across wraps: position 5 after 2 passes of a 30-tick sequence gives 65.
        int frameAbsolute = frame + (this.wrapCount * this.frameSet.getTotalDuration());
        if (!composite) {
            src.applyFrame(x, y, frameAbsolute);
            if (applyMods) {
                r.restoreState();
            }
            return;
        } else {
            // When offscreen images are enabled and the sprite is visible, each layer supplies its
            // own image. Rendering into it is skipped when matchesState accepts it and the layer
            // has no instance event.
            boolean bufferReady = SpritePlayer.offscreenEnabled && src.isVisible();
            if (!useBuffer) {
                int w = src.getBoundsWidth();
                int h = src.getBoundsHeight();
                boolean captured = false;
                if (bufferReady) {
                    image = layer.getBounds();
                    if (!layer.hasInstanceEvent()) {
                        captured = r.matchesState(image);
                    }
                } else {
                    if (busyBuffers == null) {
                        busyBuffers = new Vector();
                        freeBuffers = new Vector();
                    }
                    boolean found = false;
                    // A pooled canvas is reused when it is at least w x h. Otherwise a new one 20
                    // percent larger is made, such as 60 x 48 for 50 x 40, so slightly larger
                    // sprites can reuse it later.
                    for (int i = SpritePlayer.freeBuffers.size(); --i >= 0;) {
                        image = (OffscreenCanvas) SpritePlayer.freeBuffers.elementAt(i);
                        image.setViewport(0, 0, 0);
                        if (w <= image.getWidth() && h <= image.getHeight()) {
                            SpritePlayer.freeBuffers.removeElementAt(i);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        int newW = (w * 12) / 10;
                        int newH = (h * 12) / 10;
                        image = new OffscreenCanvas(newW, newH);
                    }
                    if (w != image.getWidth() || h != image.getHeight()) {
                        image.setViewport(0, w, h);
                    }
                    // Stays in busyBuffers until the draw below is done, and is then moved back to
                    // freeBuffers.
                    SpritePlayer.busyBuffers.addElement(image);
                }
                if (!captured) {
                    // Renders the layer into the image at the sprite origin, using a reset
                    // renderer that keeps only its flags, then restores the caller's state.
                    r.saveState();
                    int state = r.getFlags();
                    r.reset();
                    r.setFlags(state);
                    r.clearRegion(image, w, h);
                    r.setTranslation(0, 0);
                    r.setSource(image);
                    src.applyFrame(originX, originY, frameAbsolute);
                    r.restoreState();
                }
            }
            int prevX = r.getTranslationX();
            int prevY = r.getTranslationY();
            // Drawing the image at x, y minus the origin lines it up with where a direct draw
            // would have put the layer.
            r.setTranslation(x, y);
            r.drawSprite(image, -originX, -originY, flip, Graphics.TOP | Graphics.LEFT);
            r.setTranslation(prevX, prevY);
            if (!bufferReady && !useBuffer) {
                SpritePlayer.busyBuffers.removeElement(image);
                SpritePlayer.freeBuffers.addElement(image);
            }
            if (applyMods) {
                r.restoreState();
            }
            return;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        MainCanvas.getRenderer().setGraphics(g);
        this.drawAt(x, y);
    }

    /**
     * In single-sprite mode index is ignored. The call always restarts at layer 0 with the loop
     * counter refilled.
     */
    public final void setSequence(int index, int loopMode, boolean looping) {
        if (this.frames != null) {
            this.frameSet = this.frames[index];
        }
        this.loopMode = loopMode;
        this.looping = looping;
        this.rewind(0);
    }

    /**
     * Found by identity in frames; single-sprite mode reports 0.
     */
    public final int getSequenceIndex() {
        int i;
        if (this.frames == null) {
            return 0;
        }
        for (i = 0; this.frameSet != this.frames[i]; i++) {
        }
        return i;
    }

    public final int getSequenceCount() {
        if (this.frames == null) {
            if (this.frameSet != null) {
                return 1;
            }
            return 0;
        }
        return this.frames.length;
    }

    /**
     * Loop mode -2 takes the count from the sprite: endless when the sprite loops, otherwise one
     * play.
     */
    public final void rewind(int frame) {
        this.frameIndex = frame;
        this.wrapCount = 0;
        if (this.loopMode == -2) {
            if (this.frameSet.isLooping()) {
                this.loopsLeft = -1;
            } else {
                this.loopsLeft = 1;
            }
        } else {
            this.loopsLeft = this.loopMode;
        }
        this.frameTick = 0;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    /**
     * True only after advance has used up a finite loop count, or when the loop mode was set to 0.
     */
    public final boolean isFinished() {
        if (this.loopsLeft == 0) {
            return true;
        }
        return false;
    }

    public final int getPivotX() {
        return this.frameSet.getPivotX();
    }

    public final int getPivotY() {
        return this.frameSet.getPivotY();
    }

    public final int getWidth() {
        return this.frameSet.getBoxWidth();
    }

    public final int getHeight() {
        return this.frameSet.getBoxHeight();
    }

    /**
     * Releases every sprite the player holds, then calls releaseUnused. Afterwards frameSet is
     * null and the player has no sprite to play.
     */
    public final void dispose() {
        if (this.frames != null) {
            int i = this.frames.length;
            while (--i >= 0) {
                this.frames[i].release();
            }
            SpriteResources.releaseUnused();
            this.frames = null;
        } else if (this.frameSet != null) {
            this.frameSet.release();
            SpriteResources.releaseUnused();
        }
        this.frameSet = null;
    }

    /**
     * True while play is endless or more than one play remains. On the last play, seekFrame caps
     * instead of wrapping and modifiers are read as non-repeating.
     */
    private boolean isRepeating() {
        if (this.loopsLeft == -1) {
            return true;
        }
        if (this.loopsLeft > 1) {
            return true;
        }
        return false;
    }

    /**
     * The position is kept, and the player plays the same sequence newLoop times (-1 forever).
     */
    public final void resetSequence(int newLoop) {
        // getPosition is read before setSequence rewinds. seekFrame then returns the player to it
        // and sets wrapCount to pos / total.
        int pos = this.getPosition();
        this.setSequence(this.getSequenceIndex(), newLoop, this.looping);
        this.seekFrame(pos);
    }
}
