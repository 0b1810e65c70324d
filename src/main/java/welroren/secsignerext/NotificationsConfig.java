/*
 * Reads and updates the current user's notification settings within their org. A read loads the
 * notification configuration lists and the user's periodic check, then combines them with
 * NotificationConfigBuilder. An update loads the same periodic check, overwrites the posted
 * settings fields and saves it on the given connection. A missing right is answered as a
 * disallowed method rather than 403, and deletes are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class NotificationsConfig
        extends RestRequest {

    @Override
    protected void handleRequest(RequestContext requestContext, Connection con) throws ServiceException, SQLException, RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.NotificationsConfig.getNotificationsConfigs")) {
            throw methodNotAllowed();
        }
        if (isJsonRequest()) {
            getOptionalParam("config").map(Object::toString);
        }

        PeriodicCheckDao periodicCheckDao = new PeriodicCheckDao(requestContext, getRequestContext());
        NotificationConfigLoader notificationConfigLoader = new NotificationConfigLoader(requestContext);
        // Both loads are keyed by the session user and org. Any failure is logged and rethrown
        // unchecked, so it does not come back as a RestException.
        try {
            Map<String, List<String>> notificationConfigs = notificationConfigLoader.load(getOrgId(), getSessionUserId(), con);
            PeriodicCheck periodicCheck = periodicCheckDao.loadCheck(getSessionUserId(), getOrgId(), con);
            result = NotificationConfigBuilder.build(notificationConfigs, periodicCheck);
        } catch (Exception e) {
            Logger.logWarning("Could not load the notification config for user " + getSessionUserId() + " and ord " + getOrgId() + ": " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection con) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.NotificationsConfig.updateNotificationsConfigs")) {
            throw methodNotAllowed();
        }
        // A non-JSON update returns without changing anything.
        if (!isJsonRequest()) {
            return;
        }
        PeriodicCheckDao periodicCheckDao = new PeriodicCheckDao(requestContext, getRequestContext());
        try {
            PeriodicCheck periodicCheck = periodicCheckDao.loadCheck(getSessionUserId(), getOrgId(), con);

            // Each optional field changes only when it is posted. An unknown enum name or
            // non-numeric number throws IllegalArgumentException (NumberFormatException is a
            // subclass), which is reported below as 500.
            Optional.ofNullable(getRequestParam("email_sent_option")).map(NotificationSettings.EmailSentOption::valueOf).ifPresent(o -> periodicCheck.getSettings().setEmailSentOption(o));
            // The custom notification list is written on every JSON update, with whatever
            // getStringList returns for the key.
            periodicCheck.getSettings().setCustomSelectedNotifications(getStringList("custom_selected_notifications"));

            periodicCheck.getSettings().setCustomSelectedNotifications(getStringList("custom_selected_notifications"));
            Optional.ofNullable(getRequestParam("email_reminder_frequency")).map(Long::valueOf).ifPresent(l -> periodicCheck.getSettings().setReminderFrequency(l));
            Optional.ofNullable(getRequestParam("email_reminder_interval_in_days")).map(Long::valueOf).ifPresent(l -> periodicCheck.getSettings().setReminderIntervalInDays(l));

            // The loaded check object is saved back, so any field that was not posted keeps its
            // loaded value.
            periodicCheckDao.save(periodicCheck, con);

        } catch (IllegalArgumentException | SQLException | DatabaseException | ServiceException e) {
            Logger.logError("Loading notification configurations failed for user " + getSessionUserId() + " and org " + getOrgId());
            throw new RestException("Error loading notification configurations for user " + getSessionUserId() + " and org " + getOrgId() + ": " + e.getLocalizedMessage(), 500, e);
        }
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection con) throws RestException {
        throw methodNotAllowed();
    }

    private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }
}
