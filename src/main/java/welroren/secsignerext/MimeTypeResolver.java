/*
 * Matches the first bytes of data against the signatures in ImageConstants in a fixed order, and
 * the first match wins. detectImageType answers a numeric code and detectMimeType a content type.
 * They share most checks but not all: the first knows the type 5 and 6 signatures, the second icon
 * and SVG data, so a code and a type can disagree for the same bytes.
 */
package welroren.secsignerext;

/**
 * Detects image types and mime types from the leading bytes of data.
 */
public class MimeTypeResolver {

    /** Detect any data image type.
     * 
     * @param data
     * @return the image type code, -1 for not a known image
     */
    public static int detectImageType(byte[] data) {
        // TIFF has two accepted signatures, as GIF does below; either one gives the same result.
        if (ArrayUtils.startsWith(data, ImageConstants.TIFF_SIGNATURE) || ArrayUtils.startsWith(data, ImageConstants.TIFF_ALT_SIGNATURE)) {
            return 0;
        } else if (ArrayUtils.startsWith(data, ImageConstants.JPEG_SIGNATURE)) {
            return 1;
        } else if (ArrayUtils.startsWith(data, ImageConstants.PNG_SIGNATURE)) {
            return 3;
        } else if (ArrayUtils.startsWith(data, ImageConstants.GIF_SIGNATURE) || ArrayUtils.startsWith(data, ImageConstants.GIF_ALT_SIGNATURE)) {
            return 2;
        } else if (ArrayUtils.startsWith(data, ImageConstants.BMP_SIGNATURE)) {
            return 4;
        } else if (ArrayUtils.startsWith(data, ImageConstants.IMAGE_TYPE6_SIGNATURE)) {
            // The codes do not follow the check order: the type 6 signature is tried before the
            // type 5 one.
            return 6;
        } else if (ArrayUtils.startsWith(data, ImageConstants.IMAGE_TYPE5_SIGNATURE)) {
            return 5;
        }

        return -1;
    }

    public static String detectMimeType(byte[] data) {
        if (ArrayUtils.startsWith(data, ImageConstants.TIFF_SIGNATURE) || ArrayUtils.startsWith(data, ImageConstants.TIFF_ALT_SIGNATURE)) {
            return "image/tiff";
        } else if (ArrayUtils.startsWith(data, ImageConstants.JPEG_SIGNATURE)) {
            return "image/jpeg";
        } else if (ArrayUtils.startsWith(data, ImageConstants.PNG_SIGNATURE)) {
            return "image/png";
        } else if (ArrayUtils.startsWith(data, ImageConstants.GIF_SIGNATURE) || ArrayUtils.startsWith(data, ImageConstants.GIF_ALT_SIGNATURE)) {
            return "image/gif";
        } else if (ArrayUtils.startsWith(data, ImageConstants.BMP_SIGNATURE)) {
            return "image/bmp";
        } else if (ArrayUtils.startsWith(data, ImageConstants.ICON_SIGNATURE)) {
            return "image/x-icon";
        } else if (StringUtil.isSvg(data, null)) {
            return "image/svg+xml";
        }

        // Anything not matched above, including type 5 and 6 data that detectImageType knows,
        // falls back to octet-stream.
        return "application/octet-stream";
    }

}
