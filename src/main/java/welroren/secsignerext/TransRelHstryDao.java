package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.UserConfig;

/**
 * Data access for the transaction release history of SecSign IDs (TransRelHstry rows).
 */
public class TransRelHstryDao extends BaseDao<TransRelHstry> {

    public TransRelHstryDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected TransRelHstry newEntity() {
        return new TransRelHstry();
    }

    /**
     * Deletes the org's transaction release history created longer ago than the org's retention
     * period (UserConfig.dltTransHistOlder, in days); nothing when no period is configured.
     *
     * @return the number of history rows deleted
     */
    public long deleteTransactionHistory(OrgSchedule orgSchedule, Connection connection)
            throws ServiceException, SQLException, RestException {
        final Long orgId = orgSchedule.getOrgId();
        final UserConfig config = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(orgId);
        final Long days = config.getDltTransHistOlder();
        if (days == null || days <= 0) {
            return 0;
        }
        final Date before = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        final TransRelHstry filter = new TransRelHstry();
        filter.setOrgId(orgId);
        try {
            // 9: <
            filter.addCondition("dateCreated", 9, before);
        } catch (final DatabaseException e) {
            throw new ServiceException("Cannot select the transaction history of org " + orgId + ": " + e.getMessage(), e);
        }
        final long deleted = deleteMatching(filter, connection);
        Logger.logInfo("Deleted " + deleted + " transaction history entries older than " + days + " days of org " + orgId + ".");
        return deleted;
    }

    /**
     * Deletes the transaction release history of the user ID.
     *
     * @return the number of history rows deleted
     */
    public long deleteByUserId(Long userIdId, Connection connection) throws ServiceException, SQLException {
        if (userIdId == null) {
            throw new ServiceException("Cannot delete the transaction history. UserIdId is null.");
        }
        final TransRelHstry filter = new TransRelHstry();
        filter.setUserIdId(userIdId);
        return deleteMatching(filter, connection);
    }

    /**
     * The last transaction release of the user ID, or null when none is recorded.
     */
    public TransRelHstry getLast(Long userIdId, Connection connection) throws SQLException {
        final TransRelHstry filter = new TransRelHstry();
        filter.setUserIdId(userIdId);
        filter.setOrderBy("dateCreated DESC");
        return findFirstMatching(filter, connection);
    }
}
