/*
 * Manages an org's OIDC identity-provider client configurations through the injected
 * InheritableConfigStore. Every store call uses the OIDC_IDP_CONFIG config name and the injected
 * connection. Most methods are single delegations to the store. deleteAllIdpClients is the one
 * multi-step path: it removes rows that reference clients or token attributes before it removes
 * the rows they reference, and it deletes the client configs themselves last.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcTokenAttrib;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class OidcIdpConfigService {

  @Injected
  private Connection connection;

  @Injected
  private InheritableConfigStore configStore;

  public List<OidcClient> getIdpClients(@NotNull final Long orgId)
      throws SQLException, ServiceException, RestException {
    return configStore.listConfigs(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, connection);
  }

  public OidcClient getIdpClient(@NotNull final Long orgId, @NotNull final Long oidcIdpClientId)
      throws ServiceException, SQLException {
    // The untyped store result is cast to OidcClient. A null result passes through the cast as
    // null.
    return (OidcClient) configStore.getConfig(orgId, oidcIdpClientId, OrgInheritConfigName.OIDC_IDP_CONFIG, connection);
  }

  public void deleteIdpClient(@NotNull final Long orgId, @NotNull final Long oidcClientId)
      throws ServiceException, SQLException, RestException {
    configStore.deleteConfig(orgId, oidcClientId, OrgInheritConfigName.OIDC_IDP_CONFIG, connection);
  }

  public long deleteAllIdpClients(@NotNull final Long orgId)
      throws ServiceException, SQLException {
    // Uses listAllConfigs rather than listConfigs, so it covers the configs that deleteAllConfigs
    // removes at the end.
    final List<OidcClient> idps = configStore.listAllConfigs(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, connection);
    for (OidcClient idp : idps) {
      // The query-by-example object has only the client id set, so deleteMatching on the
      // IdTokenIssuer DAO removes the attribute-client links of this one client.
      final OidcAttrClient qbeAttrClient = new OidcAttrClient();
      qbeAttrClient.setOidcClientId(idp.getId());
      long count = DaoFactory.getDao(IdTokenIssuer.class)
          .deleteMatching(qbeAttrClient, connection);
      Logger.logInfo("Deleted " + count
          + " OidcAttrClient objects for OidcClient:" + idp);

      // The same pattern, through the OidcClientAuthorizer DAO, removes the user-group links of
      // the client.
      final OidcClientUsrGroup qBeObj = new OidcClientUsrGroup();
      qBeObj.setOidcClientId(idp.getId());

      count = DaoFactory.getDao(OidcClientAuthorizer.class)
          .deleteMatching(qBeObj, connection);
      Logger.logInfo("Deleted " + count
          + " OidcClientUsrGroup objects");
    }
    // Token attributes related to this config name are listed with an empty example and a supplier
    // for their DAO. Their attribute-client links must go before the attributes themselves are
    // deleted.
    final List<OidcTokenAttrib> oidcTokens = configStore.listRelated(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, () -> DaoFactory.getDao(OidcTokenAttribDao.class), new OidcTokenAttrib(), connection);
    for (final OidcTokenAttrib oidcToken : oidcTokens) {
      final OidcAttrClient qbeAttrClient = new OidcAttrClient();
      qbeAttrClient.setOidcTokenAttribId(oidcToken.getId());

      long count = DaoFactory.getDao(IdTokenIssuer.class)
          .deleteMatching(qbeAttrClient, connection);
      Logger.logInfo("Deleted " + count + " OidcAttrClient objects for OidcTokenAttrib: " + oidcToken);
    }
    // Deletes the token attributes only after all their links were removed in the loop above.
    final long sizeOfOidcTokens = configStore.deleteRelated(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, () -> DaoFactory.getDao(OidcTokenAttribDao.class), new OidcTokenAttrib(), connection);
    Logger.logInfo("Deleted " + sizeOfOidcTokens + " OidcTokenAttrib objects");
    // The returned count covers only the client configs. Counts of the dependent rows are logged
    // and not returned.
    return configStore.deleteAllConfigs(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, connection);
  }

  public void updateIdpClient(@NotNull final OidcClient oidcClient, @NotNull final Long oidcClientId, @NotNull final Long orgId)
      throws RestException, SQLException, ServiceException {
    // JetBrains @NotNull is not enforced at runtime, so these checks are what actually reject
    // nulls.
    Objects.requireNonNull(oidcClient, "Cannot update oidc idp configuration because oidcClient is null!");
    Objects.requireNonNull(oidcClientId, "Cannot update oidc idp configuration because oidcClientId is null!");
    Objects.requireNonNull(orgId, "Cannot update oidc idp configuration because orgid is null!");
    configStore.updateConfig(orgId, oidcClientId, oidcClient, OrgInheritConfigName.OIDC_IDP_CONFIG, connection);
  }

  public void createIdpClient(@NotNull final OidcClient oidcClient, @NotNull final Long orgId)
      throws SQLException, ServiceException, RestException {
    configStore.createConfig(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, oidcClient, connection);
  }

  public OidcClient getIdpClientByName(@NotNull final String name, @NotNull final Long orgId)
      throws ServiceException, SQLException, RestException {
    // The example matches on name only, within the org scope given to the store.
    // BaseDao.getSingleResult reduces the found list to one client and is passed the type label
    // and the name.
    final OidcClient qbeClient = new OidcClient();
    qbeClient.setName(name);
    return BaseDao.getSingleResult(
        configStore.findConfigs(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, qbeClient, connection),
        "OidcClient", name, true);
  }

  public OidcClient getFirstIdpClient(@NotNull final Long orgId)
      throws ServiceException, SQLException, RestException {
    final List<OidcClient> clients =
        configStore.listConfigs(orgId, OrgInheritConfigName.OIDC_IDP_CONFIG, connection);

    // With no clients, the method returns null instead of throwing. Otherwise it returns the first
    // client in the order listConfigs gives.
    if (clients.isEmpty()) {
      return null;
    }
    return clients.get(0);
  }
}
