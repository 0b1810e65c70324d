package welroren.secsignerext;

import java.util.Locale;

/**
 * How the names of documents sent to a remote signing provider are shown there (org setting
 * "signme_anonymize_document_names"): as they are (shortened only when too long), masked
 * (abbreviated with '*'), or anonymized ("document-N" with the extension).
 */
public enum AnonymizeMode {
    STANDARD,
    MASKED,
    ANONYMIZED;

    /**
     * The mode named by the setting value, ignoring case; STANDARD for no value or an unknown
     * one.
     */
    public static AnonymizeMode fromValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return STANDARD;
        }
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Logger.logWarning("Unknown document name anonymize mode '" + value + "', using " + STANDARD + ".");
            return STANDARD;
        }
    }
}
