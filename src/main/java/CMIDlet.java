import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: shows the game canvas, whose thread runs the game until a quit.
 */
public class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    private GameCore canvas;

    public CMIDlet() {
        // Kept so GameCore can end the MIDlet when the menu quits.
        instance = this;
    }

    protected void startApp() {
        // startApp can run again after a pause; only the first call starts the game thread.
        if (canvas == null) {
            canvas = new GameCore();
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.running = false;
    }
}
