/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves. It is
 * written from what this game calls: a MIDP Canvas that takes the whole screen, so the game's
 * 128x128 layout starts at the top left.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
