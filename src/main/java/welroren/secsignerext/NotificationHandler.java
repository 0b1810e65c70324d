/*
 * Implements OrgDataStore by handing notification work to helper objects built on the injected
 * request context and database connection. storeForOrg runs a manual check for one org with a
 * one-element source list. store dispatches a single notification. removeByIds does not delete
 * anything: it loads the matching notifications through the injected DAO, marks each as read and
 * saves it.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class NotificationHandler implements OrgDataStore {

  @Injected
  private NotificationDao notificationRepository;

  @Injected
  private RequestContext notificationTemplateSource;

  @Injected
  private Connection connection;

  @Override
  public void storeForOrg(@NotNull Long orgId, NotificationSource source)  {
     new PeriodicNotificationJob(notificationTemplateSource)
        .runManualCheck(orgId, Collections.singletonList(source), connection);
  }

  @Override
  public void store(@NotNull Notification2 notification) {
    try {
      new NotificationDispatcher(notificationTemplateSource).dispatch(notification, connection);
    } catch (NotificationException e) {
      // A dispatch failure is only logged, so callers of store never see a NotificationException.
      Logger.logStackTraceWithMessage(e, "Notification not stored");
    }
  }

  @Override
  public void removeByIds(@NotNull NotificationType2 type, @NotNull Long userId, @NotNull Long orgId)
      throws ServiceException {
    // The log line runs before the null checks, so a null type or user id is logged as "null" and
    // then fails with NullPointerException.
    Logger.logInfo("Marking Notifications as read with type " + type + " and user id " + userId);
    Objects.requireNonNull(type, "Type is required and cannot be null.");
    Objects.requireNonNull(userId, "User id is required and cannot be null.");
    Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");

    try {
      // Each notification is marked and updated one at a time. If a DAO or IO failure happens
      // partway, this method does not undo the updates that already ran.
      for (Notification2 n : notificationRepository.findNotifications(type, userId, orgId)) {
        n.markAsRead();
        notificationRepository.updateNotification(n);
      }
    } catch (DaoException | IOException e) {
      throw new ServiceException("Error occured during marking notifications as read", e);
    }

  }
}
