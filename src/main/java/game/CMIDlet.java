/*
 * MIDlet entry point. startApp builds the single MainGameCanvas on the first start and reuses it
 * when resumed. destroyApp tells the platform it is done and drops both static references.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static CMIDlet instance;
    private static MainGameCanvas gameScreen;

    public CMIDlet() {
        // Kept in a static field so other classes can reach the running MIDlet.
        instance = this;
    }

    public void startApp() {
        if (gameScreen == null) {
            gameScreen = new MainGameCanvas();
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        gameScreen = null;
    }
}
