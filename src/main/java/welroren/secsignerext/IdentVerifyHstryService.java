/*
 * Builds identity verification history entries and clears user data from stored ones.
 * buildIdentityHistory loads the org's history config, then fills a new, unsaved entry with orgId
 * and userIdId plus only those user attributes the config includes: the user name from the
 * SecSignID lookup and the other four from the IdProfile. clearUserFields rewrites stored rows
 * matched by userIdId. flush acts on the current thread's connection rather than on a passed one.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.user.bo.IdProfile;

public class IdentVerifyHstryService extends BaseDao<IdentVerifyHstry> {
    public IdentVerifyHstryService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected IdentVerifyHstry newEntity() {
        return new IdentVerifyHstry();
    }

    public IdentVerifyHstry buildIdentityHistory(Long orgId, Long userIdId, Connection connection) throws ServiceException, SQLException {
        RemSigHstryConfDao configDao = new RemSigHstryConfDao(requestContext, daoConfig);
        // The config is read only on the user branches: the userName check needs a non-null
        // userIdId first, and the profile block runs only when a profile was found for a non-null
        // userIdId.
        RemSigHstryConf config = configDao.findByOrgId(orgId, connection);

        IdentVerifyHstry historyEntry = newEntity();

        // With a null userIdId no lookup happens, and the entry carries only orgId and a null
        // userIdId.
        if (userIdId != null && config.isUserNameIncluded()) {
            SecSignID secSignId = new PasswordService(requestContext, daoConfig).findById(userIdId, connection);
            // A missing SecSignID leaves userName unset, while profile fields may still be copied
            // below.
            if (secSignId != null)
                historyEntry.setUserName(secSignId.getUserName());
        }
        historyEntry.setOrgId(orgId);
        historyEntry.setUserIdId(userIdId);

        IdProfile idProfile = null;
        if (userIdId != null) {
            IdProfileDao profileDao = new IdProfileDao(requestContext, daoConfig);
            try {
                idProfile = profileDao.findByUserIdId(userIdId, connection);
            } catch (SQLException e) {
                // Only the profile lookup's SQLException is wrapped, in a ServiceException naming
                // the userIdId; SQL errors from the config or SecSignID lookups propagate
                // unchanged.
                throw new ServiceException("Error while fetching idprofile for userIdId " + userIdId + " Reason: " + e.getLocalizedMessage(), e);
            }

        }
        // Copy user profile attributes into the record as well
        if (idProfile != null) {
            // Each field is copied only when its flag is on. For example, with only first name and
            // email included, the entry gets firstName and emailAddress, and lastName and
            // department stay unset.
            if (config.isFirstNameIncluded())
                historyEntry.setFirstName(idProfile.getFirstName());
            if (config.isLastNameIncluded())
                historyEntry.setLastName(idProfile.getLastName());
            if (config.isDepartmentIncluded())
                historyEntry.setDepartment(idProfile.getDepartment());
            if (config.isEmailIncluded())
                historyEntry.setEmailAddress(idProfile.getEmailAddress());
        }

        return historyEntry;
    }

    public void clearUserFields(@NotNull Long userIdId, Connection connection) throws DatabaseException, ServiceException, SQLException {
        // Fails fast with NullPointerException before any update is issued. The update writes only
        // the six selected attributes, taken from a fresh entity with nothing set.
        Objects.requireNonNull(userIdId, "Cannot set UserID-related fields to null. Given userIDID must not be null.");
        IdentVerifyHstry example = new IdentVerifyHstry();
        example.setUserIdId(userIdId);
        IdentVerifyHstry updateValues = new IdentVerifyHstry();
        updateValues.setSelectedAttributes("userIdId", "userName", "firstName", "lastName", "department", "emailAddress");
        updateMatching(updateValues, example, connection);
    }

    /**
     * Closes the statements still open on the current thread's connection (the entries are written
     * through it) when it is a pooled {@link TransactionConnection}; nothing otherwise.
     */
    public void flush() {
        final Connection connection = RequestContext.getThreadConnection();
        if (connection instanceof TransactionConnection) {
            ((TransactionConnection) connection).flush();
        }
    }
}
