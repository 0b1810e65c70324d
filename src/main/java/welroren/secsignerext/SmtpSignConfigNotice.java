/*
 * Builds a fixed in-app notification about the SMTP sign configuration. It carries no parameters,
 * so its text always comes from one translation key, resolved through the org theme for the given
 * locale. Like the message variant, it has no push message or details, links to the SMTP sign
 * configuration page, and is limited to admins holding both listed permissions.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class SmtpSignConfigNotice extends Notification2 {
    /**
     * Creates a new "SMTP sign configuration" notification.
     */
    public SmtpSignConfigNotice(@NotNull Long orgId, @NotNull Long userId) {
        // An empty parameter map is enough because buildText reads no parameters.
        super(orgId, userId, new HashMap<>(), true);
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
        return new StringBuilder(orgTheme.translate("96000106", locale));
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
        // The builder calls come in a different order than in the message variant, but the same
        // three settings are set.
        NotificationSettings settings = new NotificationSettings()
                .adminOnly(true)
                .global(true)
                .permissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_SMTP_SIGN_CONFIGURATION);
        return settings.build();
    }

    public Optional<String> getDetails(Locale locale, OrgTheme orgTheme) {
        return Optional.empty();
    }
}
