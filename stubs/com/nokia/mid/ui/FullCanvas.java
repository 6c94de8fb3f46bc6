/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that covers the
 * whole screen. It hands on to MIDP 2.0 full-screen mode, where the soft keys reach keyPressed as
 * raw key codes (-6 and -7) instead of firing commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
