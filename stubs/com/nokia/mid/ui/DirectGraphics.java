/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves. It is
 * written from what this game calls and draws through MIDP's own Graphics: colours are 0xAARRGGBB,
 * a manipulation is FLIP_HORIZONTAL, a counter-clockwise rotation in degrees, or their sum.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image turned by manipulation. The rotation is applied first and the flip
     * after it, so a flip with 90 maps the image about its anti-diagonal and a flip with 270 about
     * its diagonal.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case FLIP_HORIZONTAL + 90:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            case FLIP_HORIZONTAL + 180:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case FLIP_HORIZONTAL + 270:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
            // Any other value, such as Nokia's FLIP_VERTICAL, draws the image unchanged here,
            // where Nokia's DirectGraphics applies it.
            default:
                transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the triangle in the colour without its alpha; the Graphics keeps its own colour. */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        // The alpha is dropped, so the triangle is opaque, whereas Nokia's DirectGraphics blends
        // by the colour's alpha.
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }

    /**
     * Fills the polygon, blended by the colour's alpha: the pixels whose centres lie inside it (by
     * the even-odd rule) and inside the clip are drawn as one ARGB block through drawRGB.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = g.getClipX(), top = g.getClipY();
        int right = left + g.getClipWidth(), bottom = top + g.getClipHeight();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        left = Math.max(left, minX);
        top = Math.max(top, minY);
        right = Math.min(right, maxX);
        bottom = Math.min(bottom, maxY);
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            double py = top + row + 0.5;
            for (int col = 0; col < width; col++) {
                double px = left + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    argb[row * width + col] = argbColor;
                }
            }
        }
        g.drawRGB(argb, 0, width, left, top, width, height, true);
    }
}
