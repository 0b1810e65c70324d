package welroren.secsignerext;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageReader;

/**
 * The pages of an image document (a multi-page TIFF has several), read on demand.
 */
public class JAIImage {

    private final ImageReader reader;

    JAIImage(ImageReader reader) {
        this.reader = reader;
    }

    public int getPageCount() throws IOException {
        return reader.getNumImages(true);
    }

    /** The page with the given index, or null when there is no such page. */
    public RenderedImage getPage(int index) throws IOException {
        return index >= 0 && index < getPageCount() ? reader.read(index) : null;
    }
}
