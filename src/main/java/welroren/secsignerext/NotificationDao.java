/*
 * Adds notification-specific helpers to EntityDao, built on its matching methods. Stored
 * Notification entities go through NotificationMapper to and from Notification2: reads map each
 * entity to Notification2, and updates map Notification2 back to an entity of new values.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.notifications.bo.Notification;

public interface NotificationDao extends EntityDao<Notification> {
    default List<Notification2> findNotifications(@NotNull NotificationType2 type, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        Notification notification = new Notification();
        notification.setUserIdId(userIdId);
        notification.setOrgId(orgId);
        notification.setNotificationType(type.getCode());

        // fromEntity yields an Optional, so entities it cannot convert are dropped. The list can
        // therefore be shorter than the number of matching rows.
        return findMatching(notification).stream()
                .map(NotificationMapper::fromEntity)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    default void updateNotification(Notification2 notification) throws DaoException, IOException {
        Objects.requireNonNull(notification.getId(),"Id is required and cannot be null.");
        Objects.requireNonNull(notification.getOrgId(),"OrgId is required and cannot be null.");
        // The filter is keyed on both id and orgId, so a notification whose id exists under
        // another org updates nothing.
        Notification filter = new Notification();
        filter.setId(notification.getId());
        filter.setOrgId(notification.getOrgId());

        updateMatching(filter, NotificationMapper.toEntity(notification));
        Logger.logInfo("Successfully updated notification "+notification.getName());
    }
}
