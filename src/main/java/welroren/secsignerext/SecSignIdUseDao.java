package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserStatus;

/**
 * Data access for the recorded uses of SecSign IDs (SecSignIDUse rows: logins, confirmations and
 * other uses, with the addresses and service involved).
 */
public class SecSignIdUseDao extends BaseDao<SecSignIDUse> {

    public SecSignIdUseDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SecSignIDUse newEntity() {
        return new SecSignIDUse();
    }

    /**
     * Records one use of a SecSign ID; a use without a date is dated now.
     */
    public void insertUse(SecSignIDUse use, Connection connection) throws SQLException, ServiceException, ConcurrencyException {
        if (use == null || use.getSecSignIdId() == null) {
            throw new ServiceException("Cannot record the use of a SecSign ID. The use or its SecSign ID is null.");
        }
        if (use.getCreatedDate() == null) {
            use.setCreatedDate(new Date());
        }
        try {
            insert(use, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot record the use of SecSign ID " + use.getSecSignIdId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The date of the last login (use type 3) of the SecSign ID with the device of the given index, or null when
     * none is recorded.
     */
    public Date getLastLoginDate(Long secSignIdId, Integer deviceIndex, Connection connection) throws SQLException {
        final SecSignIDUse filter = new SecSignIDUse();
        filter.setSecSignIdId(secSignIdId);
        filter.setSecSignIDUseTypeId(3L);
        if (deviceIndex != null) {
            filter.setDeviceIndex(Long.valueOf(deviceIndex.longValue()));
        }
        filter.setOrderBy("dateCreated DESC");
        final SecSignIDUse last = findFirstMatching(filter, connection);
        return last == null ? null : last.getCreatedDate();
    }

    /**
     * The last recorded login (use type 3) of the SecSign ID, or null when none is recorded. With a
     * location URI only logins at that stated service address count.
     */
    public SecSignIDUse getLastLogin(Long secSignIdId, String locationUri, Connection connection) throws SQLException {
        final SecSignIDUse filter = new SecSignIDUse();
        filter.setSecSignIdId(secSignIdId);
        filter.setSecSignIDUseTypeId(3L);
        if (locationUri != null) {
            filter.setServiceStatedAddr(locationUri);
        }
        filter.setOrderBy("dateCreated DESC");
        return findFirstMatching(filter, connection);
    }

    /**
     * The last recorded use of the given use type (e.g. 4, a denied authentication) of the SecSign
     * ID, or null when none is recorded.
     */
    public SecSignIDUse getLastUseWithStatus(Long secSignIdId, int useTypeId, Connection connection) throws SQLException {
        final SecSignIDUse filter = new SecSignIDUse();
        filter.setSecSignIdId(secSignIdId);
        filter.setSecSignIDUseTypeId(Long.valueOf(useTypeId));
        filter.setOrderBy("dateCreated DESC");
        return findFirstMatching(filter, connection);
    }

    /**
     * The recorded uses of the SecSign ID created at or after the given date (all of them when the
     * date is null), newest first.
     */
    public List<SecSignIDUse> findByIdAndDate(Long secSignIdId, Date since, Connection connection)
            throws SQLException, ServiceException {
        final SecSignIDUse filter = new SecSignIDUse();
        filter.setSecSignIdId(secSignIdId);
        if (since != null) {
            try {
                // 6: >=
                filter.addCondition("dateCreated", 6, since);
            } catch (final DatabaseException e) {
                throw new ServiceException("Cannot select the uses of SecSign ID " + secSignIdId + ": " + e.getMessage(), e);
            }
        }
        filter.setOrderBy("dateCreated DESC");
        return findMatching(filter, connection);
    }

    /**
     * Counts the recorded uses of the SecSign ID.
     */
    public long count(Long secSignIdId, Connection connection) throws SQLException {
        final SecSignIDUse filter = new SecSignIDUse();
        filter.setSecSignIdId(secSignIdId);
        return countMatching(filter, connection);
    }

    /**
     * Deletes the uses of the org's SecSign IDs recorded longer ago than the org's retention period
     * (UserConfig.dltUsageHistOlder, in days); nothing when no period is configured.
     *
     * @return the number of uses deleted
     */
    public long deleteUsageHistory(OrgSchedule orgSchedule, Connection connection)
            throws ServiceException, SQLException, RestException {
        final Long orgId = orgSchedule.getOrgId();
        final UserConfig config = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(orgId);
        final Long days = config.getDltUsageHistOlder();
        if (days == null || days <= 0) {
            return 0;
        }
        final Date before = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        final SecSignID ofOrg = new SecSignID();
        ofOrg.setOrgId(orgId);
        final List<SecSignID> ids = getDatabaseOperations().select(ofOrg, "SecSignID", keyColumnsOf(ofOrg), columnsOf(ofOrg), connection);
        long deleted = 0;
        for (final Set<Long> chunk : CollectionUtils.partition(collectIds(ids), 1000)) {
            final SecSignIDUse filter = new SecSignIDUse();
            try {
                // 12: IN, 9: <
                filter.addCondition("secSignIdId", 12, chunk);
                filter.addCondition("dateCreated", 9, before);
            } catch (final DatabaseException e) {
                throw new ServiceException("Cannot select the usage history of org " + orgId + ": " + e.getMessage(), e);
            }
            deleted += deleteMatching(filter, connection);
        }
        Logger.logInfo("Deleted " + deleted + " SecSign ID uses older than " + days + " days of org " + orgId + ".");
        return deleted;
    }

    /**
     * Deletes the profile data (IdProfile) of the org's SecSign IDs whose status has not changed and which have not
     * been used for longer than the org's period (UserConfig.delProfileAftrIna, in days); nothing when no period is
     * configured.
     *
     * @return the number of profiles deleted
     */
    public long deleteInactiveProfiles(OrgSchedule orgSchedule, Connection connection)
            throws ServiceException, SQLException, RestException {
        final Long orgId = orgSchedule.getOrgId();
        final Long days = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(orgId).getDelProfileAftrIna();
        if (days == null || days <= 0) {
            return 0;
        }
        final Date before = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        final UserStatusService statusDao = new UserStatusService(requestContext, daoConfig);
        final IdProfileDao profileDao = new IdProfileDao(requestContext, daoConfig);
        final SecSignID ofOrg = new SecSignID();
        ofOrg.setOrgId(orgId);
        long deleted = 0;
        for (final SecSignID id : getDatabaseOperations().select(ofOrg, "SecSignID", keyColumnsOf(ofOrg), columnsOf(ofOrg), connection)) {
            final UserStatus status = statusDao.getUserStatus(connection, id.getUserIdId());
            if (status == null || status.getStatusChangeDate() == null || !status.getStatusChangeDate().before(before)) {
                continue;
            }
            final SecSignIDUse recent = new SecSignIDUse();
            recent.setSecSignIdId(id.getId());
            try {
                // 6: >=
                recent.addCondition("dateCreated", 6, before);
            } catch (final DatabaseException e) {
                throw new ServiceException("Cannot select the recent uses of SecSign ID " + id.getId() + ": " + e.getMessage(), e);
            }
            if (countMatching(recent, connection) == 0) {
                final IdProfile profile = new IdProfile();
                profile.setUserIdId(id.getUserIdId());
                deleted += profileDao.deleteMatching(profile, connection);
            }
        }
        Logger.logInfo("Deleted " + deleted + " profiles of SecSign IDs inactive for " + days + " days of org " + orgId + ".");
        return deleted;
    }

    /**
     * Blocks (status 2) the org's active SecSign IDs whose status has not changed and which have not been used for
     * longer than the org's period (UserConfig.lockAfterInactive, in days); nothing when no period is configured.
     *
     * @return the number of SecSign IDs blocked
     */
    public long lockInactive(OrgSchedule orgSchedule, Connection connection)
            throws ServiceException, SQLException, RestException, DatabaseException {
        final Long orgId = orgSchedule.getOrgId();
        final Long days = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(orgId).getLockAfterInactive();
        if (days == null || days <= 0) {
            return 0;
        }
        final Date before = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        final UserStatusService statusDao = new UserStatusService(requestContext, daoConfig);
        final SecSignID ofOrg = new SecSignID();
        ofOrg.setOrgId(orgId);
        long locked = 0;
        for (final SecSignID id : getDatabaseOperations().select(ofOrg, "SecSignID", keyColumnsOf(ofOrg), columnsOf(ofOrg), connection)) {
            final UserStatus status = statusDao.getUserStatus(connection, id.getUserIdId());
            if (status == null || !Long.valueOf(1L).equals(status.getUserStatusTypeId())
                    || status.getStatusChangeDate() == null || !status.getStatusChangeDate().before(before)) {
                continue;
            }
            final SecSignIDUse recent = new SecSignIDUse();
            recent.setSecSignIdId(id.getId());
            // 6: >=
            recent.addCondition("dateCreated", 6, before);
            if (countMatching(recent, connection) == 0) {
                statusDao.applyStatus(connection, status, 2L, "Locked after " + days + " days of inactivity", null, orgId);
                locked++;
            }
        }
        Logger.logInfo("Locked " + locked + " SecSign IDs inactive for " + days + " days of org " + orgId + ".");
        return locked;
    }
}
