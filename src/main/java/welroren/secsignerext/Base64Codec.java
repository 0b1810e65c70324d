package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Images as Base64 text (PNG or JPEG), data URLs, and the pixel operations image rendering needs:
 * scaling, colour conversion, inversion and masks.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    // ------------------------------------------------------------------ Base64

    public static String encode(byte[] data) {
        return Base64Util.encode(data);
    }

    /** The image as Base64 of its PNG form. */
    public static String encode(BufferedImage image) throws IOException {
        return Base64Util.encode(write(image, "png"));
    }

    public static String encodeImage(BufferedImage image) throws IOException {
        return encode(image);
    }

    /** The image as Base64 of its JPEG form (without transparency). */
    public static String toBase64Jpeg(RenderedImage image) throws IOException {
        return Base64Util.encode(write(normalize(image), "jpg"));
    }

    /** The bytes of a data URL ("data:[type][;base64],data"). */
    public static byte[] decodeDataUrl(String url) {
        String s = url.trim();
        int start = s.indexOf("data:");
        int comma = s.indexOf(',', start);
        if (start < 0 || comma < 0) {
            throw new IllegalArgumentException("No data URL: " + StringUtil.truncateWithEllipsis(s, 60));
        }
        String data = s.substring(comma + 1);
        if (s.substring(start, comma).endsWith(";base64")) {
            return Base64Util.decode(data);
        }
        return URLDecoder.decode(data.replace("+", "%2B"), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
    }

    /** The bytes of the image in PNG form. */
    public static byte[] encodePng(RenderedImage image) throws IOException {
        return write(image, "png");
    }

    /** The bytes of the image in JPEG form (without transparency). */
    public static byte[] encodeJpeg(RenderedImage image) throws IOException {
        return write(normalize(image), "jpg");
    }

    private static byte[] write(RenderedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("No image writer for " + format + ".");
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ image types

    /** Whether the data is an image of one of the types (codes of MimeTypeResolver.detectImageType). */
    public static boolean isImageOfType(byte[] data, int[] types) {
        int type = MimeTypeResolver.detectImageType(data);
        return Arrays.stream(types).anyMatch(t -> t == type);
    }

    public static boolean hasAlpha(RenderedImage image) {
        return image.getColorModel().hasAlpha();
    }

    /** Whether Java 2D cannot draw the image as it is: a custom layout or a colour space other than RGB and grey. */
    public static boolean isUnsupportedLayout(BufferedImage image) {
        int csType = image.getColorModel().getColorSpace().getType();
        return image.getType() == BufferedImage.TYPE_CUSTOM && csType != ColorSpace.TYPE_RGB && csType != ColorSpace.TYPE_GRAY;
    }

    // ------------------------------------------------------------------ conversion and scaling

    /** The image as RGB image without alpha (transparent parts become white). */
    public static BufferedImage normalize(RenderedImage image) {
        BufferedImage src = toBufferedImage(image);
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, src.getWidth(), src.getHeight());
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return rgb;
    }

    public static BufferedImage convertToRgb(BufferedImage image) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                rgb.setRGB(x, y, image.getRGB(x, y));
            }
        }
        return rgb;
    }

    /** The image scaled by the factor, with smooth interpolation if smooth is set. */
    public static BufferedImage scale(RenderedImage image, float factor, boolean smooth) {
        return resize(toBufferedImage(image), Math.max(1, Math.round(image.getWidth() * factor)),
            Math.max(1, Math.round(image.getHeight() * factor)), smooth);
    }

    public static BufferedImage resizeImage(BufferedImage image, int width, int height) {
        return resize(image, width, height, true);
    }

    /** The image of the data scaled to the height, the width kept in proportion if keepAspect is set. */
    public static BufferedImage resize(byte[] imageData, int height, boolean keepAspect) throws IOException {
        BufferedImage image = read(imageData);
        int width = keepAspect ? Math.max(1, Math.round((float) image.getWidth() * height / image.getHeight())) : image.getWidth();
        return resize(image, width, height, true);
    }

    /** The image of the data, scaled down so that neither side exceeds maxSize. */
    public static BufferedImage toImage(byte[] imageData, int maxSize) throws IOException {
        BufferedImage image = read(imageData);
        float factor = Math.min(1f, (float) maxSize / Math.max(image.getWidth(), image.getHeight()));
        return factor < 1f ? scale(image, factor, true) : image;
    }

    private static BufferedImage read(byte[] imageData) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
        if (image == null) {
            throw new IOException("The data is no readable image.");
        }
        return image;
    }

    private static BufferedImage resize(BufferedImage image, int width, int height, boolean smooth) {
        BufferedImage result = new BufferedImage(width, height, hasAlpha(image) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            smooth ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    private static BufferedImage toBufferedImage(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        ColorModel cm = image.getColorModel();
        return new BufferedImage(cm, image.copyData(null), cm.isAlphaPremultiplied(), null);
    }

    // ------------------------------------------------------------------ pixels and masks

    /** The image with its colours inverted (alpha kept). */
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

    /**
     * The image of a PDF stencil mask: 1 bit per pixel, rows padded to whole bytes; a 0 bit is
     * painted in the mask colour (RGB bytes), a 1 bit stays transparent.
     */
    public static BufferedImage createMaskImage(int width, int height, byte[] maskColor, byte[] bits) {
        int rgb = ((maskColor[0] & 0xff) << 16) | ((maskColor[1] & 0xff) << 8) | (maskColor[2] & 0xff);
        int rowBytes = (width + 7) / 8;
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * rowBytes + x / 8;
                boolean set = i < bits.length && (bits[i] & (0x80 >> (x % 8))) != 0;
                result.setRGB(x, y, set ? 0 : 0xff000000 | rgb);
            }
        }
        return result;
    }

    /** The image shown only where the stencil mask is painted (opaque, or dark for a mask without alpha). */
    public static BufferedImage applyStencilMask(BufferedImage image, BufferedImage mask) {
        boolean maskAlpha = hasAlpha(mask);
        return combine(image, mask, m -> maskAlpha ? m >>> 24 : luminance(m) < 128 ? 255 : 0);
    }

    /** The image with the luminance of the soft mask as its alpha (black transparent, white opaque). */
    public static BufferedImage applySoftMask(BufferedImage image, BufferedImage softMask) {
        return combine(image, softMask, Base64Codec::luminance);
    }

    private static BufferedImage combine(BufferedImage image, BufferedImage mask, java.util.function.IntUnaryOperator alphaOf) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int alpha = x < mask.getWidth() && y < mask.getHeight() ? alphaOf.applyAsInt(mask.getRGB(x, y)) : 0;
                int argb = image.getRGB(x, y);
                result.setRGB(x, y, (((argb >>> 24) * alpha / 255) << 24) | (argb & 0x00ffffff));
            }
        }
        return result;
    }

    private static int luminance(int rgb) {
        return (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
    }
}
