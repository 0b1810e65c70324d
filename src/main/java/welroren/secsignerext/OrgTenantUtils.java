package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Stateless singleton of static helpers for the org/tenant hierarchy. The only instance method is
 * forEachOrgAndTenant.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.STATELESS, async = true)
public class OrgTenantUtils {
    /**
     * Built once at class load and never changed afterwards. It holds the names of
     * DefaultUserGroup entries without Bindable, plus SysAdmin and Anonymous.
     */
    private static final Set<String> reservedNames;

    static {
        //Get reserved usergroup names out of DefaultUserGroup list
        Set<String> names = DefaultUserGroup.getAll().stream()
                // Filter entries that are NOT allowed to show to tenants
                .filter(e -> !ObjectUtils.hasAnnotation(e, Bindable.class))
                .map(DefaultUserGroup::getName)
                .collect(Collectors.toSet());

        // "SysAdmin" and "Anonymous" must be invisible for tenants as well
        names.add("SysAdmin");
        names.add("Anonymous");
        // Wrapped as unmodifiable so callers cannot add to or remove from the shared set.
        reservedNames = Collections.unmodifiableSet(names);
    }

    /**
     * Exact, case-sensitive match against the reserved set. A name differing only in case counts
     * as not reserved.
     */
    public static boolean isNotReservedName(String name) {
        return !reservedNames.contains(name);
    }

    @NotNull
    public static List<Long> getOrgAndTenantIds(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "Cannot get org and tenant list because the orgid is null");
        List<Long> chidOrgList = new ArrayList<>();
        chidOrgList.add(orgId);

        if (OrgDao.hasParentOrg(orgId)) {
            return chidOrgList;
        }

        chidOrgList.addAll(OrgDao.getChildOrgIds(orgId));
        // After sorting, the given orgId is not necessarily the first element.
        Collections.sort(chidOrgList);
        return chidOrgList;
    }

    @NotNull
    public static List<Map<String, Object>> getOrgAndTenantShortnames(@NotNull Long orgId, Connection connection) {
        Objects.requireNonNull(orgId, "Cannot get org and tenant id and shortname list because the orgid is null");
        List<Long> chidOrgList = getOrgAndTenantIds(orgId);

        List<Map<String, Object>> result = new LinkedList<>();
        for (Long id : chidOrgList) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", id);
            entry.put("shortname", OrgDao.getShortNameByOrgId(id, connection));
            result.add(entry);
        }
        return result;
    }

    public static boolean isOrgOrChildTenant(@NotNull Long orgId, @NotNull Long otherOrgId) {
        Objects.requireNonNull(orgId, "Cannot compare orgid with other id because the orgid is null");
        Objects.requireNonNull(otherOrgId, "Cannot compare orgid with other id because the otherOrgId is null");
        // Equal ids short-circuit before any child lookup. Unlike getOrgAndTenantIds, there is no
        // hasParentOrg check here.
        return orgId.equals(otherOrgId) || OrgDao.getChildOrgIds(orgId).contains(otherOrgId);
    }

    /**
     * Check if the given username is being used in the organization or its tenants.
     * If is being used: This is not unique, throw {@link RestException}
     *
     * @param username     - username to check
     * @param connection   - connection
     * @param orgIdToCheck - orgId of the organization to check
     * @throws RestException if username is already used
     */
    public static void assertUsernameUnused(@NotNull String username, @NotNull Long orgIdToCheck, Connection connection) throws RestException {
        // The boolean result is discarded, so only the exception matters. It throws when the name
        // is taken or when the lookup fails, with the same message in both cases.
        isUsernameUsedAcrossOrgs(username, orgIdToCheck, true, connection);
    }

    /**
     * Check if the given username is being used in the organization or its tenants.
     * If it is being used, the Id is NOT unique
     *
     * @param username        - username to check
     * @param orgId           - orgId of the organization to check
     * @param throwOnNotUnique throw exception if Id is being used
     *                        false: return result as boolean
     * @param con             - connection
     * @return true if the id is unique and NOT used by anyone
     *         false if the given Id is already used. Will only return if throwOnNotUnique = false
     * @throws RestException if username is already used. Will only throw if throwOnNotUnique = true
     */
    public static boolean isUsernameUsedAcrossOrgs(@NotNull String username, @NotNull Long orgId, boolean throwOnNotUnique, Connection con) throws RestException {
        Objects.requireNonNull(username, "Can't check if the username is used across orgs and tenants because the username is null");
        Objects.requireNonNull(orgId, "Can't check if the username is used across orgs and tenants because the orgId is null");

        try {
            // A tenant is replaced by its parent, so the check and the config lookup cover the
            // whole org family.
            Long id = orgId;
            // If orgId is a tenant, always check the parent orgId
            if (OrgDao.isTenant(orgId, con)) {
                id = OrgDao.getParentOrgId(orgId, con);
            }
            Long configOrgId = id;

            boolean isTenantAware = ObjectUtils.isTrue(DaoFactory.getDao(AppUrls.class)
                    .getOrgConfig(configOrgId, con).getUnqIdsOrgTenants());

            // With the setting off, no names are checked at all and the result is true, as if the
            // name were unused.
            if (!isTenantAware) {
                // unqIdsOrgTenants config is disabled
                return true;
            }

            List<Long> orgIds = DaoFactory.getDao(OrgDao.class).findChildOrgs(configOrgId, con)
                    .stream().map(BusinessObject::getId).collect(Collectors.toList());
            // The parent is added after its children, so the search covers the parent and every
            // child returned by findChildOrgs.
            orgIds.add(configOrgId);
            Logger.logSevere("OrgConfig.UnqIdsOrgTenants is enabled. Will check SecSign ID " + username + " on the orgIds " + orgIds);
            boolean idIsNotUnique = DaoFactory.getDao(PasswordService.class).isUsernameUsedInOrg(username, orgIds, con);

            if (!idIsNotUnique) {
                return true;
            }
            else if(throwOnNotUnique) {
                throw new RestException("The user name '" + username + "' is already used.");
            }
        } catch (SQLException | DatabaseException | ServiceException e) {
            // SQL, database and service failures are reported with the "already used" message.
            // Without throwOnNotUnique they fall through to return false.
            if (throwOnNotUnique) {
                throw new RestException("The user name '" + username + "' is already used.", e);
            }
        }
        // Reached when the name is taken without throwOnNotUnique, or when a lookup failed without
        // it.
        return false;
    }


    public static void assertTenantOfOrg(@NotNull Long tenantId, @NotNull Long orgId, Connection con) throws RestException {
        // The tenant check runs first, so getParentOrgId is only called for ids that are tenants.
        // Both failures answer HTTP 403.
        if (!OrgDao.isTenant(tenantId, con)) {
            throw new RestException("OrgId is not a tenant", HttpURLConnection.HTTP_FORBIDDEN);
        }

        try {
            if (!OrgDao.getParentOrgId(tenantId, con).equals(orgId)) {
                throw new RestException("Tenant is not child of this org", HttpURLConnection.HTTP_FORBIDDEN);
            }
        } catch (ServiceException e) {
            // A failed parent lookup is answered like a wrong parent, with the same message and
            // 403.
            throw new RestException("Tenant is not child of this org", HttpURLConnection.HTTP_FORBIDDEN, e);
        }
    }

    /**
     * Checks via {@link OrgConfigInheritance} whether the setting is inherited for the given org.
     *
     * @param username - name to check
     * @param orgId    - orgId
     * @param con      - connection
     * @return true if setting is inherited
     */
    public static <T extends BusinessObject,
            U extends BaseDao<T>
            > boolean isUsernameTaken(@NotNull String username, @NotNull Long orgId, Connection con) {
        return OrgConfigInheritance.isSettingInherited(username, orgId, con);
    }

    /**
     * Clear all caches
     */
    public static void clearCaches() {
        OrgConfigInheritance.clearCaches();
    }

    /**
     * Returns one of the caches.
     *
     * @param configType - defines which cache to get
     */
    @NotNull
    public static <T extends BusinessObject,
            U extends BaseDao<T>
            > BaseEntityHandler<T, U> getCache(@NotNull OrgInheritConfigName configType) {
        return OrgConfigInheritance.getConfig(configType);
    }

    /**
     * Invalidate given org.
     *
     * @param orgId      orgId to invalidate
     * @param connection connection
     */
    public static void invalidateOrgCache(@NotNull Long orgId, Connection connection) {
        OrgConfigInheritance.applyInheritance(orgId, connection);
    }

    /**
     * Runs the consumer once per id in ascending order. For an org that has a parent, only that
     * org's own id is passed.
     */
    public void forEachOrgAndTenant(@NotNull Long orgId, TenantIdConsumer tenantIdConsumer) {
        getOrgAndTenantIds(orgId).forEach(tenantIdConsumer);
    }

}
