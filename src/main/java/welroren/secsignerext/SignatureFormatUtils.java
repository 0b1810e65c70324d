package welroren.secsignerext;

/**
 * Builds the sign-me signature type of a document, e.g. S_QES_DIG_CADES4PADES_LT_1: signature (S)
 * or seal (E), qualified (QES) or advanced (AES), over the hash (DIG), the format and long-term
 * validation data (LT).
 */
public final class SignatureFormatUtils {

    private SignatureFormatUtils() {
    }

    /**
     * @param document the document to be signed.
     * @param signatureType the signature type chosen for the document.
     * @param qualified whether a qualified signature or seal is requested.
     * @param seal whether a seal is requested.
     * @param identityId whether the signer is named by a sign-me identity ID; the type is the same
     *          for identity IDs and user names.
     */
    public static String buildFormatInfo(byte[] document, SignatureType signatureType, boolean qualified, boolean seal, boolean identityId) {
        final String format;
        if (StringUtil.isPdf(document) && signatureType.isPdf()) {
            format = "CADES4PADES";
        } else if (StringUtil.isXml(document, null) && signatureType.isXml()) {
            format = "XADES";
        } else {
            format = "CADES";
        }
        return (seal ? "E" : "S") + (qualified ? "_QES" : "_AES") + "_DIG_" + format + "_LT_1";
    }
}
