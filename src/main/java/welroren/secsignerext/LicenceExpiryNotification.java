/*
 * Warns administrators that the server licence expires. The expiry instant is stored as an
 * ISO-8601 UTC string, parsed back when the text is built, and formatted in the server's default
 * time zone using the reader's locale. Marked important and admin-only, it also yields a push
 * message whose body equals its text, and it links to the licence settings with a translated
 * label.
 */
package welroren.secsignerext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Notification about the expiry of the server licence.
 */
public class LicenceExpiryNotification extends Notification2 {

  public LicenceExpiryNotification(Long orgId, Long userId, Instant expiryDate) {
    super(orgId, userId, buildExpiryParams(expiryDate), true);
  }

  private static Map<String, Object> buildExpiryParams(Instant expiryDate) {
    Map<String, Object> params = new HashMap<>();
    // ISO_INSTANT always writes UTC with a trailing Z, which Instant.parse in getExpiryDate reads
    // back unchanged.
    params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiryDate));
    return params;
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
        .permissions(Permission.GET_ADMIN_NOTIFICATIONS, Permission.LICENSE_DETAILS)
        .build();
  }

  @Override
  public boolean isImportant() {
    return true;
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {

    // The pattern spells out the full weekday, day number, full month name and four-digit year in
    // the language of the given locale.
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
    String message = orgTheme.translate("95000113", locale);

    // Each %s1 becomes a space plus the long date, or is removed when no date is stored.
    // Converting through ZoneId.systemDefault means the shown day can differ from the UTC day of
    // the stored instant near midnight.
    return new StringBuilder(message.replaceAll("%s1", this.getExpiryDate()
        .map(d -> d.atZone(ZoneId.systemDefault()))
        .map(dateFormat::format).map(d -> " " + d).orElse("")));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    return Optional.of(new PushMessage(
        formatTitle(orgTheme.translate("95000114", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public List<String> getKeyParams() {
    return Collections.singletonList("EXPIRY_DATE");
  }

  private final Optional<Instant> getExpiryDate() {
    return this.getStringParam("EXPIRY_DATE").map(Instant::parse);
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v1/ServerConfiguration?licence", "95000058"));
  }
}
