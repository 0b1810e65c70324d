package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands a notification to its reader: it is stored in the notification table, where the reader's
 * notification list picks it up.
 */
public class NotificationDispatcher {

	private final RequestContext requestContext;

	public NotificationDispatcher(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public void dispatch(Notification2 notification, Connection connection) throws NotificationException {
		try {
			NotificationDao2 dao = new NotificationDao2(requestContext, DaoConfig.getInstance());
			if (notification.getUserId() == null && notification instanceof HasAccessPoint) {
				// Each user of the access point gets an own copy.
				for (Long userId : ((HasAccessPoint) notification).getAccessPoint().getUserIds()) {
					dao.save(((HasAccessPoint) notification).copyForUser(userId), connection);
				}
			} else {
				dao.save(notification, connection);
			}
		} catch (ServiceException | SQLException | DatabaseException e) {
			throw new NotificationException("Notification " + notification.getName() + " could not be stored: "
					+ e.getMessage(), e);
		}
		Logger.logInfo("Dispatched notification " + notification.getName() + " to "
				+ (notification.getUserId() != null ? "user " + notification.getUserId()
						: "access point " + notification.findAccessPoint().orElse(null)));
	}
}
