/*
 * Carries the free-space percentage measured by StorageNotificationSource as its FREE_PERCENT
 * parameter. It turns that value into a text, a push message and a link to the server
 * configuration. Only admins who hold the admin-notification permission see it, globally.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The server's storage has only FREE_PERCENT percent free space left.
 */
public class StorageSpaceNotification extends Notification2 {

  public StorageSpaceNotification(Long userId, Long orgId, long freePercent) {
    super(userId, orgId, buildParams(freePercent), true);
  }

  private static Map<String, Object> buildParams(long freePercent) {
    Map<String, Object> params = new HashMap<>();
    params.put("FREE_PERCENT", freePercent);
    return params;
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings()
        .adminOnly(true)
        .global(true)
        .permissions(Permission.GET_ADMIN_NOTIFICATIONS)
        .build();
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
    // The translated text's %s1 placeholder receives the percentage. If the parameter cannot be
    // read as a long, the placeholder is replaced by an empty string. buildPushMessage reuses this
    // text as the body of its message.
    return new StringBuilder(orgTheme.translate("95000305", locale).replaceAll("%s1", getLongParam("FREE_PERCENT").map(String::valueOf).orElse("")));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000306", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public List<String> getKeyParams() {
    return Collections.emptyList();
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v1/ServerConfiguration", "95000026"));
  }
}
