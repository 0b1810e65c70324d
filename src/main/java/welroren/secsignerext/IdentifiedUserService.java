/*
 * Reads, creates, updates and deletes IdentifiedUser records that tie either an internal user
 * (userIdId) or an external user to a verified sign-me identity within an organisation, and
 * compares their stored person data with a profile or a contact. The central flow is
 * createOrUpdateByGettingSignMeData. It checks that exactly one of the two user ids is set and
 * pulls person data and verification status from an IdentityVerifier. It stops if the status is
 * not lawfully verified or has no valid-until date; otherwise findForSignMe decides between saving
 * a new record and updating the found row by its id. Every repository failure surfaces as a
 * ServiceException carrying the ids involved.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IdentUserType;
import welroren.secpki.bo.IdentifiedUser;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class IdentifiedUserService {

    /**
     * Repository that all reads, saves, updates and deletes go through; each DaoException it
     * throws is rethrown as ServiceException.
     */
    @Injected
    private IdentifiedUserRepository identifiedUserDb;

    /**
     * Returns the records for the given internal user ids, keyed by userIdId; an empty input
     * returns an immutable empty map without any repository call.
     */
    public Map<Long, IdentifiedUser> getByUserIdIds(@NotNull Collection<Long> userIdIds) throws ServiceException {
        Objects.requireNonNull(userIdIds, "getForUserIdIds: userIdIds must not be null");

        if (userIdIds.isEmpty()) {
            return Collections.emptyMap();
        }

        final List<IdentifiedUser> identifiedUser;
        try {
            identifiedUser = identifiedUserDb.findForUserIds(userIdIds);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to get IdentifiedUser for userIdIds " + userIdIds, e);
        }

        // Collectors.toMap throws IllegalStateException if two returned records share a userIdId,
        // so the result never silently drops one of them.
        return identifiedUser.stream().collect(Collectors.toMap(IdentifiedUser::getUserIdId, Function.identity()));
    }

    /**
     * Returns the repository's list of external-user records for the organisation as it comes
     * back.
     */
    public List<IdentifiedUser> getForExternalUserIds(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "getForExternalUserIds: orgId must not be null");

        try {
            return identifiedUserDb.findForExternalUsers(orgId);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to get IdentifiedUser for external users", e);
        }
    }

    /**
     * Looks up the sign-me record using the account's org id and whichever of userIdId or external
     * user id the account carries; an account carrying neither yields null.
     */
    @Nullable
    public IdentifiedUser getForSignMe(@NotNull RemSigProvAccnt remSigProvAccnt) throws ServiceException {
        Objects.requireNonNull(remSigProvAccnt, "getForSignMe: remSigProvAccnt must not be null");

        return findForSignMe(remSigProvAccnt.getOrgId(), remSigProvAccnt.getUserIdId(), remSigProvAccnt.getExtUserId());
    }

    /**
     * Resolves the single sign-me record by exactly one of the two ids. Neither set yields null
     * without a query, both set throws IllegalArgumentException, and otherwise the internal or the
     * external repository query runs. Example: orgId 7, userIdId 42, external null calls
     * findForSignMe(7, 42). The create and update methods here rely on this lookup to choose
     * between save and update.
     */
    @Nullable
    private final IdentifiedUser findForSignMe(@NotNull Long orgId, @Nullable Long userIdId, @Nullable Long externalUserIdId) throws ServiceException {
        Objects.requireNonNull(orgId, "getForSignMe: orgId must not be null");

        if (userIdId == null && externalUserIdId == null) {
            return null;
        } else if (userIdId != null && externalUserIdId != null) {
            throw new IllegalArgumentException("Cannot get IdentifiedUser for signMe user if both userIdId and externalUserIdId are set");
        }

        try {
            if (userIdId != null) {
                return identifiedUserDb.findForSignMe(orgId, userIdId);
            } else {
                return identifiedUserDb.findForSignMeExternalUser(orgId, externalUserIdId);
            }
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to get IdentifiedUser for orgId " + orgId + " and userIdId " + userIdId + ", externalUserId " + externalUserIdId, e);
        }
    }

    /**
     * Refreshes the stored sign-me identity of the account's user from the IdentityVerifier. All
     * preconditions are checked before any remote call: exactly one of userIdId or external user
     * id on the account, and a full identity id. The id checks throw IllegalArgumentException, the
     * identity check ServiceException. The org id written comes from the orgId parameter, not from
     * the account.
     */
    public void createOrUpdateByGettingSignMeData(@NotNull Long orgId, @NotNull String signMeIdentityId, @NotNull IdentityVerifier identityVerifier, @NotNull RemSigProvAccnt remSigProvAccnt) throws ServiceException {
        Objects.requireNonNull(orgId, "createOrUpdateByGettingSignMeData: orgId must not be null");
        Objects.requireNonNull(signMeIdentityId, "createByGettingSignMeData: identityId must not be null");
        Objects.requireNonNull(identityVerifier, "createByGettingSignMeData: identityVerifier must not be null");
        Objects.requireNonNull(remSigProvAccnt, "createByGettingSignMeData: remSigProvAccnt must not be null");
        Logger.logTrace("IdentifiedUserService: Create or update IdentifiedUser for sign-me identityId " + signMeIdentityId);

        if (remSigProvAccnt.getUserIdId() == null && remSigProvAccnt.getExtUserId() == null) {
            throw new IllegalArgumentException("Cannot createByGettingSignMeData: Either userIdId or externalUserId needs to be set");
        } else if (remSigProvAccnt.getUserIdId() != null && remSigProvAccnt.getExtUserId() != null) {
            throw new IllegalArgumentException("Cannot createByGettingSignMeData: Only one of userIdId or externalUserId is allowed to be set");
        }
        if (!IdentityVerifier.isFullIdentityId(signMeIdentityId)) {
            throw new ServiceException("Cannot createByGettingSignMeData: Passed identityId is not a full sign me identity id");
        }

        // Fetched only after validation, so an invalid account or identity id never triggers a
        // verifier call.
        final PersonValidityTO signMeData = getCurrentSignMeData(identityVerifier, signMeIdentityId);

        // Only LAWFULLY_VERIFIED and LAWFULLY_VERIFIED_HIGH pass; any other status, or a missing
        // valid-until date, is logged as severe and the method returns normally without writing,
        // so a caller cannot tell a skip from a success by the return.
        if (signMeData.getStatus() != VerificationStatus.LAWFULLY_VERIFIED && signMeData.getStatus() != VerificationStatus.LAWFULLY_VERIFIED_HIGH) {
            Logger.logSevere("IdentifiedUserService: Not creating a IdentifiedUser for userIdId: " + remSigProvAccnt.getUserIdId() +
                    ", externalUserId: " + remSigProvAccnt.getExtUserId() + " because ident status is " + signMeData.getStatus());
            return;
        } else if (signMeData.getValidUntil() == null) {
            Logger.logSevere("IdentifiedUserService: Not creating a IdentifiedUser for userIdId: " + remSigProvAccnt.getUserIdId() +
                    ", externalUserId: " + remSigProvAccnt.getExtUserId() + " because no valid until date is set");
            return;
        }

        // The validation above guarantees exactly one id is set, so the else branch always has a
        // non-null external user id.
        final IdentifiedUserUpdateTO identifiedUserUpdateTO;
        if (remSigProvAccnt.getUserIdId() != null) {
            identifiedUserUpdateTO = IdentifiedUserUpdateTO.forInternalUser(orgId, remSigProvAccnt.getUserIdId(), signMeData.getPerson(), signMeData.getValidUntil());
        } else {
            identifiedUserUpdateTO = IdentifiedUserUpdateTO.forExternalUser(orgId, remSigProvAccnt.getExtUserId(), signMeData.getPerson(), signMeData.getValidUntil());
        }

        // Saves or overwrites the record with the fetched person data, valid-until date and this
        // identity id.
        createOrUpdateForSignMeUser(identifiedUserUpdateTO, signMeIdentityId);
    }

    /**
     * Combines two verifier calls, person data and verification data, into one PersonValidityTO. A
     * null valid-until date is only traced here; the caller is the one that refuses to store it.
     */
    private static PersonValidityTO getCurrentSignMeData(@NotNull IdentityVerifier identityVerifier, @NotNull String signMeIdentityId) {
        Objects.requireNonNull(identityVerifier, "getCurrentSignMeData: identityVerifier must not be null");
        Objects.requireNonNull(signMeIdentityId, "getCurrentSignMeData: identityId must not be null");
        Logger.logTrace("IdentifiedUserService: Get current sign-me data for identityId " + signMeIdentityId);

        final PersonData signedPersonData = identityVerifier.getPersonData(signMeIdentityId);
        final IdentityVerificationData validityAndStatus = identityVerifier.getVerificationData(signMeIdentityId);

        final Date validUntil = validityAndStatus.getValidUntil();

        if (validUntil == null) {
            Logger.logTrace("IdentifiedUserService: Current sign-me data for identityId " + signMeIdentityId + " does not contain a valid until date");
        }

        final VerificationStatus status = validityAndStatus.getStatus();

        return new PersonValidityTO(signedPersonData, validUntil, status);
    }

    /**
     * Creates a placeholder sign-me record for an internal user with only org, user id and ident
     * type set, carrying no identity or person data. If a record already exists for the pair, it
     * logs and returns without writing, so repeated calls through this path do not add further
     * records.
     */
    public void createInternalIdentifiedUserForSignMe(@NotNull Long orgId, @NotNull Long userIdId) throws ServiceException {
        Objects.requireNonNull(orgId, "createInternalIdentifiedUserForSignMe: orgId must not be null");
        Objects.requireNonNull(userIdId, "createInternalIdentifiedUserForSignMe: userIdId must not be null");

        final IdentifiedUser identifiedUser = new IdentifiedUser();
        identifiedUser.setOrgId(orgId);
        identifiedUser.setUserIdId(userIdId);
        identifiedUser.setIdentUserType(IdentUserType.ReceiverType.SIGN_ME.getCode());

        // Passing only userIdId routes findForSignMe to the internal-user query.
        final IdentifiedUser existingUser = findForSignMe(orgId, userIdId, null);

        if (existingUser != null) {
            Logger.logSevere("IdentifiedUserService: Not creating a empty IdentifiedUser for userIdId " + userIdId +
                    " because an entry already exists");
            return;
        }

        try {
            identifiedUserDb.save(identifiedUser);
        } catch (DaoException e) {
            throw new ServiceException("Could not create a new IdentifiedUser for orgId " + orgId + " and useridid " + userIdId, e);
        }
    }

    /**
     * External counterpart of createInternalIdentifiedUserForSignMe: the existence check runs
     * first, and the placeholder carries the external user id instead of a userIdId.
     */
    public void createExternalIdentifiedUserForSignMe(@NotNull Long orgId, @NotNull Long externalUserId) throws ServiceException {
        Objects.requireNonNull(orgId, "createExternalIdentifiedUserForSignMe: orgId must not be null");

        final IdentifiedUser existingUser = findForSignMe(orgId, null, externalUserId);

        if (existingUser != null) {
            Logger.logSevere("IdentifiedUserService: Not creating a empty IdentifiedUser for external userId " + externalUserId +
                    " because an entry already exists");
            return;
        }

        final IdentifiedUser identifiedUser = new IdentifiedUser();
        identifiedUser.setOrgId(orgId);
        identifiedUser.setExternalUserId(externalUserId);
        identifiedUser.setIdentUserType(IdentUserType.ReceiverType.SIGN_ME.getCode());

        try {
            identifiedUserDb.save(identifiedUser);
        } catch (DaoException e) {
            throw new ServiceException("Could not create a new IdentifiedUser for orgId " + orgId + " and external user id " + externalUserId, e);
        }
    }

    /**
     * Writes the full sign-me record built from the update TO. The lookup by org and whichever id
     * the TO carries decides the branch: no match saves a new record, while a match is rewritten
     * through updateMatching with a search object holding only the found record's id, so exactly
     * that row is targeted.
     */
    private final void createOrUpdateForSignMeUser(@NotNull IdentifiedUserUpdateTO identifiedUserUpdateTO, @NotNull String signMeIdentityId) throws ServiceException {
        Objects.requireNonNull(identifiedUserUpdateTO, "createOrUpdateForSignMeUser: updateTO must not be null");
        Objects.requireNonNull(signMeIdentityId, "createOrUpdateForSignMeUser: signMeIdentityId must not be null");

        final IdentifiedUser existingIdentifiedUser = findForSignMe(identifiedUserUpdateTO.getOrgId(), identifiedUserUpdateTO.getUserId(), identifiedUserUpdateTO.getExternalUserId());

        final IdentifiedUser identifiedUser = new IdentifiedUser();
        identifiedUser.setOrgId(identifiedUserUpdateTO.getOrgId());
        identifiedUser.setUserIdId(identifiedUserUpdateTO.getUserId());
        identifiedUser.setExternalUserId(identifiedUserUpdateTO.getExternalUserId());
        identifiedUser.setIdentUserType(IdentUserType.ReceiverType.SIGN_ME.getCode());
        identifiedUser.setIdentityId(signMeIdentityId);
        identifiedUser.setValidUntil(identifiedUserUpdateTO.getValidUntil());
        // Also stamps lastUpdate with the current time, and throws ServiceException before
        // anything is written if the birth date does not parse.
        setPersonValues(identifiedUser, identifiedUserUpdateTO.getPerson());

        try {
            if (existingIdentifiedUser == null) { // no user exists yet -> create a new one
                identifiedUserDb.save(identifiedUser);
            } else { // user exists -> update it
                final IdentifiedUser searchUser = new IdentifiedUser();
                searchUser.setId(existingIdentifiedUser.getId());
                identifiedUserDb.updateMatching(searchUser, identifiedUser);
            }
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to create or update IdentifiedUser for userIdId:" + identifiedUserUpdateTO.getUserId() + " / externalUserId:" + identifiedUserUpdateTO.getExternalUserId(), e);
        }
    }

    /**
     * Updates the record by primary key without supplying an identity id; it delegates with null
     * for that argument.
     */
    public void updateForSignMeUser(@NotNull Long identifiedUserId, @NotNull IdentifiedUserUpdateTO updateTO) throws ServiceException {
        Objects.requireNonNull(identifiedUserId, "updateForSignMeUser: identifiedUserId must not be null");
        Objects.requireNonNull(updateTO, "updateForSignMeUser: updateTO must not be null");

        updateForSignMeUserWithIdentity(identifiedUserId, updateTO, null);
    }

    /**
     * Updates valid-until, person fields, lastUpdate and identity id of the record whose id is
     * identifiedUserId; org, user ids and ident type are not set on the update object. The search
     * object carries only the id, so it matches that one row.
     */
    public void updateForSignMeUserWithIdentity(@NotNull Long identifiedUserId, @NotNull IdentifiedUserUpdateTO updateTO, @Nullable String verifiedIdentIdentityId) throws ServiceException {
        Objects.requireNonNull(identifiedUserId, "updateForSignMeUser: identifiedUserId must not be null");
        Objects.requireNonNull(updateTO, "updateForSignMeUser: updateTO must not be null");

        final IdentifiedUser searchIdentifiedUser = new IdentifiedUser();
        searchIdentifiedUser.setId(identifiedUserId);

        final IdentifiedUser updateIdenfiedUser = new IdentifiedUser();
        updateIdenfiedUser.setValidUntil(updateTO.getValidUntil());
        setPersonValues(updateIdenfiedUser, updateTO.getPerson());
        updateIdenfiedUser.setIdentityId(verifiedIdentIdentityId);

        try {
            identifiedUserDb.updateMatching(searchIdentifiedUser, updateIdenfiedUser);
        } catch (DaoException e) {
            throw new ServiceException("Error while trying to update IdentifiedUser for userIdId:" + updateTO.getUserId() + " / externalUserId:" + updateTO.getExternalUserId(), e);
        }
    }

    /**
     * Copies names and e-mail from the person data, sets lastUpdate to now, then parses the date
     * of birth with DateUtils.parseDate. Because the parse comes last, a ParseException leaves the
     * target partly filled when the ServiceException propagates; the callers here build a fresh
     * object per call and write nothing after the exception.
     */
    private static void setPersonValues(@NotNull IdentifiedUser identifiedUser, @NotNull PersonData personData) throws ServiceException {
        Objects.requireNonNull(identifiedUser, "setPersonValues: identifiedUser must not be null");
        Objects.requireNonNull(personData, "setPersonValues: person must not be null");

        identifiedUser.setFirstName(personData.getFirstName());
        identifiedUser.setLastName(personData.getLastName());
        identifiedUser.setEmailAddress(personData.getEmailAddress());
        identifiedUser.setLastUpdate(new Date());

        try {
            identifiedUser.setBirthDate(DateUtils.parseDate(personData.getDateOfBirth()));
        } catch (ParseException e) {
            throw new ServiceException("Could not parse date of birth with value " + personData.getDateOfBirth() + " to date object", e);
        }
    }

    /**
     * Tells whether the stored identification still matches an internal user's profile. A missing
     * or different userIdId is a caller error and throws IllegalArgumentException instead of
     * returning false. Names compare exactly via Objects.equals, so two nulls count as equal and
     * case matters; the e-mail must be equal and also verified on the profile; birth dates use
     * DateUtils.isSameDate. Example: profile first name "Anna" against stored "anna" returns
     * false.
     */
    public static boolean isIdentDataMatchingIdProfile(@NotNull IdentifiedUser identifiedUser, @NotNull IdProfile idProfile) {
        Objects.requireNonNull(identifiedUser, "isIdentDataMatchingIdProfile: identifiedUser must not be null");
        Objects.requireNonNull(idProfile, "isIdentDataMatchingIdProfile: idProfile must not be null");

        if (identifiedUser.getUserIdId() == null) {
            throw new IllegalArgumentException("Cannot check if IdentifiedUser matches IdProfile: Identified User is not an user");
        } else if (!identifiedUser.getUserIdId().equals(idProfile.getUserIdId())) {
            throw new IllegalArgumentException("IdentifiedUser userIdId " + identifiedUser.getUserIdId() + " does not match IdProfile userIdId " + idProfile.getUserIdId());
        } else if (!Objects.equals(idProfile.getFirstName(), identifiedUser.getFirstName())) {
            return false;
        } else if (!Objects.equals(idProfile.getLastName(), identifiedUser.getLastName())) {
            return false;
        } else if (!Objects.equals(idProfile.getEmailAddress(), identifiedUser.getEmailAddress()) || !idProfile.getEmailAddressVerifd()) {
            return false;
        } else if (!DateUtils.isSameDate(idProfile.getBirthDate(), identifiedUser.getBirthDate())) {
            return false;
        }

        return true;
    }

    /**
     * External-user counterpart that compares with a contact: e-mail, first name and last name
     * compare ignoring case, and a null value on the contact side counts as a mismatch. Example:
     * contact first name "ANNA" against stored "Anna" matches, while a null contact last name
     * returns false. Birth dates are not compared here.
     */
    public static boolean isExternalIdentDataMatchingContact(@NotNull IdentifiedUser identifiedUser, @NotNull ContactResultTO contactResultTO) {
        Objects.requireNonNull(identifiedUser, "isExternalIdentDataMatchingContact: identifiedUser must not be null");
        Objects.requireNonNull(contactResultTO, "isExternalIdentDataMatchingContact: contactResultTO must not be null");

        if (identifiedUser.getExternalUserId() == null) {
            throw new IllegalArgumentException("Cannot check if IdentifiedUser matches ContactResultTO: Identified User is not an external person");
        } else if (contactResultTO.getEmailAddress() == null || !contactResultTO.getEmailAddress().equalsIgnoreCase(identifiedUser.getEmailAddress())) {
            return false;
        } else if (contactResultTO.getFirstName() == null || !contactResultTO.getFirstName().equalsIgnoreCase(identifiedUser.getFirstName())) {
            return false;
        } else if (contactResultTO.getLastName() == null || !contactResultTO.getLastName().equalsIgnoreCase(identifiedUser.getLastName())) {
            return false;
        }

        return true;
    }

    /**
     * Deletes the organisation's records for the given internal user ids through deleteByUserIdIds
     * and logs the returned count; an empty set returns before any repository call.
     */
    public void deleteUserDataByUserIds(@NotNull Long orgId, @NotNull Set<Long> userIdIds) throws ServiceException {
        Objects.requireNonNull(orgId, "deleteUserData: orgId must not be null");
        Objects.requireNonNull(userIdIds, "deleteUserData: userIdIds must not be null");

        if (userIdIds.isEmpty()) {
            return;
        }

        final long deletedCount;
        try {
            deletedCount = identifiedUserDb.deleteByUserIdIds(orgId, userIdIds);
        } catch (DaoException e) {
            throw new ServiceException("Could not delete data in IdentifiedUser table for userIdIds " + userIdIds, e);
        }

        Logger.logInfo("IdentifiedUserService: Deleted " + deletedCount + " IdentifiedUser objects for userIdIds " + userIdIds);
    }

    /**
     * Same empty-set guard and logging as deleteUserDataByUserIds, but deletes through the
     * repository's deleteSignMeByUserIdIds instead.
     */
    public void deleteUserDataByUserIdsBatch(@NotNull Long orgId, @NotNull Set<Long> userIdIds) throws ServiceException {
        Objects.requireNonNull(orgId, "deleteUserData: orgId must not be null");
        Objects.requireNonNull(userIdIds, "deleteUserData: userIdIds must not be null");

        if (userIdIds.isEmpty()) {
            return;
        }

        final long deletedCount;
        try {
            deletedCount = identifiedUserDb.deleteSignMeByUserIdIds(orgId, userIdIds);
        } catch (DaoException e) {
            throw new ServiceException("Could not delete data in IdentifiedUser table for userIdIds " + userIdIds, e);
        }

        Logger.logInfo("IdentifiedUserService: Deleted " + deletedCount + " IdentifiedUser objects for userIdIds " + userIdIds);
    }

    /**
     * Wraps the single id in an immutable singleton set and delegates, so the one-id and many-id
     * paths share the repository call and the log line.
     */
    public void deleteExternalUserData(@NotNull Long orgId, @NotNull Long externalUserId) throws ServiceException {
        Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");
        Objects.requireNonNull(externalUserId, "deleteExternalUserData: externalUserId must not be null");

        deleteExternalUserDataByIds(orgId, Collections.singleton(externalUserId));
    }

    /**
     * Deletes the organisation's records for the given external user ids and logs the count the
     * repository returns.
     */
    public void deleteExternalUserDataByIds(@NotNull Long orgId, @NotNull Set<Long> externalUserIds) throws ServiceException {
        Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");
        Objects.requireNonNull(externalUserIds, "deleteExternalUserData: externalUserIds must not be null");

        final long deletedCount;
        try {
            deletedCount = identifiedUserDb.deleteByExternalUserIds(orgId, externalUserIds);
        } catch (DaoException e) {
            throw new ServiceException("Could not delete data in IdentifiedUser table for external userIds " + externalUserIds, e);
        }

        Logger.logInfo("IdentifiedUserService: Deleted " + deletedCount + " IdentifiedUser objects for externalUserIds " + externalUserIds);
    }

    /**
     * Deletes all IdentifiedUsers of the organisation, of internal and external users, and logs
     * the count the DAO reports.
     */
    public void deleteAllByOrgId(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "deleteExternalUserData: orgId must not be null");

        final long deletedCount;
        try {
            // A pattern object with only the org id set is the match criterion handed to
            // deleteMatching.
            IdentifiedUser identifiedUserPattern = new IdentifiedUser();
            identifiedUserPattern.setOrgId(orgId);
            deletedCount = identifiedUserDb.deleteMatching(identifiedUserPattern);
        } catch (DaoException e) {
            throw new ServiceException("Could not delete data in IdentifiedUser table for orgId " + orgId, e);
        }

        Logger.logInfo("IdentifiedUserService: Deleted " + deletedCount + " IdentifiedUser objects for orgId " + orgId);
    }
}
