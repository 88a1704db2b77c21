import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    /**
     * Axis-aligned overlap test with strict inequalities, so rectangles that only touch edges do
     * not collide. The parameter names do not match their roles: the first rectangle is at (x, y)
     * with size w by h, and the second is at (localY, localX) with size widthX by count.
     */
    public static final boolean collides(int y, int x, int h, int w, int localX, int localY, int count, int widthX) {
        if (x + w > localY && x < localY + widthX && y + h > localX && y < localX + count) return true;
        return false;
    }

    public static void drawGradient(Graphics graphics, int startColor, int endColor, int x, int y, int w, int h, int direction) {
        int steps = direction == 0 ? h : w;
        for (int step = 0; step < steps; step++) {
            // Weight falls from steps to 0 across the lines, so the first line is startColor and
            // the last is endColor. A single line is startColor.
            int weight = steps == 1 ? 1 : steps * (steps - 1 - step) / (steps - 1);
            int total = steps;
            int wt = weight;
            int endCol = endColor;
            int startCol = startColor;
            // Blends each of the R, G and B channels separately; alpha is dropped.
            graphics.setColor(((startColor >> 16 & 0xff) * wt + (endCol >> 16 & 0xff) * (total - wt)) / total << 16 | ((startCol >> 8 & 0xff) * wt + (endCol >> 8 & 0xff) * (total - wt)) / total << 8 | ((startCol & 0xff) * wt + (endCol & 0xff) * (total - wt)) / total);
            if (direction == 0) {
                graphics.drawLine(x, y + step, x + w - 1, y + step);
            } else {
                graphics.drawLine(x + step, y, x + step, y + h - 1);
            }
        }
    }
}
