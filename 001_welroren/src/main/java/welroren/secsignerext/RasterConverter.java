package welroren.secsignerext;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.ColorConvertOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Conversions of decoded image samples into the byte layouts the renderer builds rasters from:
 * palettes to RGB, CMYK to RGB, colour key masks to RGBA.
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
}
