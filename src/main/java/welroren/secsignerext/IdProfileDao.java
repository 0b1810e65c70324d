package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;

/**
 * Data access for the identity profiles of user ids (IdProfile rows: name, contact and address
 * data with their visibility and verification flags). A user id has at most one profile.
 */
public class IdProfileDao extends BaseDao<IdProfile> {

    public IdProfileDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected IdProfile newEntity() {
        return new IdProfile();
    }

    /**
     * Returns the profile of the user id, or null.
     */
    public IdProfile findByUserIdId(Long userIdId, Connection connection) throws SQLException {
        if (userIdId == null) {
            return null;
        }
        final IdProfile filter = new IdProfile();
        filter.setUserIdId(userIdId);
        return findFirstMatching(filter, connection);
    }

    public IdProfile findByUserId(Long userIdId, Connection connection) throws SQLException {
        return findByUserIdId(userIdId, connection);
    }

    public IdProfile getByUserIdId(Long userIdId, Connection connection) throws SQLException {
        return findByUserIdId(userIdId, connection);
    }

    public IdProfile getProfileByUserId(Long userIdId, Connection connection) throws SQLException {
        return findByUserIdId(userIdId, connection);
    }

    public IdProfile getIdProfile(Long userIdId, Connection connection) throws SQLException {
        return findByUserIdId(userIdId, connection);
    }

    public IdProfile loadProfile(Long userIdId, Connection connection) throws SQLException {
        return findByUserIdId(userIdId, connection);
    }

    /**
     * Returns the profile with this profile ID, or null.
     */
    public IdProfile findProfile(Long profileId, Connection connection) throws ServiceException {
        try {
            return findById(profileId, connection);
        } catch (SQLException e) {
            throw new ServiceException("Cannot load profile " + profileId + ": " + e.getMessage(), e);
        }
    }

    public boolean hasProfile(Long userIdId, Connection connection) throws SQLException {
        return findByUserIdId(userIdId, connection) != null;
    }

    /**
     * Returns the profile of the SecSign ID's user id, or null.
     */
    public IdProfile findBySecSignId(SecSignID secSignId, Connection connection) throws SQLException {
        return secSignId == null ? null : findByUserIdId(secSignId.getUserIdId(), connection);
    }

    public IdProfile getIdProfile(SecSignID secSignId, Connection connection) throws SQLException {
        return findBySecSignId(secSignId, connection);
    }

    public IdProfile loadProfile(SecSignID secSignId, Connection connection) throws SQLException {
        return findBySecSignId(secSignId, connection);
    }

    /**
     * Returns the profiles of the SecSign IDs' user ids by user name; SecSign IDs without a profile
     * are left out.
     */
    public Map<String, IdProfile> findProfilesBySecSignIds(List<SecSignID> secSignIds, Connection connection) throws SQLException {
        Map<String, IdProfile> profiles = new HashMap<>();
        for (SecSignID secSignId : secSignIds) {
            IdProfile profile = findBySecSignId(secSignId, connection);
            if (profile != null) {
                profiles.put(secSignId.getUserName(), profile);
            }
        }
        return profiles;
    }

    /**
     * Writes the set attributes of values to the profiles matching the filter.
     *
     * @return the number of updated profiles.
     */
    public long update(IdProfile values, IdProfile filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return updateMatching(values, filter, connection);
    }

    public long updateProfile(IdProfile values, IdProfile filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return updateMatching(values, filter, connection);
    }

    public long updateIdProfile(IdProfile values, IdProfile filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return updateMatching(values, filter, connection);
    }

    public long updateWhere(IdProfile values, IdProfile filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return updateMatching(values, filter, connection);
    }

    public boolean isDuplicateKey(Exception e) {
        return isUniqueViolation(e);
    }

    /**
     * Returns the profile's attributes by name, without the unset ones.
     */
    public static Map<String, Object> toMap(IdProfile profile) {
        return BaseDao.toMap(profile);
    }

    /**
     * A profile holding the name and address data of an external user; empty for none.
     */
    public static IdProfile toIdProfile(ExternalUser user) {
        return user == null ? new IdProfile() : copyAttributes(user, new IdProfile(), true);
    }

    /**
     * A profile holding the name and address data of a person; empty for none.
     */
    public static IdProfile toIdProfile(Person person) {
        if (person == null) {
            return new IdProfile();
        }
        final IdProfile profile = copyAttributes(person, new IdProfile(), true);
        if (profile.getEmailAddress() == null) {
            profile.setEmailAddress(person.getEmail());
        }
        return profile;
    }
}
