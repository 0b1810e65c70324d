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

	public void dispatch(Notification2 notification, Connection connection) throws ServiceException, SQLException {
		new NotificationDao2(requestContext, DaoConfig.getInstance()).save(notification, connection);
		Logger.logInfo("Dispatched notification " + notification.getName() + " to user " + notification.getUserId());
	}
}
