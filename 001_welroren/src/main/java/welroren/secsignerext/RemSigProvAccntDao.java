package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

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
     * Checks that the account with the ID is still stored.
     *
     * @throws ServiceException when it is not.
     */
    public void ensureAccount(Long id, Connection connection) throws ServiceException, SQLException {
        if (findById(id, connection) == null) {
            throw new ServiceException("The remote signature provider account with ID " + id + " does not exist.");
        }
    }

    /**
     * The sign-me identity ID of the account, else its sign-me user name; null without an account.
     */
    public static String getSignMeId(RemSigProvAccnt account) {
        if (account == null) {
            return null;
        }
        return StringUtil.hasText(account.getSignMeIdentityId()) ? account.getSignMeIdentityId() : account.getRemSigProvUsername();
    }

    /** The accounts of the org at providers of the type that carry the user name. */
    public List<RemSigProvAccnt> findAccountsByName(String name, Long providerType, Long orgId, Connection connection) throws SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setRemSigProvUsername(name);
        filter.setProviderType(providerType);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /** The accounts the user of the org holds at providers of the type. */
    public List<RemSigProvAccnt> findAccountsByUserId(Long userId, Long providerType, Long orgId, Connection connection) throws SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setUserIdId(userId);
        filter.setProviderType(providerType);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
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
