package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigProvAccnt;

/**
 * Data access for the accounts of users (userIdId) and external users (extUserId) at remote
 * signature providers (RemSigProvAccnt rows).
 */
public class RemSigProvAccntDao extends BaseDao<RemSigProvAccnt> {

    public RemSigProvAccntDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RemSigProvAccnt newEntity() {
        return new RemSigProvAccnt();
    }

    private long deleteOfOrg(Long orgId, String ownerAttribute, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setOrgId(orgId);
        try {
            // 2: IS NOT NULL
            filter.addNullCondition(ownerAttribute, 2);
        } catch (final DatabaseException e) {
            throw new ServiceException("Cannot select the accounts by " + ownerAttribute + ": " + e.getMessage(), e);
        }
        final long deleted = deleteMatching(filter, connection);
        Logger.logInfo("Deleted " + deleted + " remote signature provider accounts (" + ownerAttribute + ") of org " + orgId + ".");
        return deleted;
    }

    /**
     * Deletes the accounts the org's internal users hold.
     *
     * @return the number of accounts deleted
     */
    public long deleteShadowAccounts(Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteOfOrg(orgId, "userIdId", connection);
    }

    /**
     * Deletes the accounts the org's external users hold.
     *
     * @return the number of accounts deleted
     */
    public long deleteExternalAccounts(Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteOfOrg(orgId, "extUserId", connection);
    }
}
