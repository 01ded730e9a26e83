/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves. It is
 * written from what this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** A DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
