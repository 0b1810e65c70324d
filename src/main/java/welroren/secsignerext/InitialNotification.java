/*
 * Builds a notification with no parameters for one user and organisation. Its restrictions limit
 * it to admins with the admin-notification permission. Its text is translated through the
 * organisation's theme, it sends no push message, and its action links to the notifications
 * settings path.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Welcome notice every sys admin gets once; it leads to the notification settings.
 */
public class InitialNotification extends Notification2 {

  public InitialNotification(@NotNull Long userId, @NotNull Long orgId) {
    super(userId, orgId, new HashMap<>(), false);
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings()
        .adminOnly(true)
        .permissions(Permission.GET_ADMIN_NOTIFICATIONS)
        .build();
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
    // The text is only the theme's translation of a fixed key in the given locale, with nothing
    // filled in.
    return new StringBuilder(orgTheme.translate("95000011", locale));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    return Optional.empty();
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v1/NotificationsConfig", "95000012"));
  }
}
