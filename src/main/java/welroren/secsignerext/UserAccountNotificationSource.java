/*
 * Counts the org's user IDs against the licence's maximum and yields one USER_LIMIT notification
 * once the count reaches 90 percent, reading the licence from the request context and counting on
 * the given connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserId;

/**
 * Reports when the org's user IDs reach 90 percent of the number the licence permits.
 */
public class UserAccountNotificationSource implements NotificationSource {

    private final RequestContext requestContext;
    private final Connection connection;

    public UserAccountNotificationSource(RequestContext requestContext, Connection connection) {
        this.requestContext = requestContext;
        this.connection = connection;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.USER_LIMIT);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        long max = requestContext.getLicence().getMaxUserCount();
        // A maximum of zero or less yields no notification.
        if (max <= 0) {
            return List.of();
        }
        UserId filter = new UserId();
        filter.setOrgId(orgId);
        try {
            long users = DaoFactory.getDao(UserIdManager.class).countMatching(filter, connection);
            // Whole-number arithmetic avoids rounding: with a maximum of 50, 45 users give 450 >=
            // 450 and notify, while 44 give 440 < 450 and do not.
            return users * 10 >= max * 9 ? List.of(new UserLimitNotification(userId, orgId, users, max)) : List.of();
        } catch (SQLException e) {
            throw new NotificationSourceException("Cannot count the user IDs of org " + orgId, e);
        }
    }
}
