/*
 * Builds a notification for one user and org carrying a count as its COUNT parameter; the count is
 * put into translated text, which is reused as the push message body under a translated title, and
 * the action links to the signature portal workflow path.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Portfolios wait for the user's signature (COUNT of them).
 */
public class OpenSignaturesNotification extends Notification2 {

  public OpenSignaturesNotification(Long userId, Long orgId, long count) {
    super(userId, orgId, buildParams(count), true);
  }

  private static Map<String, Object> buildParams(long count) {
    Map<String, Object> params = new HashMap<>();
    params.put("COUNT", count);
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
    // Each occurrence of %s1 becomes the count; the pattern has no regex metacharacters, so it
    // matches literally, and a missing COUNT leaves an empty string.
    return new StringBuilder(orgTheme.translate("95000307", locale).replaceAll("%s1", getLongParam("COUNT").map(String::valueOf).orElse("")));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000308", locale)),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public List<String> getKeyParams() {
    return Collections.emptyList();
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/signatureportal/v1/SPWorkflow", "95000309"));
  }
}
