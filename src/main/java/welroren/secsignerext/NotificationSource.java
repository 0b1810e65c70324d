package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A check that reports the notifications a user should have now (certificates about to expire,
 * licence, configuration ...). The periodic job stores new ones and deletes those no longer
 * reported, but only of the types the source names.
 */
public interface NotificationSource {

	/** The types this source reports. */
	List<NotificationType2> getNotificationTypes();

	/** The notifications for this user of this org as of now. */
	List<Notification2> getNotifications(@NotNull Long orgId, @NotNull Long userId);
}
