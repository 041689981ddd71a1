import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once per JVM in headless MicroEmulator, as the README's start command does in a
 * window, presses the phone's keys through the emulator's display and reads its screen.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Starts the MIDlet, once, and waits for the intro to end on the main menu.
     */
    static void start() {
        // instance is set once in the constructor, so the emulator starts only once per JVM.
        if (CMIDlet.instance == null) {
            // The 208 by 208 device matches the game's fixed screen size.
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "208", "208", "CMIDlet"});
            waitFor(() -> GameCore.screen == 1);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitFor(BooleanSupplier condition) {
        // Up to 60 seconds before the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on screen " + GameCore.screen, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /**
     * Presses a key, releases it a tick later and waits for the tick that took it.
     */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        // Longer than a 66 ms tick, so the key is down across at least one tick.
        sleep(80);
        display().keyReleased(keyCode);
        // A mask of -1 covers every key: true once endTick has let the key go, after a tick took
        // it.
        waitFor(() -> !KeyInput.isPressed(-1));
    }

    /**
     * From the main menu with its first item shown and no save: a new game in that mode, once it
     * runs.
     */
    static void newGame(int mode) {
        press(FIRE);
        waitFor(() -> GameCore.screen == 5);
        if (mode == 1) {
            // Switching to mode 1 animates; FIRE is ignored until it ends.
            press(RIGHT);
            waitFor(() -> !ScreenManager.switchingToMode1);
        }
        press(FIRE);
        waitFor(() -> GameCore.screen == -1);
    }

    /**
     * Confirms a choice that loads the game: the tips screen shows, then the game runs.
     */
    static void confirmThroughLoading() {
        display().keyPressed(FIRE);
        waitFor(() -> GameCore.screen == 3);
        display().keyReleased(FIRE);
        waitFor(() -> GameCore.screen == -1);
    }

    /**
     * Leaves a running game through the in-game menu, saving it.
     */
    static void saveToMainMenu() {
        press(LEFT_SOFT);
        // Two downs move from option 0 to 2, back to the main menu; FIRE chooses it, then
        // confirms.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitFor(() -> GameCore.screen == 1);
    }

    /**
     * The main menu as on a first run, with no save, from the menu or a running game.
     */
    static void toFirstRunMenu() {
        if (GameCore.screen == -1) {
            // A running game is saved out to reach the menu.
            saveToMainMenu();
        }
        waitFor(() -> GameCore.screen == 1);
        // Deleted only once on the menu, so a save made on the way out goes too.
        GameCore.deleteSaveData();
    }

    /**
     * The colour (0xRRGGBB) of a pixel that the phone's screen shows now.
     */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The mask drops the alpha byte.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
