/*
 * Builds an in-app notification whose text is a translated message that the caller picks by
 * message key. The constructor puts the key into a parameter map handed to Notification2, and
 * buildText reads it back under the same "MESSAGE_KEY" name and translates it with the org theme
 * for the requested locale. The notice has no push message and no details. It links to the SMTP
 * sign configuration page and is restricted to admins who hold both listed permissions.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class SmtpSignConfigMessageNotice extends Notification2 {
    /**
     * Creates a new "SMTP sign configuration" notification that shows the message with the given key.
     */
    public SmtpSignConfigMessageNotice(@NotNull Long orgId, @NotNull Long userId, String messageStringId) {
        super(orgId, userId, buildMessageMap(messageStringId), true);
    }


    /**
     * The map key must stay equal to the name that buildText reads back through getStringParam.
     */
    private static Map<String, Object> buildMessageMap(String messageStringKey) {
        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("MESSAGE_KEY", messageStringKey);
        return messageMap;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
        // When getStringParam yields no value, the text falls back to an empty string instead of
        // failing.
        String message = getStringParam("MESSAGE_KEY").map(messageKey -> orgTheme.translate(messageKey, locale)).orElse("");
        return new StringBuilder(message);
    }

    @Override
    public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
        // This notice defines no push text; it is shown in the app only.
        return Optional.empty();
    }

    @Override
    public Optional<NotificationAction> getAction() {
        String url = "/rest/v1/SmtpConfiguration?open=signconfig";
        String textId = "95000026";
        return Optional.of(new LinkAction(url, textId));
    }

    @Override
    public NotificationRestrictions getRestrictions() {
        NotificationSettings settings = new NotificationSettings()
                .adminOnly(true)
                .permissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_SMTP_SIGN_CONFIGURATION)
                .global(true);
        return settings.build();
    }

    public Optional<String> getDetails(Locale locale, OrgTheme orgTheme) {
        return Optional.empty();
    }
}
