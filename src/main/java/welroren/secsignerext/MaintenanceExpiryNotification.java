/*
 * Tells administrators when maintenance expires. The constructor stores the expiry instant as an
 * ISO-8601 string under EXPIRY_DATE, and buildText parses it back and renders it in the server's
 * default zone and the reader's locale. The push message reuses that text under a formatted,
 * translated title, and the action uses the same link and label as the licence expiry notice.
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

public class MaintenanceExpiryNotification extends Notification2 {

  public MaintenanceExpiryNotification(Long orgId, Long userId, Instant expiryDate) {
    super(orgId, userId, buildExpiryParams(expiryDate), true);
  }

  private static Map<String, Object> buildExpiryParams(Instant expiryDate) {
    Map<String, Object> params = new HashMap<>();
    // ISO_INSTANT writes the instant in UTC with a trailing Z, the exact form Instant.parse in
    // getExpiryDate expects.
    params.put("EXPIRY_DATE", DateTimeFormatter.ISO_INSTANT.format(expiryDate));
    return params;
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
  public boolean isAdminNotification() {
    return true;
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {

    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", locale);
    String message = orgTheme.translate("95000115", locale);

    // Every %s1 becomes a leading space plus the long date. With no stored date the placeholder is
    // dropped entirely, so no stray space is left in the sentence.
    return new StringBuilder(message.replaceAll("%s1", this.getExpiryDate()
        .map(d -> d.atZone(ZoneId.systemDefault()))
        .map(dateFormat::format).map(d -> " " + d).orElse("")));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000116", locale)),
        buildText(locale, orgTheme).toString()));
  }

  private final Optional<Instant> getExpiryDate() {
    // Empty when EXPIRY_DATE is absent; a malformed string makes Instant.parse throw
    // DateTimeParseException.
    return this.getStringParam("EXPIRY_DATE").map(Instant::parse);
  }

  @Override
  public List<String> getKeyParams() {
    return Collections.singletonList("EXPIRY_DATE");
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v1/ServerConfiguration?licence", "95000058"));
  }
}
