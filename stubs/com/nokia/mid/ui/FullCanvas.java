/*
 * Stand-in for the Nokia UI API class of the same name, which only Nokia devices provide:
 * a Canvas that covers the whole screen. MainCanvas uses nothing else of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
