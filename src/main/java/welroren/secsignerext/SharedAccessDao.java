package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;

/**
 * DAO for SharedAccess, a folder or document shared with a user, a group or by link. The states of
 * the users (SharedAccessState) go with it.
 */
public class SharedAccessDao extends BaseDao<SharedAccess> {

	public SharedAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected SharedAccess newEntity() {
		return new SharedAccess();
	}

	private SharedAccessStateDao getStateDao() {
		return DaoFactory.getDaoWithContext(SharedAccessStateDao.class, getRequestContext());
	}

	/**
	 * Stores that the user accepted the shared access.
	 */
	public void acceptSharedAccessRecord(@NotNull Long userId, @NotNull Long sharedAccessId, Connection connection) throws ServiceException, SQLException {
		writeState(userId, sharedAccessId, Boolean.TRUE, connection);
	}

	/**
	 * Stores that the user denied the shared access.
	 */
	public void denySharedAccessRecord(@NotNull Long userId, @NotNull Long sharedAccessId, Connection connection) throws ServiceException, SQLException {
		writeState(userId, sharedAccessId, Boolean.FALSE, connection);
	}

	/**
	 * Updates the user's state row of the shared access, or inserts it when there is none yet.
	 */
	private void writeState(@NotNull Long userId, @NotNull Long sharedAccessId, Boolean accepted, Connection connection) throws ServiceException, SQLException {
		SharedAccessState filter = new SharedAccessState();
		filter.setUserIdId(userId);
		filter.setSharedAccessId(sharedAccessId);
		SharedAccessState values = new SharedAccessState();
		values.setAccepted(accepted);
		try {
			if (getStateDao().updateMatching(values, filter, connection) == 0L) {
				filter.setAccepted(accepted);
				filter.setDateCreated(new Date());
				getStateDao().insert(filter, connection);
			}
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot store the state of shared access '" + sharedAccessId + "' for user '" + userId + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the shared access of the org with the given id together with the states of its users.
	 *
	 * @return the number of shared access rows deleted (0 or 1)
	 */
	public long deleteById(@NotNull Long sharedAccessId, @NotNull Long orgId, Connection connection) throws ServiceException, SQLException {
		SharedAccess pattern = new SharedAccess();
		pattern.setId(sharedAccessId);
		pattern.setOrgId(orgId);
		if (countMatching(pattern, connection) == 0L) {
			return 0L;
		}
		SharedAccessState states = new SharedAccessState();
		states.setSharedAccessId(sharedAccessId);
		getStateDao().deleteMatching(states, connection);
		return deleteMatching(pattern, connection);
	}

}
