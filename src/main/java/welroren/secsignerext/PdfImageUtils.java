/*
 * Static helpers over encoded image bytes: measuring an image, naming its device color space, and
 * handing sample decoding to ImageSampleDecoder.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

public class PdfImageUtils {

    /**
     * SVG data, a null decoder result and a decoder exception all give FloatSize.EMPTY; only the
     * exception is logged.
     */
    @NotNull
    public static FloatSize getImageSize(byte[] data) {
        if (StringUtil.isSvg(data, null)) {
            return FloatSize.EMPTY;
        } else {
            try {
                DecodedImage img = ImageDecoder.decode(data);
                if (img != null) {
                    return new FloatSize(img.getWidth(), img.getHeight());
                }
            } catch (Exception e) {
                Logger.logStackTraceWithMessage(e, "Cannot parse PDF imagedata");
            }

            return FloatSize.EMPTY;
        }
    }

    public static byte[] decodeImageData(byte[] bytes, float[] decode, boolean applyDeviceColorSpace) {
        return ImageSampleDecoder.decode(bytes, decode, applyDeviceColorSpace);
    }

    public static Pair<byte[], Boolean> decodeImageDataFlagged(byte[] bytes, float[] decode, int bitsPerComponent) {
        return ImageSampleDecoder.decodeFlagged(bytes, decode, bitsPerComponent);
    }

    /**
     * Color type 1 maps to DeviceRGB and 3 to DeviceCMYK; every other value falls back to
     * DeviceGray.
     */
    @NotNull
    public static String getColorSpaceName(byte[] data) {
        int colorSpace = ImageDecoder.getColorType(data);
        if (colorSpace == 1) {
            return "DeviceRGB";
        } else {
            return colorSpace == 3 ? "DeviceCMYK" : "DeviceGray";
        }
    }
}
