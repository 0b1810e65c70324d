/*
 * Builds an admin notification about licensed user-ID usage: the constructor stores the counts as
 * USERS and MAX_USERS params, buildText puts them into a translated text, and the push message
 * reuses that text under a translated title.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The org uses USERS of the MAX_USERS user IDs the licence permits.
 */
public class UserLimitNotification extends Notification2 {

  public UserLimitNotification(Long userId, Long orgId, long users, long maxUsers) {
    super(userId, orgId, buildParams(users, maxUsers), true);
  }

  private static Map<String, Object> buildParams(long users, long maxUsers) {
    Map<String, Object> params = new HashMap<>();
    params.put("USERS", users);
    params.put("MAX_USERS", maxUsers);
    return params;
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings()
        .adminOnly(true)
        .permissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.LICENSE_DETAILS)
        .build();
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
    // Each placeholder is replaced with its param, or with an empty string if the param is
    // missing; for 48 users of 50 the text gets 48 at %s1 and 50 at %s2.
    return new StringBuilder(orgTheme.translate("95000303", locale).replaceAll("%s1", getLongParam("USERS").map(String::valueOf).orElse("")).replaceAll("%s2", getLongParam("MAX_USERS").map(String::valueOf).orElse("")));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // The body is rebuilt through buildText, so title and body are translated for the same locale.
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000304", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public List<String> getKeyParams() {
    return List.of("MAX_USERS");
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v1/ServerConfiguration?licence", "95000058"));
  }
}
