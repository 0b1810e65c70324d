/*
 * Copies, reads and updates config inheritance settings between an org and its tenants. A tenant
 * is an Org whose parentId points at its org. copyConfigToTenant validates that relation and saves
 * copies of the org's inherited-config rows under the tenant id. getInheritedConfig builds a
 * tenant's effective view: the tenant's own rows if it has any, otherwise its parent's rows,
 * merged by config name over the defaults from OrgConfigInheritance.getAllConfigs.
 * updateTenantConfigs writes one row per requested config and then clears the tenant's caches.
 * Only the connection is injected; DAOs come from DaoFactory on each call.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.OrgInheritConfig;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class TenantConfigService {

  @Injected
  private Connection connection;

  public void copyConfigToTenant(@NotNull final Long orgId, @NotNull final Long tenantId)
      throws SQLException, ServiceException, RestException {
    Objects.requireNonNull(orgId, "Cannot copy config for inheriting configs. OrgId is null.");
    Objects.requireNonNull(tenantId, "Cannot copy config for inheriting configs. TenantId is null.");

    final Org org = OrgConfigInheritance.getOrg(orgId, connection);
    // The source must be top-level, with no parent.
    if (org.getParentId() != null) {
      throw new RestException(
          "Cannot copy the configs from the org to the tenant. The org is a tenant itself.");
    }
    final Org tenant = OrgConfigInheritance.getTenant(tenantId, connection);
    // The target must have a parent.
    if (tenant.getParentId() == null) {
      throw new RestException(
          "Cannot copy the configs from the org to the tenant. The tenant is not a tenant.");
    }
    // The target's parent must be the source org. Example: org 1 with tenant 5 whose parentId is 1
    // passes; a tenant 5 whose parentId is 2 is rejected here.
    if (!Objects.equals(tenant.getParentId(), org.getId())) {
      throw new RestException(
          "Cannot copy the configs from the org to the tenant. The tenant '" + tenant.getId()
              + "' is not a tenant of the org '" + org.getId() + "'.");
    }

    final OrgInheritConfigManager orgInheritConfigDao = DaoFactory.getDao(OrgInheritConfigManager.class);
    // find configs inherited from the org and copy them to the tenant
    final Set<OrgInheritConfig> orgInheritConfigs = orgInheritConfigDao
        .getInheritedConfigs(orgId, connection);
    // Each loaded org row is saved as a new row under the tenant id; the org keeps its rows. A
    // ConcurrencyException from any save stops the loop and is rethrown as ServiceException.
    for (OrgInheritConfig config : orgInheritConfigs) {
      config.setId(null);
      config.setOrgId(tenantId);
      try {
        orgInheritConfigDao.save(config, connection);
      } catch (final DatabaseException e) {
        throw new ServiceException(e.getMessage(), e);
      }
    }
  }

  public OrgInheritedConfigTO getInheritedConfig(@NotNull final Long orgId)
      throws SQLException {

    // The id may name a top-level org. In that case parentId is null and only the org's own rows
    // and the defaults are used.
    final Org tenant = OrgConfigInheritance.getOrg(orgId, connection);

    final Set<OrgInheritConfig> inheritedConfigs = collectInheritedConfigs(tenant);

    return OrgInheritedConfigTO.create(
        tenant.getId(),
        tenant.getParentId(),
        inheritedConfigs);
  }

  @NotNull
  private final Set<OrgInheritConfig> collectInheritedConfigs(@NotNull final Org tenant)
      throws SQLException {
    // Defaults for every config name. Stored rows are merged over them.
    Set<OrgInheritConfig> tenantsConfigs = OrgConfigInheritance.getAllConfigs(tenant.getId());

    Set<OrgInheritConfig> orgInheritConfigs = findTenantInheritConfigs(tenant.getId());
    // The tenant's own rows win outright. Parent rows are never mixed in per name when the tenant
    // has at least one row.
    if (!orgInheritConfigs.isEmpty()) {
      return mergeByName(orgInheritConfigs, tenantsConfigs);
    }
    if (tenant.getParentId() != null) {
      // try to get the inherited configs from the org
      orgInheritConfigs = findTenantInheritConfigs(tenant.getParentId());
    }
    if (!orgInheritConfigs.isEmpty()) {
      // Parent rows are relabelled with the tenant id in memory only, so the result reads as the
      // tenant's. Nothing is saved here.
      orgInheritConfigs.forEach(orgInheritConfig -> orgInheritConfig.setOrgId(tenant.getId()));
      return mergeByName(orgInheritConfigs, tenantsConfigs);
    }
    // With no stored rows for either the tenant or its parent, only the defaults are returned.
    return tenantsConfigs;
  }

  // a stored row replaces the default of its config name (rows with an id never equal defaults)
  private static Set<OrgInheritConfig> mergeByName(Set<OrgInheritConfig> rows, Set<OrgInheritConfig> defaults) {
    // The sets are turned into lists for CollectionUtils.merge, keyed on getConfigName, and the
    // result goes back into a HashSet, so no order is kept. Example: stored rows {A} and defaults
    // {A, B} give the stored A and the default B.
    return new java.util.HashSet<>(CollectionUtils.merge(new java.util.ArrayList<>(rows), new java.util.ArrayList<>(defaults), OrgInheritConfig::getConfigName, null));
  }

  private final Set<OrgInheritConfig> findTenantInheritConfigs(@NotNull final Long orgId)
      throws SQLException {
    return DaoFactory.getDao(OrgInheritConfigManager.class)
        .getInheritedConfigs(orgId, connection);
  }

  public void updateTenantConfigs(@NotNull Long tenantId,
      @NotNull List<TenantInheritedConfigTO> tenantConfig) throws SQLException, ServiceException {
    Objects.requireNonNull(tenantId, "Cannot update tenant config. TenantId is null.");

    final OrgInheritConfigManager orgInheritConfigDao = DaoFactory.getDao(OrgInheritConfigManager.class);
    for (final TenantInheritedConfigTO ti : tenantConfig) {
      // The config definition for the requested name. It supplies the isInheritable and
      // allowsCustomization limits used below.
      final BaseEntityHandler localConfig =
          OrgConfigInheritance.getConfig(OrgInheritConfigName.fromName(ti.getConfigName()));
      // An existing tenant row decides whether the row is updated or a new one is inserted.
      final OrgInheritConfig config = orgInheritConfigDao.getInheritedConfig(
          tenantId,
          ti.getConfigName(),
          connection);

      // An admin flag is stored only when the config definition allows it and the request asks for
      // it. For example, a config that is not inheritable with visible true stores false.
      final boolean inheritAdmins = localConfig.isInheritable() && ti.getVisible();
      // The second flag follows the same rule, but it uses allowsCustomization and the editable
      // request value.
      final boolean inheritInternalAdmins =
          localConfig.allowsCustomization() && ti.getEditable();

      if (config != null) {
        orgInheritConfigDao.updateInheritConfig(
            tenantId,
            ti.getConfigName(),
            ti.getInheritanceType(),
            inheritAdmins,
            inheritInternalAdmins,
            connection);
      } else {
        orgInheritConfigDao.insertInheritConfig(
            tenantId,
            ti.getConfigName(),
            ti.getInheritanceType(),
            inheritAdmins,
            inheritInternalAdmins,
            connection);
      }
    }

    // The caches are cleared once, after every row is written, and also when the list is empty. A
    // failure inside the loop skips this clearing.
    PermissionCache.clearCache(tenantId);
    CacheManager.getInstance().clearOrgSessionCaches(tenantId);
    OrgTenantUtils.clearCaches();
    OrgTenantUtils.invalidateOrgCache(tenantId, connection);
    OrgThemeService.refreshOrgTheme(tenantId, connection);

  }
}
