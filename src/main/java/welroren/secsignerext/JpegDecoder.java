package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * DCTDecode through the JDK JPEG reader. Images the reader cannot turn into a colour image (CMYK
 * and YCCK) are read as a raster and converted here.
 */
public class JpegDecoder {

    /** readRaster mode: samples are CMYK as stored by Adobe applications (inverted). */
    public static final int ADOBE_CMYK = 1000;
    /** readRaster mode: samples are plain CMYK. */
    public static final int PLAIN_CMYK = 1002;

    private BufferedImage rasterImage;

    public BufferedImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Unsupported Image Type");
        }
        return image;
    }

    /** Reads the samples and converts them to an RGB image, available from getRasterImage(). */
    public void readRaster(byte[] data, int mode) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            throw new IOException("No JPEG reader available");
        }
        ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            reader.setInput(in);
            Raster raster = reader.readRaster(0, null);
            int width = raster.getWidth();
            int height = raster.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            WritableRaster target = image.getRaster();
            int bands = raster.getNumBands();
            int[] pixel = new int[bands];
            int[] rgb = new int[3];
            boolean ycck = bands >= 4 && adobeTransform(data) == 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    raster.getPixel(x + raster.getMinX(), y + raster.getMinY(), pixel);
                    if (bands >= 4) {
                        if (ycck) {
                            yccToCmy(pixel);
                        }
                        int k = mode == ADOBE_CMYK ? 255 - pixel[3] : pixel[3];
                        for (int c = 0; c < 3; c++) {
                            int v = mode == ADOBE_CMYK ? 255 - pixel[c] : pixel[c];
                            rgb[c] = 255 - Math.min(255, v + k);
                        }
                    } else if (bands == 3) {
                        System.arraycopy(pixel, 0, rgb, 0, 3);
                    } else {
                        rgb[0] = rgb[1] = rgb[2] = pixel[0];
                    }
                    target.setPixel(x, y, rgb);
                }
            }
            rasterImage = image;
        } finally {
            reader.dispose();
        }
    }

    /** Returns the transform flag of the Adobe APP14 segment, or -1 if there is none. */
    private static int adobeTransform(byte[] data) {
        int i = 2;
        while (i + 4 <= data.length && (data[i] & 0xFF) == 0xFF) {
            int marker = data[i + 1] & 0xFF;
            if (marker == 0xFF) {
                i++;
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int len = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            if (marker == 0xEE && len >= 14 && i + 2 + len <= data.length
                    && data[i + 4] == 'A' && data[i + 5] == 'd' && data[i + 6] == 'o'
                    && data[i + 7] == 'b' && data[i + 8] == 'e') {
                return data[i + 15] & 0xFF;
            }
            i += 2 + len;
        }
        return -1;
    }

    /** Converts the first three samples from YCC to CMY in place; the fourth is left as is. */
    private static void yccToCmy(int[] pixel) {
        double y = pixel[0];
        double cb = pixel[1] - 128;
        double cr = pixel[2] - 128;
        pixel[0] = 255 - clamp(y + 1.402 * cr);
        pixel[1] = 255 - clamp(y - 0.344136 * cb - 0.714136 * cr);
        pixel[2] = 255 - clamp(y + 1.772 * cb);
    }

    private static int clamp(double v) {
        return Math.max(0, Math.min(255, (int) Math.round(v)));
    }

    public BufferedImage getRasterImage() {
        return rasterImage;
    }
}
