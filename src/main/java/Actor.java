/**
 * A character in the game: attrs[4] is its life now, attrs[5] its life at most.
 */
public class Actor {

    /**
     * Only indexes 4 and 5 are used here; the others stay 0.
     */
    public int[] attrs = new int[6];

    /**
     * The number the HUD shows in digits.
     */
    public int counter;
}
