import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
    /**
     * Both life now and life at most start here; a save restores only life now.
     */
    private static final int playerLife = 100;
    /**
     * The Effect sets' sprite sheets and their square cells' sizes.
     */
    private static final String[] effectImages = {"/fx0.png", "/fx1.png", "/fx2.png", "/fx3.png"};
    /**
     * Must stay as long as effectImages: loadNext indexes both by the same step.
     */
    private static final int[] effectCells = {32, 32, 32, 14};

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
    public static Effect[] effects = new Effect[effectImages.length];
    /**
     * Set 3 holds the HUD's sprites: the effect icons, then the counter digits.
     */
    public static int effectIndex = 3;

    /**
     * The screen on top of ScreenManager's stack, -1 when it is empty.
     */
    public static int screen = -1;
    /**
     * True while a loaded game runs under the stack, its HUD drawn each frame.
     */
    private static boolean playing;
    /**
     * destroyApp clears it; the loop ends after the tick in progress.
     */
    static boolean running = true;
    private static int loadStep;
    private static boolean continueGame;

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
            // Ends the tick only after tick() has read the keys, so a key released during it still
            // counted once.
            KeyInput.endTick();
            repaint();
            // Waits for paint to finish so the frame's drawing counts toward the tick's time.
            serviceRepaints();
            // A tick longer than 66 ms starts the next one at once, with no catch-up.
            long wait = tickMillis - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop for good.
                    return;
                }
            }
        }
    }

    private static void show(int screenId) {
        ScreenManager.pushScreen(screenId);
        // popScreen does not touch screen, so whoever pops sets it, as case 5 does.
        screen = screenId;
    }

    /**
     * Empties ScreenManager's stack: 15 pops, as deep as it goes; pops past the bottom stop there.
     */
    private static void clearStack() {
        // popScreen on an empty stack stops there, so extra pops are harmless.
        for (int i = 0; i < 15; i++) {
            ScreenManager.popScreen();
        }
        screen = -1;
    }

    private static void tick() {
        if (screen == -1) {
            // the game state
            if (ScreenManager.dialogTimer > 0) {
                ScreenManager.dialogTimer--;
            }
            // the left soft key opens the in-game menu
            if (KeyInput.isPressed(262144)) {
                // Drops the held soft key so the menu's first tick does not see it.
                KeyInput.reset();
                show(2);
            }
            return;
        }
        int result = ScreenManager.updateCurrent();
        switch (screen) {
            case 0:
                // Result 1 ends the intro: group A is swapped for group B before the main menu
                // shows.
                if (result == 1) {
                    ScreenManager.popScreen();
                    ScreenManager.unloadGroupA();
                    ScreenManager.loadGroupB();
                    show(1);
                }
                break;
            case 1:
                if (result == 6) {
                    show(5);
                } else if (result == 7) {
                    startGame(true);
                } else if (result == 8) {
                    // destroyApp first stops the loop; notifyDestroyed then ends the MIDlet.
                    CMIDlet.instance.destroyApp(true);
                    CMIDlet.instance.notifyDestroyed();
                }
                break;
            case 2:
                if (result == 3) {
                    // player is not cleared here, so loadNext keeps it and the game resumes as it
                    // was.
                    loadGame();
                } else if (result == 5) {
                    // Saves before the stack is cleared; playing goes false so the HUD is no
                    // longer drawn.
                    saveGame();
                    playing = false;
                    clearStack();
                    ScreenManager.unloadGroupC();
                    ScreenManager.loadGroupB();
                    show(1);
                }
                break;
            case 3:
                // The tips screen's result is ignored; loading steps on every tick.
                loadNext();
                break;
            case 5:
                if (result == 6) {
                    startGame(false);
                } else if (result == 5) {
                    ScreenManager.popScreen();
                    // Select sat on the main menu, which is on top again.
                    screen = 1;
                }
                break;
        }
    }

    private static void startGame(boolean resume) {
        ScreenManager.unloadGroupB();
        ScreenManager.loadGroupC();
        // A null player makes loadNext build a fresh one.
        player = null;
        continueGame = resume;
        loadGame();
    }

    /**
     * Shows the tips screen while loadNext loads what the game still lacks, a step a tick.
     */
    private static void loadGame() {
        playing = false;
        clearStack();
        loadStep = 0;
        loadProgress = 0;
        show(3);
    }

    /**
     * The steps are the Effect sets, then the player; the tick after the last one, the game runs.
     */
    private static void loadNext() {
        // Reached the tick after the last step, so the full bar shows for one frame before the
        // game runs.
        if (loadProgress == 100) {
            clearStack();
            playing = true;
            return;
        }
        if (loadStep < effects.length) {
            // Sets stay loaded across games; only missing ones are loaded.
            if (effects[loadStep] == null) {
                try {
                    effects[loadStep] = new Effect(effectImages[loadStep], effectCells[loadStep],
                            effectCells[loadStep]);
                } catch (IOException e) {
                    // A set that fails stays null and is tried again on the next load.
                    System.out.println("loadNext() " + effectImages[loadStep]);
                }
            }
        } else if (player == null) {
            player = new Actor();
            player.attrs[4] = playerLife;
            player.attrs[5] = playerLife;
            actors = new Actor[]{player};
            // readSave then overwrites the mode, life now and counter.
            if (continueGame) {
                readSave();
            }
        }
        loadStep++;
        // Four sets plus the player make 5 steps: 20, 40, 60, 80, 100.
        loadProgress = loadStep * 100 / (effects.length + 1);
    }

    protected void paint(Graphics g) {
        fillScreen(g, 0);
        if (playing) {
            // Drawn before the stack so menus cover the game.
            ScreenManager.drawGame(g);
        }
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
        // Screen size is fixed at 208 by 208.
        g.fillRect(0, 0, 208, 208);
    }

    /**
     * Draws action index of the effect set as a sprite; returns whether it drew.
     */
    public static boolean drawSprite(Graphics g, byte set, int index, int x, int y) {
        // Frame 0, unmirrored; the set must already be loaded.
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

    /**
     * Keeps the selected mode, the player's life and counter as the save's one record.
     */
    static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Write order must match readSave's read order: mode, life, counter.
            out.writeInt(selectedMode);
            out.writeInt(player.attrs[4]);
            out.writeInt(player.counter);
            byte[] data = bytes.toByteArray();
            // The store is deleted first so the new one holds only this record, with ID 1, the one
            // readSave reads.
            deleteSaveData();
            RecordStore rs = RecordStore.openRecordStore(saveStore, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveGame() " + e);
        }
    }

    /**
     * Reads the save back into the selected mode and the player.
     */
    static void readSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore(saveStore, false);
            // getRecord gives the bytes out, so the store closes before they are parsed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            // If a read fails, the values read before it are kept.
            selectedMode = in.readInt();
            player.attrs[4] = in.readInt();
            player.counter = in.readInt();
        } catch (Exception e) {
            System.out.println("readSave() " + e);
        }
    }

    public static void openLink(CMIDlet midlet, String url) {
        try {
            // Any failure is only printed; the game goes on.
            midlet.platformRequest(url);
        } catch (Exception e) {
            System.out.println("openLink() " + e);
        }
    }
}
