package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import welroren.bo.ScheduleLog;

/**
 * Data Access Object for the run log of schedules: one row per run with planned start, start and
 * end time and the id of the server that ran it.
 */
public class ScheduleLogDao extends BaseDao<ScheduleLog> {

	public ScheduleLogDao(RequestContext requestContext, DaoConfig config) {
		super(requestContext, config);
	}

	@Override
	protected ScheduleLog newEntity() {
		return new ScheduleLog();
	}

	/**
	 * The runs of the schedule that other servers started at or after the given time.
	 */
	public List<ScheduleLog> findConcurrentLogs(Connection connection, Long scheduleId, Date startedFrom, long ownServerId)
			throws SQLException, ServiceException {
		ScheduleLog filter = new ScheduleLog();
		filter.setScheduleId(scheduleId);
		try {
			filter.addCondition("startTimestamp", 6, new Timestamp(startedFrom.getTime()));
			filter.addCondition("serverId", 11, ownServerId);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot build the query for concurrent runs of schedule " + scheduleId, e);
		}
		return findMatching(filter, connection);
	}

	/**
	 * Deletes the log rows of the schedule written by the server that started before the given
	 * time, and returns their number.
	 */
	public long removeOldLogs(Connection connection, Long scheduleId, long serverId, Timestamp startedBefore)
			throws SQLException, ServiceException {
		ScheduleLog filter = new ScheduleLog();
		filter.setScheduleId(scheduleId);
		filter.setServerId(serverId);
		try {
			filter.addCondition("startTimestamp", 9, startedBefore);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot build the query for old runs of schedule " + scheduleId, e);
		}
		return deleteMatching(filter, connection);
	}

	/**
	 * Records the outcome of a scheduled job (e.g. the number of accounts it deleted) in the audit
	 * log of the organisation.
	 */
	public void addScheduleLog(int actionCode, long count, String title, Long orgId, Connection connection) {
		Logger.getInstance().logToDbFull(connection, orgId, actionCode, title + ": " + count, System.currentTimeMillis(),
				ScheduleLog.class.getSimpleName(), count, null);
	}
}
