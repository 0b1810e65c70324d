package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The audit trail of the server's administrative events (e.g. 2640: the ACME-issued TLS
 * certificate was renewed), kept in the table auditlog.
 */
public class AuditLog {

	private static final String INSERT_SQL = "INSERT INTO \"auditlog\" (\"eventid\", \"message\", \"details\", \"refname\", \"refid\", \"created\") VALUES (?, ?, ?, ?, ?, ?)";

	/**
	 * Writes an audit trail entry within the connection's transaction.
	 *
	 * @param connection the database connection to write with.
	 * @param eventId the number of the event.
	 * @param message the text of the event.
	 * @param details further details, or null.
	 * @param refName the name of the object the event refers to, e.g. "userid", or null.
	 * @param refId the id of that object, or null.
	 * @throws ServiceException when the entry cannot be written.
	 */
	public void logEvent(Connection connection, int eventId, String message, String details, String refName, Long refId)
	throws ServiceException {
		try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, eventId);
			statement.setString(2, message);
			statement.setString(3, details);
			statement.setString(4, refName);
			if (null == refId)
				statement.setNull(5, Types.BIGINT);
			else
				statement.setLong(5, refId.longValue());
			statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new ServiceException("Cannot write the audit trail entry " + eventId + " (" + message + "): " + e.getMessage(), e);
		}
		Logger.logInfo("Audit trail " + eventId + ": " + message);
	}
}
