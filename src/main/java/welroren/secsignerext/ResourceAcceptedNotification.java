/*
 * Tells a user that an invitee accepted a shared-resource invitation. The constructor stores the
 * resource type name, resource name, resource id and invitee name as parameters, and passes the
 * access point and resource key options straight to the superclass. buildText fills three numbered
 * placeholders from those parameters and translates the resource type through its enum's name key.
 * The notification is neither admin-only nor global and offers no action.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

/**
 * Notification dispatched when a user accepts another user's invitation to access
 * a shared resource.
 * <p>
 * This notification is sent out to the inviter.
 */
public class ResourceAcceptedNotification extends Notification2 {

  public ResourceAcceptedNotification(@NotNull Long orgId, @NotNull Long userId,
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
    // The type is stored by its short type name, which getResourceType later maps back to the enum
    // constant with fromTypeName.
    params.put("RESSOURCE_TYPE", type.getTypeName());
    params.put("RESSOURCE_NAME", ressourceName);
    params.put("RESSOURCE_ID", ressourceId);
    params.put("INVITEE_NAME", inviteeName);
    return params;
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {

    String message = orgTheme.translate("95000224", locale);

    Optional<String> inviteeName = this.getStringParam("INVITEE_NAME");
    // The stored type name is turned back into the enum and its name key is translated, so the
    // type word follows the reader's locale rather than showing the stored name.
    String ressourceType = orgTheme.translate(this.getResourceType().getNameKey(), locale);
    Optional<String> ressourceName = this.getStringParam("RESSOURCE_NAME");

    // names are inserted literally, so '$' and '\' in them are quoted
    return new StringBuilder(message
        .replaceAll("%s1", Matcher.quoteReplacement(inviteeName.orElse("")))
        .replaceAll("%s2", ressourceType)
        .replaceAll("%s3", Matcher.quoteReplacement(ressourceName.orElse(""))));
  }

  private final SharedAccessInvitationNotification.ResourceType getResourceType() {
    // A missing type falls back to DOCUMENT. A stored name that matches no constant makes
    // fromTypeName throw IllegalArgumentException, which then escapes from buildText.
    return this.getStringParam("RESSOURCE_TYPE")
        .map(SharedAccessInvitationNotification.ResourceType::fromTypeName)
        .orElse(SharedAccessInvitationNotification.ResourceType.DOCUMENT);
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // The push title is used as translated, without passing through formatTitle, and the body
    // repeats buildText.
    return Optional.of(new PushMessage(orgTheme.translate("95000225", locale),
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
