package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * DAO for UserStatusHistory rows. Query results are handed back as UserStatus objects, not as
 * history entities.
 */
public class UserStatusHistoryMapper extends BaseDao<UserStatusHistory> {

	public UserStatusHistoryMapper(RequestContext ictx,
			DaoConfig daoConfig) {
		super(ictx, daoConfig);
	}

	@Override
	protected UserStatusHistory newEntity() {
		return new UserStatusHistory();
	}

	/**
	 * Returns the last users's active UserStatus object.
	 * If no matching entry was found null is returned.
	 *
	 * @param userIdId the userId for which to search
	 * @param conn the database connection to use
	 * @return UserStatus object or null
	 * @throws SQLException if a database access error occurs
	 * @throws NullPointerException if <code>userIdId</code> is null
	 */
	public UserStatus getLastActiveUserStatus(Connection conn, Long userIdId) throws SQLException {
		// Checked here so the message names this method rather than getLastUserStatusOfType.
		Objects.requireNonNull(userIdId, "UserID is null in getLastActiveUserStatus");
		// user status type 1: active
		return getLastUserStatusOfType(1, conn, userIdId);
	}

	/**
	 * Returns the last UserStatus object for the specified user which
	 * has the specified UserStatusType. If no matching entry was found
	 * null is returned.
	 *
	 * @param userStatusTypeId the UserStatusType to look for
	 * @param conn the database connection to use
	 * @param userIdId the userId for which to search
	 * @return UserStatus object or null
	 * @throws SQLException if a database access error occurs
	 * @throws NullPointerException if <code>userIdId</code> is null
	 */
	public UserStatus getLastUserStatusOfType(int userStatusTypeId, Connection conn, Long userIdId) throws SQLException {
		Objects.requireNonNull(userIdId, "UserID is null in getLastUserStatusOfType");

		// newest entry first, only one entry is loaded
		UserStatusHistory pattern = new UserStatusHistory();
		pattern.setUserIdId(userIdId);
		pattern.setUserStatusTypeId((long) userStatusTypeId);
		pattern.setOrderBy("statusChangeDate DESC");
		// The descending sort is what makes this single loaded row the newest one. Without the
		// limit, all entries would be loaded just to use the first.
		pattern.setMaxBoNr(1L);

		List<UserStatusHistory> allStates = findMatching(pattern, conn);
		if (allStates.isEmpty() == false) {
			UserStatus lastState = new UserStatus();
			// The history row is copied into a fresh UserStatus, so callers never receive the
			// history entity itself.
			return copyAttributes(allStates.get(0), lastState);
		}
		else {
			return null;
		}
	}

	/**
	 * Load the first UserStatus object that has the specified UserStatusType
	 * and was changed after the specified date.
	 *
	 * @param userStatusTypeId the userStatusTypeId to find
	 * @param conn the conn to use
	 * @param userIdId the userId for which to search
	 * @param date Lower limit for statusChangeDate
	 * @return The first UserStatus object with statusChangeDate > date or null if no matching entry was found
	 * @throws SQLException if a database access error occurs
	 */
	public UserStatus getFirstUserStatusOfTypeAfter(int userStatusTypeId, Date date, Connection conn, Long userIdId)
			throws SQLException, DatabaseException, ConfigParseException, ContactDirectoryEntryException {

		Objects.requireNonNull(userIdId, "UserID is null in getFirstUserStatusOfTypeAfter");

		UserStatusHistory pattern = new UserStatusHistory();
		pattern.setUserIdId(userIdId);
		pattern.setUserStatusTypeId((long) userStatusTypeId);
		// The ascending sort makes index 0 the earliest change after date. No row limit is set, so
		// every later match is loaded and only the first is used.
		pattern.setOrderBy("statusChangeDate ASC");
		// condition type 6 restricts to entries after date
		pattern.addCondition("statusChangeDate", 6, date);

		List<UserStatusHistory> allStates = findMatching(pattern, conn);

		if (allStates.isEmpty() == false) {
			UserStatusHistory userStatusHistory = allStates.get(0);
			// Fields are copied one by one rather than through copyProperties. Only these seven
			// fields are set on the result.
			UserStatus firstState = new UserStatus();
			firstState.setUserIdId(userStatusHistory.getUserIdId());
			firstState.setUserStatusTypeId(userStatusHistory.getUserStatusTypeId());
			firstState.setStatusChangeDate(userStatusHistory.getStatusChangeDate());
			firstState.setStatusDescription(userStatusHistory.getStatusDescription());
			firstState.setPinErrorCount(userStatusHistory.getPinErrorCount());
			firstState.setModifiedBy(userStatusHistory.getModifiedBy());
			firstState.setConfirmedBy(userStatusHistory.getConfirmedBy());
			return firstState;
		}
		else {
			return null;
		}
	}
}
