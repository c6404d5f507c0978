/*
 * Bridges the MIDlet lifecycle to the cg wrapper: the no-argument constructor registers this
 * object with Cs.cg, and the wrapper's onGS callback records the instance and shows the game
 * screen, while onEx destroys the app and cgdes shuts the game down.
 */
import cg.CL;
import cg.Cs;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet implements CL {

    public CMIDlet(int i) {

        instance = this;
    }

    public CMIDlet() {

        // Startup is handed to the cg wrapper, which calls back onGS/onEx
        Cs.cg(this, this, 8, "shadow", true);
    }

    public void startApp() {
    }

    public final void cgappstart() {

        // The screen is built only once, so later calls just make the same GameMain current again.
        if (screen == null) {

            screen = GameMain.create();
        }

        Display.getDisplay(instance).setCurrent(screen);
    }

    public void pauseApp() {
    }

    public final void cgpau() {
    }

    public void destroyApp(boolean unconditional) {

        notifyDestroyed();
    }

    public final void cgdes(boolean b) {

        GameMain.shutdown();
    }

    public void cgconstart() {

        instance = this;
    }

    public void onGS() {

        cgconstart();
        cgappstart();
    }

    public void onEx() {

        destroyApp(false);
        notifyDestroyed();
    }

    public static GameMain screen;
    public static CMIDlet instance;
}
