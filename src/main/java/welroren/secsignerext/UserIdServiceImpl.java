/*
 * Loads user id records through UserIdManager, caches them per class, checks their org and builds
 * display text. getUserForOrg and findUserIdForOrg go through findUserId and then verifyUserInOrg,
 * so a missing user or one of another org becomes a 404 and a load failure a 500. describeUserId
 * picks its text source by the record's type id and falls back to the record's own string form.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.Person;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class UserIdServiceImpl implements UserIdService {

    @Injected
    private Connection connection;

    /**
     * Same as findUserIdForOrg with throwIfNotFound set, so it never returns null.
     */
    @Override
    public UserId getUserForOrg(Long userId, @NotNull Long orgId) throws RestException {
        return findUserIdForOrg(userId, orgId, true);
    }

    @Override
    public UserId findUserIdForOrg(Long userId, @NotNull Long orgId, boolean throwIfNotFound) throws RestException {
        Objects.requireNonNull(userId, "Cannot get UserId. UserId ID is null");
        Objects.requireNonNull(orgId, "Cannot get UserId. Org ID is null");

        UserId user = findUserId(userId);

        // With throwIfNotFound false, a missing user is returned as null and the org check is
        // skipped.
        if (user == null && throwIfNotFound) {
            throw new RestException("UserId '" + userId + "' not found.", 404);
        }

        if (user != null) {
            verifyUserInOrg(user, orgId);
        }

        return user;
    }

    /**
     * Loaded users are kept in a local cache keyed by id. A load failure is logged and thrown as
     * a 500. Null is not cached, so the next call tries the load again.
     */
    @Override
    public UserId findUserId(Long userId) throws RestException {
        Objects.requireNonNull(userId, "Cannot get UserId. UserId ID is null");

        Cache<Long, UserId> users = CacheManager.getInstance().getOrCreateLocalCache(getClass(), Long.class, UserId.class);
        UserId user = users.get(userId);

        if (user == null) {
            try {
                user = DaoFactory.getDao(UserIdManager.class).loadUserId(userId, false, connection);
            } catch (Exception e) {
                Logger.warn("Could not get user for userIdid '" + userId + "': " + e.getMessage());
                throw new RestException("Could not get user for userIdid '" + userId + "'.", 500);
            }
            if (user != null) {
                users.put(userId, user);
            }
        }
        return user;
    }

    @Override
    public void verifyUserInOrg(UserId user, @NotNull Long orgId) throws RestException {
        checkUserInOrg(user, orgId, true);
    }

    /**
     * A null user returns false before orgId is checked; a mismatched org throws a 404 when
     * throwIfNotInOrg is set and returns false otherwise.
     */
    private boolean checkUserInOrg(UserId user, @NotNull Long orgId, boolean throwIfNotInOrg) throws RestException {
        if (user == null) {
            return false;
        }

        Objects.requireNonNull(orgId, "Cannot check UserId. Org ID is null");

        if (!ObjectUtils.isEqual(user.getOrgId(), orgId)) {
            if (throwIfNotInOrg) {
                throw new RestException("User with ID '" + user.getId() + "' could not be found.", 404);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * A null id returns placeholder text instead of failing, while an id with no stored record
     * raises a 500.
     */
    @Override
    public String describeUserId(Long userIdId) throws SQLException, RestException, ServiceException {
        if (userIdId == null) {
            return "(userIdId is null)";
        }

        UserId uid = DaoFactory.getDao(UserIdManager.class).getUserIdById(userIdId, connection);
        if (uid == null) {
            throw new RestException("No userId found for ID '" + userIdId + "'.", 500);
        }

        StringBuilder retval = new StringBuilder();

        if (uid.getUserIdTypeId().intValue() == 4) {
            // extern
            if (uid.getPin() == null) {
                uid.setPin(DaoFactory.getDao(PinDao.class).findPin(uid.getId(), uid.getOrgId(), connection));
            }
            retval.append(uid.getPin().getExtAccountName());
        } else if (uid.getUserIdTypeId().intValue() == 17) {
            // secsignid
            SecSignID secsignID = DaoFactory.getDao(PasswordService.class).findByUserId(userIdId, connection);
            if (secsignID != null) {
                // The profile is formatted without email or toString fallback. A missing profile
                // gives the non-empty null placeholder, so the user name is used only when a
                // profile exists but has no title or names.
                retval.append(formatProfile(DaoFactory.getDao(IdProfileDao.class).findByUserIdId(userIdId, connection), false, false));
                if (retval.length() < 1) {
                    retval.append(secsignID.getUserName());
                }
            } else {
                retval.append(uid);
            }
        } else {
            // The person is attached to uid and then formatted; the same null placeholder rule
            // applies, and uid's string form fills in only for a person with no title or names.
            Person person = DaoFactory.getDao(PersonMapper.class).getPersonById(uid.getPersonId(), connection);
            uid.setPerson(person);
            retval.append(formatProfile(person, false, false));
            if (retval.length() < 1) {
                retval.append(uid);
            }
        }

        return retval.toString();
    }

    /**
     * Unlike describeUserId, this includes the email and falls back to the profile's string form.
     */
    @Override
    public String describeProfile(ProfileData p) {
        return formatProfile(p, true, true);
    }

    /**
     * Joins title, first name and last name with single spaces, skipping blanks per
     * StringUtil.hasText. Example: title "Dr", an empty first name, last name "Doe" and email E
     * give "Dr Doe (E)"; with only the email set, the result is just E. An empty result is
     * replaced by p's string form only when addToString is set.
     */
    private String formatProfile(ProfileData p, boolean addEmail, boolean addToString) {
        if (p == null) {
            return "(profileData is null)";
        }

        StringBuilder retval = new StringBuilder();

        if (StringUtil.hasText(p.getTitle())) {
            retval.append(p.getTitle());
        }

        if (StringUtil.hasText(p.getFirstName())) {
            if (retval.length() > 0) {
                retval.append(' ');
            }
            retval.append(p.getFirstName());
        }

        if (StringUtil.hasText(p.getLastName())) {
            if (retval.length() > 0) {
                retval.append(' ');
            }
            retval.append(p.getLastName());
        }

        if (addEmail && StringUtil.hasText(p.getEmailAddress())) {
            if (retval.length() > 0) {
                retval.append(" (").append(p.getEmailAddress()).append(")");
            } else {
                retval.append(p.getEmailAddress());
            }
        }

        if (addToString && retval.length() < 1) {
            retval.append(p);
        }

        return retval.toString();
    }
}
