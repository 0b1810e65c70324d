package welroren.secsignerext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Turns image files into JPEG data for DCTDecode image XObjects. JPEG data passes unchanged unless
 * a Decode array inverts the samples; other formats are drawn on white and encoded as JPEG.
 */
public final class ImageSampleDecoder {

    private ImageSampleDecoder() {
    }

    /** JPEG data of the image, or null when it cannot be read. */
    public static byte[] decode(byte[] data, float[] decode, boolean applyDeviceColorSpace) {
        return decodeFlagged(data, decode, 8).getFirst();
    }

    /** JPEG data of the image and whether the original had transparency (lost in JPEG). */
    public static Pair<byte[], Boolean> decodeFlagged(byte[] data, float[] decode, int bitsPerComponent) {
        boolean inverted = decode != null && decode.length >= 2 && decode[0] > decode[1];
        if (!inverted && ArrayUtils.startsWith(data, ImageConstants.JPEG_SIGNATURE)) {
            return Pair.of(data, Boolean.FALSE);
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return Pair.of(null, Boolean.FALSE);
            }
            boolean alpha = image.getColorModel().hasAlpha();
            BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
            if (inverted) {
                rgb = RasterConverter.convertToRgb(RasterConverter.invertImage(rgb));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(rgb, "jpeg", out)) {
                return Pair.of(null, alpha);
            }
            return Pair.of(out.toByteArray(), alpha);
        } catch (IOException | RuntimeException e) {
            Logger.logWarning("Cannot convert image data to JPEG: " + e.getMessage());
            return Pair.of(null, Boolean.FALSE);
        }
    }
}
