/*
 * Builds the admin notice for an outdated release from one parameter, VERSION, which the
 * constructor stores through buildParams. The text and the push message both come from translated
 * templates of the org theme, with %s1 replaced by that version. Only admins with the
 * admin-notification permission get it, globally, and its action links to the changelog.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The running release VERSION is older than a year; an update is due.
 */
public class VersionNotification extends Notification2 {

  public VersionNotification(Long userId, Long orgId, String version) {
    super(userId, orgId, buildParams(version), true);
  }

  private static Map<String, Object> buildParams(String version) {
    Map<String, Object> params = new HashMap<>();
    params.put("VERSION", version);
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
    // A missing VERSION parameter puts an empty string in place of %s1 rather than failing.
    return new StringBuilder(orgTheme.translate("95000310", locale).replaceAll("%s1", getStringParam("VERSION").orElse("")));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // The push body reuses buildText, so it always matches the notification text.
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000311", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public List<String> getKeyParams() {
    return List.of("VERSION");
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction(ChangelogNotification.changelogUrl, "95000078"));
  }
}
