package welroren.secsignerext;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Texts of the signature workflow in the user's language, as the organisation's theme words them.
 */
public final class WorkflowMessages {

    private WorkflowMessages() {
    }

    /**
     * The text of the message id (e.g. "80002431") in the language, from the theme of the
     * organisation; null without a message id.
     */
    public static String getText(String messageId, String language, Long orgId) {
        if (messageId == null) {
            return null;
        }
        return OrgThemeService.getOrgTheme(orgId).translate(messageId, language);
    }

    /**
     * The name of the workflow action type (e.g. 3 for a qualified signature) in the language; null
     * without a type.
     */
    public static String getSignatureTypeMessage(Integer actionTypeId, String language, Long orgId) {
        return actionTypeId == null ? null
                : getText(WorkflActionTypeDao.getActionTypeCodeMap().get(actionTypeId.longValue()), language, orgId);
    }

    /** The label of the workflow access type (e.g. 3 for OTP via SMS). */
    public static String getAccessTypeName(int accessTypeId, String language, Long orgId) {
        return WorkflAccessTypeDao.getTypeLabel(accessTypeId);
    }

    /** The name of the weekday (1 Monday to 7 Sunday) in the language. */
    public static String getWeekdayName(Long day, String language, Long orgId) {
        return DayOfWeek.of(day.intValue()).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(language == null ? "en" : language));
    }

    /**
     * The name of the workflow signer (recipient) type (e.g. 1 for a user) in the language; null
     * without a type, the number for an unknown type.
     */
    public static String getRecipientTypeMessage(Integer signerTypeCode, String language, Long orgId) {
        if (signerTypeCode == null) {
            return null;
        }
        for (SignerType type : SignerType.values()) {
            if (type.getTypeCode() == signerTypeCode.intValue()) {
                return getText(SignerType2.portalCode(type.getTypeCode()), language, orgId);
            }
        }
        return String.valueOf(signerTypeCode);
    }
}
