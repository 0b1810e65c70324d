/*
 * Sets a user's group memberships in one org by building a set of group names and sending it
 * through UserRoleDao under the given DAO context. The caller's names are cleaned first and then
 * optionally merged with the current groups. SysAdmin is kept for an admin editing themselves, and
 * tenant orgs get groups from userGroupService unless skipTenantGroups is set. A zero status code
 * is followed by UserGroupVisibility.processOrgAndTenants for the org.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserRoleUpdater {

    @Injected
    private Connection connection;

    /**
     * Session of the caller, compared with the target user to keep SysAdmin membership.
     */
    @Injected
    private SessionContext currentUser;

    @Injected
    private UserGroupVisibility userGroupService;

    public void updateUserRoles(@NotNull Long userId,
                                @NotNull Collection<String> userRoleNames,
                                boolean addToExisting,
                                boolean skipTenantGroups,
                                @NotNull Long onOrgId,
                                @NotNull DaoConfig secSession) throws RestException, SQLException, ServiceException {
        Objects.requireNonNull(userId, "Can't update the role for null userIdId");
        Objects.requireNonNull(userRoleNames, "Can't update the role for null userGroupNames");
        Objects.requireNonNull(onOrgId, "Can't update the role for null orgId");
        Objects.requireNonNull(secSession, "Can't update the role for null secSessionForBL");

        // Names are trimmed, blanks are dropped and "Anonymous" is removed in any case; the set
        // collapses duplicates. Example: [" Admin ", "", "anonymous", "Admin"] becomes {"Admin"}.
        Set<String> roleNames = userRoleNames
            .stream()
            .map(String::trim)
            .filter(StringUtil::hasText)
            .filter(s -> !"Anonymous".equalsIgnoreCase(s)) // block all "Anonymous" to never add the anonymous user group
            .collect(Collectors.toSet());

        // An empty set returns early only when adding; when replacing, it goes on, and the request
        // carries only the names added below, if any.
        if (roleNames.isEmpty() && addToExisting) {
            Logger.info("Can't update user role as the usergroup list is empty and nothing can be added");
            return;
        }

        if(addToExisting) {
            final UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
            // Current groups are merged in; a group without a name or named Anonymous in any case
            // is skipped and logged, so the update drops that membership.
            for (final UserGroup userGroup : userGroupDao.findGroupsOfUser(userId, false, false, connection)) {
                if (userGroup.getName() != null && !userGroup.getName().equalsIgnoreCase("Anonymous")) {
                    roleNames.add(userGroup.getName());
                } else {
                    Logger.warn("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                }
            }
        }

        // make sure, we do not touch the SysAdmin group when we enroll as a SysAdmin user
        if (currentUser.getUserId().equals(userId) && isSysAdminMember(currentUser, connection) && !roleNames.contains("SysAdmin")) {
            Logger.warn("The current logged in admin user cannot quit membership of group SysAdmin itself.");
            roleNames.add("SysAdmin");
        }

        // without the 'skipTenantGroups' flag, we force user groups for tenants
        if (!skipTenantGroups && OrgDao.isTenant(onOrgId, connection)) {
            // check if we have group assignments for tenants to enforce
            final List<UserGroup> userGroups = DaoFactory.getDao(UserGroupDao.class).findGroupsOfUser(userId, false, false, connection);
            userGroupService.removeReservedGroups(userGroups, onOrgId).forEach(s -> roleNames.add(s.getName()));
        }

        final String[] userGroupNames = roleNames.toArray(new String[0]);

        final UserRoleRequest userRoleRequest = new UserRoleRequest();
        userRoleRequest.setUserIdId(userId);
        userRoleRequest.setGroupNames(userGroupNames);
        userRoleRequest.setOrgId(onOrgId);

        final UserRoleDao userRoleDao = DaoFactory.getDaoWithContext(UserRoleDao.class, secSession);
        UserRoleResponse userRoleResponse;

        // Only a RuntimeException from the DAO call is caught and rethrown as a 500 with its
        // message.
        try {
            userRoleResponse = userRoleDao.updateUserRoles(connection, userRoleRequest);
        } catch (RuntimeException e) {
            throw new RestException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
        }

        // A non-zero status becomes a 400 carrying the DAO's message, and processOrgAndTenants is
        // then not run.
        if (userRoleResponse.getStatusCode() != 0) {
            throw new RestException(userRoleResponse.getStatusMsg(), 400);
        }

        UserGroupVisibility.processOrgAndTenants(onOrgId);
    }

    /**
     * A null session or session user id gives false without touching the cache. Otherwise the
     * answer comes from a session cache keyed by user id and is computed through UserIdManager on
     * a miss; a failed lookup is logged and yields false.
     */
    public static boolean isSysAdminMember(@Nullable SessionContext sessionContext, Connection connection) {
        if(sessionContext == null || sessionContext.getUserId() == null) {
            return false;
        }

        return CacheManager.getInstance().getOrCreateSessionCacheFor(UserRoleUpdater.class, sessionContext, Long.class, Boolean.class)
            .getOrCompute(sessionContext.getUserId(), () -> {
                boolean isMember = false;

                try {
                    isMember =  DaoFactory.getDao(UserIdManager.class).isSysAdminId(sessionContext.getUserId(), connection);
                } catch (Exception e) {
                    Logger.error(e, "Could not check whether the userId is member of the SysAdmin SysAdmin group");
                }
                return isMember;
            });
    }
}
