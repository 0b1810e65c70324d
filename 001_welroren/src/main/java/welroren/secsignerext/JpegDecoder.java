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
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    raster.getPixel(x + raster.getMinX(), y + raster.getMinY(), pixel);
                    if (bands >= 4) {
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

    public BufferedImage getRasterImage() {
        return rasterImage;
    }
}
