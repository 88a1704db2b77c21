import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    /**
     * Axis-aligned overlap test with strict inequalities, so rectangles that only touch edges do
     * not collide.
     */
    public static final boolean collides(int y, int x, int h, int w, int otherY, int otherX, int otherHeight, int otherWidth) {
        if (x + w > otherX && x < otherX + otherWidth && y + h > otherY && y < otherY + otherHeight) return true;
        return false;
    }

    public static void drawGradient(Graphics graphics, int startColor, int endColor, int x, int y, int w, int h, int direction) {
        int steps = direction == 0 ? h : w;
        for (int step = 0; step < steps; step++) {
            // Weight falls from steps to 0 across the lines, so the first line is startColor and
            // the last is endColor. A single line is startColor.
            int weight = steps == 1 ? 1 : steps * (steps - 1 - step) / (steps - 1);
            // Blends each of the R, G and B channels separately; alpha is dropped.
            graphics.setColor(((startColor >> 16 & 0xff) * weight + (endColor >> 16 & 0xff) * (steps - weight)) / steps << 16 | ((startColor >> 8 & 0xff) * weight + (endColor >> 8 & 0xff) * (steps - weight)) / steps << 8 | ((startColor & 0xff) * weight + (endColor & 0xff) * (steps - weight)) / steps);
            if (direction == 0) {
                graphics.drawLine(x, y + step, x + w - 1, y + step);
            } else {
                graphics.drawLine(x + step, y, x + step, y + h - 1);
            }
        }
    }
}
