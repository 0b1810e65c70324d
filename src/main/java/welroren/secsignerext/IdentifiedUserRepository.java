/*
 * Adds lookup and delete helpers for IdentifiedUser records on top of EntityDao's findMatching and
 * deleteMatching. Each helper fills a new IdentifiedUser as a match pattern: plain setters give
 * equality filters, and addCondition, addNullCondition or addJoin add other conditions where
 * needed. The pattern then goes to findMatching or deleteMatching. Null arguments fail at once
 * with NullPointerException, and empty id collections return an empty list or zero without
 * reaching the database. Errors while building a pattern are rethrown as DaoException with the id
 * values or org in the message.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IdentUserType;
import welroren.secpki.bo.IdentifiedUser;
import welroren.user.bo.ExternalUser;

public interface IdentifiedUserRepository extends EntityDao<IdentifiedUser> {
    /**
     * Matches userIdId against the whole collection under condition code 12 and adds a validUntil
     * condition with code 7 against the current time. No orgId filter is set, so rows of any
     * organization can be returned.
     */
    default List<IdentifiedUser> findForUserIds (@NotNull Collection<Long> userIdIds) throws DaoException {
        Objects.requireNonNull(userIdIds, "getForUserIdIds: userIdIds must not be null");
        // An empty collection returns an immutable empty list without a query.
        if (userIdIds.isEmpty()) return Collections.emptyList();

        IdentifiedUser pattern = new IdentifiedUser();

        try {
            pattern.addCondition("userIdId",
                        12,
                        userIdIds);

            pattern.addCondition("validUntil",
                        7,
                        new Date());
        } catch (DatabaseException e) {
            throw new DaoException("Error while trying to build pattern to get IdentifiedUser for userIdIds " + userIdIds, e);
        }
        return findMatching(pattern);
    }

    /**
     * Filters by org, userIdId and the SIGN_ME identity type. Zero matches give null and one match
     * is returned. Two or more throw DaoException with the count, for example "Found 2
     * IdentifiedUser datasets for orgId 5 and userIdId 9. Expected max one!".
     */
    default @Nullable IdentifiedUser findForSignMe (@NotNull Long orgId, @NotNull Long userIdId) throws DaoException {
        Objects.requireNonNull(orgId, "getForSignMe: orgId must not be null");
        Objects.requireNonNull(userIdId, "getForInternalSignMe: userIdId must not be null");

        IdentifiedUser pattern = new IdentifiedUser();
        pattern.setOrgId(orgId);
        pattern.setUserIdId(userIdId);
        pattern.setIdentUserType(IdentUserType.Type.SIGN_ME.getValue());
        List<IdentifiedUser> signMes = findMatching(pattern);

        if (signMes.size() > 1) {
            throw new DaoException("Found " + signMes.size() + " IdentifiedUser datasets for orgId " + orgId + " " +
                    "and userIdId " + userIdId + ". Expected max one!");
        }

        return (signMes.size() == 1) ? signMes.get(0) : null;
    }

    /**
     * Same lookup and at-most-one rule as findForSignMe, but keyed by externalUserId instead of
     * userIdId.
     */
    default @Nullable IdentifiedUser findForSignMeExternalUser (@NotNull Long orgId, @NotNull Long externalUserId) throws DaoException {
        Objects.requireNonNull(orgId, "getForSignMe: orgId must not be null");
        Objects.requireNonNull(externalUserId, "getForSignMeExternalUser: externalUserIdId must not be null");

        IdentifiedUser pattern = new IdentifiedUser();
        pattern.setOrgId(orgId);
        pattern.setExternalUserId(externalUserId);
        pattern.setIdentUserType(IdentUserType.Type.SIGN_ME.getValue());
        List<IdentifiedUser> signMes = findMatching(pattern);

        if (signMes.size() > 1) {
            throw new DaoException("Found " + signMes.size() + " IdentifiedUser datasets for orgId " + orgId + " " +
                    "and externalUserId " + externalUserId + ". Expected max one!");
        }

        return (signMes.size() == 1) ? signMes.get(0) : null;
    }

    default List<IdentifiedUser> findForExternalUsers (@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "getForExternalUserIds: orgId must not be null");

        // IdentifiedUsers of the organization, joined with its external users by id and e-mail address
        IdentifiedUser fakePattern = new IdentifiedUser();
        // The select pattern has only id, externalUserId, emailAddress, searchText and filterValue
        // set; all other fields stay unset.
        fakePattern.setId(1L);
        fakePattern.setExternalUserId(1L);
        fakePattern.setEmailAddress("");
        fakePattern.setSearchText("");
        fakePattern.setFilterValue("");

        IdentifiedUser pattern = new IdentifiedUser();
        pattern.setOrgId(orgId);
        pattern.setSelectPattern(fakePattern);

        // The joined ExternalUser is limited to the same orgId, and gets an empty ExternalUser as
        // its own select pattern.
        ExternalUser joinedExternalUser = new ExternalUser();
        joinedExternalUser.setOrgId(orgId);
        ExternalUser selectListPattern = new ExternalUser();
        joinedExternalUser.setSelectPattern(selectListPattern);

        try {
            // The current time is taken once, when the pattern is built, not when the query runs.
            pattern.addCondition("validUntil",
                    7,
                    new Date());

            // Both column arrays pass externalUserId and emailaddress in the same order; the join
            // is only added if the validUntil condition succeeded.
            pattern.addJoin(joinedExternalUser, new String[] {"externalUserId", "emailaddress"},
                    new String[] {"externalUserId", "emailaddress"});
        } catch (DatabaseException e) {
            throw new DaoException("Error while trying to build pattern to get IdentifiedUser for external users", e);
        }
        return findMatching(pattern);
    }

    /**
     * Removes the org's rows whose userIdId matches the set under code 12, for every identity
     * type, and returns deleteMatching's count. An empty set returns 0 with no delete.
     */
    default long deleteByUserIdIds (@NotNull Long orgId, @NotNull Set<Long> userIdIds) throws DaoException {
        Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");
        Objects.requireNonNull(userIdIds, "deleteExternalUserData: userIdIds must not be null");
        if (userIdIds.isEmpty()) return 0;

        // Pattern for IdentifiedUser
        IdentifiedUser identifiedUserPattern = new IdentifiedUser();
        identifiedUserPattern.setOrgId(orgId);
        try {
            identifiedUserPattern.addCondition("userIdId", 12, userIdIds);
        } catch (DatabaseException e) {
            throw new DaoException("Error while building pattern to delete IdentifiedUsers for userIdIds " + userIdIds, e);
        }
        return deleteMatching(identifiedUserPattern);
    }

    /**
     * Like deleteByUserIdIds but also filtered to SIGN_ME, so rows of other identity types for the
     * same users are kept.
     */
    default long deleteSignMeByUserIdIds (@NotNull Long orgId, @NotNull Set<Long> userIdIds) throws DaoException {
        Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");
        Objects.requireNonNull(userIdIds, "deleteExternalUserData: userIdIds must not be null");
        if (userIdIds.isEmpty()) return 0;

        // Pattern for IdentifiedUser
        IdentifiedUser identifiedUserPattern = new IdentifiedUser();
        identifiedUserPattern.setOrgId(orgId);
        identifiedUserPattern.setIdentUserType(IdentUserType.Type.SIGN_ME.getValue());
        try {
            identifiedUserPattern.addCondition("userIdId", 12, userIdIds);
        } catch (DatabaseException e) {
            throw new DaoException("Error while building pattern to delete IdentifiedUsers for userIdIds " + userIdIds, e);
        }
        return deleteMatching(identifiedUserPattern);
    }

    /**
     * Takes no id set, so there is no empty-input shortcut. The org's rows are matched by a null
     * condition on externalUserId with code 2, and failures come as ConfigParseException or
     * ContactDirectoryEntryException rather than DatabaseException.
     */
    default long deleteAllExternalUsers (@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");

        // Pattern for IdentifiedUser
        IdentifiedUser identifiedUserPattern = new IdentifiedUser();
        identifiedUserPattern.setOrgId(orgId);
        try {
            identifiedUserPattern.addNullCondition("externalUserId", 2);
        } catch (ConfigParseException | ContactDirectoryEntryException e) {
            throw new DaoException("Could not build pattern to delete IdentifiedUser for all external users of " +
                    "org " + orgId, e);
        }
        return deleteMatching(identifiedUserPattern);
    }

    /**
     * Removes the org's rows whose externalUserId matches the set under code 12 and returns the
     * count. An empty set returns 0 without touching the database.
     */
    default long deleteByExternalUserIds (@NotNull Long orgId, @NotNull Set<Long> externalUserIds) throws DaoException {
        Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");
        Objects.requireNonNull(externalUserIds, "deleteExternalUserData: externalUserIds must not be null");
        if (externalUserIds.isEmpty()) return 0;

        // Pattern for IdentifiedUser
        IdentifiedUser identifiedUserPattern = new IdentifiedUser();
        identifiedUserPattern.setOrgId(orgId);
        try {
            identifiedUserPattern.addCondition("externalUserId", 12, externalUserIds);
        } catch (DatabaseException e) {
            throw new DaoException("Error while building pattern to delete IdentifiedUsers for externalUserIds " + externalUserIds, e);
        }
        return deleteMatching(identifiedUserPattern);
    }
}
