package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports an SMTP inbox configuration without the host of the inbox mail server.
 */
public class SmtpInboxConfigNotification implements NotificationSource {

    private final RequestContext requestContext;

    public SmtpInboxConfigNotification(RequestContext requestContext, Connection connection) {
        this.requestContext = requestContext;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.SMTP_INBOX_CONFIG);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        // The inbox service puts the stored values into the org context after each save.
        SmtpInboxTO config = requestContext.getOrgContext(orgId).getInboxConfig();
        if (config == null) {
            try {
                config = ServiceLocator.getInstance().getService(SmtpInboxConfigService.class).getInboxConfig(orgId);
            } catch (ServiceException | DaoException | RestException e) {
                throw new NotificationSourceException("Cannot read the SMTP inbox configuration of org " + orgId, e);
            }
        }
        return config.getHost() == null ? List.of(new SmtpInboxConfigNotice(userId, orgId)) : List.of();
    }
}
