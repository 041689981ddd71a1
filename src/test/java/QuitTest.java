/*
 * Quits from the main menu: LEFT from item 0 wraps to the last item, quit. Declining keeps the
 * MIDlet; confirming calls destroyApp, which clears running and ends GameCore's loop.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class QuitTest {

    @Test
    public void quitAsksThenEndsTheMidlet() {
        Phone.start();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameCore.running);
        assertTrue(MIDletBridge.getCurrentMIDlet() == CMIDlet.instance);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CMIDlet.instance);
        assertFalse(GameCore.running);
    }
}
