package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Lists file types representing a signature result.
 *
 * @see SignatureType
 */
public enum SignatureFileType {

    /** Default type */
    AUTO(null),
    
    /** File type of signed PDF document */
    PDF(".pdf"),

    /** File type of XML file */
    XML(".xml"),

    /** File type of JSON file */
    JSON(".json"),

    /** File type of PKCS#7 file */
    PKCS7(".pkcs7"),

    /** File type of detached signature according to CMS */
    P7S(".p7s"),

    /** File type of attached signature according to CMS */
    P7M(".p7m"),

    ;

    /** The file suffix including leading period (.) or {@code null} if to have auto mode regarding suffix. */
    private final String fileSuffix;

    /**
     * The suffix is null only for AUTO.
     */
    private SignatureFileType(String aEFileSuffix) {
        fileSuffix = aEFileSuffix;
    }

    /** The file type, AUTO when none is given. */
    public static SignatureFileType orDefault(SignatureFileType type) {
        return type != null ? type : AUTO;
    }

    /**
     * Gets the file suffix including leading period (.)
     *
     * @return Class field {@link #fileSuffix} or {@code null} for {@link #AUTO}.
     */
    public String getFileSuffix() {
        return fileSuffix;
    }

    /**
     * Gets actually applied file suffix in dependency which signature type related operation shall be performed.
     *
     * @param signatureType Signature type which actually represents the signature operation.
     * @return File suffix in dependency of given signature type.
     */
    public String getAppliedFileSuffix(int signatureType) {
        // signature type 3 results in a PDF file
        if ((this == AUTO || this == PDF)
                && signatureType == 3
        ) {
            // Examples: AUTO or PDF with type 3 gives ".pdf", and AUTO or XML with type 4 gives
            // ".xml". P7S with type 3 still gives ".p7s".
            return PDF.getFileSuffix();
        }
        // signature type 4 results in an XML file
        if ((this == AUTO || this == XML)
                && signatureType == 4
        ) {
            return XML.getFileSuffix();
        }

        // Example: AUTO with type 1 gives ".pkcs7", and JSON with type 1 gives ".json".
        if (this == AUTO) {
            // default to PKCS7 if AUTO was given as file type
            return PKCS7.getFileSuffix();
        } else {
            // do not touch the given file type if it is not AUTO
            return getFileSuffix();
        }
    }

    /**
     * A {@link SignatureFileType} value is mandatory for processing a signature level properly.
     *
     * @param signatureLevel value to use if not {@code null}.
     * @return The given value or {@link #AUTO} as default.
     */
    @NotNull
    public static SignatureFileType valueOrAuto(SignatureFileType signatureLevel) {
        // Null is mapped to AUTO, so callers never have to handle a null file type.
        if (signatureLevel != null) {
            return signatureLevel;
        }
        return AUTO;
    }
}
