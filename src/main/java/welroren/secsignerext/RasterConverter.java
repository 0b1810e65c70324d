package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Conversions of decoded image samples into the byte layouts the renderer builds rasters from:
 * palettes to RGB, CMYK to RGB, colour key masks to RGBA; and the operations on decoded images
 * (masks, inversion, scaling).
 */
public final class RasterConverter {

    private RasterConverter() {
    }

    private static int sample(byte[] data, int index, int bits, int rowBytes, int width) {
        if (bits == 8) {
            return index < data.length ? data[index] & 0xff : 0;
        }
        int row = index / width;
        int col = index % width;
        int bitPos = col * bits;
        int byteIndex = row * rowBytes + bitPos / 8;
        if (byteIndex >= data.length) {
            return 0;
        }
        int shift = 8 - bits - (bitPos % 8);
        return (data[byteIndex] >> shift) & ((1 << bits) - 1);
    }

    /** Palette indices (1, 2, 4 or 8 bits, rows padded to bytes) to RGB triples. */
    public static byte[] convertIndexedToRgb(int width, int height, int depth, byte[] palette, byte[] data) {
        int rowBytes = (width * depth + 7) / 8;
        byte[] rgb = new byte[width * height * 3];
        for (int i = 0; i < width * height; i++) {
            int p = sample(data, i, depth, rowBytes, width) * 3;
            if (p + 2 < palette.length) {
                rgb[i * 3] = palette[p];
                rgb[i * 3 + 1] = palette[p + 1];
                rgb[i * 3 + 2] = palette[p + 2];
            }
        }
        return rgb;
    }

    /** Palette indices to RGBA; indices inside the colour key range [mask[0], mask[1]] become transparent. */
    public static byte[] convertIndexedWithMask(int width, int height, int depth, byte[] palette, byte[] data, int[] mask) {
        byte[] rgb = convertIndexedToRgb(width, height, depth, palette, data);
        int rowBytes = (width * depth + 7) / 8;
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            int index = sample(data, i, depth, rowBytes, width);
            System.arraycopy(rgb, i * 3, rgba, i * 4, 3);
            boolean masked = mask != null && mask.length >= 2 && index >= mask[0] && index <= mask[1];
            rgba[i * 4 + 3] = masked ? 0 : (byte) 0xff;
        }
        return rgba;
    }

    /** RGB triples to RGBA; a pixel whose three components all lie in the colour key ranges becomes transparent. */
    public static byte[] applyColorKeyMask(byte[] rgb, int[] mask) {
        int pixels = rgb.length / 3;
        byte[] rgba = new byte[pixels * 4];
        for (int i = 0; i < pixels; i++) {
            boolean masked = mask.length >= 6;
            for (int c = 0; c < 3; c++) {
                int v = rgb[i * 3 + c] & 0xff;
                rgba[i * 4 + c] = rgb[i * 3 + c];
                if (masked && (v < mask[c * 2] || v > mask[c * 2 + 1])) {
                    masked = false;
                }
            }
            rgba[i * 4 + 3] = masked ? 0 : (byte) 0xff;
        }
        return rgba;
    }

    /**
     * CMYK samples (4 bytes per pixel) to RGB triples. With inverted the samples are taken as
     * ink amounts (0 = no ink), as in DeviceCMYK.
     */
    public static byte[] invertBytes(byte[] cmyk, boolean inverted) {
        int pixels = cmyk.length / 4;
        byte[] rgb = new byte[pixels * 3];
        for (int i = 0; i < pixels; i++) {
            int k = cmyk[i * 4 + 3] & 0xff;
            for (int c = 0; c < 3; c++) {
                int v = cmyk[i * 4 + c] & 0xff;
                int value = inverted ? 255 - Math.min(255, v + k) : Math.max(0, v - (255 - k));
                rgb[i * 3 + c] = (byte) value;
            }
        }
        return rgb;
    }

    /** A raster in the given ICC colour space (for example CMYK) converted to an sRGB raster. */
    public static Raster convertIccRaster(int width, int height, WritableRaster raster, ICC_ColorSpace colorSpace,
                                          RenderingHints hints) {
        ColorConvertOp op = new ColorConvertOp(colorSpace, ColorSpace.getInstance(ColorSpace.CS_sRGB), hints);
        return op.filter(raster, null).createChild(0, 0, width, height, 0, 0, null);
    }

    /** The image with its colours inverted; transparency is kept. */
    public static BufferedImage invertImage(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                result.setRGB(x, y, (argb & 0xff000000) | (~argb & 0x00ffffff));
            }
        }
        return result;
    }

    /** True for images Java2D cannot draw directly: custom layouts and colour models that are not RGB or gray. */
    public static boolean isUnsupportedLayout(BufferedImage image) {
        int csType = image.getColorModel().getColorSpace().getType();
        return image.getType() == BufferedImage.TYPE_CUSTOM && csType != ColorSpace.TYPE_RGB && csType != ColorSpace.TYPE_GRAY;
    }

    public static BufferedImage convertToRgb(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        new ColorConvertOp(null).filter(image, result);
        return result;
    }

    /**
     * A stencil mask (1 bit per pixel, rows padded to bytes): pixels whose sample is 0 are painted
     * in the RGB colour, the others stay transparent.
     */
    public static BufferedImage createMaskImage(int width, int height, byte[] color, byte[] data) {
        int rgb = color == null || color.length < 3 ? 0
                : ((color[0] & 0xff) << 16) | ((color[1] & 0xff) << 8) | (color[2] & 0xff);
        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int rowBytes = (width + 7) / 8;
        for (int i = 0; i < width * height; i++) {
            if (sample(data, i, 1, rowBytes, width) == 0) {
                mask.setRGB(i % width, i / width, 0xff000000 | rgb);
            }
        }
        return mask;
    }

    public static BufferedImage resizeImage(BufferedImage image, int width, int height) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    /** The image shown only where the stencil mask (same size) is painted. */
    public static BufferedImage applyStencilMask(BufferedImage image, BufferedImage mask) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int m = mask.getRGB(x, y);
                boolean painted = mask.getColorModel().hasAlpha() ? (m >>> 24) > 127 : gray(m) < 128;
                result.setRGB(x, y, painted ? image.getRGB(x, y) | 0xff000000 : 0);
            }
        }
        return result;
    }

    /** The image with the gray values of the soft mask (same size) as its opacity. */
    public static BufferedImage applySoftMask(BufferedImage image, BufferedImage softMask) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int alpha = gray(softMask.getRGB(x, y));
                result.setRGB(x, y, (alpha << 24) | (image.getRGB(x, y) & 0x00ffffff));
            }
        }
        return result;
    }

    private static int gray(int rgb) {
        return (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
    }
}
