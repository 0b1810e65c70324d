package welroren.secsignerext;

import welroren.bo.Schedule;

/**
 * DAO for the server schedules ({@link Schedule} rows), each run by a {@link ScheduleThread}.
 */
public class ScheduleDao extends BaseDao<Schedule> {

    public ScheduleDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected Schedule newEntity() {
        return new Schedule();
    }
}
