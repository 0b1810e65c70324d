/*
 * Combines a user's periodic-check settings and the per-mail-option lists of type codes into one
 * flat map for the NotificationsConfig resource. The map uses the parameter names its update
 * reads, and build only reads its arguments and returns a new map each call.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the notification settings of a user for the NotificationsConfig resource, under the
 * parameter names its update reads.
 */
public final class NotificationConfigBuilder {

    private NotificationConfigBuilder() {
    }

    public static Map<String, Object> build(Map<String, List<String>> notificationConfigs, PeriodicCheck periodicCheck) {
        PeriodicCheck.Settings settings = periodicCheck.getSettings();
        Map<String, Object> result = new HashMap<>();
        NotificationSettings.EmailSentOption option = settings.getEmailSentOption();
        // An unset mail option is stored as null rather than left out, so the key is always
        // present for the client.
        result.put("email_sent_option", option == null ? null : option.name());
        result.put("custom_selected_notifications", settings.getCustomSelectedNotifications());
        result.put("email_reminder_frequency", settings.getReminderFrequency());
        result.put("email_reminder_interval_in_days", settings.getReminderIntervalInDays());
        result.put("notification_types", notificationConfigs);
        return result;
    }
}
