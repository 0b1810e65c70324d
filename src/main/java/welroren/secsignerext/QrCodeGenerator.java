package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Renders text (app links, TOTP key URIs) as a black-on-white QR code image.
 */
public final class QrCodeGenerator {

    /** Width and height of the image in pixels. */
    private static final int SIZE = 300;

    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private QrCodeGenerator() {
    }

    /**
     * Encodes the text as a QR code (UTF-8, error correction M, quiet zone of 2 modules).
     *
     * @return the image, or null if the text is empty or cannot be encoded (e.g. too long)
     */
    public static BufferedImage generate(String text) {
        if (text == null || text.isEmpty()) {
            Logger.logWarning("Cannot generate a QR code of an empty text.");
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Logger.logWarning("Cannot generate a QR code of " + text.length() + " characters: " + e.getMessage());
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
            }
        }
        return image;
    }
}
