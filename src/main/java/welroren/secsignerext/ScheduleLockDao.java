package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.bo.ScheduleLock;

/**
 * Data Access Object for the locks of schedules. A schedule has at most one lock row (unique
 * schedule id), so the insert of a second server fails with a duplicate key and that server does
 * not run the schedule.
 */
public class ScheduleLockDao extends BaseDao<ScheduleLock> {

	public ScheduleLockDao(RequestContext requestContext, DaoConfig config) {
		super(requestContext, config);
	}

	@Override
	protected ScheduleLock newEntity() {
		return new ScheduleLock();
	}

	/** The lock rows matching the filter (schedule id, optionally server id). */
	public List<ScheduleLock> find(ScheduleLock filter, Connection connection) throws SQLException {
		return findMatching(filter, connection);
	}

	/** Inserts the lock, stamped with the current time. */
	@Override
	public void insert(ScheduleLock lock, Connection connection) throws DatabaseException, ServiceException, SQLException {
		if (lock.getCreated() == null) {
			lock.setCreated(new Date());
		}
		super.insert(lock, connection);
	}

	/** Deletes the lock rows matching the filter. */
	@Override
	public long delete(ScheduleLock filter, Connection connection) throws ServiceException, SQLException {
		return deleteMatching(filter, connection);
	}
}
