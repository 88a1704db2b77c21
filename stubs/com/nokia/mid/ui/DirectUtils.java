/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry
 * serves. getDirectGraphics wraps a MIDP Graphics in a DirectGraphics that draws on it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps a MIDP Graphics so that Nokia flip and turn flags become drawRegion transforms, and ARGB
 * fills use only the RGB part, with a zero alpha drawing nothing; unlike the Nokia class, it
 * offers no createImage methods.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // A vertical flip is a mirror turned by 180 degrees; the Nokia turn is
                // counter-clockwise and the MIDP one clockwise.
                int turn = ((flipV ? 180 : 0) + 360 - manipulation % 8192 % 360) % 360;
                int transform;
                if (flipH != flipV) {
                    transform = turn == 0 ? Sprite.TRANS_MIRROR : turn == 90 ? Sprite.TRANS_MIRROR_ROT90
                            : turn == 180 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_MIRROR_ROT270;
                } else {
                    transform = turn == 0 ? Sprite.TRANS_NONE : turn == 90 ? Sprite.TRANS_ROT90
                            : turn == 180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_ROT270;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                if (setColor(argbColor)) {
                    g.fillTriangle(x1, y1, x2, y2, x3, y3);
                }
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                    int argbColor) {
                if (!setColor(argbColor)) {
                    return;
                }
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int[] cross = new int[nPoints];
                // Even-odd scanline fill through the centre of each pixel row.
                for (int y = top; y < bottom; y++) {
                    int n = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int yi = yPoints[yOffset + i];
                        int yj = yPoints[yOffset + j];
                        if ((yi <= y) != (yj <= y)) {
                            int xi = xPoints[xOffset + i];
                            int xj = xPoints[xOffset + j];
                            cross[n++] = xi + ((2 * y + 1 - 2 * yi) * (xj - xi)) / (2 * (yj - yi));
                        }
                    }
                    for (int a = 1; a < n; a++) {
                        for (int b = a; b > 0 && cross[b - 1] > cross[b]; b--) {
                            int t = cross[b];
                            cross[b] = cross[b - 1];
                            cross[b - 1] = t;
                        }
                    }
                    for (int a = 0; a + 1 < n; a += 2) {
                        g.fillRect(cross[a], y, cross[a + 1] - cross[a], 1);
                    }
                }
            }

            /** Takes the RGB part of an ARGB colour; a fully transparent one draws nothing. */
            private boolean setColor(int argbColor) {
                g.setColor(argbColor & 0xFFFFFF);
                return (argbColor >>> 24) != 0;
            }
        };
    }
}
