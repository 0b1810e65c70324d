/*
 * Announces a release: the constructor flattens a Release into three string parameters, and
 * buildText later reads the version and date back to fill the translated template. The date is
 * stored in ISO form and parsed again, so the stored value stays locale-neutral while the display
 * follows the reader's locale. No push message is produced, and the version and release date are
 * reported as the key parameters.
 */
package welroren.secsignerext;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

  public class ChangelogNotification extends Notification2 {
  //
  // Keys used in notification parameters
  //
  public static String releaseKey = "RELEASE";
  public static String versionKey = "VERSION";
  public static String releaseDateKey = "RELEASE_DATE";
  public static String changelogUrl = "/rest/v1/Notifications?open=changelog";

  public ChangelogNotification(@NotNull Long orgId, @NotNull Long userId,
                               @NotNull Release currentRelease) {
    super(orgId, userId, buildParams(currentRelease), false);
  }

  private static Map<String, Object> buildParams(Release release) {
    Map<String, Object> params = new HashMap<>();
    params.put(releaseKey, release.name());
    params.put(versionKey, release.getVersion());
    // ISO_LOCAL_DATE writes year-month-day with hyphens, the form that LocalDate.parse in
    // getReleaseDate accepts, so the date survives the round trip through the string map.
    params.put(releaseDateKey,
        DateTimeFormatter.ISO_LOCAL_DATE.format(release.getReleaseDate()));
    return params;
  }

  private final Optional<LocalDate> getReleaseDate() {
    // Empty when the parameter is absent; a stored string not in ISO form makes LocalDate.parse
    // throw DateTimeParseException.
    return this.getStringParam(releaseDateKey).map(LocalDate::parse);
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
    String message = orgTheme.translate("95000077", locale)
        .replaceAll("%version", formatVersion(locale));

    return new StringBuilder(message);
  }

  private final String formatVersion(Locale locale) {
    DateTimeFormatter dateFormat = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.SHORT).withLocale(locale);
    // With a date the result is the version, a space and the SHORT-style date in parentheses.
    // Without a date only the version remains, and with neither parameter the placeholder is
    // replaced by the empty string.
    String date = this.getReleaseDate().map(d -> " (" + d.format(dateFormat) + ")")
        .orElse("");
    String version = this.getStringParam(versionKey).orElse("");
    return version + date;
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    return Optional.empty();
  }

  @Override
  public List<String> getKeyParams() {
    return Arrays.asList(versionKey, releaseDateKey);
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings()
        .adminOnly(false)
        .global(true)
        .permissions(Permission.GET_ADMIN_NOTIFICATIONS).build();
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction(changelogUrl, "95000078"));
  }
}
