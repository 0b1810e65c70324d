/*
 * Manages an org's OIDC service-provider identity-provider entries through the injected
 * InheritableConfigStore. Every store call uses the OIDC_SP_CONFIG config name and the injected
 * connection. Reads, searches, deletes, updates and creates are each a single store call. The
 * queries build an OidcIdentityProv example object and pass it to findConfigs.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.OidcIdentityProv;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class OidcSpConfigService {

  @Injected
  private Connection connection;

  @Injected
  private InheritableConfigStore configStore;

  @NotNull
  public List<OidcIdentityProv> getSpProviders(@NotNull final Long orgId)
      throws SQLException, ServiceException, RestException {
    return configStore.listConfigs(orgId, OrgInheritConfigName.OIDC_SP_CONFIG, connection);
  }

  @NotNull
  public OidcIdentityProv getSpProvider(@NotNull final Long orgId, @NotNull final Long oidcIdentityProvId)
      throws ServiceException, SQLException {
    // The untyped store result is cast to OidcIdentityProv. A null result would pass through the
    // cast.
    return (OidcIdentityProv) configStore.getConfig(orgId, oidcIdentityProvId, OrgInheritConfigName.OIDC_SP_CONFIG, connection);
  }

  @NotNull
  public List<OidcIdentityProv> getEnabledSpProviders(@NotNull final Long orgId)
      throws ServiceException, SQLException, RestException {
    // Only the enabled flag is set on the example, so this lists the org's providers whose enabled
    // value is TRUE.
    final OidcIdentityProv qbe = new OidcIdentityProv();
    qbe.setEnabled(Boolean.TRUE);
    return configStore.findConfigs(orgId, OrgInheritConfigName.OIDC_SP_CONFIG, qbe, connection);
  }

  @NotNull
  public List<OidcIdentityProv> searchSpProviders(@Nullable final String name, @Nullable final String description,
      @Nullable final Boolean isEnabled, @Nullable final Long orgId)
      throws ServiceException, SQLException, RestException {
    // Any of the four filters may be null. They are copied as given onto the example. orgId is
    // used twice: it scopes the store call and is also set on the example.
    final OidcIdentityProv qbe = new OidcIdentityProv();
    qbe.setName(name);
    qbe.setDescription(description);
    qbe.setEnabled(isEnabled);
    qbe.setOrgId(orgId);
    return configStore.findConfigs(orgId, OrgInheritConfigName.OIDC_SP_CONFIG, qbe, connection);
  }

  public void deleteSpProvider(@NotNull final Long orgId, @NotNull final Long oidcIdentityProvId)
      throws ServiceException, SQLException, RestException {
    configStore.deleteConfig(orgId, oidcIdentityProvId, OrgInheritConfigName.OIDC_SP_CONFIG, connection);
  }

  public long deleteAllSpProviders(@NotNull final Long orgId)
      throws ServiceException, SQLException {
    // Returns the number of entries the store reports as deleted.
    return configStore.deleteAllConfigs(orgId, OrgInheritConfigName.OIDC_SP_CONFIG, connection);
  }

  public void updateSpProvider(@NotNull final OidcIdentityProv oidcIdentityProv, @NotNull final Long oidcIdentityProvId,
      @NotNull final Long orgId)
      throws RestException, SQLException, ServiceException {
    // JetBrains @NotNull is not enforced at runtime, so these checks are the real null guard
    // before the update.
    Objects.requireNonNull(oidcIdentityProv, "Cannot update oidc sp configuration because oidcIdentityProv is null!");
    Objects.requireNonNull(oidcIdentityProvId, "Cannot update oidc sp configuration because oidcIdentityProvId is null!");
    Objects.requireNonNull(orgId, "Cannot update oidc sp configuration because orgid is null!");
    configStore.updateConfig(orgId, oidcIdentityProvId, oidcIdentityProv, OrgInheritConfigName.OIDC_SP_CONFIG, connection);
  }

  public void saveSpProvider(@NotNull final OidcIdentityProv oidcIdentityProv, @NotNull final Long orgId)
      throws SQLException, ServiceException, RestException {
    // The same runtime null checks guard creation. The store creates the entry under orgId.
    Objects.requireNonNull(oidcIdentityProv, "Cannot update oidc sp configuration because oidcIdentityProv is null!");
    Objects.requireNonNull(orgId, "Cannot update oidc sp configuration because orgId is null!");
    configStore.createConfig(orgId, OrgInheritConfigName.OIDC_SP_CONFIG, oidcIdentityProv, connection);
  }
}
