package welroren.secsignerext;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum for the types of documents.
 *
 */
public enum DocumentType {
    /**
     * Each value is the numeric index that fromIndex maps back. Values must stay unique, since a
     * duplicate would overwrite the earlier entry in byIndex.
     */
    DOCUMENT(0),
    SIGNATURE(1),
    ORIGINAL_DOCUMENT(2),
    VERIFICATION_REPORT(3),
    WORKFLOW_PROTOCOL(4),
    UPLOAD_DOC(5),
    WEB_FORM(6),
    INVALIDATION_REPORT(7),
    ;

    /**
     * Filled once during class initialization from all constants.
     */
    private static final Map<Integer, DocumentType> byIndex = new HashMap<>();
    static {
        for (DocumentType dt : DocumentType.values()) {
            byIndex.put(dt.value, dt);
        }
    }

    /**
     * The tags used for the localized document type strings.
     */
    public static final Map<DocumentType, String> localizedTags = new EnumMap<>(DocumentType.class);
    static {
        // Every constant needs an entry here, or getLocalizedName looks up a null tag.
        localizedTags.put(DOCUMENT, "93000008");
        localizedTags.put(SIGNATURE, "93000009");
        localizedTags.put(ORIGINAL_DOCUMENT, "93000010");
        localizedTags.put(VERIFICATION_REPORT, "93000011");
        localizedTags.put(WORKFLOW_PROTOCOL, "93000012");
        localizedTags.put(UPLOAD_DOC, "93000014");
        localizedTags.put(WEB_FORM, "93000015");
        localizedTags.put(INVALIDATION_REPORT, "94000024");
    }

    public final int value;

    DocumentType(int value) {
        this.value = value;
    }

    /**
     * @param value an int corresponding to a document type value
     * @return the corresponding DocumentType enum value
     */
    public static DocumentType fromIndex(Integer value) {
        // Returns null for null or unknown values.
        return byIndex.get(value);
    }

    /**
     * @return default set of types to return
     */
    public static EnumSet<DocumentType> getDefaultTypes() {
        // VERIFICATION_REPORT, WORKFLOW_PROTOCOL and UPLOAD_DOC are not included.
        return EnumSet.of(DOCUMENT, SIGNATURE, ORIGINAL_DOCUMENT, WEB_FORM, INVALIDATION_REPORT);
    }

    /**
     * @param type the DocumentType to get the localized name for
     * @param language the language in which the name should be returned
     * @param orgId the id of the organisation we're working for
     * @return a string with the localized name of the given document type
     */
    public static String getLocalizedName(DocumentType type, String language, Long orgId) {
        final String tag = localizedTags.get(type);
        final String text = WorkflowMessages.getText(tag, language, orgId);
        // A missing text is logged and yields an empty string, never null.
        if (text == null) {
            Logger.logWarning("Did not find a localized string for tag '" + tag + "' for language '" + language + "'.");
            return "";
        }
        return text;
    }


}
