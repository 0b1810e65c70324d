package welroren.secsignerext;

import java.awt.image.BufferedImage;

/**
 * One decoded JBIG2 page: a bilevel image (1 = black).
 */
public class Jbig2Page {

    private final BufferedImage image;

    public Jbig2Page(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * The page as a stencil mask: black pixels painted in the RGB colour, white ones transparent.
     */
    public BufferedImage getMaskImage(byte[] color) {
        int rgb = color == null || color.length < 3 ? 0
                : ((color[0] & 0xff) << 16) | ((color[1] & 0xff) << 8) | (color[2] & 0xff);
        BufferedImage mask = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean black = (image.getRGB(x, y) & 0xffffff) == 0;
                mask.setRGB(x, y, black ? 0xff000000 | rgb : 0);
            }
        }
        return mask;
    }
}
