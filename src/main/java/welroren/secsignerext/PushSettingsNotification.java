/*
 * Raises an important, global admin notification about one push notification setting, whose
 * property name is the only parameter. buildText puts that name into the translated template. The
 * push message reuses the text under a formatted, translated title, and the action links to the
 * push settings page with a translated label.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Notification that refers to one of the push notification settings.
 */
public class PushSettingsNotification extends Notification2 {

  public PushSettingsNotification(@NotNull Long orgId, @NotNull Long userId, @NotNull String propertyName) {
    super(orgId, userId, buildParams(propertyName), true);
  }

  private static Map<String, Object> buildParams(String propertyName) {
    Map<String, Object> params = new HashMap<>();
    params.put("PROPERTY", propertyName);
    return params;
  }

  @Override
  public boolean isAdminNotification() {
    return true;
  }

  @Override
  public boolean isImportant() {
    return true;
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

    // Every %s in the template becomes the stored property name, or is removed when the parameter
    // is missing.
    String message = orgTheme.translate("95000029", locale)
        .replaceAll("%s", this.getStringParam("PROPERTY").orElse(""));

    return new StringBuilder(message);
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // The push body is the same text buildText returns, so both channels stay in step.
    return Optional.of(new PushMessage(
        formatTitle(orgTheme.translate("95000047", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v2/PushNotificationSettings", "95000028"));
  }

}
