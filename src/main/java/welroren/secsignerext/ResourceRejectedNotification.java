/*
 * Tells a user that an invitee rejected a shared-resource invitation. The constructor flattens the
 * resource type, name and id plus the invitee name into parameters, and hands the access point and
 * resource key options unchanged to the superclass. buildText fills three numbered placeholders,
 * translating the type through the enum's name key. The notification is personal rather than
 * admin-only or global and carries no follow-up action.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

/**
 * Notification dispatched when a user rejects another user's invitation to access
 * a shared resource.
 * <p>
 * This notification is sent out to the inviter.
 */
public class ResourceRejectedNotification extends Notification2 {

  public ResourceRejectedNotification(@NotNull Long orgId, @NotNull Long userId,
                                      @NotNull Optional<AccessPoint> apId,
                                      @NotNull Optional<ResourceKeyFactory> kf,
                                      @NotNull SharedAccessInvitationNotification.ResourceType type,
                                      @NotNull String ressourceName, @NotNull Long ressourceId,
                                      @NotNull String inviteeName) {
    super(orgId, userId, apId, kf, buildParams(type, ressourceName, ressourceId,
        inviteeName), true);
  }

  private static Map<String, Object> buildParams(SharedAccessInvitationNotification.ResourceType type,
                                                 String ressourceName, Long ressourceId,
                                                 String inviteeName) {
    Map<String, Object> params = new HashMap<>();
    // Only the type's short name is stored; getResourceType turns it back into a constant when the
    // text is built.
    params.put("RESSOURCE_TYPE", type.getTypeName());
    params.put("RESSOURCE_NAME", ressourceName);
    params.put("RESSOURCE_ID", ressourceId);
    params.put("INVITEE_NAME", inviteeName);
    return params;
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {

    String message = orgTheme.translate("95000227", locale);

    Optional<String> inviteeName = this.getStringParam("INVITEE_NAME");
    // The type word is translated from the enum's name key in the reader's locale, not taken from
    // the stored type name.
    String ressourceType = orgTheme.translate(this.getResourceType().getNameKey(), locale);
    Optional<String> ressourceName = this.getStringParam("RESSOURCE_NAME");

    // names are inserted literally, so '$' and '\' in them are quoted
    return new StringBuilder(message
        .replaceAll("%s1", Matcher.quoteReplacement(inviteeName.orElse("")))
        .replaceAll("%s2", ressourceType)
        .replaceAll("%s3", Matcher.quoteReplacement(ressourceName.orElse(""))));
  }

  private final SharedAccessInvitationNotification.ResourceType getResourceType() {
    // Without a stored type the result is DOCUMENT; an unrecognised type name makes fromTypeName
    // throw IllegalArgumentException out of buildText.
    return this.getStringParam("RESSOURCE_TYPE")
        .map(SharedAccessInvitationNotification.ResourceType::fromTypeName)
        .orElse(SharedAccessInvitationNotification.ResourceType.DOCUMENT);
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // Unlike the admin notices, the title skips formatTitle, and the body is the same text
    // buildText returns.
    return Optional.of(new PushMessage(orgTheme.translate("95000228", locale),
        buildText(locale, orgTheme).toString()));
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings().adminOnly(false).global(false).build();
  }

  @Override
  public Optional<NotificationAction> getAction() {
    return Optional.empty();
  }

}
