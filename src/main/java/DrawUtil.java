import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {

    private static final Random random = new Random();

    /**
     * Fills the rectangle with the colour of argb, blended over what is there by its top byte
     * (0 clear, 255 opaque).
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        // w and h must be positive: a negative product fails the array and createRGBImage rejects
        // zero sizes.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns 0..n-1.
     */
    public static int random(int n) {
        // n must be positive, as Random.nextInt requires.
        return random.nextInt(n);
    }
}
