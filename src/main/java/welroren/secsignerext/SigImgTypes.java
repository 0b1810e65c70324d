package welroren.secsignerext;

/**
 * The kinds of a user's signature image entry (SigImg.sigImgTypeId): an image, whose bytes are
 * drawn into the signature annotation, or a signature text, which is written instead.
 */
public final class SigImgTypes {

    /** An entry holding the bytes of a signature image. */
    public static final int SIGNATURE_IMAGE = 1;

    /** An entry holding a signature text. */
    public static final int SIGNATURE_TEXT = 2;

    private SigImgTypes() {
    }

    /** Whether entries of the type hold a signature text. */
    public static boolean isTextType(int sigImgTypeId) {
        return sigImgTypeId == SIGNATURE_TEXT;
    }

    /** Whether entries of the type hold image bytes. */
    public static boolean isImageType(int sigImgTypeId) {
        return sigImgTypeId == SIGNATURE_IMAGE;
    }
}
