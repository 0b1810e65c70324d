/*
 * Wraps a BufferedImage and reads its width and height from it on every call; a null image makes
 * both size getters throw NullPointerException.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;

/**
 * A decoded image with its pixel size.
 */
public class DecodedImage {

    private final BufferedImage image;

    public DecodedImage(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
