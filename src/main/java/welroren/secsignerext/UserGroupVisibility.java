package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.Group;

/**
 * Checks whether usergroups are visible / selectable for TENANTS.
 * Visibility filtering is only done on tenant level. It does not filter for orgs.
 *
 * @see UserGroupVisibility#getGenericGroupIds(Long, Long)
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserGroupVisibility {
    /**
     * Request-scoped, so these are injected per request. The connection and context are used for
     * tenant and sysadmin checks.
     */
    @Injected
    private Connection connection;
    @Injected
    private SessionContext context;
    @Injected
    private ClientInfo settings;

    /**
     * Clears the org session caches of the given org and of all its tenants.
     *
     * @param orgId      - orgId - might be organization or tenant
     */
    public static void processOrgAndTenants(@NotNull Long orgId) {
        // Given an org that has a parent, only that org's own caches are cleared, not its
        // parent's.
        OrgTenantUtils.getOrgAndTenantIds(orgId)
                .forEach(CacheManager.getInstance()::clearOrgSessionCaches);
    }

    /**
     * Checks if the given {@link Group} is visible to the current tenant or
     * if it should be considered hidden.
     *
     * @param group  the {@link Group} to check
     * @param orgId  the orgId
     * @return false if group is null, or it belongs to a tenant, has a reserved name and the session is no sysadmin;
     *         true otherwise
     */
    private boolean isGroupVisibleInTenant(final Group group, final @NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot check if usergroup is visible in tenant. OrgId is null.");
        // A null group is hidden before its orgId is read. A group from another org throws instead
        // of being hidden.
        if (group == null) return false;

        // group must never belong to a different org
        if (!Objects.equals(orgId, group.getOrgId())) {
            throw new IllegalArgumentException("The usergroup belongs to a different org.");
        }

        boolean isTenant = OrgDao.isTenant(group.getOrgId(), connection);

        // should not show reserved usergroups for tenant
        if (isTenant && !UserRoleUpdater.isSysAdminMember(context, connection)) {
            // Filter groups that are NOT allowed to show to tenants
            return OrgTenantUtils.isNotReservedName(group.getName());
        }
        return true;
    }

    /**
     * Returns the given {@link Group} if it is visible to the current {@link SessionContext} and organization
     * is null otherwise.
     *
     * @param group  the group to check
     * @param orgId the orgId
     * @param <G>     the group type
     * @return the group if it is visible, null otherwise
     */
    @Nullable
    public <G extends Group> G filterVisibleGroup(final G group, final @NotNull Long orgId) {
        return isGroupVisibleInTenant(group, orgId) ? group : null;
    }

    /**
     * Filters the given list of {@link Group}s, leaving only those that are visible in the current
     * {@link SessionContext}.
     *
     * @param groups  the list of groups
     * @param orgId the orgId
     * @param <G>     the group type
     * @return a new list, containing only the groups that are visible in the current session's organization
     */
    @NotNull
    public <G extends Group> List<G> filterVisibleGroups(@NotNull final List<G> groups, final @NotNull Long orgId) {
        // Empty input is returned as the same instance rather than copied. Null elements are
        // dropped, and an element from another org throws IllegalArgumentException.
        return groups.isEmpty() ? groups : groups.stream()
                .filter(group -> isGroupVisibleInTenant(group, orgId))
                .collect(Collectors.toList());
    }

    /**
     * Removes groups with reserved names from the list.
     *
     * @param groups  the list of groups
     * @param orgId the orgId
     * @param <G>     the group type
     * @return a new list, containing only the groups whose names are not reserved
     */
    @NotNull
    public <G extends Group> List<G> removeReservedGroups(@NotNull final List<G> groups, final @NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot filter invisible usergroups. OrgId is null.");

        // Filters by name only, with no tenant, sysadmin or org check, so orgId is only
        // null-checked. Null elements fail on getName.
        return groups.isEmpty() ? groups : groups.stream()
                .filter(group -> OrgTenantUtils.isNotReservedName(group.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Get all generic usergroup ids for the given user in the given org.
     *
     * @param userId the userId
     * @param orgId    the current orgId
     * @return the list of generic group ids
     */
    public List<Long> getGenericGroupIds(
            @NotNull final Long userId,
            final @NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(userId, "Cannot get list of generic usergroup ids for user. Userid is null.");
        Objects.requireNonNull(orgId, "Cannot get list of generic usergroup ids for user. OrgId is null.");

        // The directory service is built for the given org and refreshed before each lookup.
        return DirectoryServices.create(context, settings, orgId).refresh()
                .findGroupsForUserId(userId, connection, false).stream()
                .flatMap(group -> group.getGenericId().stream()).collect(Collectors.toList());
    }
}
