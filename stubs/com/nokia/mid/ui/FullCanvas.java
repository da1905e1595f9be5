/*
 * Stand-in for Nokia's FullCanvas (Nokia UI API, served by no registry): a Canvas that takes the
 * whole screen, so the soft keys reach keyPressed as key codes -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
