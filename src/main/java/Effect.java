import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation set drawn from its own sprite image: one row of cells per action, one column per
 * frame.
 */
public class Effect {

    private Image image;
    private int cellWidth, cellHeight;

    public Effect(String imageName, int cellWidth, int cellHeight) throws IOException {
        image = Image.createImage(imageName);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * Draws the cell of that action and frame centred on (x, y), mirrored when flip; returns false,
     * drawing nothing, when the set has no such cell.
     */
    public boolean draw(Graphics g, int action, int frame, int x, int y, boolean flip) {
        // Integer division counts whole cells only: a 100-pixel-wide sheet of 32-pixel cells has
        // frames 0..2.
        if (action >= image.getHeight() / cellHeight || frame >= image.getWidth() / cellWidth) {
            return false;
        }
        // The cell's corner is at (frame*cellWidth, action*cellHeight); frame 2, action 1 of
        // 32-pixel cells starts at (64, 32).
        GameCore.drawRegion(g, image, frame * cellWidth, action * cellHeight, cellWidth, cellHeight,
                x, y, Graphics.HCENTER | Graphics.VCENTER, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
        return true;
    }
}
