/*
 * Tells a user that one certificate ends soon. The constructor stores the certificate name and the
 * end instant, as ISO-8601 UTC text, under NAME and END_DATE. The text, the push message (that
 * text under a translated title) and the key params all read those two entries back. Any user may
 * get the notification, not only admins, and its action links to the soft key page.
 */
package welroren.secsignerext;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A certificate of the user ends soon (NAME, the certificate name, ends on END_DATE).
 */
public class CertificateExpiryNotification extends Notification2 {

  public CertificateExpiryNotification(Long userId, Long orgId, String certName, Instant endDate) {
    super(userId, orgId, buildParams(certName, endDate), true);
  }

  private static Map<String, Object> buildParams(String certName, Instant endDate) {
    Map<String, Object> params = new HashMap<>();
    params.put("NAME", certName);
    params.put("END_DATE", DateTimeFormatter.ISO_INSTANT.format(endDate));
    return params;
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings()
        .adminOnly(false)
        .build();
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
    // ISO_INSTANT text starts with the UTC date, so the first ten characters are that date; a
    // missing entry becomes an empty string.
    return new StringBuilder(orgTheme.translate("95000300", locale).replace("%s1", getStringParam("NAME").orElse("")).replace("%s2", getStringParam("END_DATE").map(d -> d.substring(0, 10)).orElse("")));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000301", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public List<String> getKeyParams() {
    return List.of("NAME", "END_DATE");
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v1/SoftKeys", "95000302"));
  }
}
