package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports an incomplete SMTP signature check configuration: checked mails are sent on to the
 * configured send-to relay, which needs address, port and TLS setting (the fields the mail
 * processor checks before sending).
 */
public class SmtpCheckConfigNotification implements NotificationSource {

    private final RequestContext requestContext;

    public SmtpCheckConfigNotification(RequestContext requestContext, Connection connection) {
        this.requestContext = requestContext;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.SMTP_CHECK_CONFIG);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        SmtpCheckConfigTo config = requestContext.getSmtpCheckConfig(orgId);
        if (config == null) {
            throw new NotificationSourceException("Cannot read the SMTP signature check configuration of org " + orgId, null);
        }
        boolean incomplete = StringUtil.isNullOrEmpty(config.getHost())
                || config.getPort() == null
                || config.getStartTls() == null;
        return incomplete ? List.of(new SmtpCheckConfigNotice(userId, orgId)) : List.of();
    }
}
