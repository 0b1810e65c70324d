/*
 * Produces the admin configuration notification for the given org and user when the mail relay
 * configuration from the request context is missing, and no notification otherwise. ADMIN_CONFIG
 * is the only type it declares, and a failed read surfaces as NotificationSourceException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports a missing mail relay configuration: without it the server sends no mail.
 */
public class ConfigurationNotificationSource implements NotificationSource {

    private final RequestContext requestContext;

    public ConfigurationNotificationSource(RequestContext requestContext, Connection connection) {
        this.requestContext = requestContext;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.ADMIN_CONFIG);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        try {
            SmtpConfigTO config = requestContext.getSmtpConfigProvider().getSmtpConfig();
            // A configuration whose host and port is null counts as missing, the same as no
            // configuration at all.
            return config == null || config.getSmtpHostPort() == null ? List.of(new AdminConfigNotification(userId, orgId)) : List.of();
        } catch (ServiceException | SQLException e) {
            throw new NotificationSourceException("Cannot read the mail relay configuration", e);
        }
    }
}
