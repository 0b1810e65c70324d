package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.UsrGrpExtGrpMap;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * Request-scoped LDAP user service; every DAO call uses the injected connection.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LdapUserServiceImpl implements LdapUserService {

    @Injected
    private RequestContext dbManager;

    @Injected
    private Connection connection;

    @Injected
    private SecSignIdProvider secSignIdBo;

    @Override
    @Nullable
    public UserId findUserIdByEmail(Long orgId, String mail)
            throws ServiceException {
        // Exactly one match is required. Several matches throw rather than picking one; none
        // returns null.
        List<UserId> userIds = findUsersByEmail(orgId, mail);
        if (userIds.size() == 1) {
            return userIds.get(0);
        } else if (userIds.size() > 1) {
            throw new ServiceException("Found more than one user for email address: " + mail + " in org: " + orgId);
        } else {
            return null;
        }
    }

    final List<UserId> findUsersByEmail(Long orgId, String mail)
            throws ServiceException {
        UserIdManager userIdManager = new UserIdManager(dbManager, null);
        return userIdManager.getUserIdsForExtPersonData(mail, 6, orgId, connection);
    }

    @Override
    public SecSignID createUserFromLdap(SecSignLdapConnector secSignLdapConnector, Long orgId, String username)
            throws ServiceException {
        //
        // ... first some checks ...
        //
        if (StringUtil.isNullOrEmpty(username)) {
            // Rejected before any lookup or LDAP access.
            throw new ServiceException("Cannot create user from LDAP with empty email address.");
        }

        SecSignID userId = null;
        // A failed lookup is only logged. userId stays null and creation of a new SecSign ID is
        // attempted.
        try {
            // first make sure the SecSign ID doesn't already exist ...
            userId = getSecSignIdByUsername(username, orgId, false);
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }

        try {
            // Built before the existence check, so an existing user also gets its profile
            // refreshed from LDAP.
            IdProfile idProfile = buildIdProfile(secSignLdapConnector, username);

            // For an existing user only the profile is updated; groups and status are left as they
            // are.
            if (userId != null) {
                updateProfileData(userId, idProfile);
                return userId;
            }

            // if there is no SecSign ID assigned to this user, then create a new one
            Logger.logInfo("A SecSign ID does not exists for username/ldap user '" + username + "'. Creating a new SecSign ID with that username.");
            String unusedPassword = null;

            boolean trusted = true;
            // create new SecSignId
            NamedNumber registrationTypeId = new NamedNumber(3, secSignLdapConnector.getLdapServerName() + " (" + secSignLdapConnector.getLdapServerUrl() + ')');

            new UserIdManager(dbManager, null).createSecSignIdUser(username, unusedPassword, orgId, idProfile, trusted, null, null, registrationTypeId, connection);

            // Get new SecSignID for mapping users into groups
            userId = getSecSignIdByUsername(username, orgId, true);
            if (userId == null) {
                throw new ServiceException("Created SecSign ID " + username + " could not be found in database.");
            }

            // finally add user into auto groups
            updateAutoGroups(secSignLdapConnector, orgId, userId.getUserName());

            // set userstatus to verified
            updateUserStatus(userId, "LDAP Service/Create User");

            // Read again so the returned object reflects the group and status updates.
            return getSecSignIdByUsername(username, orgId, true);
        } catch (Exception e) {
            Logger.logError("Could not create new SecSign ID '" + username + "'.");
            // Every failure, including the not-found check above, is logged and rethrown wrapped
            // with its cause.
            throw new ServiceException("Could not create new SecSignId", e);
        }
    }

    @Nullable
    final SecSignID getSecSignIdByUsername(String userName, Long orgId, boolean activeOnly)
            throws RestException {
        return secSignIdBo.getSecSignIdForUsername(userName, orgId, activeOnly);
    }

    /**
     * Adds the user to all auto groups of the connector's directory in one save. Any failure
     * aborts and is wrapped.
     */
    public void updateAutoGroups(SecSignLdapConnector secSignLdapConnector, Long orgId, String username)
            throws ServiceException {

        try {
            // check if there are auto groups to map this user into
            ExtLdapAutoGroupDao extGroupMappingBO = new ExtLdapAutoGroupDao(dbManager, null);

            List<ExtLdapAutoGroup> extUserGroupBindings = extGroupMappingBO.findAutoGroups(secSignLdapConnector.getExtLdapDirId(), orgId, connection);
            String[] groupNames = new String[extUserGroupBindings.size()];
            int index = 0;
            for (ExtLdapAutoGroup autoGroup : extUserGroupBindings) {
                GenericUserGroupDao genericUserGroupBO = new GenericUserGroupDao(dbManager, null);
                GenericUserGroup genericUserGroup = genericUserGroupBO.findById(autoGroup.getGenericUserGroupID(), connection);
                // Case-insensitive. One Anonymous mapping aborts the whole update before anything
                // is saved.
                if (genericUserGroup.getName().equalsIgnoreCase("Anonymous")) {
                    throw new ServiceException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.");
                }
                groupNames[index] = genericUserGroup.getName();
                index++;
            }
            // add the mapped groups to the user Id
            PasswordService userIdBl = new PasswordService(dbManager, null);
            long userIdId = userIdBl.getUserIdIdByName(username, orgId, connection);

            UserRoleRequest body = new UserRoleRequest();
            body.setUserIdId(Long.valueOf(userIdId));
            body.setGroupNames(groupNames);
            body.setOrgId(orgId);

            UserRoleDao userRoleBO = new UserRoleDao(dbManager, null);
            userRoleBO.save(connection, body);

        } catch (Exception e) {
            throw new ServiceException("Error updating auto groups for external LDAP Directory " + secSignLdapConnector.getExtLdapDirId(), e);
        }
    }

    /**
     * Profile data comes from LDAP only when auto groups exist and the user belongs to the
     * connector's OU groups. Otherwise the profile is empty. The directory id is always set.
     */
    public IdProfile buildIdProfile(SecSignLdapConnector secSignLdapConnector, String username)
            throws ServiceException {
        IdProfile idProfile = null;
        // check if auto groups are available
        boolean hasAutoGroupsAvailable = hasAutoGroups(secSignLdapConnector.getExtLdapDirId(), 5);

        if (hasAutoGroupsAvailable) {
            // check if the user can get profile data from LDAP
            Logger.logInfo("Get IDProfile for new SecSign ID '" + username + "' with data from LDAP.");
            // only pull the profile data from LDAP if the user is member of the required group(s)
            boolean isMemberOf = isMemberOfAnyGroup(secSignLdapConnector, username, null, secSignLdapConnector.getOuAttributeNames());

            if (isMemberOf) {
                // create an ActiveDirectoryProfile to obtain the IdProfile from it
                ActiveDirectoryUserProfile activeDirectoryUserProfile = secSignLdapConnector.getUserProfileByAttribute(secSignLdapConnector.getUserAccountAttribute(), username, connection);
                if (activeDirectoryUserProfile != null) {
                    idProfile = activeDirectoryUserProfile.getIdProfile();
                }
            } else {
                Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(secSignLdapConnector.getOuAttributeNames()));
            }
        }
        // Fallback when there are no auto groups, the user is not a member, or LDAP returned no
        // profile.
        if (idProfile == null) {
            idProfile = new IdProfile();
        }
        idProfile.setExtLdapDirId(secSignLdapConnector.getExtLdapDirId());
        return idProfile;
    }

    final boolean hasAutoGroups(Long orgId, int useCase)
            throws ServiceException {
        ExtLdapUseCaseMetadata service = new ExtLdapUseCaseMetadata(dbManager, null);
        return service.hasMapping(orgId, useCase, connection);
    }

    /**
     * Check if the given <code>username</code> is a member of any of the LDAP user groups specified by <code>groupNames</code>.
     * Assume that the user is member of the group if <code>groupNames</code> <code>null</code> or empty.
     *
     * @param secSignLdapConnector
     * @param username
     * @param password
     * @param groupNames
     * @return {@code true} if the user is member of any of the specified LDAP user groups <code>groupNames</code>.
     */
    @Override
    public boolean isMemberOfAnyGroup(SecSignLdapConnector secSignLdapConnector, String username, @Nullable String password, String[] groupNames)
            throws ServiceException {

        // Null or empty groupNames grant membership without contacting LDAP.
        if (groupNames == null || groupNames.length < 1) {
            return true; //empty list of group names is interpreted as the user has authorization for all tasks
        }

        try {
            return secSignLdapConnector.isUserInGroups(username, password, groupNames);
        } catch (Exception e) {
            throw new ServiceException("Could not check at the LDAP server whether '" + username + "' is member of the required user groups" + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes status 1 only when the stored status differs, then mirrors it on the local object.
     * Any failure is wrapped.
     */
    public void updateUserStatus(SecSignID userId, String expectedUserStatusComment)
            throws ServiceException {
        try {
            UserStatusService userStatusService = new UserStatusService(dbManager, null);

            UserStatus userStatus = userStatusService.findStatus(connection, userId.getUserIdId());
            if (userStatus.getUserStatusTypeId().intValue() != 1) {
                userStatusService.applyStatus(connection, userStatus, 1L, expectedUserStatusComment, userId.getUserIdId(), null);
            }
            userStatus.setUserStatusTypeId(1L);
        } catch (Exception e) {
            throw new ServiceException("Cannot get userstatus of SecSignID '" + userId.getUserName() + "': " + e.getMessage(), e);
        }
    }

    public void updateProfileData(SecSignID userId, IdProfile iDProfile)
            throws EmailPatternException {
        // writes the set attributes of the LDAP profile to the profile of the SecSign ID
        final IdProfile filter = new IdProfile();
        filter.setUserIdId(userId.getUserIdId());
        try {
            new IdProfileDao(dbManager, null).updateProfile(iDProfile, filter, connection);
        } catch (DatabaseException | ServiceException | SQLException e) {
            throw new EmailPatternException("SecSignID LDAP Service - Update Profile Data failed for '" + userId.getUserName() + "': " + e.getMessage(), e);
        }

    }

    /**
     * Finds a SecSignLdapConnector to the LDAP directory that contains a user with the specified <code>username</code>.
     *
     * @param username must not null or empty.
     * @return {@code SecSignLdapConnector} for the user or {@code null}
     * @throws ServiceException
     * @throws SQLException
     */
    @Override
    @Nullable
    public SecSignLdapConnector findDirectoryByEmail(String username, Long orgId)
            throws ServiceException, SQLException {
        // The first connector, in returned order, that knows the user wins. Later directories are
        // not queried. A null or empty list gives null.
        ExtLdapDirMetadata extLdapDirBO = new ExtLdapDirMetadata(dbManager, null);
        // find all LDAP connectors of the organization
        List<SecSignLdapConnector> extLdapDirs = extLdapDirBO.findAllByType(5, orgId, connection);
        //check all connections until we find a user that matches the mail address
        if (extLdapDirs != null && !extLdapDirs.isEmpty()) {
            for (SecSignLdapConnector secSignLdapConnector : extLdapDirs) {
                boolean userExiststInLdap = secSignLdapConnector.userExists(username);
                if (userExiststInLdap) {
                    Logger.logSevere("EmailBL: A user with mail address: '" + username + "' was found in at least one of the active user directories.");
                    return secSignLdapConnector;
                }
            }
        }
        return null;
    }

    /**
     * Get the external user groups of the organization that are bound to the user group with the given name.
     *
     * @param orgId
     * @param secSignLdapConnector
     * @param groupName
     * @return the bound external user groups
     * @throws ServiceException
     * @throws SQLException
     */
    @Override
    public List<ExtUserGroup> getExtUserGroups(Long orgId, SecSignLdapConnector secSignLdapConnector, String groupName)
            throws ServiceException, SQLException {

        // Filters the DAO's list in place, so that list must be mutable.
        ExtUserGroupMapper extUserGroupBO = new ExtUserGroupMapper(dbManager, null);
        List<ExtUserGroup> extUserGroups = extUserGroupBO.findByOrgId(orgId, connection);
        // Returning here means an unknown groupName does not throw when the organization has no
        // external groups.
        if (extUserGroups.isEmpty()) {
            return Collections.emptyList();
        }

        UserGroup userGroup = new UserGroupDao(dbManager, null).findByName(groupName, orgId, connection);
        if (userGroup == null) {
            throw new ServiceException("Could not find " + groupName + " in GenericUserGroups");
        }

        UsrGrpExtGrpMap findBy = new UsrGrpExtGrpMap();
        findBy.setUserGroupId(userGroup.getId());

        List<UsrGrpExtGrpMap> usrGrpExtGrpMaps = new UserGroupBindingDao(dbManager, null).findMatching(findBy, connection);

        // Keeps only external groups whose id appears in a mapping of the named user group.
        extUserGroups.removeIf(extUserGroup -> usrGrpExtGrpMaps.stream().noneMatch(usrGrpExtGrpMap -> usrGrpExtGrpMap.getExtUserGroupId().equals(extUserGroup.getId())));
        return extUserGroups;
    }

    @Override
    public boolean hasAutoGroupMapping(Long orgId, int useCase)
            throws ServiceException {
        ExtLdapUseCaseMetadata service = DaoFactory.getDao(ExtLdapUseCaseMetadata.class);
        return service.hasMapping(orgId, useCase, connection);
    }

    final AuthService getAuthService() {
        return dbManager.getAuthService();
    }

    /**
     * Check if the given <code>username</code> is a member of any of the LDAP user groups specified by <code>groupNames</code>.
     * Assume that the user is member of the group if <code>groupNames</code> <code>null</code> or empty.
     *
     * @param username
     * @param connector
     * @param groupNames
     * @return {@code true} if the user is member of any of the specified LDAP user groups <code>groupNames</code>.
     * Returns {@code false} if there is no connector or if there has been an error by performing that check.
     */
    @Override
    public boolean isUserInLdapGroup(@NotNull String username, SecSignLdapConnector connector, String[] groupNames, @NotNull SessionContext sessionContext) {

        // A null connector always gives false.
        if (connector == null) {
            Logger.logSevere("No ldap connector is giving. Assume that the user 'is not in group' (group names: " + Arrays.toString(groupNames));
            return false;// The user doesn't have a  connector, so I assume he is not in group
        }

        if (groupNames == null || groupNames.length < 1) {
            Logger.logSevere("No ldap usergroup names are giving. Assume that the user 'is in group'");
            return true;//empty list of group names is interpreted as the user has authorization for all tasks
        }

        // The cache is per session, so keys carry group name and server URL but not the username.
        Cache<String, Boolean> cache = CacheManager.getInstance().getOrCreateSessionCacheFor(LdapUserService.class, sessionContext, String.class, Boolean.class);

        // 1000 * 60 * 2 = 120000 ms.
        long lifeTimeMs = 1000 * 60 * 2; // cache results for two minutes
        boolean isInGroup = false;
        for (String groupName : groupNames) {
            String key = SessionMap.keyOf("userIsInLdapUserGroup", groupName, connector.getLdapServerUrl());

            if (cache.containsKey(key)) {
                // A cached true returns at once. A cached false moves on to the next group.
                isInGroup = cache.get(key);
            } else {
                Logger.logSevere("Will check if the session's user '" + username + "' is member of the group '" + groupName + "' at the LDAP server " + connector.getLdapServerUrl());
                try {
                    // When this throws, isInGroup is false: any earlier true would already have
                    // returned. That false is then cached like a real answer.
                    isInGroup = connector.isUserInGroupByName(username, null, groupName);
                } catch (ServiceException e) {
                    // On error code 32, every listed group is cached as false and the method
                    // returns false without checking the rest.
                    if (e.getErrorCode() == 32) {
                        Logger.logSevere("Could not check if the session's SecSign ID '" + username + "' is member of the group '" + groupName + "' at the LDAP server because user could not be found at LDAP server '" + connector.getLdapServerUrl() + "'.");
                        for (String groupName2 : groupNames) {
                            // These keys must equal those built by SessionMap.keyOf, or the cached
                            // false values are never found.
                            cache.put("userIsInLdapUserGroup:" + groupName2 + '@' + connector.getLdapServerUrl(), Boolean.FALSE, lifeTimeMs);
                        }
                        return false;
                    } else {
                        Logger.logStackTraceWithMessage(e, "Could not check if the session's SecSign ID '" + username + "' is member of the group '" + groupName + "' " +
                                "at the LDAP server '" + connector.getLdapServerUrl() + "'");
                    }
                } catch (Exception e) {
                    Logger.logStackTraceWithMessage(e, "Could not check if the session's SecSign ID '" + username + "' is member of the group '" + groupName + "' at the LDAP server '" + connector.getLdapServerUrl() + "'");
                }

                Logger.logSevere("User '" + username + "' is " + (isInGroup ? "" : "not ") + "member of ldap usergroup '" + groupName + "'.");

                cache.put(key, isInGroup, lifeTimeMs);
            }

            if (isInGroup) {
                // Later groups are neither checked nor cached.
                return isInGroup;// returns true for the first group the user is member of
            }
        }

        // Reached only when no group matched, so always false.
        return isInGroup;
    }
}
