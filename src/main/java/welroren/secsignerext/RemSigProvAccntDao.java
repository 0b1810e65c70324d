package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WorkflowConf;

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

    /** Whether the account carries a sign-me (signer) identity ID. */
    public static boolean hasSignerIdentityId(RemSigProvAccnt account) {
        return StringUtil.hasText(account.getSignMeIdentityId());
    }

    /** Whether the account was last seen unable to sign (its verified flag stored as false). */
    public static boolean isIdentityBroken(RemSigProvAccnt account) {
        return Boolean.FALSE.equals(account.getVerifiedFlag());
    }

    /** The accounts of the org at providers of the type that carry the user name. */
    public List<RemSigProvAccnt> findAccountsByName(String name, Long providerType, Long orgId, Connection connection) throws SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setRemSigProvUsername(name);
        filter.setRemSigProvTypeId(providerType);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /** The accounts the user of the org holds at providers of the type. */
    public List<RemSigProvAccnt> findAccountsByUserId(Long userId, Long providerType, Long orgId, Connection connection) throws SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setUserIdId(userId);
        filter.setRemSigProvTypeId(providerType);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /** The accounts the user holds in the org. */
    public List<RemSigProvAccnt> listUserAccounts(Long userId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setUserIdId(userId);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /** The accounts the external user (extUserId) holds in the org. */
    public List<RemSigProvAccnt> findByExternalUserId(Long extUserId, Long orgId, Connection connection) throws SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setExtUserId(extUserId);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The identification data of the account as the client shows it: the identity check's date,
     * level, details and result, the person data and which data the check confirmed (the flags),
     * by lower-case attribute name, dates as milliseconds.
     */
    public static java.util.Map<String, Object> toIdentDataMap(RemSigProvAccnt account) {
        return BaseDao.toMap(account, new String[] { "identificationDate", "identificationLevel", "identificationDetails",
                "identityVerified", "verifiedFlag", "birthDate", "countryFlag", "regionFlag", "emailFlag", "phoneFlag",
                "phoneNumber", "addressFlag", "idCardFlag", "passportFlag", "licenseFlag", "taxFlag", "personAttribute1",
                "personAttribute2", "personAttribute3", "personAttribute4", "personAttribute5", "personAttribute6",
                "personAttribute7", "personAttribute8", "personAttribute9", "personAttribute10", "personAttribute11",
                "personAttribute12", "personAttribute13", "personAttribute14", "personAttribute15", "personAttribute16",
                "personAttribute17" }, true, true);
    }

    /** The accounts the external user with the e-mail address holds in the org. */
    public List<RemSigProvAccnt> listExternalAccounts(String emailAddress, Long orgId, Connection connection) throws SQLException {
        final ExternalUser user = new ExternalUserDao2(getRequestContext(), getDaoConfig()).findByUsername(emailAddress, orgId, connection);
        if (user == null) {
            return new ArrayList<>();
        }
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setExtUserId(user.getId());
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The accounts the external user with the user name (e-mail address) holds in the org at
     * providers of the type; empty when the org has no such external user.
     */
    public List<RemSigProvAccnt> findByExternalUser(String externalUsername, Long providerType, Long orgId, Connection connection) throws SQLException {
        final ExternalUser user = new ExternalUserDao2(getRequestContext(), getDaoConfig()).findByUsername(externalUsername, orgId, connection);
        if (user == null) {
            return new ArrayList<>();
        }
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setExtUserId(user.getId());
        filter.setRemSigProvTypeId(providerType);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The account of the external user with the user name (e-mail address) at providers of the
     * type under the provider user name; stored first when the external user has none yet.
     *
     * @throws ServiceException when the org has no such external user.
     */
    public RemSigProvAccnt saveAccountForExternalUser(String externalUsername, String username, Long providerType, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        return saveForExternalUser(externalUsername, username, null, providerType, orgId, connection);
    }

    /**
     * The account of the external user with the user name (e-mail address) at providers of the
     * type under the sign-me identity ID; stored first when the external user has none yet.
     *
     * @throws ServiceException when the org has no such external user.
     */
    public RemSigProvAccnt saveIdentityForExternalUser(String externalUsername, String signMeIdentityId, Long providerType, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        return saveForExternalUser(externalUsername, null, signMeIdentityId, providerType, orgId, connection);
    }

    private RemSigProvAccnt saveForExternalUser(String externalUsername, String username, String signMeIdentityId, Long providerType, Long orgId,
            Connection connection) throws ServiceException, SQLException {
        final ExternalUser user = new ExternalUserDao2(getRequestContext(), getDaoConfig()).findByUsername(externalUsername, orgId, connection);
        if (user == null) {
            throw new ServiceException("Cannot save the remote signature provider account. Org " + orgId + " has no external user '" + externalUsername + "'.");
        }
        final RemSigProvAccnt account = account(null, null, username, signMeIdentityId, providerType, orgId);
        account.setExtUserId(user.getId());
        final RemSigProvAccnt stored = findFirstMatching(account, connection);
        if (stored != null) {
            return stored;
        }
        store(account, true, connection);
        return account;
    }

    /** Writes the person attributes 1 to 17 sign-me reports for the identity to the org's account. */
    public void updatePersonData(Long id, String attribute1, String attribute2, String attribute3, String attribute4, String attribute5, String attribute6, String attribute7, String attribute8, String attribute9, String attribute10, String attribute11, String attribute12, String attribute13, String attribute14, String attribute15, String attribute16, String attribute17, Long orgId, Connection connection)
            throws ConfigParseException, ServiceException, SQLException {
        final RemSigProvAccnt values = new RemSigProvAccnt();
        final String[] attributes = { attribute1, attribute2, attribute3, attribute4, attribute5, attribute6, attribute7, attribute8, attribute9, attribute10, attribute11, attribute12, attribute13, attribute14, attribute15, attribute16, attribute17 };
        for (int i = 0; i < attributes.length; i++) {
            if (null == attributes[i]) {
                values.setNullAttributes("personAttribute" + (i + 1));
            } else {
                setAttribute(values, "personAttribute" + (i + 1), attributes[i]);
            }
        }
        updateAccount(id, orgId, values, connection);
    }

    /** Writes the identification sign-me reports for the identity to the org's account. */
    public void updateIdentityData(Long id, Date identificationDate, String level, String details, boolean verified, boolean identityVerified,
            Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt values = new RemSigProvAccnt();
        values.setIdentificationDate(identificationDate);
        values.setIdentificationLevel(level);
        values.setIdentificationDetails(details);
        values.setVerifiedFlag(verified);
        values.setIdentityVerified(identityVerified);
        updateAccount(id, orgId, values, connection);
    }

    private void updateAccount(Long id, Long orgId, RemSigProvAccnt values, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setId(id);
        filter.setOrgId(orgId);
        try {
            updateMatching(values, filter, connection);
        } catch (final DatabaseException e) {
            throw new ServiceException("Cannot update the remote signature provider account " + id + ": " + e.getMessage(), e);
        }
    }

    public boolean accountExists(Long id, Connection connection) throws SQLException {
        return findById(id, connection) != null;
    }

    /** The org's account with the ID; null when the org has no account with it. */
    public RemSigProvAccnt findById(Long id, Long orgId, Connection connection) throws SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setId(id);
        filter.setOrgId(orgId);
        final List<RemSigProvAccnt> accounts = findMatching(filter, connection);
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** @return the number of accounts deleted: 1, or 0 when the org has no account with the ID */
    public long deleteAccount(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setId(id);
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    public List<RemSigProvAccnt> findByOrgId(Long orgId, Connection connection) throws SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /** Stores a new account of the user at a provider of the type, under the sign-me identity ID. */
    public RemSigProvAccnt createInternal(Long userId, String signMeIdentityId, Long providerType, Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt account = account(null, userId, null, signMeIdentityId, providerType, orgId);
        store(account, true, connection);
        return account;
    }

    /** Stores a new account of the user at a provider of the type, under the provider user name. */
    public RemSigProvAccnt createExternal(Long userId, String username, Long providerType, Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt account = account(null, userId, username, null, providerType, orgId);
        store(account, true, connection);
        return account;
    }

    /** Sets the sign-me identity ID and provider type of the org's account. */
    public void updateInternal(Long accountId, String signMeIdentityId, Long providerType, Long orgId, Connection connection) throws ServiceException, SQLException {
        store(account(accountId, null, null, signMeIdentityId, providerType, orgId), false, connection);
    }

    /** Sets the provider user name and provider type of the org's account. */
    public void updateExternal(Long accountId, String username, Long providerType, Long orgId, Connection connection) throws ServiceException, SQLException {
        store(account(accountId, null, username, null, providerType, orgId), false, connection);
    }

    private void store(RemSigProvAccnt account, boolean insert, Connection connection) throws ServiceException, SQLException {
        try {
            if (insert) {
                insert(account, connection);
            } else {
                update(account, connection);
            }
        } catch (final DatabaseException e) {
            throw new ServiceException("Cannot store the remote signature provider account: " + e.getMessage(), e);
        }
    }

    private static RemSigProvAccnt account(Long id, Long userId, String username, String signMeIdentityId, Long providerType, Long orgId) {
        final RemSigProvAccnt account = new RemSigProvAccnt();
        account.setId(id);
        account.setUserIdId(userId);
        account.setRemSigProvUsername(username);
        account.setSignMeIdentityId(signMeIdentityId);
        account.setRemSigProvTypeId(providerType);
        account.setOrgId(orgId);
        return account;
    }

    /** @return the number of accounts of the external user in the org deleted */
    public long deleteByExternalUser(Long extUserId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setExtUserId(extUserId);
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * Moves the accounts the user holds in one org to the user in another org (for a user migrated to a tenant).
     *
     * @return the number of accounts moved
     */
    public long migrateAccounts(Long fromOrgId, Long fromUserIdId, Long toOrgId, Long toUserIdId, Connection connection)
            throws ServiceException, SQLException {
        if (fromOrgId == null || fromUserIdId == null || toOrgId == null || toUserIdId == null) {
            throw new ServiceException("Cannot move the remote signature provider accounts. An org id or user id is null.");
        }
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setUserIdId(fromUserIdId);
        filter.setOrgId(fromOrgId);
        final RemSigProvAccnt values = new RemSigProvAccnt();
        values.setUserIdId(toUserIdId);
        values.setOrgId(toOrgId);
        try {
            return updateMatching(values, filter, connection);
        } catch (final DatabaseException e) {
            throw new ServiceException("Cannot move the remote signature provider accounts: " + e.getMessage(), e);
        }
    }

    /** @return the number of accounts of the user in the org deleted */
    public long deleteByInternalUser(Long userIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setUserIdId(userIdId);
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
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

    /**
     * Deletes every remote signature provider account of the org, whoever holds it.
     *
     * @return the number of accounts deleted
     */
    public long deleteRemSigProvAccounts(Long orgId, Connection connection) throws ServiceException, SQLException {
        final RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setOrgId(orgId);
        final long deleted = deleteMatching(filter, connection);
        Logger.logInfo("Deleted all " + deleted + " remote signature provider accounts of org " + orgId + ".");
        return deleted;
    }

    /** Whether the deletion of inactive accounts is licensed (remote signatures). */
    public boolean isDeletionEnabled() {
        final boolean enabled = requestContext.getLicence().hasRemoteSignature();
        if (!enabled) {
            Logger.logInfo("Deletion of inactive remote signature accounts not started, because it is disabled in the licence.");
        }
        return enabled;
    }

    /**
     * Deletes the org's accounts of users whose last logged remote signature is older than the workflow
     * configuration's remSigAccntInactiveDays, and those identified longer than remSigAccntUnusedDays ago and never
     * used; a period of 0 deletes nothing.
     *
     * @return the number of accounts deleted
     */
    public long deleteInactiveAccounts(OrgSchedule orgSchedule, Connection connection) throws ServiceException, SQLException {
        final Long orgId = orgSchedule.getOrgId();
        final WorkflowConf example = new WorkflowConf();
        example.setOrgId(orgId);
        WorkflowConf conf = new WorkflowDefaults(requestContext, daoConfig).findFirstMatching(example, connection);
        if (conf == null) {
            conf = WorkflowDefaults.createDefault(orgId);
        }
        final Date inactiveBefore = daysAgo(conf.getRemSigAccntInactiveDays());
        final Date unusedBefore = daysAgo(conf.getRemSigAccntUnusedDays());
        long deleted = 0;
        for (final RemSigProvAccnt account : findByOrgId(orgId, connection)) {
            if (account.getUserIdId() == null) {
                continue;
            }
            final RemoteSigHstry filter = new RemoteSigHstry();
            filter.setUserIdId(account.getUserIdId());
            filter.setOrgId(orgId);
            final List<RemoteSigHstry> uses = getDatabaseOperations().select(filter, "RemoteSigHstry", keyColumnsOf(filter), columnsOf(filter), connection);
            final Date lastUse = uses.stream().map(RemoteSigHstry::getLogTime)
                    .filter(Objects::nonNull).max(Date::compareTo).orElse(null);
            final boolean inactive = inactiveBefore != null && lastUse != null && lastUse.before(inactiveBefore);
            final boolean unused = unusedBefore != null && lastUse == null && account.getIdentificationDate() != null
                    && account.getIdentificationDate().before(unusedBefore);
            if (inactive || unused) {
                deleted += deleteAccount(account.getId(), orgId, connection);
            }
        }
        Logger.logInfo("Deleted " + deleted + " inactive remote signature provider accounts of org " + orgId + ".");
        return deleted;
    }

    private static Date daysAgo(Integer days) {
        return days == null || days <= 0 ? null : new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }
}
