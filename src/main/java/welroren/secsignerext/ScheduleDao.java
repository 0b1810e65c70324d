package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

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

    /**
     * Returns the schedules matching the filter, each with its periods.
     */
    @NotNull
    public List<Schedule> listSchedules(@NotNull Schedule filter, Connection conn) throws SQLException {
        List<Schedule> schedules = findMatching(filter, conn);
        for (Schedule schedule : schedules) {
            loadPeriods(schedule, conn);
        }
        return schedules;
    }

    /**
     * Returns the schedule with the specified ID and its periods, or null if there is none.
     */
    public Schedule findSchedule(Long scheduleId, Connection conn) throws SQLException {
        Schedule schedule = findById(scheduleId, conn);
        if (schedule != null) {
            loadPeriods(schedule, conn);
        }
        return schedule;
    }

    /**
     * Returns the schedule with the specified ID and its periods.
     *
     * @throws ServiceException if there is no schedule with this ID.
     */
    @NotNull
    public Schedule loadSchedule(final @NotNull Long scheduleId, Connection conn) throws SQLException, ServiceException {
        Objects.requireNonNull(scheduleId, "Cannot get schedule. ScheduleId is null.");

        Schedule filter = new Schedule();
        filter.setId(scheduleId);
        Schedule schedule = selectUnique(findMatching(filter, conn), "Schedule", scheduleId, true);
        loadPeriods(schedule, conn);
        return schedule;
    }

    /**
     * Returns the schedule with the specified name and its periods.
     *
     * @throws ServiceException if there is no schedule of that name, or several.
     */
    @NotNull
    public Schedule loadScheduleByName(final @NotNull String name, Connection conn) throws SQLException, ServiceException {
        Objects.requireNonNull(name, "Cannot get schedule. Name is null.");

        Schedule filter = new Schedule();
        filter.setName(name);
        Schedule schedule = selectUnique(findMatching(filter, conn), "Schedule", name, true);
        loadPeriods(schedule, conn);
        return schedule;
    }

    /**
     * Sets the stored periods of the schedule; a schedule without periods keeps null.
     */
    private void loadPeriods(Schedule schedule, Connection conn) throws SQLException {
        List<SchedulePeriod> periods = new SchedulePeriodDao(requestContext, daoConfig).findBySchedule(schedule.getId(), conn);
        schedule.setPeriods(periods.isEmpty() ? null : periods.toArray(new SchedulePeriod[0]));
    }

    /**
     * Replaces the periods of the schedule by the given ones.
     */
    public void savePeriods(Connection conn, List<SchedulePeriod> periods, Schedule schedule)
            throws DatabaseException, ServiceException, SQLException {
        new SchedulePeriodDao(requestContext, daoConfig).replacePeriods(schedule.getId(), periods, conn);
    }

    /**
     * Starts (activates) the schedule with the specified ID.
     *
     * @throws ServiceException if the schedule cannot be started.
     */
    public void startSchedule(final @NotNull Long scheduleId, Connection conn) throws ServiceException, SQLException {
        setActive(scheduleId, true, conn);
    }

    /**
     * Stops (deactivates) the schedule with the specified ID.
     *
     * @throws ServiceException if the schedule cannot be stopped.
     */
    public void stopSchedule(final @NotNull Long scheduleId, Connection conn) throws ServiceException, SQLException {
        setActive(scheduleId, false, conn);
    }

    private void setActive(Long scheduleId, boolean active, Connection conn) throws ServiceException, SQLException {
        Schedule filter = new Schedule();
        filter.setId(loadSchedule(scheduleId, conn).getId());

        Schedule updateData = new Schedule();
        updateData.setActive(active);

        try {
            // Only the active flag is written.
            updateMatching(updateData, filter, conn);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot " + (active ? "start" : "stop") + " schedule with ID '" + scheduleId + "': " + e.getMessage(), e);
        }
    }

    /**
     * Runs the schedule once, at once, and waits for the end of the run. The run is made by a
     * {@link ScheduleThread} on a thread of its own, which takes its own database connection.
     *
     * @return false, if the run failed; true otherwise.
     * @throws ServiceException if the schedule's process cannot be set up (e.g. licence missing).
     */
    public boolean runScheduleNow(final @NotNull Schedule schedule) throws ServiceException {
        final String serverIndex = requestContext.getServerConfig().getHostName();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<ScheduleThread> run = executor.submit(() -> new ScheduleThread(requestContext, schedule, null, serverIndex, true));
            return run.get().isImmediateRunOk();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ServiceException) {
                throw (ServiceException) cause;
            }
            throw new ServiceException("Cannot run schedule '" + schedule.getName() + "': " + cause, cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException("Run of schedule '" + schedule.getName() + "' was interrupted.", e);
        } finally {
            executor.shutdown();
        }
    }
}
