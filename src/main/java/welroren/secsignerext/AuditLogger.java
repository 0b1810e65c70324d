package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ProfileChange;

/**
 * Writes, reads and deletes the profile history of users (table ProfileChange).
 */
public class AuditLogger extends BaseDao<ProfileChange> {

	public AuditLogger(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected ProfileChange newEntity() {
		return new ProfileChange();
	}

	/**
	 * Records a change of the profile of a user.
	 *
	 * @param userIdId the user whose profile changed
	 * @param changeTypeId the kind of change
	 * @param oldValue the value before the change, or null
	 * @param newValue the value after the change, or null
	 * @param changedBy the user who made the change
	 * @param details further text about the change, or null
	 */
	public void log(Long userIdId, Long changeTypeId, String oldValue, String newValue, Long changedBy, String details,
			Connection connection) throws ServiceException {
		ProfileChange entry = new ProfileChange();
		entry.setUserIdId(userIdId);
		entry.setProfileChangeTypeId(changeTypeId);
		entry.setOldValue(oldValue);
		entry.setNewValue(newValue);
		entry.setChangedBy(changedBy);
		entry.setDetails(details);
		entry.setDateCreated(new Date());
		try {
			insert(entry, connection);
		} catch (Exception e) {
			throw new ServiceException("Cannot record the profile change of type " + changeTypeId + " for user " + userIdId + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * The profile history of a user, optionally of one change type only.
	 */
	public List<ProfileChange> findEntries(Long userIdId, Long changeTypeId, Connection connection) throws ServiceException {
		ProfileChange filter = new ProfileChange();
		filter.setUserIdId(userIdId);
		filter.setProfileChangeTypeId(changeTypeId);
		try {
			return findMatching(filter, connection);
		} catch (SQLException e) {
			throw new ServiceException("Cannot read the profile history of user " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the profile history of a user, optionally of one change type only.
	 *
	 * @return the number of entries deleted
	 */
	public long deleteProfileChanges(Long userIdId, Long changeTypeId, Connection connection) throws ServiceException, SQLException {
		if (userIdId == null) {
			throw new ServiceException("Cannot delete profile changes: no user id given.");
		}
		ProfileChange filter = new ProfileChange();
		filter.setUserIdId(userIdId);
		filter.setProfileChangeTypeId(changeTypeId);
		return deleteMatching(filter, connection);
	}

	/**
	 * The entries as the REST result: key "profilehistory" with one map per entry.
	 */
	public static Map<String, Object> toResultMap(List<ProfileChange> entries) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (ProfileChange entry : entries) {
			list.add(BaseDao.toMap(entry));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("profilehistory", list);
		return result;
	}
}
