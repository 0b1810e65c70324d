package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * DAO for UserStatusShadow rows, kept per user and organisation. Shadows are built from UserStatus
 * objects and are read or deleted by orgId and userIdId.
 */
public class UserStatusShadowDao extends BaseDao<UserStatusShadow> {
    public UserStatusShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserStatusShadow newEntity() {
        return new UserStatusShadow();
    }

    /**
     * Creates a shadow copy of the provided UserStatus object.
     * If you want to work with the userStatus objects then the {@link UserStatusHistoryMapper} is the
     * proper object to use.
     *
     * @param userStatus the original user status from which to create the shadow entry
     * @return the new user status shadow object
     */
    public UserStatusShadow createShadow(final UserStatus userStatus) {
        // copyProperties fills the shadow from the status. userIdId is then set explicitly on the
        // copy.
        final UserStatusShadow shadow = copyAttributes(userStatus, newEntity());
        shadow.setUserIdId(userStatus.getUserIdId());
        // Set after the copy, so the creation timestamp is always the current time whatever
        // copyProperties transferred.
        shadow.setShadowDateCreated(new Date());
        return shadow;
    }

    /**
     * Returns all userStatusShadow entries of an organization identified by
     * the supplied orgId
     *
     * @param orgId   the orgId to use as a filter criterion
     * @param conn    the database connection to use
     * @return the list of userStatus shadows
     * @throws SQLException     if a database access error occurs
     * @throws ServiceException if the orgId is null
     */
    @NotNull
    public List<UserStatusShadow> getShadowsByOrgId(final Long orgId, final Connection conn)
        throws SQLException, ServiceException {
        if (null == orgId) {
            throw new ServiceException("Cannot get userstatus shadow entries. OrgId is null.");
        }

        //We need to load all userStatusShadow entries for the given orgId
        final UserStatusShadow userStatusShadow = new UserStatusShadow();
        userStatusShadow.setShadowOrgId(orgId);
        final List<UserStatusShadow> userStatusShadows = findMatching(userStatusShadow, conn);

        //Now we need to populate all userStatusShadow entries with the respective shadowCreatedBy and the affected user
        if (!userStatusShadows.isEmpty()) {
            //first we will load all secSigndIds belonging to the users who created a shadowEntry in the organisation
            final SecSignID createdBy = new SecSignID();
            //the nested select only selects the shadowCreatedBy column
            final UserStatusShadow createdByPattern = new UserStatusShadow();
            // The nested select yields the shadowCreatedBy values of this org's shadows. All
            // creators' SecSignIDs are then loaded in one query instead of one query per shadow.
            createdByPattern.setShadowCreatedBy(-1L);
            final UserStatusShadow createdByNested = new UserStatusShadow();
            createdByNested.setShadowOrgId(orgId);
            createdByNested.setSelectPattern(createdByPattern);
            createdByNested.setTableName(UserStatusShadow.class.getSimpleName());
            //restrict to SecSignIDs of the current organisation
            createdBy.setOrgId(orgId);
            try {
                // condition type 12: IN on the nested select
                createdBy.addCondition("UserIdId", 12, createdByNested);
            } catch (DatabaseException e) {
                // DatabaseException from building the condition is wrapped, so the method only
                // declares SQLException and ServiceException.
                throw new ServiceException("Cannot get SecSignID from database: " + e.getMessage(), e);
            }
            final PasswordService secSignIdBl = new PasswordService(this.requestContext, this.daoConfig);
            final List<SecSignID> createdByUsers = secSignIdBl.findMatching(createdBy, conn);
            //index by userIdId
            final Map<Long, SecSignID> createdUserSecSignIdMap = new HashMap<>();
            for (SecSignID id : createdByUsers) {
                // If a user has several SecSignIDs in the org, put overwrites earlier ones and the
                // last one returned wins.
                createdUserSecSignIdMap.put(id.getUserIdId(), id);
            }

            //now load the affected users
            final SecSignID affected = new SecSignID();
            //the nested select only selects the userIdId column
            final UserStatusShadow affectedPattern = new UserStatusShadow();
            // Same nested-select scheme as for the creators, but on the userIdId column, so it
            // selects the users the shadows refer to.
            affectedPattern.setUserIdId(-1L);
            final UserStatusShadow affectedNested = new UserStatusShadow();
            affectedNested.setShadowOrgId(orgId);
            affectedNested.setSelectPattern(affectedPattern);
            affectedNested.setTableName(UserStatusShadow.class.getSimpleName());
            //restrict to SecSignIDs of the current organisation
            affected.setOrgId(orgId);
            try {
                affected.addCondition("UserIdId", 12, affectedNested);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot get SecSignID from database: " + e.getMessage(), e);
            }
            final List<SecSignID> affectedUsers = secSignIdBl.findMatching(affected, conn);
            //index by userIdId
            final Map<Long, SecSignID> affectedUsersSecSignIdMap = new HashMap<>();
            for (SecSignID id : affectedUsers) {
                affectedUsersSecSignIdMap.put(id.getUserIdId(), id);
            }

            // Both lookups go against the maps, so the database is queried three times in total
            // regardless of how many shadows there are.
            for (UserStatusShadow userStatusShadow1 : userStatusShadows) {
                //if no mapping exists get() will return null
                userStatusShadow1.setSecSignId(createdUserSecSignIdMap.get(userStatusShadow1.getShadowCreatedBy()));
                userStatusShadow1.setAffectedSecSignId(affectedUsersSecSignIdMap.get(userStatusShadow1.getUserIdId()));
            }
        }
        // With no shadows the empty list is returned as is, and the two SecSignID queries are
        // skipped.
        return userStatusShadows;
    }

    /**
     * Returns all userStatusShadow entries for the specified user in the specified organisation.
     * <p>
     * Note: This method does not load the SecSignIDs.
     * For that use {@link UserStatusShadowDao#getShadowsByOrgId(java.lang.Long, java.sql.Connection)}
     *
     * @param userIdId the userId for which to find.
     * @param orgId    the orgId to filter
     * @param conn     database connection
     * @return the list of user status shadow entries
     * @throws ServiceException if the userIdId to find for or the orgId is null
     * @throws SQLException     if a database access error occurs
     */
    @NotNull
    public List<UserStatusShadow> getShadowsByUserIdAndOrgId(Long userIdId, Long orgId, final Connection conn)
        throws ServiceException, SQLException {
        if (null == orgId) {
            throw new ServiceException("Cannot get user status shadow entries. OrgId is null.");
        }
        if (null == userIdId) {
            throw new ServiceException("Cannot get user status shadow entries. UserIdId is null.");
        }

        final UserStatusShadow userStatusShadow = new UserStatusShadow();
        userStatusShadow.setUserIdId(userIdId);
        userStatusShadow.setShadowOrgId(orgId);
        return findMatching(userStatusShadow, conn);
    }

    /**
     * Returns null when nothing matches. With several matches only the first is returned, in the
     * order findByExample yields. Null checks on the ids happen in getShadowsByUserIdAndOrgId.
     */
    public UserStatusShadow getShadowByUserIdAndOrgId(Long userIdId, Long orgId, Connection conn) throws ServiceException, SQLException {
        var shadows = getShadowsByUserIdAndOrgId(userIdId, orgId, conn);
        if(shadows.isEmpty()) {
            return null;
        }
        return shadows.get(0);
    }

    /**
     * Delete all shadow entries of an organization identified by the orgId
     *
     * @param orgId   the orgId to use as a filter criterion
     * @param conn    the database connection to use
     * @return number of deleted entries
     * @throws SQLException     if a database access error occurs
     * @throws ServiceException if the orgId is null
     */
    public long deleteShadowsByOrgId(Long orgId, Connection conn) throws ServiceException, SQLException {
        // Unset pattern fields are not used as filters. Without an orgId, the pattern would
        // therefore not be limited to one organisation.
        if (null == orgId) {
            throw new ServiceException("Cannot delete shadow entries for user status. OrgId is null.");
        }

        final UserStatusShadow userStatusShadow = new UserStatusShadow();
        userStatusShadow.setShadowOrgId(orgId);

        //We set no userId => we delete all shadow entries of that org
        return deleteMatching(userStatusShadow, conn);
    }

    /**
     * Deletes the user status shadow entries of the provided userIdId in the specified organisation.
     *
     * @param userIdId the userId for which to find.
     * @param orgId    the orgId to filter
     * @param conn     database connection
     * @return number of deleted entries
     * @throws ServiceException if the userIdId to find for or the orgId is null
     * @throws SQLException     if a database access error occurs
     */
    public long deleteShadowsByUserIdAndOrgId(Long userIdId, Long orgId, final Connection conn)
        throws ServiceException, SQLException {

        if (null == orgId) {
            throw new ServiceException("Cannot delete user status shadow entries. OrgId is null.");
        }
        if (null == userIdId) {
            throw new ServiceException("Cannot delete user status shadow entries. UserIdId is null.");
        }

        final UserStatusShadow userStatusShadow = new UserStatusShadow();
        userStatusShadow.setUserIdId(userIdId);
        userStatusShadow.setShadowOrgId(orgId);
        // Both ids are set, so only this user's shadows in this organisation are removed.
        return deleteMatching(userStatusShadow, conn);
    }

    /**
     * Stores the pending status change of the user ID.
     *
     * @throws SQLIntegrityConstraintViolationException if a status change of the user ID in the
     *         org is still pending
     */
    public void saveShadow(UserStatusShadow shadow, Connection conn) throws DatabaseException, ServiceException, SQLException {
        final UserStatusShadow pending = new UserStatusShadow();
        pending.setUserIdId(shadow.getUserIdId());
        pending.setShadowOrgId(shadow.getShadowOrgId());
        if (findFirstMatching(pending, conn) != null) {
            throw new SQLIntegrityConstraintViolationException("A status change of user id " + shadow.getUserIdId()
                    + " is waiting for confirmation.");
        }
        insert(shadow, conn);
    }
}
