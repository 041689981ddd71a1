/**
 * The phone's keys as one bit each, set while a key is down. A key released between two ticks
 * still counts for the next tick, so a short press is never lost; reset() drops every key until it
 * is pressed again.
 */
public final class KeyInput {

    /**
     * Key codes by bit: UP, DOWN, LEFT, RIGHT, the keys 0..9 (key n at bit 4+n), '*', '#', then
     * FIRE (the centre key), clear, the left soft key and the right soft key.
     */
    private static final int[] keyCodes = {-1, -2, -3, -4, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
            42, 35, -5, -8, -6, -7};

    private static int keyState;
    private static int releasedKeys;

    private static int bitOf(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                // Bit i for table index i; the 20 codes fit in an int.
                return 1 << i;
            }
        }
        // Unknown codes give 0 and change nothing.
        return 0;
    }

    public static synchronized void keyPressed(int keyCode) {
        int bit = bitOf(keyCode);
        keyState |= bit;
        // A press clears a pending release, so a key pressed again in the same tick stays down.
        releasedKeys &= ~bit;
    }

    public static synchronized void keyReleased(int keyCode) {
        releasedKeys |= bitOf(keyCode);
    }

    /**
     * Ends a tick: the keys released during it are up from now on.
     */
    public static synchronized void endTick() {
        // Clearing here, not in keyReleased, keeps a short press down for one full tick.
        keyState &= ~releasedKeys;
        releasedKeys = 0;
    }

    /**
     * True when any key of the mask is down.
     */
    public static synchronized boolean isPressed(int mask) {
        return (keyState & mask) != 0;
    }

    public static synchronized void reset() {
        keyState = 0;
        releasedKeys = 0;
    }
}
