package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work done on the server when the reader of a notification picks an answer.
 */
@FunctionalInterface
public interface ActionHandler {

	void handle(Context context) throws Exception;

	/**
	 * The notification the answer belongs to and the request it arrived in.
	 */
	final class Context {
		private final Notification2 notification;
		private final RequestContext requestContext;
		private Connection connection;

		public Context(Notification2 notification, RequestContext requestContext, Connection connection) {
			this.notification = notification;
			this.requestContext = requestContext;
			this.connection = connection;
		}

		public Notification2 getNotification() {
			return notification;
		}

		public RequestContext getRequestContext() {
			return requestContext;
		}

		/**
		 * The request's connection; one is taken from the pool when the request has none.
		 */
		public Connection acquireConnection() throws SQLException {
			if (connection == null) {
				connection = requestContext.acquireConnection();
			}
			return connection;
		}
	}
}
