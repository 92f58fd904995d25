package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ItemShop;

/**
 * The MIDlet the device starts. The canvas runs the game on its own thread and calls
 * destroyApp when its loop has ended.
 */
public final class GameMIDlet
extends MIDlet {
    private MainCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        // A resume shows the same canvas again; only the first start creates it.
        if (this.canvas == null) {
            ItemShop.initialize(this, -6, -7, 176, 208);
            this.canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        // When the device ends the MIDlet, the loop still saves the records as it stops.
        this.canvas.stopped = true;
        ItemShop.openGameUrl();
        this.notifyDestroyed();
    }
}
