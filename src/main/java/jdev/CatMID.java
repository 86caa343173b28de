/*
 * Midlet entry point that shows a SpriteMenuCanvas and unpauses it on every start, and keeps its
 * own instance in a static field so exitApp can end the application.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    private static CatMID instance;
    private SpriteMenuCanvas canvas = new SpriteMenuCanvas();
    
    public CatMID() {
        instance = this;
    }
    public void startApp() {
        if (canvas == null) canvas = new SpriteMenuCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.paused = false;
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Needs the constructor to have run first, since it goes through instance, which it clears
     * afterwards.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
