package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;

/**
 * Data Access Object for OrgSchedule entities.
 *
 */
public class OrgScheduleDao extends BaseDao<OrgSchedule> {

    /**
     * DAO for OrgSchedule rows, each belonging to one org.
     */
    public OrgScheduleDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected OrgSchedule newEntity() {
        return new OrgSchedule();
    }

    /**
     * Searches for OrgSchedule entries with the specified process name in the database.
     *
     * @param conn the db connection.
     * @return the existing entry with the specified process name or null.
     *
     * @throws ServiceException if any error occures loading OrgSchedules.
     * @throws SQLException if a database error occurs.
     */
    public OrgSchedule findByProcess(final String processName, final Long orgId, final Connection conn) throws ServiceException, SQLException {
        // Both org id and process name are required. An empty process name is rejected like null.
        if (orgId == null) {
            throw new ServiceException("Cannot get orgschedules for server process and org. OrgId is null.");
        }
        if (StringUtil.isNullOrEmpty(processName)) {
            throw new ServiceException("Cannot get orgschedules for server process and org. ServerProcess is null.");
        }

        OrgSchedule orgSchedule = new OrgSchedule();
        orgSchedule.setOrgId(orgId);
        orgSchedule.setServerProcess(processName);
        List<OrgSchedule> orgSchedules = findMatching(orgSchedule, conn);

        // Returns null when no schedule exists, and throws when the process has several for the
        // org.
        if (orgSchedules.isEmpty()) {
            Logger.logSevere("Did not find an OrgSchedule for server process '" + processName + "'.");
            return null;
        } else if (orgSchedules.size() > 1) {
            throw new ServiceException("Found " + orgSchedules.size() + " orgschedules for server process '"
                    + processName + "' and org with ID '" + orgId + "'. Must be exactly 1!");
        }
        return orgSchedules.get(0);
    }

    /**
     * Returns the OrgSchedule of the org with the specified name.
     *
     * @throws ServiceException if the org has no schedule of that name, or several.
     * @throws SQLException if a database error occurs.
     */
    @NotNull
    public OrgSchedule getScheduleByName(final @NotNull String name, final @NotNull Long orgId, final Connection conn) throws SQLException, ServiceException {
        Objects.requireNonNull(name, "Cannot get orgschedule. Name is null.");
        Objects.requireNonNull(orgId, "Cannot get orgschedule. OrgId is null.");

        OrgSchedule filter = new OrgSchedule();
        filter.setOrgId(orgId);
        filter.setName(name);
        return selectUnique(findMatching(filter, conn), "OrgSchedule", name, true);
    }

    /**
     * Returns the OrgSchedule entry from the database found by the specified orgScheduleId.
     *
     * @param orgScheduleId the orgscheduleId.
     * @param conn the database connection.
     * @return the orgschedule found by orgscheduleId from the db.
     * @throws ServiceException if the schedule does not belong to the org.
     * @throws SQLException if a database error occurs.
     */
    @NotNull
    public OrgSchedule getOrgSchedule(final @NotNull Long orgScheduleId, final @NotNull Long orgId, final Connection conn) throws SQLException, ServiceException {
        Objects.requireNonNull(orgScheduleId, "Cannot get orgschedule. OrgScheduleId is null.");
        Objects.requireNonNull(orgId, "Cannot get orgschedule. OrgId is null.");

        // Loaded by id alone, then checked against the org.
        OrgSchedule orgSchedule = findById(orgScheduleId, conn);
        // A schedule of another org, or one without an org, is rejected, so callers cannot reach
        // schedules across orgs by id.
        if (orgSchedule.getOrgId() == null || !orgSchedule.getOrgId().equals(orgId)) {
            throw new ServiceException("OrgSchedule with ID '" + orgScheduleId + "' does not belong to orgh with ID '" + orgId + "'.");
        }
        return orgSchedule;
    }

    /**
     * Loads all OrgSchedules for the specified org, active and inactive ones.
     *
     * @param orgId the org.
     *
     * @return the schedule list.
     */
    @NotNull
    public List<OrgSchedule> getOrgSchedules(final Long orgId, Connection conn) throws ServiceException, SQLException {
        // With false the active column is not filtered at all.
        return getOrgSchedules(orgId, false, conn);
    }

    /**
     * Loads all OrgSchedules for the specified org. Only the active ones, if activeOnly is true.
     *
     * @param orgId the org.
     * @param activeOnly if only the active schedules should be returned.
     *
     * @return the schedule list.
     */
    @NotNull
    public List<OrgSchedule> getOrgSchedules(final Long orgId, final boolean activeOnly, Connection conn)
            throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot load the list of org schedules. OrgId is null.");
        }
        OrgSchedule filter = new OrgSchedule();
        filter.setOrgId(orgId);
        if (activeOnly) {
            filter.setActive(true);
        }
        return findMatching(filter, conn);
    }

    @NotNull
    public List<OrgSchedule> getAllOrgSchedules(boolean activeOnly, Connection conn) throws SQLException {
        // No org filter, so schedules of all orgs are returned.
        OrgSchedule filter = new OrgSchedule();
        if (activeOnly) {
            filter.setActive(true);
        }
        return findMatching(filter, conn);
    }

    /**
     * Starts the orgSchedule whith the specified ID and the given orgId.
     *
     * @param orgScheduleId the orgScheduleId.
     *
     * @throws ServiceException if the schedule cannot be started.
     * @throws SQLException if a database error occurs.
     */
    public void startSchedule(final @NotNull Long orgScheduleId, final @NotNull Long orgId, final Connection conn)
            throws ServiceException, SQLException
    {
        // Also enforces that the schedule belongs to orgId.
        OrgSchedule orgSchedule = getOrgSchedule(orgScheduleId, orgId, conn);

        OrgSchedule updateData = new OrgSchedule();
        updateData.setActive(true);

        try {
            // The loaded schedule is the filter, and only the active flag is written.
            updateMatching(updateData, orgSchedule, conn);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot start schedule with ID '" + orgScheduleId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
        }
    }

    /**
     * Starts the orgSchedule whith the specified ID and the given orgId and then runs the org's schedules.
     *
     * @param orgScheduleId the orgScheduleId.
     *
     * @throws ServiceException if the schedule cannot be started.
     * @throws SQLException if a database error occurs.
     */
    public void startAndRun(final Long orgScheduleId, final Long orgId, final Connection conn)
            throws ServiceException, SQLException {
        startSchedule(orgScheduleId, orgId, conn);
        // Runs after the flag is stored, so the org's schedules are evaluated with the new state.
        DefaultOrgSchedule.runForOrg(orgId, requestContext, conn);
    }

    /**
     * Stops the orgSchedule whith the specified ID and the given orgId.
     *
     * @param orgScheduleId the orgScheduleId.
     *
     * @throws ServiceException if the schedule cannot be stopped.
     * @throws SQLException if a database error occurs.
     */
    public void stopSchedule(final @NotNull Long orgScheduleId, final @NotNull Long orgId, final Connection conn)
            throws ServiceException, SQLException
    {
        OrgSchedule orgSchedule = getOrgSchedule(orgScheduleId, orgId, conn);

        OrgSchedule updateData = new OrgSchedule();
        updateData.setActive(false);

        try {
            // The loaded schedule is the filter, and only the active flag is written.
            updateMatching(updateData, orgSchedule, conn);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot stop schedule with ID '" + orgScheduleId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
        }
    }

    /**
     * Stops the orgSchedule whith the specified ID and the given orgId and then runs the org's schedules.
     *
     * @param orgScheduleId the orgScheduleId.
     *
     * @throws ServiceException if the schedule cannot be stopped.
     * @throws SQLException if a database error occurs.
     */
    public void stopAndRun(final @NotNull Long orgScheduleId, final @NotNull Long orgId, final Connection conn)
            throws ServiceException, SQLException
    {
        stopSchedule(orgScheduleId, orgId, conn);
        // Runs after the flag is stored, so the stopped schedule is evaluated as inactive.
        DefaultOrgSchedule.runForOrg(orgId, requestContext, conn);
    }

    /**
     * Triggers an orgSchedule to be run immediately.
     *
     * @param orgScheduleId the schedule to run.
     * @param conn db connection.
     *
     * @throws ServiceException if the schedule could not be loaded.
     * @throws SQLException if a database error occurs.
     */
    public void runScheduleNow(final @NotNull Long orgScheduleId, final @NotNull Long orgId, final Connection conn)
            throws SQLException, ServiceException {
        OrgSchedule orgSchedule = getOrgSchedule(orgScheduleId, orgId, conn);
        // A fresh single-thread executor per call. Shutdown lets the submitted schedule finish but
        // accepts no more tasks, and this method does not wait for it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        DefaultOrgSchedule.submitSchedule(orgSchedule, executor);
        executor.shutdown();
    }
}
