package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;
import welroren.user.bo.ExternalUser;

/**
 * Data access for external users, the signers without an account of their own (ExternalUser
 * rows). An external user is found by the SHA-256 hash of its e-mail address within its org.
 */
public class ExternalUserDao2 extends BaseDao<ExternalUser> {

    /** The personal data attributes that anonymizing an external user clears. */
    public static final String[] ANONYMIZED_ATTRIBUTES = { "title", "firstName", "lastName", "emailAddress", "mobilePhoneNr" };

    public ExternalUserDao2(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ExternalUser newEntity() {
        return new ExternalUser();
    }

    /**
     * Returns the hash an external user is found by: the SHA-256 of the trimmed, lower case user
     * name (e-mail address) as hex digits.
     */
    public static String hashUsername(String username) {
        if (username == null) {
            return null;
        }
        return HashUtils.toHex(HashUtils.hash(username.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the external user of the org with this user name (e-mail address), or null.
     */
    public ExternalUser findByUsername(String username, Long orgId, Connection connection) throws SQLException {
        if (username == null) {
            return null;
        }
        final ExternalUser filter = new ExternalUser();
        filter.setOrgId(orgId);
        filter.setEmailAddressSha256(hashUsername(username));
        return findFirstMatching(filter, connection);
    }

    public ExternalUser findByEmail(String emailAddress, Long orgId, Connection connection) throws SQLException {
        return findByUsername(emailAddress, orgId, connection);
    }

    public ExternalUser getById(Long id, Connection connection) throws SQLException {
        return findById(id, connection);
    }

    /** All external users of the org. */
    public List<ExternalUser> listByOrgId(Long orgId, Connection connection) throws SQLException {
        final ExternalUser filter = new ExternalUser();
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /** Deletes the external user with this ID if it belongs to the org; returns the rows deleted. */
    public long deleteExternalUser(Long id, Long orgId, Connection connection) throws SQLException, ServiceException {
        final ExternalUser filter = new ExternalUser();
        filter.setId(id);
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /** The external users of the org with these IDs. */
    public List<ExternalUser> findByIds(Set<Long> ids, Long orgId, Connection connection) throws SQLException, ServiceException {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        final ExternalUser filter = new ExternalUser();
        filter.setOrgId(orgId);
        try {
            filter.addCondition(filter.getIdName(), 12, new ArrayList<>(ids));
        } catch (final DatabaseException e) {
            throw new ServiceException("Cannot select the external users by ID: " + e.getMessage(), e);
        }
        return findMatching(filter, connection);
    }

    /**
     * Clears the personal data ({@link #ANONYMIZED_ATTRIBUTES}) of every external user of the org.
     * The e-mail hash stays, so a returning signer is still found.
     *
     * @return the number of rows written
     */
    public long anonymize(Long orgId, Connection connection) throws SQLException, ServiceException {
        if (orgId == null) {
            throw new ServiceException("Cannot anonymize external users. OrgId is null.");
        }
        final ExternalUser values = new ExternalUser();
        values.setSelectedAttributes(ANONYMIZED_ATTRIBUTES);
        final ExternalUser filter = new ExternalUser();
        filter.setOrgId(orgId);
        final long count;
        try {
            count = updateMatching(values, filter, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot anonymize the external users of org " + orgId + ": " + e.getMessage(), e);
        }
        Logger.logInfo("Anonymized " + count + " external users of org " + orgId + ".");
        return count;
    }

    /**
     * Stores the external signer with this user name (e-mail address) in the org, or updates its
     * personal data. The mobile number is kept only while SMS OTP is not disabled; the company has
     * no column.
     */
    public ExternalUser registerExternalUser(String username, String mobilePhoneNr, String title, String firstName,
            String lastName, String company, boolean smsOtpDisabled, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        ExternalUser user = findByUsername(username, orgId, connection);
        boolean isNew = user == null;
        if (isNew) {
            user = new ExternalUser();
            user.setOrgId(orgId);
            user.setEmailAddress(username);
            user.setEmailAddressSha256(hashUsername(username));
            user.setDateCreated(new Date());
        }
        user.setTitle(title);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        if (!smsOtpDisabled) {
            user.setMobilePhoneNr(mobilePhoneNr);
        }
        return store(user, isNew, orgId, connection);
    }

    /**
     * Stores the external signer with this user name (e-mail address) in the org, or updates it:
     * its language and, unless pseudonymized, its personal data. A pseudonymized signer is kept by
     * the hash of its e-mail address alone ({@link #ANONYMIZED_ATTRIBUTES} are not written). Null
     * values leave the stored ones.
     */
    public ExternalUser saveExternalUser(String username, String mobilePhoneNr, String title, String firstName, String lastName,
            String language, boolean pseudonymization, Long orgId, Connection connection) throws SQLException, ServiceException {
        ExternalUser user = findByUsername(username, orgId, connection);
        final boolean isNew = user == null;
        if (isNew) {
            user = new ExternalUser();
            user.setOrgId(orgId);
            user.setEmailAddressSha256(hashUsername(username));
            user.setDateCreated(new Date());
            if (!pseudonymization) {
                user.setEmailAddress(username);
            }
        }
        if (!pseudonymization) {
            user.setTitle(title);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setMobilePhoneNr(mobilePhoneNr);
        }
        user.setUserLanguage(language);
        return store(user, isNew, orgId, connection);
    }

    public long countExternalUsers(Connection connection) throws SQLException {
        return countMatching(new ExternalUser(), connection);
    }

    /**
     * The external users whose personal data was cleared ({@link #anonymize}): they have no
     * e-mail address left.
     */
    public long countDeletedExternalUsers(Connection connection) throws SQLException {
        final ExternalUser filter = new ExternalUser();
        filter.setNullAttributes("emailAddress");
        return countMatching(filter, connection);
    }

    /** Whether external user data may be deleted after inactivity: needs the signature portal licence. */
    public boolean isDeletionEnabled() {
        final boolean enabled = requestContext.getLicence().hasSignaturePortal();
        if (!enabled) {
            Logger.logInfo("Deletion of inactive external user data not started, because it is disabled in the licence.");
        }
        return enabled;
    }

    /**
     * Clears the personal data ({@link #ANONYMIZED_ATTRIBUTES}) of the org's external users not used for longer than
     * the org's retention period (UserConfig.delExtUserAftrIna, in days); nothing when no period is configured.
     *
     * @return the number of rows written
     */
    public long deleteInactiveExternalUsers(OrgSchedule orgSchedule, Connection connection)
            throws ServiceException, SQLException, RestException {
        final Long orgId = orgSchedule.getOrgId();
        final Long days = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(orgId).getDelExtUserAftrIna();
        if (days == null || days <= 0) {
            return 0;
        }
        final ExternalUser values = new ExternalUser();
        values.setSelectedAttributes(ANONYMIZED_ATTRIBUTES);
        final ExternalUser filter = new ExternalUser();
        filter.setOrgId(orgId);
        final long count;
        try {
            // 9: <
            filter.addCondition("dateUsed", 9, new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
            count = updateMatching(values, filter, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot delete the inactive external users of org " + orgId + ": " + e.getMessage(), e);
        }
        Logger.logInfo("Deleted the data of " + count + " external users inactive for " + days + " days of org " + orgId + ".");
        return count;
    }
    /**
     * Searches the external users of the org whose search fields contain the query, ignoring
     * case. The fields are attribute names in any case; names the entity does not have are
     * skipped. Ordered by the order attribute when it is one of the entity's, at most maxRows rows
     * (0 for all).
     */
    public List<ExternalUser> searchExternalUsers(String query, String[] searchFields, String order, boolean ascending,
                                                  long maxRows, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        final ExternalUser filter = new ExternalUser();
        filter.setOrgId(orgId);
        final String value = "%" + (query == null ? "" : query) + "%";
        final ExternalUser anyField = new ExternalUser();
        try {
            for (String field : searchFields) {
                final String attribute = attributeNameOf(filter, field);
                if (attribute != null) {
                    final ExternalUser fieldPattern = new ExternalUser();
                    fieldPattern.addCondition(attribute, FieldMetadata.LIKE, value);
                    anyField.addOrPattern(fieldPattern);
                }
            }
            filter.addAndPattern(anyField);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot build the search for external users: " + e.getMessage(), e);
        }
        final String orderAttribute = attributeNameOf(filter, order);
        if (orderAttribute != null) {
            filter.setOrderBy(orderAttribute + (ascending ? " ASC" : " DESC"));
        }
        filter.setMaxBoNr(maxRows);
        return findMatching(filter, connection);
    }

    /** Inserts the new external user or updates the stored one. */
    private ExternalUser store(ExternalUser user, boolean isNew, Long orgId, Connection connection)
            throws SQLException, ServiceException {
        try {
            if (isNew) {
                insert(user, connection);
            } else {
                update(user, connection);
            }
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot store the external user of org " + orgId + ": " + e.getMessage(), e);
        }
        return user;
    }
}
