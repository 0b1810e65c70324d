/*
 * Invites a user to a shared folder or document and tracks the answer. The constructors store the
 * resource, inviter and shared-access id as parameters with STATUS set to open, and key the
 * notification by a shared-access resource key. STATUS drives both the text key and getAction. An
 * open invitation offers accept and deny choices whose handlers set the status, save the
 * notification through the DAO and dispatch an accepted or rejected notification. An accepted one
 * links to the resource, and a rejected one has no action. The two nested enums translate between
 * stored string keys and constants.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

public class SharedAccessInvitationNotification extends Notification2 implements HasAccessPoint {

  /**
   * Takes an organisation id and an optional access point; the resource key is built from
   * sharedAccessId, not from the resource id.
   */
  public SharedAccessInvitationNotification(@NotNull Long orgId, @NotNull Long userId,
                                            @NotNull Optional<AccessPoint> apiId,
                                            @NotNull ResourceType type,
                                            @NotNull String ressourceName,
                                            @NotNull Long ressourceId,
                                            @NotNull String inviterName,
                                            @NotNull Long inviterId,
                                            @NotNull Long sharedAccessId) {
    super(orgId, userId, apiId,
        Optional.of(ResourceKeyFactory.create(ResourceKind.SHARED_ACCESS_RESSOURCE, sharedAccessId)),
        buildParams(type, ressourceName, ressourceId, inviterName, inviterId,
            sharedAccessId), true);
  }

  /**
   * Used when an access point is at hand: it is passed to the superclass in place of the
   * organisation id and optional access point, and the key and parameters are built the same way.
   */
  public SharedAccessInvitationNotification(@NotNull AccessPoint apId,
                                            @NotNull Long userId,
                                            @NotNull ResourceType type,
                                            @NotNull String ressourceName,
                                            @NotNull Long ressourceId,
                                            @NotNull String inviterName,
                                            @NotNull Long inviterId,
                                            @NotNull Long sharedAccessId) {
    super(apId, userId,
        Optional.of(ResourceKeyFactory.create(ResourceKind.SHARED_ACCESS_RESSOURCE, sharedAccessId)),
        buildParams(type, ressourceName, ressourceId, inviterName, inviterId,
            sharedAccessId), true);
  }

  @NotNull
  private static Map<String, Object> buildParams(ResourceType type, String ressourceName,
                                                 Long ressourceId, String inviterName,
                                                 Long inviterId, Long sharedAccessId) {
    Map<String, Object> params = new HashMap<>();
    params.put("RESSOURCE_TYPE", type.getTypeName());
    params.put("RESSOURCE_NAME", ressourceName);
    params.put("RESSOURCE_ID", ressourceId);
    params.put("INVITER_NAME", inviterName);
    params.put("INVITER_ID", inviterId);
    params.put("SHARED_ACCESS_ID", sharedAccessId);
    // Every new invitation starts as open; markAccepted and markRejected later overwrite only this
    // parameter.
    params.put("STATUS", InvitationStatus.OPEN.getStatusKey());
    return params;
  }

  @Override
  public NotificationRestrictions getRestrictions() {
    return new NotificationSettings().adminOnly(false).global(false).build();
  }

  @Override
  public StringBuilder buildText(Locale locale, OrgTheme orgTheme) {

    // The template key follows the current status, so the same notification shows different text
    // once it has been accepted or rejected.
    String message = orgTheme.translate(this.getStatus().messageKey, locale);

    Optional<String> inviterName = this.getStringParam("INVITER_NAME");
    String ressourceType = orgTheme.translate(this.getResourceType().getNameKey(), locale);
    Optional<String> ressourceName = this.getStringParam("RESSOURCE_NAME");

    // names are inserted literally, so '$' and '\' in them are quoted
    return new StringBuilder(message
        .replaceAll("%s1", Matcher.quoteReplacement(inviterName.orElse("")))
        .replaceAll("%s2", ressourceType)
        .replaceAll("%s3", Matcher.quoteReplacement(ressourceName.orElse(""))));
  }

  @Override
  public Optional<PushMessage> buildPushMessage(Locale locale, OrgTheme orgTheme) {
    // The title comes from buildMessage, a separate template passed through formatTitle, while the
    // body repeats buildText.
    return Optional.of(new PushMessage(
        formatTitle(this.buildMessage(locale, orgTheme)),
        buildText(locale, orgTheme).toString()));
  }

  private final String buildMessage(Locale locale, OrgTheme orgTheme) {
    String message = orgTheme.translate("95000236", locale);
    String ressourceType = orgTheme.translate(this.getResourceType().getNameKey(), locale);
    Optional<String> ressourceName = this.getStringParam("RESSOURCE_NAME");

    // Fills the two named placeholders with the translated type word and the stored resource name;
    // a missing name simply removes its placeholder.
    return message
        .replaceAll("%resourceType", ressourceType)
        .replaceAll("%ressourcName", Matcher.quoteReplacement(ressourceName.orElse("")));
  }

  private final InvitationStatus getStatus() {
    // A missing status counts as OPEN. A stored key that matches no constant makes fromStatusKey
    // throw IllegalArgumentException, which then escapes from buildText and getAction.
    return this.getStringParam("STATUS")
        .map(InvitationStatus::fromStatusKey)
        .orElse(InvitationStatus.OPEN);
  }

  private final ResourceType getResourceType() {
    return this.getStringParam("RESSOURCE_TYPE")
        .map(ResourceType::fromTypeName)
        .orElse(ResourceType.DOCUMENT);
  }

  private final String getSharedAccessUrl() {
    // The %id% token is replaced literally, so shared access id 42 gives a path ending in 42.
    // Without the id this throws IllegalStateException rather than returning a partial path.
    return this.getLongParam("SHARED_ACCESS_ID")
        .map(id -> "/rest/portal/v1/SharedAccess/%id%".replace("%id%", id.toString()))
        .orElseThrow(() -> new IllegalStateException("Shared access ID is missing"));
  }

  private final String getAcceptedUrl() {
    // Same id handling as getSharedAccessUrl but for the accepted page; a missing id throws
    // IllegalStateException.
    return this.getLongParam("SHARED_ACCESS_ID")
        .map(id -> "/rest/portal/v1/ui/Portal/Accepted/%id%"
            .replace("%id%", id.toString()))
        .orElseThrow(() -> new IllegalStateException("Shared access ID is missing"));
  }

  @Override
  public Optional<NotificationAction> getAction() {
    // OPEN yields a two-way choice and ACCEPTED yields a link, while REJECTED reaches the default
    // branch and yields no action.
    switch (this.getStatus()) {
      case OPEN:
        // Both choices target the same shared-access path and differ only in the body flag, the
        // translated label and the handler that runs.
        return Optional.of(new ChoiceAction(getSharedAccessUrl(), "{accept : true}",
                    "95000232", this.acceptAction(),
                    getSharedAccessUrl(), "{deny : true}", "95000233",
                    this.rejectAction()));

      case ACCEPTED:
        // The link label is the resource type's description key, so folders and documents get
        // different wording.
        return Optional.of(new LinkAction(this.getAcceptedUrl(), getResourceType().descriptionKey));

      default:
        return Optional.empty();
    }
  }

  /**
   * Only changes the in-memory parameter; the action handlers persist the change through the DAO
   * afterwards.
   */
  public void markAccepted() {
    this.setParam("STATUS", InvitationStatus.ACCEPTED.getStatusKey());
  }

  public void markRejected() {
    this.setParam("STATUS", InvitationStatus.REJECTED.getStatusKey());
  }

  private final ActionHandler acceptAction() {
    // The status is changed on the notification taken from the context, while the values for the
    // dispatched notification are read from this instance.
    return context -> {

      NotificationDao2 dao = DaoFactory.getDao(NotificationDao2.class);
      SharedAccessInvitationNotification notification =
          (SharedAccessInvitationNotification) context.getNotification();
      // Setting the status before the update makes the saved copy carry accepted, so later reads
      // show the accepted text and link.
      notification.markAccepted();

      try {
        dao.update(notification, context.acquireConnection());
      } catch (Exception e) {
        Logger.logStackTraceWithMessage(e,
            "Mark PortalSharedAccessInvitation as Accepted failed. " + notification.getId());
      }

      NotificationDispatcher notifications = new NotificationDispatcher(context.getRequestContext());

      // A missing inviter id, resource name or resource id throws IllegalArgumentException here,
      // after the status has already been saved. The display name comes from lookupInviterName for
      // this notification's user and falls back to empty.
      notifications.dispatch(new ResourceAcceptedNotification(this.getLongParam("INVITER_ID")
          .orElseThrow(() -> new IllegalArgumentException("Inviter Id not found.")),
          this.getOrgId(), this.findAccessPoint(),
          this.findResourceKey(), this.getResourceType(),
          this.getStringParam("RESSOURCE_NAME")
              .orElseThrow(() -> new IllegalArgumentException("Ressource name not found.")),
          this.getLongParam("RESSOURCE_ID").orElseThrow(()
              -> new IllegalArgumentException("Ressource Id not found.")),
          lookupInviterName(this.getUserId(), context.getRequestContext()).orElse("")),
          context.acquireConnection());


      Logger.logInfo("Successfully executed accept resource for notification "
          + notification.getId());
    };
  }

  private final Optional<String> lookupInviterName(Long userId, RequestContext context) {
    try {
      // Any of the three caught exception types is logged with the user id and turned into an
      // empty result, which both handlers replace with an empty name.
      return Optional.of(ServiceLocator.getInstance().getService(UserIdService.class).describeUserId(userId));
    } catch (SQLException | ServiceException | RestException e) {
      Logger.logStackTraceWithMessage(e, "Fullname not found for user id '"
          + userId + "'.");
      return Optional.empty();
    }
  }

  private final ActionHandler rejectAction() {
    return context -> {

      NotificationDao2 dao = DaoFactory.getDao(NotificationDao2.class);
      SharedAccessInvitationNotification notification =
          (SharedAccessInvitationNotification) context.getNotification();
      // Marked before saving so the stored notification shows the rejected text and, through
      // getAction, no further action.
      notification.markRejected();

      try {
        dao.update(notification, context.acquireConnection());
      } catch (Exception e) {
        Logger.logStackTraceWithMessage(e,
            "Mark PortalSharedAccessInvitation as Rejected failed. " + notification.getId());
        // A failed update ends the handler here, so no rejection notice is dispatched for a status
        // that was not stored.
        return;
      }

      NotificationDispatcher notifications = new NotificationDispatcher(context.getRequestContext());

      notifications.dispatch(new ResourceRejectedNotification(this.getLongParam("INVITER_ID")
              .orElseThrow(() -> new IllegalArgumentException("Inviter Id not found.")),
          this.getOrgId(), this.findAccessPoint(), this.findResourceKey(), this.getResourceType(),
          this.getStringParam("RESSOURCE_NAME")
              .orElseThrow(() -> new IllegalArgumentException("Ressource name not found.")),
          this.getLongParam("RESSOURCE_ID").orElseThrow(()
              -> new IllegalArgumentException("Ressource Id not found.")),
          lookupInviterName(this.getUserId(), context.getRequestContext()).orElse("")),
          context.acquireConnection());

      Logger.logInfo("Successfully executed reject resource for notification "
          + notification.getId());
    };
  }

  @Override
  public AccessPoint getAccessPoint() {
    // Throws NoSuchElementException when the notification was built without an access point.
    return this.findAccessPoint().get();
  }

  @Override
  public Notification2 copyForUser(Long otherUser) {

    // Rebuilds the invitation through the first constructor from stored parameters, so STATUS
    // starts over as open and the resource key is recreated from the shared-access id. Any missing
    // parameter throws IllegalArgumentException.
    return new SharedAccessInvitationNotification(otherUser, this.getOrgId(), this.findAccessPoint(),
        this.getResourceType(),
        this.getStringParam("RESSOURCE_NAME")
            .orElseThrow(() -> new IllegalArgumentException("Ressource name not found.")),
        this.getLongParam("RESSOURCE_ID").orElseThrow(()
            -> new IllegalArgumentException("Ressource Id not found.")),
        this.getStringParam("INVITER_NAME")
            .orElseThrow(() -> new IllegalArgumentException("Inviter name not found.")),
        this.getLongParam("INVITER_ID").orElseThrow(()
            -> new IllegalArgumentException("Inviter id not found.")),
        this.getLongParam("SHARED_ACCESS_ID")
            .orElseThrow(() -> new IllegalArgumentException("Shared access id not found.")));
  }

  /**
   * Maps the short type name stored in parameters to its translation keys: nameKey for the type
   * word and descriptionKey for the label of the accepted link.
   */
  public enum ResourceType {
    FOLDER("folder", "95000235", "95000238"),
    DOCUMENT("document", "95000234", "95000237");

    private final String nameKey;
    private final String typeName;
    private final String descriptionKey;

    ResourceType(String typeName, String nameKey, String descriptionKey) {
      this.nameKey = nameKey;
      this.typeName = typeName;
      this.descriptionKey = descriptionKey;
    }

    public String getNameKey() {
      return nameKey;
    }

    public String getTypeName() {
      return typeName;
    }

    public static ResourceType fromTypeName(String typeName) {
      // A linear search over the constants; an unknown or null name matches none and throws
      // IllegalArgumentException.
      for (ResourceType resourceType : values())
        if (resourceType.typeName.equals(typeName))
          return resourceType;
      throw new IllegalArgumentException("Unknown key: " + typeName);
    }
  }

  /**
   * Pairs each stored status string with the text key that buildText selects for that status.
   */
  public enum InvitationStatus {
    OPEN("open", "95000229"),
    ACCEPTED("accpeted", "95000230"),
    REJECTED("rejected", "95000231");

    private final String messageKey;
    private final String statusKey;

    InvitationStatus(String statusKey, String messageKey) {
      this.messageKey = messageKey;
      this.statusKey = statusKey;
    }

    public String getStatusKey() {
      return statusKey;
    }

    public static InvitationStatus fromStatusKey(String statusKey) {
      // An unknown or null key throws IllegalArgumentException, which reaches callers through
      // getStatus.
      for (InvitationStatus st : values())
        if (st.statusKey.equals(statusKey))
          return st;
      throw new IllegalArgumentException("Unknown key: " + statusKey);
    }
  }
}
