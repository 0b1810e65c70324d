package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads image files (JPEG, PNG, GIF, BMP, TIFF) and the colour type of JPEG data.
 */
public final class ImageDecoder {

    private ImageDecoder() {
    }

    /** The decoded image, or null when the format is not readable. */
    public static DecodedImage decode(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        return image == null ? null : new DecodedImage(image);
    }

    /**
     * The colour type of JPEG data from its frame header: 1 for three components (RGB), 3 for
     * four (CMYK), 0 for gray or anything else.
     */
    public static int getColorType(byte[] data) {
        for (int i = 2; data != null && i + 9 < data.length; ) {
            if ((data[i] & 0xff) != 0xFF) {
                i++;
                continue;
            }
            int marker = data[i + 1] & 0xff;
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                int components = data[i + 9] & 0xff;
                return components == 3 ? 1 : components == 4 ? 3 : 0;
            }
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0xFF) {
                i += marker == 0xFF ? 1 : 2;
                continue;
            }
            int length = ((data[i + 2] & 0xff) << 8) | (data[i + 3] & 0xff);
            i += 2 + length;
        }
        return 0;
    }
}
