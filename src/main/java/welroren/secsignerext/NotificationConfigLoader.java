package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads, for one user in one org, which notification types each mail option covers: the option
 * name (NotificationSettings.EmailSentOption IMPORTANT or ALL) mapped to the type codes of the
 * user's notifications it would mail. The types come from the user's stored notifications.
 */
public class NotificationConfigLoader {

    private final RequestContext requestContext;

    public NotificationConfigLoader(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public Map<String, List<String>> load(Long orgId, Long userId, Connection con) throws SQLException {
        NotificationDao2 notificationDao = DaoFactory.getDaoWithContext(NotificationDao2.class, requestContext);
        List<String> important = new ArrayList<>();
        List<String> all = new ArrayList<>();
        for (Notification2 notification : notificationDao.findAllNotifications(userId, orgId, con)) {
            NotificationType2 type = notification.getType();
            if (type == null) {
                continue;
            }
            if (!all.contains(type.getCode())) {
                all.add(type.getCode());
            }
            if (notification.isImportant() && !important.contains(type.getCode())) {
                important.add(type.getCode());
            }
        }
        Map<String, List<String>> configs = new LinkedHashMap<>();
        configs.put(NotificationSettings.EmailSentOption.IMPORTANT.name(), important);
        configs.put(NotificationSettings.EmailSentOption.ALL.name(), all);
        return configs;
    }
}
