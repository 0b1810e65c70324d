package welroren.secsignerext;

/**
 * Image format signatures (the first bytes of the files) and the band orders of the rasters the
 * PDF renderer builds.
 */
public final class ImageConstants {

    public static final byte[] TIFF_SIGNATURE = {'I', 'I', 42, 0};
    public static final byte[] TIFF_ALT_SIGNATURE = {'M', 'M', 0, 42};
    public static final byte[] JPEG_SIGNATURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    public static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
    public static final byte[] GIF_SIGNATURE = {'G', 'I', 'F', '8', '9', 'a'};
    public static final byte[] GIF_ALT_SIGNATURE = {'G', 'I', 'F', '8', '7', 'a'};
    public static final byte[] BMP_SIGNATURE = {'B', 'M'};
    public static final byte[] ICON_SIGNATURE = {0, 0, 1, 0};
    /** JBIG2 file header. */
    public static final byte[] IMAGE_TYPE5_SIGNATURE = {(byte) 0x97, 'J', 'B', '2', 0x0D, 0x0A, 0x1A, 0x0A};
    /** JPEG 2000 (JP2) signature box. */
    public static final byte[] IMAGE_TYPE6_SIGNATURE = {0, 0, 0, 0x0C, 'j', 'P', ' ', ' ', 0x0D, 0x0A, (byte) 0x87, 0x0A};
    /** The start of every JPEG stream (SOI marker followed by a marker). */
    public static final byte[] JFIF_HEADER = JPEG_SIGNATURE;

    public static final int[] GRAY_BANDS = {0};
    public static final int[] RGB_BANDS = {0, 1, 2};
    public static final int[] RGBA_BANDS = {0, 1, 2, 3};

    private ImageConstants() {
    }
}
