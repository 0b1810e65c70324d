package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Notification with a fixed text that links to the SMTP inbox configuration; raised while that
 * configuration is incomplete. It carries no parameters.
 */
public class SmtpInboxConfigNotice extends Notification2 {

    public SmtpInboxConfigNotice(@NotNull Long userId, @NotNull Long orgId) {
        super(userId, orgId, new HashMap<>(), true);
    }

    @Override
    public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
        return new StringBuilder(orgTheme.translate("96000108", locale));
    }

    @Override
    public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
        // Shown in the app only, like the SMTP sign configuration notice.
        return Optional.empty();
    }

    @Override
    public Optional<NotificationAction> getAction() {
        return Optional.of(new LinkAction("/rest/v1/SmtpInboxConfiguration", "95000026"));
    }

    @Override
    public NotificationRestrictions getRestrictions() {
        return new NotificationSettings()
                .adminOnly(true)
                .global(true)
                .permissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.GET_SMTP_INBOX_CONFIGURATION)
                .build();
    }
}
