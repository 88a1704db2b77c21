import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenCanvas {
    javax.microedition.lcdui.Image image;
    Graphics graphics;
    int[] savedState;
    int[][] stages;
    int offsetX;
    int offsetY;
    int viewWidth;
    int viewHeight;

    public OffscreenCanvas(Image image) {
        this.image = image;
        // Only mutable images get a Graphics; for immutable ones graphics stays null and
        // setViewport skips clipping.
        if (image.isMutable()) this.graphics = image.getGraphics();
    }

    public OffscreenCanvas(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    public OffscreenCanvas(int resourceId) {
        this(MainCanvas.loadImage(resourceId));
    }

    /**
     *  Resets offsets and sets the view size; on mutable images clips to that size,
     *  or to the whole image when no size is set.
     */
    public final void setViewport(int boolNot, int width, int height) {
        // Offsets are reset on every call, so a new viewport always starts at the image origin.
        this.offsetX = 0;
        this.offsetY = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        if (this.image.isMutable()) {
            // A zero width or height means no viewport, so the clip covers the full image instead.
            if (this.hasViewport()) this.graphics.setClip(0, 0, width, height);
            else this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
        }
    }

    /**
     *  True if not (width==0||height==0)
     */
    public final boolean hasViewport() {
        if (this.viewWidth == 0 || this.viewHeight == 0) return false;
        return true;
    }

    /**
     * View height if set, else the image height.
     */
    public final int getHeight() {
        // Each dimension falls back on its own, so a width set with height 0 still reports the
        // real image height here.
        if (this.viewHeight != 0) return this.viewHeight;
        return this.image.getHeight();
    }

    /**
     * Copies ARGB pixels of the image into dest.
     */
    public final void readPixels(int[] dest, int offset, int scanLength, int x, int y, int width, int height) {
        if (this.hasViewport()) {
        }
        // Reads from the whole image whatever the viewport is; offsetX and offsetY are not
        // applied.
        this.image.getRGB(dest, offset, scanLength, x, y, width, height);
    }

    /**
     * View width if set, else the image width.
     */
    public final int getWidth() {
        if (this.viewWidth != 0) return this.viewWidth;
        return this.image.getWidth();
    }
}
