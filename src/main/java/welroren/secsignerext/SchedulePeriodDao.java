package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.bo.SchedulePeriod;

/**
 * Data Access Object for the periods of the server schedules; each period row names its schedule
 * by its schedule id.
 */
public class SchedulePeriodDao extends BaseDao<SchedulePeriod> {

    public SchedulePeriodDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SchedulePeriod newEntity() {
        return new SchedulePeriod();
    }

    /** The periods of the schedule, in the order of their ids. */
    public List<SchedulePeriod> findBySchedule(Long scheduleId, Connection connection) throws SQLException {
        SchedulePeriod filter = new SchedulePeriod();
        filter.setScheduleId(scheduleId);
        return findMatching(filter, connection);
    }

    /**
     * Replaces the periods of the schedule by the given ones: the stored periods are deleted and
     * each given period is inserted with the schedule's id.
     */
    public void replacePeriods(Long scheduleId, List<SchedulePeriod> periods, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        // Without an id the filter would match (and delete) the periods of all schedules.
        Objects.requireNonNull(scheduleId, "Cannot save schedule periods. ScheduleId is null.");
        SchedulePeriod filter = new SchedulePeriod();
        filter.setScheduleId(scheduleId);
        deleteMatching(filter, connection);
        for (SchedulePeriod period : periods) {
            period.setScheduleId(scheduleId);
            insert(period, connection);
        }
    }
}
