import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its loop: a full-screen Canvas whose thread ticks ScreenManager's screens at
 * a steady rate, routes their result codes and repaints them.
 */
public class GameCore extends Canvas implements Runnable {

    /**
     * ScreenManager's fades count 15 frames a second.
     */
    private static final int tickMillis = 1000 / 15;

    private static final String saveStore = "save";

    public static String aboutText = "版本：1.0&屏幕：208×208&&本游戏的操作方法请见帮助。&&感谢您的游玩！";
    public static String linkTarget = "http://example.com/games";
    /**
     * For a platform that confirms menu choices itself; nothing in this program sets the flags it
     * guards.
     */
    public static boolean externalConfirm = false;

    public static int loadProgress;
    public static int selectedMode;
    public static Actor[] actors;
    public static Actor player;
    public static Effect[] effects = new Effect[4];
    public static int effectIndex = -1;

    /**
     * The screen on top of ScreenManager's stack, -1 when it is empty.
     */
    public static int screen = -1;
    static boolean running = true;

    public GameCore() {
        setFullScreenMode(true);
    }

    public void run() {
        ScreenManager.init();
        ScreenManager.loadGroupA();
        show(0);
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            KeyInput.endTick();
            repaint();
            serviceRepaints();
            long wait = tickMillis - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void show(int screenId) {
        ScreenManager.pushScreen(screenId);
        screen = screenId;
    }

    private static void tick() {
        int result = ScreenManager.updateCurrent();
        switch (screen) {
            case 0:
                if (result == 1) {
                    ScreenManager.popScreen();
                    ScreenManager.unloadGroupA();
                    ScreenManager.loadGroupB();
                    show(1);
                }
                break;
        }
    }

    protected void paint(Graphics g) {
        fillScreen(g, 0);
        ScreenManager.drawStack(g);
    }

    protected void keyPressed(int keyCode) {
        KeyInput.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KeyInput.keyReleased(keyCode);
    }

    public static DataInputStream openStream(String name) {
        return new DataInputStream(GameCore.class.getResourceAsStream("/" + name));
    }

    /**
     * Draws that part of the image with flip as its transform (0 none).
     */
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y,
                                  int anchor, int flip) {
        g.drawRegion(image, sx, sy, w, h, flip, x, y, anchor);
    }

    public static void fillScreen(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, 208, 208);
    }

    /**
     * Draws action index of the effect set as a sprite; returns whether it drew.
     */
    public static boolean drawSprite(Graphics g, byte set, int index, int x, int y) {
        return effects[set].draw(g, index, 0, x, y, false);
    }

    public static boolean hasSaveData() {
        try {
            RecordStore rs = RecordStore.openRecordStore(saveStore, false);
            boolean saved = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return saved;
        } catch (Exception e) {
            // no store: nothing was saved
            return false;
        }
    }

    public static void deleteSaveData() {
        try {
            RecordStore.deleteRecordStore(saveStore);
        } catch (Exception e) {
            // no store: nothing to delete
        }
    }

    public static void openLink(CMIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            System.out.println("openLink() " + e);
        }
    }
}
