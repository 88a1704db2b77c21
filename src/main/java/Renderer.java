/*
 * Draws sprites, rectangles, lines, polygons and cubic paths onto a MIDP Graphics target under a
 * render state held in one 13-int array (tint, flags, rotation, 10-bit fixed-point scale,
 * translation, blend mode, blur, colour). drawSprite takes a direct Graphics or DirectGraphics
 * path when that state is neutral. Otherwise it builds a chain of pixel stages (flip or quarter
 * turn, tint, rotate or scale, box blur), caches them on the OffscreenCanvas with a copy of the
 * state, and hands the result to blitBuffer. blitBuffer clips it and, for blend modes, mixes it
 * with pixels read back from the target given to setSource. fillRect, drawLine, fillPath and
 * fillPolygon push their coordinates through the same scale, rotation about the origin and
 * translation; saveState and restoreState stack the state together with the Graphics and source.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance owns its state array and save stacks, but the pixel pool, marker pixel and polygon
 * edge arrays are static, so every instance draws through the same scratch memory.
 */
public final class Renderer {
    // Pool of reusable int[] pixel buffers.
    private static int[][] buffers = new int[4][];
    /**
     * Size of the pixels drawSprite is working on; after a quarter-turn transform the two are
     * swapped so they describe stage 0 as stored, and computeTransform reads them.
     */
    private int sourceWidth;
    private int sourceHeight;
    // Render state: 0 tint, 1 flags, 2 rotation, 3/4 scale (1024 = 1.0), 5 change counter,
    // 6 transform, 7/8 translation, 9 blend mode, 10/11 blur radius, 12 colour.
    private int[] state = new int[13];
    /**
     * saveState pushes the live state array itself and carries on with a copy, so the four vectors
     * always grow and shrink together and one index addresses a matching state, Graphics and
     * source.
     */
    private Vector stateStack;
    private Vector graphicsStack;
    private Vector spriteStack;
    /**
     * Arrays popped by restoreState, handed back out by saveState so that repeated save and
     * restore pairs stop allocating.
     */
    private Vector statePool;
    // The rotated bounding box, computed in computeTransform().
    private int boundsWidth;
    private int boundsHeight;
    /**
     * Offset of the rotated box's top-left pixel from the sprite centre; drawSprite uses it to
     * seed the inverse mapping and, through the box size, to place the result.
     */
    private int boundsX;
    private int boundsY;
    // 4 corners of the sprite quad after rotation.
    private int[] transformedX;
    private int[] transformedY;
    private OffscreenCanvas source;
    /**
     * Lazily filled by readMarkerColor and shared by all instances; the 1x1 image and its Graphics
     * are kept so the colour is only measured once.
     */
    private static int[] markerPixel;
    private static Graphics scratchGraphics;
    private static Image scratchImage;
    private Graphics graphics;
    /**
     * Scanline work arrays for fillPolygon, grown to the largest vertex count seen and shared
     * across calls and instances.
     */
    private static int[] edgeIndices;
    private static int[] edgeY;
    private static int[] edgeEndY;
    private static int[] edgeX;
    private static int[] edgeStep;
    private static int[] edgeLastPos;
    private static int[] yCoords;
    private static int[] outlinePoints;
    /**
     * Vertex positions after scale, rotation and translation, grown only when a polygon has more
     * vertices than any earlier one.
     */
    private int[] polyX;
    private int[] polyY;

    /**
     * Starts with the neutral render state; no Graphics is set, so setGraphics or setSource must
     * be called before drawing.
     */
    public Renderer() {
        reset();
    }

    /**
     * Keeps the existing array whenever it is already long enough, even if much longer, so callers
     * index by their own width and never by length. A new array starts zeroed but a reused one
     * keeps old pixels, so every caller either overwrites the region it reads or relies on its own
     * clearing. With grow set, a request for 1000 ints allocates 1200 so slightly larger later
     * requests reuse it.
     */
    private static void ensureBuffer(int index, int size, boolean grow, int[][] bufs) {
        if (bufs[index] != null && size <= bufs[index].length) return;
        if (grow) {
            // +20% headroom
            size = size * 120 / 100;
        }
        bufs[index] = new int[size];
    }

    public final void setRotation(int rot) {
        state[2] = rot;
    }

    // -8355712 (0xff808080) means "no tint".
    private int[] pickBuffer(int[][] bufs) {
        // Stage 1 is only built when a tint is set, so without a tint the untinted stage 0 is the
        // input to the rotate, scale and blur stages.
        return state[0] != -8355712 ? bufs[1] : bufs[0];
    }

    // Fixed-point trig.
    private void computeTransform(int angle, int scaleXRaw, int scaleYRaw) {
        // Rotates the four corners of the scaled sprite about its centre and takes their bounding
        // box in whole pixels. The trig results are treated as 15-bit fractions, the same
        // convention as the >> 15 shifts in drawLine and fillPolygon.
        int sin = MathUtil.sine(angle);
        int cos = MathUtil.cosine(angle);
        int hw = this.sourceWidth;
        int hh = this.sourceHeight;
        // The full width is used where a half would be expected, so corner coordinates are in
        // half-pixel units; together with the 15-bit trig factor, a shift right by 16 turns them
        // into pixels.
        int hx = -hw * scaleXRaw >> 10;
        int hy = -hh * scaleYRaw >> 10;
        // Corners go clockwise from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
        // bottom-left, each rotated with the same sine and cosine.
        this.transformedX[0] = hx * cos - hy * sin;
        this.transformedY[0] = hy * cos + hx * sin;
        int w2 = hx + ((hw << 1) * scaleXRaw >> 10);
        int h2 = hy + ((hh << 1) * scaleYRaw >> 10);
        this.transformedX[1] = w2 * cos - hy * sin;
        this.transformedY[1] = hy * cos + w2 * sin;
        this.transformedX[2] = w2 * cos - h2 * sin;
        this.transformedY[2] = h2 * cos + w2 * sin;
        this.transformedX[3] = hx * cos - h2 * sin;
        this.transformedY[3] = h2 * cos + hx * sin;
        int maxX = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 4; --i >= 0; ) {
            if (this.transformedX[i] > maxX) maxX = this.transformedX[i];
            if (this.transformedX[i] < minX) minX = this.transformedX[i];
            if (this.transformedY[i] > maxY) maxY = this.transformedY[i];
            if (this.transformedY[i] < minY) minY = this.transformedY[i];
        }
        // The +1 covers the partly covered pixel on the far side. With a 10x6 sprite, scale 1024,
        // angle 0 and a cosine of 1 << 15, x runs from -327680 to 327680, so maxX >> 16 is 5, rawW
        // is 6, boundsX is -5 and boundsWidth is 11.
        int rawW = (maxX >> 16) + 1;
        int rawH = (maxY >> 16) + 1;
        this.boundsWidth = rawW - (minX >> 16);
        // A box of zero width or height is bumped to one pixel so the stage buffer size and the
        // row loops never work with zero.
        if (this.boundsWidth == 0) this.boundsWidth = 1;
        this.boundsHeight = rawH - (minY >> 16);
        if (this.boundsHeight == 0) this.boundsHeight = 1;
        this.boundsX = minX >> 16;
        this.boundsY = minY >> 16;
    }

    public final int getBlurX() {
        return state[10];
    }

    public final int getBlurY() {
        return state[11];
    }

    /**
     * srcX and srcY are the sprite's top-left in drawing coordinates before translation. transform
     * is a bitmask: 1 flips horizontally, 2 flips vertically, 8 turns half way, and 4 or 0x10 turn
     * a quarter, taking 270 or 90 degrees on the direct path. A neutral state draws straight to
     * Graphics; anything else goes through the cached stages and blitBuffer.
     */
    public final void drawSprite(
            OffscreenCanvas sprite, int srcX, int srcY, int transform, int ignored) {
        boolean isTransform;
        // Flags in state[1] are not tested here because bilinear sampling and anti-aliasing only
        // matter when pixels are resampled, which the direct path never does.
        if (this.state[0] == -8355712
                && this.state[3] == 1024
                && this.state[4] == 1024
                && this.state[2] == 0
                && this.state[9] == 0
                && this.state[10] <= 1
                && this.state[11] <= 1) {
            isTransform = false;
        } else {
            isTransform = true;
        }
        if (!isTransform) {
            Image img = sprite.image;
            int dx = srcX + this.state[7];
            int dy = srcY + this.state[8];
            boolean bClip;
            // A viewport means only part of the image is shown, so the draw is clipped to
            // viewWidth by viewHeight at the destination.
            if (sprite.hasViewport()) {
                bClip = true;
            } else {
                bClip = false;
            }
            int saveClipX = 0;
            int saveClipY = 0;
            int saveClipW = 0;
            int saveClipH = 0;
            if (bClip) {
                saveClipX = graphics.getClipX();
                saveClipY = graphics.getClipY();
                saveClipW = graphics.getClipWidth();
                saveClipH = graphics.getClipHeight();
                int clipW, clipH;
                // A quarter turn swaps the visible width and height, so the clip rectangle is
                // swapped to match.
                if ((transform & 4) != 0 || (transform & 0x10) != 0) {
                    clipW = sprite.viewHeight;
                    clipH = sprite.viewWidth;
                } else {
                    clipW = sprite.viewWidth;
                    clipH = sprite.viewHeight;
                }
                // Nothing to draw when the viewport lies outside the clip
                if (dx + clipW <= saveClipX
                        || dy + clipH <= saveClipY
                        || dx >= saveClipX + saveClipW
                        || dy >= saveClipY + saveClipH) {
                    // Returning here happens before the clip is narrowed, so there is nothing to
                    // restore.
                    return;
                }
                // clipRect intersects with the current clip, so the narrowed clip never extends
                // past what the caller allowed; the saved values put the caller's clip back
                // afterwards.
                graphics.clipRect(dx, dy, clipW, clipH);
            }
            if (transform == 0) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so dx and dy are the top-left corner.
                graphics.drawImage(img, dx, dy, 20);
            } else {
                // Direct path: viewport adjust then render via DirectGraphics
                int manipulation = 0;
                // The rotation is ORed in as degrees, with bit 4 taking 270 and bit 0x10 taking 90,
                // the same pairing as the buffer path.
                if ((transform & 1) != 0) {
                    manipulation |= DirectGraphics.FLIP_HORIZONTAL;
                }
                if ((transform & 2) != 0) {
                    manipulation |= DirectGraphics.FLIP_VERTICAL;
                }
                // The else-if chain applies a single rotation; if more than one rotation bit is
                // set, 4 wins over 8 and 8 over 0x10.
                if ((transform & 4) != 0) {
                    manipulation |= 270;
                } else if ((transform & 8) != 0) {
                    manipulation |= 180;
                } else if ((transform & 0x10) != 0) {
                    manipulation |= 90;
                }
                // A flip mirrors the whole image, so the viewport part lands on the far side;
                // shifting by the hidden size puts it back at dx and dy. With a 64-pixel-wide
                // image and a 16-pixel viewport, a horizontal flip moves dx left by 48.
                if (bClip) {
                    if ((transform & 1) != 0) {
                        dx -= img.getWidth() - sprite.viewWidth;
                    }
                    if ((transform & 2) != 0) {
                        dy -= img.getHeight() - sprite.viewHeight;
                    }
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                dg.drawImage(img, dx, dy, 20, manipulation);
            }
            if (bClip) {
                graphics.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
            }
            return;
        } else {
            boolean needsApply = true;
            // sprite.savedState is the state copy saved at this sprite's last transformed draw, and
            // sprite.stages holds the pixel stages built then: 0 source, 1 tinted, 2 rotated or
            // scaled, 3 blurred, 4 summed-area scratch. needsApply starts true unless every entry
            // but the colour matches, and once true it forces each later stage to be rebuilt.
            int[] srcState = sprite.savedState;
            // Every state entry except colour is compared, so a change of translation or blend
            // mode also marks the cached stages as stale here.
            if (srcState != null) {
                needsApply = false;
                for (int idx = 13; --idx >= 0; ) {
                    if (idx != 12 && srcState[idx] != this.state[idx]) {
                        needsApply = true;
                        break;
                    }
                }
            }
            // Five stage slots are created on the first transformed draw of this sprite and then
            // kept and reused by later draws.
            int[][] tiles = sprite.stages;
            if (tiles == null) {
                tiles = new int[5][];
                sprite.stages = tiles;
            }
            this.sourceWidth = sprite.getWidth();
            this.sourceHeight = sprite.getHeight();
            // Reload the source pixels when the sprite changed or was cached with another transform
            if (srcState == null || srcState[5] != 0 || transform != srcState[6]) {
                int sz = this.sourceWidth * this.sourceHeight;
                ensureBuffer(0, sz, false, tiles);
                int[] buf = tiles[0];
                // Stage 0 is packed with a scan length equal to the sprite width, so pixel (x, y)
                // sits at y * width + x in every stage that follows.
                sprite.readPixels(buf, 0, this.sourceWidth, 0, 0, this.sourceWidth, this.sourceHeight);
                // Mutable images carry no transparency, so pixels equal to the device's read-back
                // marker colour (written by clearRegion) are turned into fully transparent zero.
                if (sprite.image.isMutable()) {
                    // Replace the marker colour with transparent
                    int markerColor = readMarkerColor();
                    int px = this.sourceWidth * this.sourceHeight;
                    while (--px >= 0) {
                        if (buf[px] == markerColor) {
                            buf[px] = 0;
                        }
                    }
                }
                int w = this.sourceWidth;
                int h = this.sourceHeight;
                int flags = transform;
                if (flags != 0) {
                    // Both flips together equal a half turn, done by reversing the whole array: a
                    // 3x2 buffer a b c / d e f becomes f e d / c b a. When the length is odd, the
                    // middle element swaps with itself before the loop stops.
                    if ((flags & 3) == 3) {
                        int left = 0;
                        int right = w * h - 1;
                        int mid = (right + 1) >> 1;
                        while (right >= mid) {
                            int tmp = buf[right];
                            buf[right--] = buf[left];
                            buf[left++] = tmp;
                        }
                    } else if ((flags & 1) != 0) {
                        // Reverses each row in place; row ends each inner loop at the row's
                        // middle, and adding w - halfW moves it to the next row start, leaving the
                        // centre column of an odd width untouched.
                        int row = 0;
                        int halfW = w >> 1;
                        int y = h;
                        while (--y >= 0) {
                            int left = row + w - 1;
                            int mid = row + halfW;
                            while (row < mid) {
                                int tmp = buf[row];
                                buf[row++] = buf[left];
                                buf[left--] = tmp;
                            }
                            row += w - halfW;
                        }
                    } else if ((flags & 2) != 0) {
                        // Reverses each column in place by stepping t down and b up one row at a
                        // time until they meet in the middle.
                        int bot = (h - 1) * w;
                        int top = 0;
                        int halfH = h >> 1;
                        int x = w;
                        while (--x >= 0) {
                            int t = top + x;
                            int b = bot + x;
                            int mid = t + halfH * w;
                            while (t < mid) {
                                int tmp = buf[t];
                                buf[t] = buf[b];
                                buf[b] = tmp;
                                t += w;
                                b -= w;
                            }
                        }
                    }
                    // A half turn is applied after any flip, so transform 1 | 8 ends up as a
                    // vertical flip and 3 | 8 leaves the pixels as they were read.
                    if ((flags & 8) != 0) {
                        int left = 0;
                        int right = w * h - 1;
                        int mid = (right + 1) >> 1;
                        while (right >= mid) {
                            int tmp = buf[right];
                            buf[right--] = buf[left];
                            buf[left++] = tmp;
                        }
                    } else if ((flags & 4) != 0 || (flags & 0x10) != 0) {
                        // A quarter turn cannot be done in place, so stage 0 is first copied into
                        // the shared pool slot 0 and then rewritten from that copy.
                        ensureBuffer(0, w * h, true, buffers);
                        int[] src = buffers[0];
                        int px = w * h;
                        while (--px >= 0) {
                            src[px] = buf[px];
                        }
                        int idx = 0;
                        // Each output row is one source column read from the bottom up, so the
                        // result is h wide and w tall: a b c / d e f becomes d a / e b / f c.
                        if ((flags & 4) != 0) {
                            for (int x = 0; x < w; x++) {
                                px = (h - 1) * w + x;
                                for (int y = h; --y >= 0; ) {
                                    buf[idx++] = src[px];
                                    px -= w;
                                }
                            }
                        } else {
                            // Each output row is a source column taken from the right and read top
                            // down: a b c / d e f becomes c f / b e / a d.
                            for (int x = w; --x >= 0; ) {
                                px = x;
                                for (int y = h; --y >= 0; ) {
                                    buf[idx++] = src[px];
                                    px += w;
                                }
                            }
                        }
                    }
                }
                // New source pixels invalidate every stage built from them, so all later stages
                // are rebuilt in this draw.
                needsApply = true;
            }
            // Stage 0 is stored already turned, so on cached draws too the dimensions must be
            // swapped to match its layout.
            if ((transform & 4) != 0 || (transform & 0x10) != 0) {
                int tmp = this.sourceWidth;
                this.sourceWidth = this.sourceHeight;
                this.sourceHeight = tmp;
            }
            int sw = this.sourceWidth;
            int scaleX = this.state[3];
            int scaleY = this.state[4];
            // A scaled size under one pixel ends the draw before the state is saved; for example a
            // width of 3 at scale 300 gives 900 >> 10 = 0.
            int finalW = sw * scaleX >> 10;
            if (finalW < 1) {
                return;
            }
            int sh = this.sourceHeight;
            int finalH = sh * scaleY >> 10;
            if (finalH < 1) {
                return;
            }
            int rot = this.state[2];
            int effectiveTint = this.state[0];
            // needsApply stays set after this block, which forces the rotate, scale and blur
            // stages to be rebuilt from the new tint stage.
            if (needsApply || srcState == null || effectiveTint != srcState[0]) {
                if (effectiveTint != -8355712) {
                    ensureBuffer(1, this.sourceWidth * this.sourceHeight, false, tiles);
                    int[] dst = tiles[1];
                    // The tint's alpha byte replaces pixel alpha for mutable sources, is kept
                    // as-is when opaque on immutable ones, and otherwise scales each pixel's
                    // alpha.
                    int tintA = effectiveTint & 0xff000000;
                    // Each channel: 0x80 means no change, otherwise a doubled signed offset
                    int tintR = ((effectiveTint & 0xff0000) - 0x800000) * 2;
                    // Examples: a red byte of 0xC0 gives +0x800000, adding 128 to red; 0x00 gives
                    // -0x1000000, clearing red; 0xFF gives 0xFE0000, which is bumped to 0xFF0000
                    // so a full channel can reach 255.
                    if (tintR == 0xfe0000) tintR = 0xff0000;
                    int tintG = ((effectiveTint & 0xff00) - 0x8000) * 2;
                    if (tintG == 0xfe00) tintG = 0xff00;
                    int tintB = ((effectiveTint & 0xff) - 0x80) * 2;
                    if (tintB == 0xfe) tintB = 0xff;
                    // Mutable sources have no alpha of their own, so each visible pixel takes the
                    // tint's alpha, while pixels zeroed by the marker pass stay transparent.
                    if (sprite.image.isMutable()) {
                        if (tintR != 0 || tintG != 0 || tintB != 0) {
                            int px = this.sourceWidth * this.sourceHeight;
                            while (--px >= 0) {
                                int col = tiles[0][px];
                                int alpha = col & 0xff000000;
                                if (alpha == 0) {
                                    dst[px] = 0;
                                } else {
                                    int r = (col & 0xff0000) + tintR;
                                    // Each channel stays in its own bit position, so clamping
                                    // compares against the shifted maximum; the sums range from
                                    // -0x1000000 to 0x1FE0000, well inside int.
                                    if (r > 16711680) r = 16711680;
                                    else if (r < 0) r = 0;
                                    int g2 = (col & 0xff00) + tintG;
                                    if (g2 > 65280) g2 = 65280;
                                    else if (g2 < 0) g2 = 0;
                                    int b2 = (col & 0xff) + tintB;
                                    if (b2 > 255) b2 = 255;
                                    else if (b2 < 0) b2 = 0;
                                    dst[px] = tintA | r | g2 | b2;
                                }
                            }
                        } else {
                            // Only the alpha changes when all three offsets are zero, so the
                            // colour bits are copied without clamping.
                            int px = this.sourceWidth * this.sourceHeight;
                            while (--px >= 0) {
                                int col = tiles[0][px];
                                if ((col & 0xff000000) == 0) {
                                    dst[px] = 0;
                                } else {
                                    dst[px] = tintA | (col & 0xffffff);
                                }
                            }
                        }
                    } else if (tintA == 0xff000000) {
                        int px = this.sourceWidth * this.sourceHeight;
                        while (--px >= 0) {
                            int col = tiles[0][px];
                            int r = (col & 0xff0000) + tintR;
                            if (r > 16711680) r = 16711680;
                            else if (r < 0) r = 0;
                            int g2 = (col & 0xff00) + tintG;
                            if (g2 > 65280) g2 = 65280;
                            else if (g2 < 0) g2 = 0;
                            int b2 = (col & 0xff) + tintB;
                            if (b2 > 255) b2 = 255;
                            else if (b2 < 0) b2 = 0;
                            dst[px] = (col & 0xff000000) | r | g2 | b2;
                        }
                    } else {
                        if (tintR != 0 || tintG != 0 || tintB != 0) {
                            int px = this.sourceWidth * this.sourceHeight;
                            while (--px >= 0) {
                                int col = tiles[0][px];
                                int r = (col & 0xff0000) + tintR;
                                if (r > 16711680) r = 16711680;
                                else if (r < 0) r = 0;
                                int g2 = (col & 0xff00) + tintG;
                                if (g2 > 65280) g2 = 65280;
                                else if (g2 < 0) g2 = 0;
                                int b2 = (col & 0xff) + tintB;
                                if (b2 > 255) b2 = 255;
                                else if (b2 < 0) b2 = 0;
                                // The pixel alpha is multiplied by the tint alpha and divided by
                                // 256: tintA >>> 8 places the tint alpha at bit 16, so the
                                // product's top byte is the scaled alpha. With pixel alpha 255 and
                                // tint alpha 128 the result is 32640 >> 8 = 127.
                                dst[px] = ((col >>> 24) * (tintA >>> 8)) & 0xff000000 | r | g2 | b2;
                            }
                        } else {
                            int px = this.sourceWidth * this.sourceHeight;
                            while (--px >= 0) {
                                int col = tiles[0][px];
                                dst[px] = ((col >>> 24) * (tintA >>> 8)) & 0xff000000 | (col & 0xffffff);
                            }
                        }
                    }
                }
                needsApply = true;
            }
            int[] curPixels = pickBuffer(tiles);
            // A change of rotation or scale forces the resampled stage to be rebuilt even when the
            // source and tint stages are reused.
            if (srcState != null) {
                if (rot != srcState[2] || scaleX != srcState[3] || scaleY != srcState[4]) {
                    needsApply = true;
                }
            } else {
                needsApply = true;
            }
            if (rot != 0) {
                if (needsApply) {
                    // These corner arrays are allocated once per renderer, on its first rotated
                    // draw that rebuilds the stage.
                    if (this.transformedX == null) {
                        this.transformedX = new int[4];
                        this.transformedY = new int[4];
                    }
                    int[] src = pickBuffer(tiles);
                    computeTransform(rot, scaleX, scaleY);
                    // Stage 2 gets one element per pixel of the rotated box; outside the sprite it
                    // is filled with transparent zero.
                    ensureBuffer(2, this.boundsWidth * this.boundsHeight, true, tiles);
                    int[] out = tiles[2];
                    int outRowW = this.boundsWidth;
                    // Inverse mapping: each output pixel to the right moves the source point by
                    // (colStepX, colStepY) and each output row down by (-rowStepX, rowStepY).
                    // Source coordinates carry 15 fraction bits, and dividing by the scale undoes
                    // the zoom, so at scale 2048 and angle 0 each output pixel advances half a
                    // source pixel.
                    int sinR = MathUtil.sine(-rot);
                    int cosR = MathUtil.cosine(-rot);
                    int rowStepX = (sinR << 10) / scaleX;
                    int colStepY = (sinR << 10) / scaleY;
                    int colStepX = (cosR << 10) / scaleX;
                    int rowStepY = (cosR << 10) / scaleY;
                    // The box's top-left offset from the centre is mapped back into the source,
                    // then sw << 14 and sh << 14 (half the size in 15-bit fixed point) move the
                    // origin from the centre to the source's top-left pixel.
                    int curXAccum = this.boundsX * colStepX - this.boundsY * rowStepX + (sw << 14);
                    int curYAccum = this.boundsY * rowStepY + this.boundsX * colStepY + (sh << 14);
                    boolean bilinear = this.hasFlag(1);
                    // Bilinear sampling may start half a pixel before the first column or row
                    int lowLimit = bilinear ? -32768 : 0;
                    int writeIdx = 0;
                    int row = this.boundsHeight;
                    while (--row >= 0) {
                        int colXAccum = curXAccum;
                        int colYAccum = curYAccum;
                        curXAccum -= rowStepX;
                        curYAccum += rowStepY;
                        // Output pixels at the start and end of the row that map outside the source
                        int leadSkip = 0;
                        int trailSkip = 0;
                        // For each axis, the number of output pixels at each end of the row whose
                        // source coordinate falls below lowLimit or at or beyond size << 15 is
                        // worked out from the linear step. Example: an offset of -100000 with step
                        // 32768 and lowLimit 0 gives 100000 / 32768 = 3, but -100000 + 3 * 32768
                        // is still negative, so 4 pixels are skipped.
                        for (int axis = 0; axis < 2; axis++) {
                            int startSkip = 0;
                            int endSkip = 0;
                            int axisOffset = colXAccum;
                            int stepAdvance = colStepX;
                            int size = sw;
                            if (axis == 1) {
                                axisOffset = colYAccum;
                                stepAdvance = colStepY;
                                size = sh;
                            }
                            int limit = size << 15;
                            if (axisOffset < lowLimit) {
                                startSkip = outRowW;
                                if (stepAdvance > 0) {
                                    startSkip = -(axisOffset - lowLimit) / stepAdvance;
                                    if (axisOffset + startSkip * stepAdvance < lowLimit) {
                                        startSkip++;
                                    }
                                }
                            } else if (axisOffset >= limit) {
                                startSkip = outRowW;
                                if (stepAdvance < 0) {
                                    startSkip = (axisOffset - limit) / -stepAdvance;
                                    if (axisOffset + startSkip * stepAdvance >= limit) {
                                        startSkip++;
                                    }
                                }
                            }
                            // rightEdge is the source coordinate of the last output pixel in the
                            // row, so endSkip counts inward from the row's right end in the same
                            // way.
                            int rightEdge = axisOffset + (outRowW * stepAdvance - stepAdvance);
                            if (rightEdge < lowLimit) {
                                endSkip = outRowW;
                                if (stepAdvance < 0) {
                                    endSkip = (rightEdge - lowLimit) / stepAdvance;
                                    if (rightEdge - endSkip * stepAdvance < lowLimit) {
                                        endSkip++;
                                    }
                                }
                            } else if (rightEdge >= limit) {
                                endSkip = outRowW;
                                if (stepAdvance > 0) {
                                    endSkip = (rightEdge - limit) / stepAdvance;
                                    if (rightEdge - endSkip * stepAdvance >= limit) {
                                        endSkip++;
                                    }
                                }
                            }
                            // The larger skip of the two axes wins; once either covers the whole
                            // row the other axis need not be checked.
                            if (endSkip > trailSkip) {
                                trailSkip = endSkip;
                                if (endSkip >= outRowW) {
                                    trailSkip = outRowW;
                                    break;
                                }
                            }
                            if (startSkip > leadSkip) {
                                leadSkip = startSkip;
                                if (startSkip >= outRowW) {
                                    leadSkip = outRowW;
                                    break;
                                }
                            }
                        }
                        // When the skips meet or cross, the whole row lies outside the source, and
                        // setting trailSkip to the full width makes the loops below write only
                        // zeros.
                        if (leadSkip + trailSkip >= outRowW) {
                            leadSkip = 0;
                            trailSkip = outRowW;
                        } else if (leadSkip != 0) {
                            // The accumulators are advanced past the skipped pixels so the first
                            // filled pixel samples the right source point.
                            colXAccum += leadSkip * colStepX;
                            colYAccum += leadSkip * colStepY;
                        }
                        int endPixel = writeIdx + outRowW;
                        int skipEnd = leadSkip + writeIdx;
                        int fillEnd = endPixel - trailSkip;
                        while (writeIdx < skipEnd) {
                            out[writeIdx++] = 0;
                        }
                        if (!bilinear) {
                            while (writeIdx < fillEnd) {
                                // Nearest-neighbour sampling: the integer parts of the two
                                // accumulators select the source pixel, and the skip counts keep
                                // both inside the source.
                                out[writeIdx++] = src[(colXAccum >> 15) + (colYAccum >> 15) * sw];
                                colXAccum += colStepX;
                                colYAccum += colStepY;
                            }
                        } else {
                            while (writeIdx < fillEnd) {
                                // The shift by 7 converts 15 fraction bits to the 24.8 format
                                // sampleBilinear expects.
                                out[writeIdx++] = sampleBilinear(
                                        src, colXAccum >> 7, colYAccum >> 7, sw, sh);
                                colXAccum += colStepX;
                                colYAccum += colStepY;
                            }
                        }
                        while (writeIdx < endPixel) {
                            out[writeIdx++] = 0;
                        }
                    }
                } else {
                    // The rotated stage is reused, but the bounds fields are shared with other
                    // sprites and must be recomputed to place it.
                    computeTransform(rot, scaleX, scaleY);
                }
                // Places the box so its centre lands on the rotated, scaled sprite centre: -2 *
                // srcX - width is the negated doubled centre, and rotating it about the origin
                // makes the sprite turn about the drawing origin, as lines and polygons do.
                // Subtracting half the box size then gives its top-left.
                int sinR = MathUtil.sine(rot);
                int cosR = MathUtil.cosine(rot);
                int negHalfSrcW = (-srcX << 1) - this.sourceWidth;
                negHalfSrcW = negHalfSrcW * scaleX >> 10;
                int negHalfSrcH = (-srcY << 1) - this.sourceHeight;
                negHalfSrcH = negHalfSrcH * scaleY >> 10;
                int sbw = this.boundsWidth;
                int sbh = this.boundsHeight;
                int nx = negHalfSrcW * cosR - negHalfSrcH * sinR + (sbw << 15);
                int ny = negHalfSrcH * cosR + negHalfSrcW * sinR + (sbh << 15);
                sw = sbw;
                sh = sbh;
                srcX = -(nx >> 16);
                srcY = -(ny >> 16);
                curPixels = tiles[2];
            } else if (scaleX != 1024 || scaleY != 1024) {
                // The position is scaled as well, so scaling also happens about the drawing
                // origin.
                int offX = srcX * scaleX >> 10;
                int offY = srcY * scaleY >> 10;
                // This runs even on cached draws; the slot is already large enough, so the
                // existing stage 2 pixels are kept.
                ensureBuffer(2, finalW * finalH, true, tiles);
                int[] scaled = tiles[2];
                if (needsApply) {
                    int srcW = sw;
                    int srcH = sh;
                    // Source advance per output pixel, with 10 fraction bits. Scaling a width of
                    // 10 to 15 gives stepX 682, so output pixel 14 reads source x 14 * 682 >> 10 =
                    // 9.
                    int stepX = (srcW << 10) / finalW;
                    int stepY = (srcH << 10) / finalH;
                    int idx = 0;
                    int row = 0;
                    if (!this.hasFlag(1)) {
                        int y = finalH;
                        while (--y >= 0) {
                            // srcIdx holds the source row start times 1024 plus the x position in
                            // 10-bit fixed point, so the source must stay under about two million
                            // pixels for the value to fit in an int.
                            int srcIdx = ((row >> 10) * srcW) << 10;
                            int x = finalW;
                            while (--x >= 0) {
                                scaled[idx++] = curPixels[srcIdx >> 10];
                                srcIdx += stepX;
                                // The loop is unrolled: when more than 8 pixels remain, eight more
                                // are written and x drops by 8 extra. For a width of 10, the first
                                // pass writes 9 pixels and leaves x at 1, and the next pass writes
                                // the tenth.
                                if (x > 8) {
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    scaled[idx++] = curPixels[srcIdx >> 10];
                                    srcIdx += stepX;
                                    x -= 8;
                                }
                            }
                            row += stepY;
                        }
                    } else {
                        int y = finalH;
                        while (--y >= 0) {
                            int col = 0;
                            // Row and column positions carry 10 fraction bits; the shift by 2
                            // reduces them to the 8 bits sampleBilinear expects.
                            int rowFrac = row >> 2;
                            int x = finalW;
                            while (--x >= 0) {
                                scaled[idx++] = sampleBilinear(
                                        curPixels, col >> 2, rowFrac, srcW, srcH);
                                col += stepX;
                            }
                            row += stepY;
                        }
                    }
                }
                curPixels = scaled;
                sw = finalW;
                sh = finalH;
                srcX = offX;
                srcY = offY;
            }
            if (this.state[10] > 1 || this.state[11] > 1) {
                int blurX = this.state[10];
                int blurY = this.state[11];
                if (needsApply) {
                    // Blur runs when either radius is above 1, so the other radius may be 0 and is
                    // raised to 1 to keep the window at least 3 pixels wide.
                    int radX = blurX;
                    if (radX < 1) radX = 1;
                    int radY = blurY;
                    if (radY < 1) radY = 1;
                    int width = sw;
                    int height = sh;
                    ensureBuffer(3, width * height, true, tiles);
                    ensureBuffer(4, width * height, true, tiles);
                    int[] output = tiles[3];
                    int[] tmpAcc = tiles[4];
                    // n is the reciprocal of the window area in 16-bit fixed point. With both
                    // radii 2 the window is 25 pixels and n is 2621, so 25 pixels of 255 give 6375
                    // * 2621 >> 16 = 254.
                    int div = ((radX * 2 + 1) * (radY * 2 + 1));
                    int n = 65536 / div;
                    int idx = width * height;
                    // The output is cleared because each channel pass ORs its byte into place.
                    while (--idx >= 0) {
                        output[idx] = 0;
                    }
                    // Box blur of each 8-bit channel using a summed-area table in tmpAcc
                    int shift = 0;
                    // One pass per byte, at shifts 0, 8, 16 and 24, covering blue, green, red and
                    // alpha in turn.
                    while (shift <= 24) {
                        int[] input = curPixels;
                        int[] acc = tmpAcc;
                        int wCopy = width;
                        int hCopy = height;
                        // Builds a summed-area table: each entry is the channel total of the
                        // rectangle from the top-left to that pixel. The first row is a running
                        // sum, the first pixel of each later row adds the entry above, and the
                        // rest combine left and above minus the diagonal.
                        acc[0] = ((input[0] >>> shift) & 255);
                        int fill = 1;
                        int fillEnd = wCopy + 1 - 1;
                        while (fill < fillEnd) {
                            acc[fill] = ((input[fill] >>> shift) & 255) + acc[fill - 1];
                            fill++;
                        }
                        int rowLeft = hCopy;
                        while (--rowLeft >= 1) {
                            acc[fill] = ((input[fill] >>> shift) & 255) + acc[fill - wCopy];
                            fill++;
                            int rowEnd = fill + wCopy - 1;
                            while (fill < rowEnd) {
                                acc[fill] = (((input[fill] >>> shift) & 255) + acc[fill - 1]) - acc[fill - wCopy - 1] + acc[fill - wCopy];
                                fill++;
                            }
                        }
                        int outIdx = 0;
                        int oy = 0;
                        while (oy < height) {
                            // y0 is one row above the window, so the table difference counts rows
                            // y0 + 1 through y1; the same holds for x0 and x1 across columns.
                            int y0 = oy - radY - 1;
                            if (y0 < 0) y0 = 0;
                            int y1 = oy + radY;
                            if (y1 >= height) y1 = height - 1;
                            int row1 = width * y0;
                            int row2 = width * y1;
                            int ox = 0;
                            while (ox < width) {
                                int x0 = ox - radX - 1;
                                if (x0 < 0) x0 = 0;
                                int x1 = ox + radX;
                                if (x1 >= width) x1 = width - 1;
                                int sum = (acc[x1 + row2] + acc[x0 + row1])
                                        - acc[x0 + row2]
                                        - acc[x1 + row1];
                                // sum * n >> 16 is at most 255 because n times the window area is
                                // at most 65536, so each byte stays in its own 8 bits of the
                                // output.
                                output[outIdx++] |= ((sum * n) >> 16) << shift;
                                ox++;
                            }
                            oy++;
                        }
                        shift += 8;
                    }
                    curPixels = output;
                } else {
                    // The blur stage built on an earlier draw with the same state is reused as-is.
                    curPixels = tiles[3];
                }
            }
            // Translation is added only here, after all stages, so the cached pixels never depend
            // on it.
            int finalX = srcX + this.state[7];
            int finalY = srcY + this.state[8];
            blitBuffer(curPixels, finalX, finalY, sw, sh);
            // state[5] is stored as 0 so that a later setSource on this sprite, which increments
            // savedState[5], marks its cache stale.
            this.state[5] = 0;
            // Recording the transform lets a later draw with a different transform reload stage 0.
            this.state[6] = transform;
            // The saved copy is allocated once per sprite and overwritten on later draws;
            // drawSprite and matchesState compare against it.
            int[] s = this.state;
            if (s != null) {
                int len = s.length;
                if (sprite.savedState == null) {
                    sprite.savedState = new int[len];
                }
                int cnt = len;
                while (--cnt >= 0) {
                    sprite.savedState[cnt] = s[cnt];
                }
            } else {
                sprite.savedState = null;
            }
        }
    }

    // Draws ARGB pixels clipped to the current clip, applying the blend mode in state[9].
    private void blitBuffer(int[] pixels, int screenX, int screenY, int width, int height) {
        // Crops the pixel rectangle to the clip and draws it, adding it to or subtracting it from
        // the destination when the blend mode is set.
        if (width <= 0 || height <= 0) {
            return;
        }
        int clipRight = graphics.getClipX() + graphics.getClipWidth();
        if (clipRight <= 0) {
            return;
        }
        int clipBottom = graphics.getClipY() + graphics.getClipHeight();
        if (clipBottom <= 0) {
            return;
        }
        int clipX = graphics.getClipX();
        // The clip's left and top are clamped to zero, so nothing is drawn at negative screen
        // coordinates even if the clip allows it.
        if (clipX < 0) clipX = 0;
        int clipY = graphics.getClipY();
        if (clipY < 0) clipY = 0;
        if (screenX >= clipRight || screenY >= clipBottom) {
            return;
        }
        if (screenX + width <= clipX
                || screenY + height <= clipY) {
            return;
        }
        int srcOffset = 0;
        int srcRowOffset = 0;
        int drawW = width;
        int drawH = height;
        if (screenX + drawW > clipRight) {
            int overhang = screenX + drawW - clipRight;
            drawW -= overhang;
        }
        // A left crop skips source columns. With screenX -5, clipX 0 and width 20, srcOffset
        // becomes 5, drawW 15 and screenX 0.
        if (screenX < clipX) {
            int clipOffset = clipX - screenX;
            srcOffset = clipOffset;
            drawW -= clipOffset;
            screenX = clipX;
        }
        if (screenY + drawH > clipBottom) {
            int overhang = screenY + drawH - clipBottom;
            drawH -= overhang;
        }
        // The top crop is counted in whole rows of the source array, so its offset is rows times
        // width.
        if (screenY < clipY) {
            int clipOffset = clipY - screenY;
            srcRowOffset = clipOffset * width;
            drawH -= clipOffset;
            screenY = clipY;
        }
        // drawRGB reads drawH rows at scan length width from the offset; when a left crop meets an
        // exactly sized array with no bottom crop, offset plus full rows runs past the end. In
        // that case the visible rectangle is packed into pool slot 1 with scan length drawW and
        // drawn from offset zero.
        if (srcOffset + srcRowOffset + width * drawH > pixels.length) {
            ensureBuffer(1, drawW * drawH, true, buffers);
            int[] temp = buffers[1];
            int startOffset = srcOffset + srcRowOffset;
            int leftover = width - drawW;
            int dst = 0;
            int row = drawH;
            while (--row >= 0) {
                for (int rowEnd = startOffset + drawW; startOffset < rowEnd; ) {
                    temp[dst++] = pixels[startOffset++];
                }
                startOffset += leftover;
            }
            srcOffset = 0;
            srcRowOffset = 0;
            pixels = temp;
            width = drawW;
        }
        int mode = this.state[9];
        int srcStart = srcRowOffset + srcOffset;
        // Normal mode lets drawRGB blend by the pixels' own alpha.
        if (mode == 0) {
            graphics.drawRGB(pixels, srcStart, width, screenX, screenY, drawW, drawH, true);
        } else if (this.source != null) {
            // The read-back uses the same offset and scan length as the source pixels, so element
            // n of both arrays refers to the same screen pixel.
            ensureBuffer(2, width * height, true, buffers);
            int[] dst = buffers[2];
            this.source.readPixels(dst, srcRowOffset + srcOffset, width, screenX, screenY, drawW, drawH);
            if (mode == 1) {
                // Additive blend
                int n = width * height;
                while (--n >= 0) {
                    int d = dst[n];
                    int s = pixels[n];
                    int a = s >>> 24;
                    // Red and blue are premultiplied by alpha in one multiply; they sit 16 bits
                    // apart and 255 * 255 fits in 16 bits, so the products do not collide. For
                    // alpha 128, red 0xFF and blue 0x40, red comes out 0x7F and blue 0x20 after
                    // masking.
                    int br = (a * (s & 0xff00ff)) >> 8;
                    int newR = (d & 0xff0000) + (br & 0xff0000);
                    if (newR > 16711680) newR = 16711680;
                    int newG = (d & 0xff00) + (((s & 0xff00) * a) >> 8 & 0xff00);
                    if (newG > 65280) newG = 65280;
                    int newB = (d & 0xff) + (br & 0xff);
                    if (newB > 255) newB = 255;
                    // The result carries no alpha byte, which is why it is drawn below with alpha
                    // processing off.
                    dst[n] = newR | newG | newB;
                }
            } else {
                // Subtractive blend
                int n = width * height;
                while (--n >= 0) {
                    int d = dst[n];
                    int s = pixels[n];
                    int a = s >>> 24;
                    int br = (a * (s & 0xff00ff)) >> 8;
                    int newR = (d & 0xff0000) - (br & 0xff0000);
                    if (newR < 0) newR = 0;
                    int newG = (d & 0xff00) - (((s & 0xff00) * a) >> 8 & 0xff00);
                    if (newG < 0) newG = 0;
                    int newB = (d & 0xff) - (br & 0xff);
                    if (newB < 0) newB = 0;
                    dst[n] = newR | newG | newB;
                }
            }
            // Drawn opaque, since the blend has already been combined with the read-back
            // destination pixels.
            graphics.drawRGB(dst, srcRowOffset + srcOffset, width, screenX, screenY, drawW, drawH, false);
        }
    }

    public final int getRotation() {
        return state[2];
    }

    public final int getTint() {
        return state[0];
    }

    public final int getScaleX() {
        return state[3];
    }

    public final int getScaleY() {
        return state[4];
    }

    public final void setScale(int x, int y) {
        this.state[3] = x;
        this.state[4] = y;
    }

    public final int getMode() {
        return state[9];
    }

    /**
     * Restores tint, flags, rotation, scale, blend and blur to neutral; translation, fill colour
     * and the entries drawSprite records (5 and 6) are left as they are.
     */
    public final void reset() {
        state[0] = -8355712;
        state[2] = 0;
        setScale(1024, 1024);
        state[9] = 0;
        state[10] = 0;
        state[11] = 0;
        state[1] = 0;
    }

    public final void fillRect(int x, int y, int w, int h) {
        int c = this.state[12];
        // A colour with zero alpha draws nothing, in either the rotated or the upright case.
        if ((c >>> 24) == 0) {
            return;
        }
        if (this.state[2] != 0) {
            // Rotated: fill as a four-point polygon
            ensureBuffer(0, 8, false, buffers);
            int[] poly = buffers[0];
            poly[0] = x;
            poly[1] = y;
            poly[2] = x + w - 1;
            poly[3] = y;
            poly[4] = poly[2];
            poly[5] = y + h - 1;
            poly[6] = x;
            poly[7] = poly[5];
            fillPolygon(poly, 0, 4);
        } else {
            int alpha = c >>> 24;
            int scaleX = this.state[3];
            int scaleY = this.state[4];
            int tx = this.state[7];
            int ty = this.state[8];
            // Position and size are scaled about the drawing origin and then translated, the same
            // order as the other drawing calls.
            int fx = (x * scaleX >> 10) + tx;
            int fy = (y * scaleY >> 10) + ty;
            int fw = (w * scaleX) >> 10;
            int fh = (h * scaleY) >> 10;
            if (alpha == 255) {
                // An opaque fill uses the native call with the colour already set on Graphics by
                // setFillColor.
                graphics.fillRect(fx, fy, fw, fh);
            } else {
                // A translucent fill builds an ARGB block of the fill colour and goes through
                // blitBuffer, so the blend mode also applies.
                int size = fw * fh;
                ensureBuffer(0, size, true, buffers);
                int[] buf = buffers[0];
                while (--size >= 0) {
                    buf[size] = c;
                }
                blitBuffer(buf, fx, fy, fw, fh);
            }
        }
    }

    public final void setFillColor(int c) {
        this.state[12] = c;
        // Graphics.setColor ignores the alpha byte, so alpha only takes effect through state[12]
        // in the fill, line and polygon code.
        this.graphics.setColor(c);
    }

    public final void resetTint(int ignored) {
        state[0] = 0xFF << 24 | 228 << 16 | 128 << 8 | 128;
    }

    public final void setTint(int tint) {
        this.state[0] = tint;
    }

    public final void setSource(OffscreenCanvas spr) {
        // setGraphics clears source, so it has to run before source is assigned.
        setGraphics(spr.graphics);
        this.source = spr;
        // Bumping the counter makes the sprite's next transformed draw as a source reload its
        // pixels, since drawing into it may change them.
        if (spr.savedState != null) {
            spr.savedState[5]++;
        }
    }

    /**
     * Leaves no read-back target, so add and subtract blend modes draw nothing until setSource is
     * used.
     */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
        this.source = null;
    }

    // The colour magenta reads back as from a mutable image on this device.
    private int readMarkerColor() {
        // Measured once and cached statically: the colour is drawn into a 1x1 mutable image and
        // read back, so comparisons use the value as the device actually stores it rather than the
        // requested ARGB.
        if (markerPixel == null) {
            int color = 0xFFFF00FF;
            if (markerPixel == null) {
                markerPixel = new int[1];
                scratchImage = Image.createImage(1, 1);
                scratchGraphics = scratchImage.getGraphics();
            }
            scratchGraphics.setColor(color);
            scratchGraphics.fillRect(0, 0, 1, 1);
            scratchImage.getRGB(markerPixel, 0, 1, 0, 0, 1, 1);
        }
        return markerPixel[0];
    }

    public final void setTranslation(int x, int y) {
        this.state[7] = x;
        this.state[8] = y;
    }

    public final int getTranslationX() {
        return state[7];
    }

    public final int getTranslationY() {
        return state[8];
    }

    // Bilinear sample; x and y are in 24.8 fixed point.
    private static int sampleBilinear(int[] src, int x, int y, int width, int height) {
        // Samples the four pixels around (x, y) and blends them. Coordinates of -1 happen when
        // rotated sampling starts just before the first column or row. Neighbours outside the
        // image copy the nearest inside pixel with alpha cleared, so sprite edges fade to
        // transparent.
        int intX = x >> 8;
        int intY = y >> 8;
        int base = intY * width + intX;
        int topLeft, topRight, bottomRight, bottomLeft;
        if (intX != -1 && intY != -1) {
            topLeft = src[base];
            if (intX < width - 1) {
                topRight = src[base + 1];
            } else {
                // Past the last column the right neighbour takes the left pixel's colour with zero
                // alpha.
                topRight = topLeft & 0xFFFFFF;
            }
            bottomRight = topRight & 0xFFFFFF;
            bottomLeft = topLeft & 0xFFFFFF;
            if (intY < height - 1) {
                int below = base + width;
                if (intX < width - 1) {
                    bottomRight = src[below + 1];
                }
                bottomLeft = src[below];
            }
        } else if (intX == -1) {
            // base moves to column 0; when both coordinates are -1, only pixel (0, 0) is read and
            // only the bottom-right corner keeps its alpha.
            base++;
            if (intY == -1) {
                bottomRight = src[base + width];
                int rgb = bottomRight & 0xFFFFFF;
                bottomLeft = rgb;
                topRight = rgb;
                topLeft = rgb;
            } else {
                topRight = src[base];
                topLeft = bottomRight = topRight & 0xFFFFFF;
                if (intY < height - 1) {
                    bottomRight = src[base + width];
                }
                bottomLeft = bottomRight & 0xFFFFFF;
            }
        } else {
            // With only the row at -1, row 0 supplies the bottom pair and the top pair copies
            // their colours with zero alpha.
            int below = base + width;
            bottomLeft = src[below];
            topLeft = bottomRight = bottomLeft & 0xFFFFFF;
            if (intX < width - 1) {
                bottomRight = src[below + 1];
            }
            topRight = bottomRight & 0xFFFFFF;
        }
        int fy = y & 0xFF;
        int fx = x & 0xFF;
        int aLeftTop = topLeft >>> 24;
        // Alpha is blended down each column by fy and then across by fx. With top alpha 255,
        // bottom 0 and fy 128, the left column gives 255 + (-255 * 128 >> 8) = 127.
        int aLeft = aLeftTop + (((bottomLeft >>> 24) - aLeftTop) * fy >> 8);
        int aRightTop = topRight >>> 24;
        int aRight = aRightTop + (((bottomRight >>> 24) - aRightTop) * fy >> 8);
        int alpha = aLeft + ((aRight - aLeft) * fx >> 8) << 24;
        int rbLeftTop = topLeft & 0xFF00FF;
        // Red and blue are blended together as one packed value; the mask drops bits that shift or
        // borrow across into the other channel.
        int rbLeft = rbLeftTop + (((bottomLeft & 0xFF00FF) - rbLeftTop) * fy >> 8) & 0xFF00FF;
        int rbRightTop = topRight & 0xFF00FF;
        int rbRight = rbRightTop + (((bottomRight & 0xFF00FF) - rbRightTop) * fy >> 8) & 0xFF00FF;
        int rb = rbLeft + ((rbRight - rbLeft) * fx >> 8) & 0xFF00FF;
        int gLeftTop = topLeft & 0xFF00;
        int gLeft = gLeftTop + (((bottomLeft & 0xFF00) - gLeftTop) * fy >> 8);
        int gRightTop = topRight & 0xFF00;
        int gRight = gRightTop + (((bottomRight & 0xFF00) - gRightTop) * fy >> 8);
        int g = gLeft + ((gRight - gLeft) * fx >> 8) & 0xFF00;
        return alpha | rb | g;
    }

    /**
     * Scales the endpoints, rotates them about the origin with 15-bit trig and translates them,
     * the same order fillPolygon uses.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        int scaleX = this.state[3];
        int scaleY = this.state[4];
        int tx = this.state[7];
        int ty = this.state[8];
        if (scaleX != 1024 || scaleY != 1024) {
            x1 = x1 * scaleX >> 10;
            x2 = (x2 * scaleX) >> 10;
            y1 = (y1 * scaleY) >> 10;
            y2 = (y2 * scaleY) >> 10;
        }
        if (this.state[2] != 0) {
            int cos = MathUtil.cosine(this.state[2]);
            int sin = MathUtil.sine(this.state[2]);
            int nx = x1 * cos - y1 * sin >> 15;
            y1 = y1 * cos + x1 * sin >> 15;
            x1 = nx;
            nx = (x2 * cos) - (y2 * sin) >> 15;
            y2 = y2 * cos + x2 * sin >> 15;
            x2 = nx;
        }
        int sx = x1 + tx;
        int ex = x2 + tx;
        int sy = y1 + ty;
        int ey = y2 + ty;
        if (!this.hasFlag(2)) {
            graphics.drawLine(sx, sy, ex, ey);
            return;
        }
        // Anti-aliased line: draw coverage into a scratch buffer, blit it, then clear it again
        int px = sx;
        int py = sy;
        int dxStart = 0;
        int dyStart = 0;
        // Three pixels of margin leave room for the coverage pixel that spills into the next row
        // or column.
        int w = Math.abs(ex - sx) + 3;
        int h = Math.abs(ey - sy) + 3;
        ensureBuffer(3, w * h, true, buffers);
        int[] scratch = buffers[3];
        int color = this.state[12];
        int opacity = color >>> 24;
        // Opacity 255 is raised to 256 so full coverage reaches 255: 65535 * 256 >> 16 is 255,
        // whereas 65535 * 255 >> 16 would be 254.
        if (opacity == 255) {
            opacity = 256;
        }
        int rgb = color & 0xFFFFFF;
        // X-major line: endpoints are swapped so it runs left to right, and the slope is the y
        // change per column in 16.16 fixed point.
        if (w >= h) {
            w--;
            if (ex < sx) {
                int tmp = sx;
                sx = ex;
                ex = tmp;
                tmp = sy;
                sy = ey;
                ey = tmp;
                px = sx;
                py = sy;
            }
            int dx = ex - sx;
            int slope = 0;
            if (dx != 0) {
                slope = (ey - sy << 16) / dx;
            }
            if (slope < 0) {
                // A falling line starts at the bottom of the scratch area so y can decrease
                // without leaving the buffer; the blit offset below subtracts the same rows.
                dyStart = h - 2;
            }
            int py2 = dyStart << 16;
            if (slope <= 65535) {
                py2 += slope;
            }
            int firstPy2 = py2;
            for (int j = 0; j <= dx; j++) {
                // Each column writes the row at py2 >> 16 and splits coverage with the row below
                // by the fraction. A fraction of 0x4000 at full opacity gives alphas of 191 and
                // 64.
                int base = j + (py2 >> 16) * w;
                int frac = py2 & 65535;
                scratch[base] = (((65535 - frac) * opacity >> 16)) << 24 | rgb;
                if (frac != 0) {
                    scratch[base + w] = ((frac * opacity >> 16)) << 24 | rgb;
                }
                py2 += slope;
            }
            this.blitBuffer(scratch, px, py - dyStart, w, h);
            // Clears exactly the cells the loop above may have written, so the shared scratch slot
            // is all zero again for the next line.
            for (int j = 0, py3 = firstPy2; j <= dx; j++) {
                int base = j + (py3 >> 16) * w;
                scratch[base] = 0;
                scratch[base + w] = 0;
                py3 += slope;
            }
            return;
        }
        // Y-major line: the same scheme with the roles of x and y swapped, stepping whole rows of
        // w through the buffer.
        h--;
        if (ey < sy) {
            int tmp = sx;
            sx = ex;
            ex = tmp;
            tmp = sy;
            sy = ey;
            ey = tmp;
            px = sx;
            py = sy;
        }
        int dy = ey - sy;
        int slope = 0;
        if (dy != 0) {
            slope = (ex - sx << 16) / dy;
        }
        if (slope < 0) {
            dxStart = w - 2;
        }
        int px2 = dxStart << 16;
        if (slope <= 65535) {
            px2 += slope;
        }
        int total = dy * w;
        int firstPx2 = px2;
        for (int j = 0; j <= total; j += w) {
            int base = j + (px2 >> 16);
            int frac = px2 & 65535;
            scratch[base] = (((65535 - frac) * opacity >> 16)) << 24 | rgb;
            if (frac != 0) {
                scratch[base + 1] = ((frac * opacity >> 16)) << 24 | rgb;
            }
            px2 += slope;
        }
        this.blitBuffer(scratch, px - dxStart, py, w, h);
        for (int j = 0, px3 = firstPx2; j <= total; j += w) {
            int base = j + (px3 >> 16);
            scratch[base] = 0;
            scratch[base + 1] = 0;
            px3 += slope;
        }
    }

    public final int getFlags() {
        return this.state[1];
    }

    private boolean hasFlag(int flag) {
        // True only when every bit of flag is set; bit 1 selects bilinear sampling and bit 2
        // anti-aliasing.
        if ((this.state[1] & flag) == flag) {
            return true;
        }
        return false;
    }

    public final void setFlags(int flags) {
        this.state[1] = flags;
    }

    public final int getSaveDepth() {
        return this.stateStack == null ? 0 : this.stateStack.size();
    }

    /**
     * Counts the offscreen targets in use: the current source and the saved ones.
     */
    public final int getTargetDepth() {
        int depth = this.source != null ? 1 : 0;
        // A null entry is a save made while no source was set, and it is not counted.
        for (int i = 0; this.spriteStack != null && i < this.spriteStack.size(); i++) {
            if (this.spriteStack.elementAt(i) != null) {
                depth++;
            }
        }
        return depth;
    }

    /**
     * Must follow a saveState call. The saved array's values are copied into the live array, and
     * that saved array goes back to the pool. The Graphics is restored before the source because
     * setGraphics clears the source, and the colour is then re-applied to the restored Graphics.
     */
    public final void restoreState() {
        int last = this.stateStack.size() - 1;
        int[] s = (int[]) this.stateStack.elementAt(last);
        this.stateStack.removeElementAt(last);
        int cnt = 13;
        while (--cnt >= 0) {
            this.state[cnt] = s[cnt];
        }
        this.statePool.addElement(s);
        this.setGraphics((Graphics) this.graphicsStack.elementAt(last));
        this.graphicsStack.removeElementAt(last);
        this.source = (OffscreenCanvas) this.spriteStack.elementAt(last);
        this.spriteStack.removeElementAt(last);
        this.setFillColor(this.state[12]);
    }

    /**
     * The array that was live is pushed and the renderer continues on a copy, so changes made
     * after this call never touch the saved values. Pool arrays are reused from the front.
     */
    public final void saveState() {
        if (this.stateStack == null) {
            this.stateStack = new Vector();
            this.statePool = new Vector();
            this.graphicsStack = new Vector();
            this.spriteStack = new Vector();
        }
        this.stateStack.addElement(this.state);
        this.graphicsStack.addElement(this.graphics);
        this.spriteStack.addElement(this.source);
        int[] copy = null;
        if (this.statePool.size() > 0) {
            copy = (int[]) this.statePool.elementAt(0);
            this.statePool.removeElementAt(0);
        } else {
            copy = new int[13];
        }
        int cnt = 13;
        while (--cnt >= 0) {
            copy[cnt] = this.state[cnt];
        }
        this.state = copy;
    }

    // True when the sprite was last drawn with the same state, ignoring translation, blend, blur and colour.
    public final boolean matchesState(OffscreenCanvas spr) {
        // Compares tint, flags, rotation, scale, the counter and the transform; because setSource
        // on the sprite bumps its counter, drawing into it makes this false.
        int[] s = spr.savedState;
        if (s == null) {
            return false;
        }
        int cnt = 13;
        while (--cnt >= 0) {
            if (cnt == 7
                    || cnt == 8
                    || cnt == 9
                    || cnt == 10
                    || cnt == 11
                    || cnt == 12) {
                continue;
            }
            if (this.state[cnt] != s[cnt]) {
                return false;
            }
        }
        return true;
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    public final void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h) {
        // Intersects the clip with the rectangle. With a clip of 0, 0, 100, 100 and a rectangle of
        // 90, -10, 20, 20, the new clip is 90, 0, 10, 10; a rectangle that does not overlap leaves
        // a zero-size clip.
        int cx = this.graphics.getClipX();
        int cy = this.graphics.getClipY();
        int cw = this.graphics.getClipWidth();
        int ch = this.graphics.getClipHeight();
        if (x + w <= cx
                || y + h <= cy
                || x >= cx + cw
                || y >= cy + ch) {
            this.graphics.setClip(cx, cy, 0, 0);
        } else {
            int right = x + w;
            if (right > cx + cw) {
                right = cx + cw;
            }
            x = x < cx ? cx : x;
            int bottom = y + h;
            if (bottom > cy + ch) {
                bottom = cy + ch;
            }
            y = y < cy ? cy : y;
            this.graphics.setClip(x, y, right - x, bottom - y);
        }
    }

    /**
     * points holds x, y pairs from start, and count is the number of vertices. Each vertex is
     * scaled, rotated about the origin and translated before filling.
     */
    public final void fillPolygon(int[] points, int start, int count) {
        int scaleX = this.state[3];
        int scaleY = this.state[4];
        int tx = this.state[7];
        int ty = this.state[8];
        if (this.polyX == null || this.polyX.length < count) {
            this.polyX = new int[count];
            this.polyY = new int[count];
        }
        int sinR = MathUtil.sine(this.state[2]);
        int cosR = MathUtil.cosine(this.state[2]);
        int srcIdx = start;
        for (int i = 0; i < count; i++) {
            int sx = points[srcIdx++] * scaleX >> 10;
            int sy = points[srcIdx++] * scaleY >> 10;
            this.polyX[i] = (sx * cosR - sy * sinR >> 15) + tx;
            this.polyY[i] = (sy * cosR + sx * sinR >> 15) + ty;
        }

        // The native DirectGraphics fill is used only with no tint, no anti-aliasing, normal blend
        // and no blur; it is passed the full ARGB colour from state[12].
        boolean canUseNative = this.state[0] == -8355712 && !this.hasFlag(2);
        if (canUseNative) {
            canUseNative = this.state[9] == 0
                    && this.state[10] <= 1
                    && this.state[11] <= 1;
        }

        if (canUseNative) {
            if (count == 3) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                dg.fillTriangle(
                        this.polyX[0], this.polyY[0],
                        this.polyX[1], this.polyY[1],
                        this.polyX[2], this.polyY[2],
                        this.state[12]);
            } else {
                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                dg.fillPolygon(this.polyX, 0, this.polyY, 0, count, this.state[12]);
            }
            return;
        }

        // Scanline fill; with anti-aliasing the spans go into an offscreen ARGB buffer.
        boolean aa = this.hasFlag(2);
        // yCoords only needs count entries, because every edge endpoint is a vertex y, so there
        // are never more distinct values than vertices.
        if (edgeIndices == null || count > edgeIndices.length) {
            edgeIndices = new int[count];
            edgeY = new int[count];
            edgeEndY = new int[count];
            edgeX = new int[count];
            edgeStep = new int[count];
            yCoords = new int[count];
        }
        // Last span end per active edge; Integer.MAX_VALUE means none since the active set changed.
        if (aa && (edgeLastPos == null || count > edgeLastPos.length)) {
            edgeLastPos = new int[count];
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int bufW = 0;
        int bufH = 0;
        int aaColor = 0;
        if (aa) {
            // Spans are written fully opaque; edge ramps use the same colour at partial alpha.
            aaColor = this.state[12] | 0xFF000000;
        }
        int[] accumBuf = null;
        if (aa) {
            // Coverage is drawn into a buffer the size of the bounding box, with coordinates
            // relative to its top-left. It is taken only after the points are copied to polyX and
            // polyY, because fillRect passes its corners in pool slot 0.
            for (int i = 0; i < count; i++) {
                if (this.polyX[i] > maxX) maxX = this.polyX[i];
                if (this.polyX[i] < minX) minX = this.polyX[i];
                if (this.polyY[i] > maxY) maxY = this.polyY[i];
                if (this.polyY[i] < minY) minY = this.polyY[i];
            }
            bufH = maxY - minY + 1;
            bufW = maxX - minX + 1;
            ensureBuffer(0, bufW * bufH, true, buffers);
            accumBuf = buffers[0];
        }
        for (int i = 0; i < count; i++) {
            if (aa) {
                // Edge x values are kept in 16.16 fixed point so each scanline can add a
                // fractional step.
                this.edgeX[i] = (this.polyX[i] - minX) << 16;
                this.edgeY[i] = this.polyY[i] - minY;
            } else {
                this.edgeX[i] = this.polyX[i] << 16;
                this.edgeY[i] = this.polyY[i];
            }
        }
        for (int i = 0; i < count; i++) {
            int nextIdx = i + 1;
            if (nextIdx == count) {
                nextIdx = 0;
            }
            // For now these hold the next vertex's y and x; the loop below turns them into the
            // edge's bottom and its per-row x step.
            this.edgeEndY[i] = this.edgeY[nextIdx];
            this.edgeStep[i] = this.edgeX[nextIdx];
        }
        int yCount = 0;
        for (int i = 0; i < count; i++) {
            int dy = this.edgeEndY[i] - this.edgeY[i];
            // Each edge is turned to run downwards, and the step becomes x change per row.
            // Horizontal edges keep the raw next x, but their top equals their bottom, so they are
            // never active and that value is never used.
            if (dy != 0) {
                if (dy < 0) {
                    int tmp = this.edgeY[i];
                    this.edgeY[i] = this.edgeEndY[i];
                    this.edgeEndY[i] = tmp;
                    tmp = this.edgeX[i];
                    this.edgeX[i] = this.edgeStep[i];
                    this.edgeStep[i] = tmp;
                    dy = -dy;
                }
                this.edgeStep[i] -= this.edgeX[i];
                this.edgeStep[i] /= dy;
            }
            boolean seenY = false;
            boolean seenYEnd = false;
            for (int j = yCount; --j >= 0; ) {
                if (yCoords[j] == this.edgeY[i]) seenY = true;
                if (yCoords[j] == this.edgeEndY[i]) seenYEnd = true;
            }
            if (!seenY) {
                yCoords[yCount++] = this.edgeY[i];
            }
            if (!seenYEnd) {
                yCoords[yCount++] = this.edgeEndY[i];
            }
        }
        // Exchange sort into ascending order; it is quadratic, but the list is no longer than the
        // vertex count.
        for (int i = 0; i < yCount; i++) {
            for (int j = i + 1; j < yCount; j++) {
                if (yCoords[i] > yCoords[j]) {
                    int v = yCoords[i];
                    yCoords[i] = yCoords[j];
                    yCoords[j] = v;
                }
            }
        }
        // Walk the bands between consecutive distinct vertex y values.
        int idx = 0;
        int edgeCount = -1;
        int currentY = this.yCoords[idx++];
        while (true) {
            int active = 0;
            for (int e = count; --e >= 0; ) {
                // The half-open test (top included, bottom excluded) counts a vertex shared by two
                // edges only once.
                if (this.edgeY[e] <= currentY && this.edgeEndY[e] > currentY) {
                    this.edgeIndices[active++] = e;
                }
            }
            // Span end history is kept per position in the sorted active list, so it is discarded
            // whenever the number of active edges changes.
            if (aa && active != edgeCount) {
                int k = active;
                while (--k >= 0) {
                    this.edgeLastPos[k] = Integer.MAX_VALUE;
                }
                edgeCount = active;
            }
            // Active edges are ordered by x, then by step so that edges starting at the same point
            // stay in the order they will keep further down.
            for (int i = 0; i < active; i++) {
                for (int j = i + 1; j < active; j++) {
                    int edgeI = this.edgeIndices[i];
                    int edgeJ = this.edgeIndices[j];
                    if (this.edgeX[edgeI] > this.edgeX[edgeJ]
                            || (this.edgeX[edgeI] == this.edgeX[edgeJ] && this.edgeStep[edgeI] > this.edgeStep[edgeJ])) {
                        this.edgeIndices[j] = edgeI;
                        this.edgeIndices[i] = edgeJ;
                    }
                }
            }
            int endY = this.yCoords[idx++];
            // The last band runs one row further so the bottom vertex row is drawn using the last
            // band's edges.
            if (idx == yCount) {
                endY++;
            }
            for (; currentY < endY; currentY++) {
                if (aa) {
                    // The coverage row is cleared before its spans are written, since pool slot 0
                    // may hold older pixels.
                    int fill = currentY * bufW;
                    int fillEnd = fill + bufW;
                    while (fill < fillEnd) {
                        accumBuf[fill++] = 0;
                    }
                }
                int lastRight = Integer.MIN_VALUE;
                int i = 0;
                // Active edges are taken in pairs, even-odd: each pair bounds one filled span on
                // this row.
                while (i < active) {
                    int ea = this.edgeIndices[i++];
                    int xStart = this.edgeX[ea];
                    int eb = this.edgeIndices[i++];
                    int xEnd = this.edgeX[eb];
                    // Rounds to the nearest pixel: the fraction's top bit adds 1 when it is at
                    // least one half. right is one past the last covered pixel.
                    int left = (xStart >> 16) + ((xStart & 65535) >> 15);
                    int right = (xEnd >> 16) + ((xEnd & 65535) >> 15) + 1;
                    // A span overlapping the previous one starts at its end so pixels are not
                    // covered twice.
                    if (left < lastRight) left = lastRight;
                    lastRight = right;
                    if (aa) {
                        int fill = currentY * bufW + left;
                        int fillEnd = fill + (right - left);
                        while (fill < fillEnd) {
                            accumBuf[fill++] = aaColor;
                        }
                        // When a span's left end moves from the previous row, the uncovered run
                        // gets a rising coverage ramp: on the row above if the edge moved left, or
                        // on this row from the old end if it moved right. That softens the stair
                        // steps.
                        if (this.edgeLastPos[i - 2] != Integer.MAX_VALUE) {
                            int delta = left - this.edgeLastPos[i - 2];
                            if (delta < 0) {
                                shadeSpan(accumBuf, (currentY - 1) * bufW + left, -delta, aaColor, true);
                            } else if (delta > 0) {
                                shadeSpan(accumBuf, currentY * bufW + this.edgeLastPos[i - 2], delta, aaColor, true);
                            }
                        }
                        // The right end gets the same treatment with falling ramps, mirrored so
                        // coverage drops away from the filled interior.
                        if (this.edgeLastPos[i - 1] != Integer.MAX_VALUE) {
                            int delta = right - this.edgeLastPos[i - 1];
                            if (delta < 0) {
                                shadeSpan(accumBuf, currentY * bufW + right, -delta, aaColor, false);
                            } else if (delta > 0) {
                                shadeSpan(accumBuf, (currentY - 1) * bufW + this.edgeLastPos[i - 1], delta, aaColor, false);
                            }
                        }
                        this.edgeLastPos[i - 2] = left;
                        this.edgeLastPos[i - 1] = right;
                    } else {
                        graphics.fillRect(left, currentY, right - left, 1);
                    }
                    // Edges advance one row's step after each span, so their x values track the
                    // current scanline.
                    this.edgeX[ea] += this.edgeStep[ea];
                    this.edgeX[eb] += this.edgeStep[eb];
                }
            }
            if (idx >= yCount) break;
        }
        if (aa) {
            blitBuffer(accumBuf, minX, minY, bufW, bufH);
        }
    }

    // Adds a coverage ramp along a horizontal run of edge pixels.
    private static void shadeSpan(int[] accum, int offset, int count, int color, boolean forward) {
        // Writes a ramp of alpha across count pixels, ORed in so pixels already covered by a span
        // stay opaque. With count 3 and forward set, step is 16383 and alphas are 63, 127 and 191;
        // backward gives the reverse, and a single pixel gets alpha 0x80.
        int rgb = color & 0xFFFFFF;

        if (count == 1) {
            accum[offset] |= 0x80000000 | rgb;
            return;
        }

        int step = 65535 / (count + 1);
        int frac;
        if (forward) {
            frac = 0;
        } else {
            frac = 65535;
            step = -step;
        }
        frac += step;
        int end = count + offset;
        while (offset < end) {
            int frac8 = frac >> 8;
            int i = offset++;
            accum[i] |= (frac8 << 24) | rgb;
            frac += step;
        }
    }

    // Flattens a closed path of cubic curve segments into points and fills it.
    // Node data starts at index 3, six ints per node.
    public final void fillPath(int[] path, int offset, int count) {
        // Pass 0 counts the flattened points and pass 1 writes them, so outlinePoints is sized
        // before any write. Each node is x, y, incoming control x, y and outgoing control x, y. A
        // segment uses this node's outgoing control and the next node's incoming one, and the last
        // segment wraps to the first node.
        int totalPts = 0;
        int outIdx = 0;

        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1
                    && (outlinePoints == null || outlinePoints.length < totalPts << 1)) {
                outlinePoints = new int[totalPts << 1];
            }

            int pos = 3;
            for (int seg = 0; seg < count; seg++) {
                int x0 = path[pos];
                int y0 = path[pos + 1];
                int cx1 = path[pos + 4];
                int cy1 = path[pos + 5];
                pos += 6;
                int next = pos;
                if (seg == count - 1) {
                    next = 3;
                }
                int cx2 = path[next + 2];
                int cy2 = path[next + 3];
                int x1 = path[next];
                int y1 = path[next + 1];

                // When both controls coincide with their endpoints the segment is a straight line,
                // and the next segment contributes its end.
                if (x0 == cx1 && y0 == cy1 && cx2 == x1 && cy2 == y1) {
                    // Straight segment: only its start point is needed
                    if (pass == 0) {
                        totalPts++;
                    } else {
                        // The short cast keeps only the low 16 bits, so coordinates outside -32768
                        // to 32767 wrap.
                        outlinePoints[outIdx++] = (short) x0;
                        outlinePoints[outIdx++] = (short) y0;
                    }
                } else {
                    // The length of the control polygon bounds the curve length and sets how
                    // finely it is split.
                    int length = approxLength(x0 - cx1, y0 - cy1)
                            + approxLength(cx1 - cx2, cy1 - cy2)
                            + approxLength(cx2 - x1, cy2 - y1);
                    // One point per 8 units of estimated length: a length of 40 gives 5 points
                    // starting at t = 0, and the end point comes from the next segment.
                    int steps = length > 8 ? length / 8 : 1;
                    if (pass == 0) {
                        totalPts += steps;
                    } else {
                        int step = 32768 / steps;
                        int t = 0;
                        for (int i = 0; i < steps; i++) {
                            outlinePoints[outIdx++] = (short) interpolate(x0, cx1, cx2, x1, t);
                            outlinePoints[outIdx++] = (short) interpolate(y0, cy1, cy2, y1, t);
                            t += step;
                        }
                    }
                }
            }
        }
        // totalPts is the same count both passes produced, so exactly the written points are
        // filled.
        fillPolygon(outlinePoints, 0, totalPts);
    }

    // Approximate vector length without a square root.
    private static int approxLength(int dx, int dy) {
        // Estimates the length as the larger component plus 106/256 of the smaller. For (3, 4)
        // that is 4 + (318 >> 8) = 5.
        int absDy = Math.abs(dy);
        int absDx = Math.abs(dx);
        if (absDx > absDy) {
            return absDx + ((absDy * 106) >> 8);
        }
        return absDy + ((absDx * 106) >> 8);
    }

    // Cubic Bezier point; t is in 17.15 fixed point (32768 = 1.0).
    private static int interpolate(int v0, int v1, int v2, int v3, int t) {
        // Cubic Bernstein weights in 15-bit fixed point, which add up to about 32768. At t = 16384
        // they are 4096, 12288, 12288 and 4096, so points 0, 0, 0, 100 give 4096 * 100 >> 15 = 12.
        int it = 32768 - t;
        int it2 = it * it >> 15;
        int t2 = t * t >> 15;
        return (it2 * it >> 15) * v0
                + (t * 3 * it2 >> 15) * v1
                + (t2 * 3 * it >> 15) * v2
                + (t2 * t >> 15) * v3 >> 15;
    }

    /**
     * Fills the top-left width by height area of spr with the marker colour, which the
     * transformed draw path turns transparent for mutable images, then restores the previous
     * colour.
     */
    public final void clearRegion(OffscreenCanvas spr, int width, int height) {
        Graphics g = spr.graphics;
        // The caller's colour is saved and put back, so only the pixels change on the target.
        int tempColor = g.getColor();
        g.setColor(readMarkerColor());
        g.fillRect(0, 0, width, height);
        g.setColor(tempColor);
    }
}
