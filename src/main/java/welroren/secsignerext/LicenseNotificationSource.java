/*
 * Builds expiry warnings for one user and organisation: getNotifications reads the licence from
 * the request context and adds one notification for each end date, licence or maintenance, that
 * lies before now plus the warning period, so dates already passed are reported too.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the end of the licence and of its maintenance when it lies less than 30 days ahead (or has passed).
 */
public class LicenseNotificationSource implements NotificationSource {

    static final Duration WARNING_PERIOD = Duration.ofDays(30);

    private final RequestContext requestContext;

    public LicenseNotificationSource(RequestContext requestContext, Connection connection) {
        this.requestContext = requestContext;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.LICENCE_EXPIRY, NotificationType2.MAINTENANCE_EXPIRY);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        License licence = requestContext.getLicence();
        Instant limit = Instant.now().plus(WARNING_PERIOD);
        List<Notification2> result = new ArrayList<>();
        // limit::isAfter keeps only dates strictly before the limit: with the 30-day period, a
        // date 29 days ahead is reported, one 31 days ahead is not.
        licence.getExpiryDate().filter(limit::isAfter)
                .ifPresent(date -> result.add(new LicenceExpiryNotification(userId, orgId, date)));
        licence.getMaintenanceExpiryDate().filter(limit::isAfter)
                .ifPresent(date -> result.add(new MaintenanceExpiryNotification(userId, orgId, date)));
        return result;
    }
}
