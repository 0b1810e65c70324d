/*
 * Turns the user's soft sign units into expiry notifications. getNotifications filters by org,
 * user and active flag, then adds a range on validNotAfter from now up to DateUtils.addDays of the
 * warning days. It makes one CertificateExpiryNotification per matching unit. The constructor only
 * stores the connection, so the connection must stay open while the source is used. Database
 * failures come out as NotificationSourceException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Reports the user's active soft key certificates that end within the warning days.
 */
public class CertificateNotificationSource implements NotificationSource {

    private final RequestContext requestContext;
    private final Connection connection;
    private final CertificateCheckSettings settings;

    public CertificateNotificationSource(RequestContext requestContext, Connection connection) {
        // Without settings the window is the 30-day CertificateCheckSettings default.
        this(requestContext, connection, new CertificateCheckSettings());
    }

    public CertificateNotificationSource(RequestContext requestContext, Connection connection, CertificateCheckSettings settings) {
        this.requestContext = requestContext;
        this.connection = connection;
        this.settings = settings;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.CERTIFICATE_EXPIRY);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        SoftSignUnit filter = new SoftSignUnit();
        filter.setOrgId(orgId);
        filter.setUserIdId(userId);
        filter.setActive(Boolean.TRUE);
        List<Notification2> result = new ArrayList<>();
        try {
            filter.addBetweenCondition("validNotAfter", 10, new Date(), DateUtils.addDays(settings.getWarningDays()));
            // With 30 warning days, a unit ending 12 days ahead is reported, while one 40 days
            // ahead is not.
            for (SoftSignUnit softkey : new SoftSignUnitDao(requestContext, null).findMatching(filter, connection)) {
                result.add(new CertificateExpiryNotification(userId, orgId, softkey.getCertName(), softkey.getValidNotAfter().toInstant()));
            }
        } catch (SQLException | DatabaseException e) {
            throw new NotificationSourceException("Cannot read the certificates of user " + userId, e);
        }
        return result;
    }
}
