/*
 * Builds the notification shown when a contact request arrives: a translated text, a push message
 * with a translated title and the same text as body, and a link action that opens the pending
 * contact requests.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Tells a user that another user sent a contact request; it leads to the pending requests.
 */
public class ContactRequestNotification extends Notification2 {

  public ContactRequestNotification(@NotNull Long userId, @NotNull Long orgId) {
    super(userId, orgId, new HashMap<>(), false);
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    // Not limited to admins and not global.
    return new NotificationSettings().adminOnly(false).global(false).build();
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {
    return new StringBuilder(orgTheme.translate("95000312", locale));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // The push body reuses buildText, so the in-app text and the push text cannot drift apart.
    return Optional.of(new PushMessage(formatTitle(orgTheme.translate("95000313", locale)), buildText(locale, orgTheme).toString()));
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.of(new LinkAction("/rest/v1/ContactRequest?filter=pending", "95000314"));
  }
}
