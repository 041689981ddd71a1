import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game once per JVM in headless MicroEmulator, as the README's start command does in a
 * window, and presses the phone's keys through the emulator's display.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Starts the MIDlet and waits for the intro to end on the main menu.
     */
    static void start() {
        if (CMIDlet.instance == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "208", "208", "CMIDlet"});
        }
        waitFor(() -> GameCore.screen == 1);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    /**
     * Presses and releases a key, a few ticks apart.
     */
    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(150);
        display.keyReleased(keyCode);
        sleep(150);
    }

    /**
     * The colour (0xRRGGBB) of a pixel that the phone's screen shows now.
     */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
