/*
 * Builds a global, admin-only notification with no parameters. Its text and push body come from
 * one translated key, and the push title comes from a second key passed through formatTitle. Its
 * action is a link with a translated label, and viewing it needs both listed permissions.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class AdminConfigNotification extends Notification2  {
  public AdminConfigNotification(@NotNull Long orgId, @NotNull Long userId) {
    // The parameter map starts empty because neither the text nor the action reads any stored
    // value.
    super(orgId, userId, new HashMap<>(), true);
  }

  @Override
  public boolean isAdminNotification() {
    return true;
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings()
        .adminOnly(true)
        .global(true)
        .permissions(Permission.GET_ADMIN_NOTIFICATIONS,
            Permission.GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION)
        .build();
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
    return new StringBuilder(orgTheme.translate("95000027", locale));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // The push body reuses buildText, so the notification list and the push message show the same
    // sentence.
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000061", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(
        new LinkAction("/rest/v1/ServerConfiguration?open=adminconfig",
            "95000026"));
  }
}
