package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports an incomplete SMTP sign configuration: signed mails are forwarded to the configured
 * send-to relay, which needs address, port and TLS setting (the fields the mail processor checks
 * before forwarding).
 */
public class SmtpSignConfigNotification implements NotificationSource {

    private final RequestContext requestContext;

    public SmtpSignConfigNotification(RequestContext requestContext, Connection connection) {
        this.requestContext = requestContext;
    }

    @Override
    public List<NotificationType2> getNotificationTypes() {
        return List.of(NotificationType2.SMTP_SIGN_CONFIG);
    }

    @Override
    public List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId) {
        SmtpSignConfigTo config = requestContext.getSmtpSignConfig(orgId);
        if (config == null) {
            throw new NotificationSourceException("Cannot read the SMTP sign configuration of org " + orgId, null);
        }
        boolean incomplete = StringUtil.isNullOrEmpty(config.getKeyAlias())
                || config.getPort() == null
                || config.getSignAttachments() == null;
        return incomplete ? List.of(new SmtpSignConfigNotice(userId, orgId)) : List.of();
    }
}
