/**
 * Static constants only.
 */
public final class GameConfig {

    /**
     * The extra gap, in pixels, before the help and about text scroll in again.
     */
    public static final int scrollGap = 20;
}
