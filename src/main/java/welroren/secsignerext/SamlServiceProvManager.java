package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SamlServiceProv;

/**
 * SAML service provider manager
 */
@ServiceComponent(
        type = ApplicationType.IDSERVER,
        async = false,
        scope = ServiceScope.REQUEST)
public class SamlServiceProvManager {

    @Injected
    private Connection connection;
    @Injected
    private OrgConfigInheritance samlConfigStore;

    /**
    * Returns service provider information which is saved to org.
    * @param orgId ID of org.
    * @return List of service provider.
    * @throws SQLException
    * @throws ServiceException
    */
    public List<SamlServiceProv> getSamlServiceProvs(final @NotNull Long orgId) throws SQLException, ServiceException, RestException {
        // The list is read through the org config inheritance store under SAML_IDP_CONFIG.
        return samlConfigStore.getConfigListByOrg(orgId, OrgInheritConfigName.SAML_IDP_CONFIG, connection);
    }

    /**
     * Gets one special saml service provider configuration.
     * @param orgId ID of org.
     * @param id Saml service provider ID.
     * @return The saml service provider or null if there is no saml service provider with the given ID.
     * @throws ServiceException If an error occurs in service calls.
     * @throws SQLException If a database error occurs.
     */
    public SamlServiceProv getSamlServiceProv(final @NotNull Long orgId, final @NotNull Long id) throws ServiceException, SQLException {
        // Cast of the generic config result. When no provider has that ID, null comes back.
        return (SamlServiceProv) samlConfigStore.getConfigById(orgId, id, OrgInheritConfigName.SAML_IDP_CONFIG, connection);
    }

    /**
     * Retrieves the softsignUnit corresponding to a samlServiceProv.
     * @param samlServiceProvId id of samlServiceProv
     * @param orgId id of client organization.
     * @return the corresponding softsignUnitId.
     * @throws SQLException
     * @throws ServiceException
     */
    public Long getSamlServiceProvId(final @NotNull Long orgId, final @NotNull Long samlServiceProvId)
                                                            throws SQLException, ServiceException
    {
        SamlServiceProv samlServiceProv = (SamlServiceProv) samlConfigStore.getConfigById(orgId, samlServiceProvId, OrgInheritConfigName.SAML_IDP_CONFIG, connection);

        // Returns the provider's sign unit ID, not the provider ID. When the provider is not
        // found, null is returned.
        return samlServiceProv != null ? samlServiceProv.getSignUnitId() : null;
    }

    /**
     * Get saml service provider by issuer.
     * @param issuer Id of service provider
     * @param orgId ID of org.
     * @return SamlServiceProv for given params
     * @throws SQLException
     * @throws ServiceException
     * @throws RestException
     */
    public SamlServiceProv findSamlServiceProvByName(final @NotNull String issuer, final @NotNull  Long orgId)
                                                        throws SQLException, ServiceException, RestException
    {
        // A sample object with only the issuer set serves as the match pattern.
        SamlServiceProv sampleSamlServiceProv = new SamlServiceProv();
        sampleSamlServiceProv.setIssuer(issuer);

        List<SamlServiceProv> result = samlConfigStore.getConfigListByPattern(orgId, OrgInheritConfigName.SAML_IDP_CONFIG,
            sampleSamlServiceProv, connection);

        // The single matching provider is taken from the pattern result.
        return BaseDao.getSingleResult(result, "SamlServiceProv", issuer, true);
    }

    /**
     * Gets all saml service providers that are linked to the wanted softsign unit identified by the parameter
     * signUnitId within the specified org.
     * @param signUnitId Id of the wanted softsign unit.
     * @param orgId ID of org.
     * @return List of saml service provider
     * @throws RestException
     */
    public List<SamlServiceProv> getSamlServiceProvsByUnit(final @NotNull Long signUnitId,
                                                           final @NotNull Long orgId)
                                                throws SQLException, ServiceException, RestException
    {
        // Only signUnitId is checked here. orgId goes to the store as given.
        Objects.requireNonNull(signUnitId, "Cannot get idp configuration because softsignUnitId is null!");

        SamlServiceProv sampleSamlServiceProv = new SamlServiceProv();
        sampleSamlServiceProv.setSignUnitId(signUnitId);

        return samlConfigStore.getConfigListByPattern(orgId, OrgInheritConfigName.SAML_IDP_CONFIG, sampleSamlServiceProv, connection);
    }

    /**
     * Deletes choosed SAML service provider
     * @param id ID of choosed saml serv. prov
     * @param orgId ID of org.
     * @throws RestException
     */
    public void deleteSamlServiceProv(final @NotNull Long orgId, final @NotNull Long id)
                                                            throws ServiceException, SQLException, RestException
    {
       samlConfigStore.deleteConfigById(orgId, id, OrgInheritConfigName.SAML_IDP_CONFIG, connection);
    }

    /**
     * Counts the SAML service provider configs of the given organization.
     * @see SamlServiceProvManager#deleteSamlServiceProvs
     * @param orgId ID of org.
     * @return the number of service providers.
     * @throws ServiceException
     * @throws SQLException
     */
    @Deprecated
    public long countSamlServiceProvs(final @NotNull Long orgId) throws ServiceException, SQLException {
        // Counts the providers of the org without changing any stored data.
        return samlConfigStore.<SamlServiceProv, BaseDao<SamlServiceProv>>findByOrg(orgId, OrgInheritConfigName.SAML_IDP_CONFIG, connection).size();
    }

    /**
     * Delete all saml service providers and saml response attributes in the given organization.
     * Use for deleting SAML tenant configs in bulk manner.
     * @param orgId ID of org.
     * @return The number of deleted service providers.
     * @throws ServiceException If an error occurs in service calls.
     * @throws SQLException If a database error occurs.
     */
    public long deleteSamlServiceProvs(final @NotNull Long orgId)
                                                    throws ServiceException, SQLException
    {
        // Link rows that point at a provider are deleted before the providers themselves, so none
        // is left referring to a removed provider.
        for (SamlServiceProv prov : samlConfigStore.<SamlServiceProv, BaseDao<SamlServiceProv>>findByOrg(orgId, OrgInheritConfigName.SAML_IDP_CONFIG, connection)) {
            SamlAttrSrvProv attrSrvProvPattern = new SamlAttrSrvProv();
            attrSrvProvPattern.setServiceProvId(prov.getId());

            long num = DaoFactory.getDao(SamlAttrSrvProvDao.class).deleteMatching(attrSrvProvPattern, connection);
            Logger.logInfo("Deleted " + num + " SamlAttrSrvProv objects for SamlServiceProv:" + prov);

            SamlSPUserGroup pattern = new SamlSPUserGroup();
            pattern.setServiceProvId(prov.getId());

            num = DaoFactory.getDao(SamlSPUserGroupDao.class).deleteMatching(pattern, connection);
            Logger.logInfo("Deleted " + num + " SamlSPUserGroup objects");
        }

        // Attribute-to-provider links are also removed from the response-attribute side, before
        // the response attributes are deleted below.
        for (SamlRespAttrib respAttr : samlConfigStore.findWithRepository(orgId, OrgInheritConfigName.SAML_IDP_CONFIG,
                () -> DaoFactory.getDao(SamlRespAttribDao.class), new SamlRespAttrib(), connection)) {

            SamlAttrSrvProv attrSrvProvPattern = new SamlAttrSrvProv();
            attrSrvProvPattern.setRespAttribId(respAttr.getId());

            long num = DaoFactory.getDao(SamlAttrSrvProvDao.class).deleteMatching(attrSrvProvPattern, connection);
            Logger.logInfo("Deleted " + num + " SamlAttrSrvProv objects for SamlRespAttrib: " + respAttr);
        }

        // Response attributes go after all their links are gone.
        long num = samlConfigStore.deleteWithRepository(orgId, OrgInheritConfigName.SAML_IDP_CONFIG,
                () -> DaoFactory.getDao(SamlRespAttribDao.class), new SamlRespAttrib(), connection);

        Logger.logInfo("Deleted " + num + " SamlRespAttrib objects");

        // Providers are deleted last. The returned count covers providers only, not the links or
        // attributes removed above.
        return samlConfigStore.deleteByOrg(orgId, OrgInheritConfigName.SAML_IDP_CONFIG, connection);
    }

    /**
     * Saves saml service provider object in org.
     * @param samlServiceProv SAML service provider object
     * @param orgId ID of org.
     * @throws SQLException
     * @throws ServiceException
     * @throws RestException
     */
    public void saveSamlServiceProv(final @NotNull SamlServiceProv samlServiceProv,
                    final @NotNull Long orgId) throws SQLException, ServiceException, RestException
    {
        // No null checks here, unlike updateSamlServiceProv.
        samlConfigStore.insertConfig(orgId, OrgInheritConfigName.SAML_IDP_CONFIG, samlServiceProv, connection);
    }

    /**
     * Update the specified saml service provider with new settings.
     * @param samlServiceProv The new settings for the saml service provider.
     * @param samlServiceProvId Id of saml service provider
     * @param orgId ID of org.
     * @throws RestException If the update fails.
     */
    public void updateSamlServiceProv(final @NotNull SamlServiceProv samlServiceProv,
                                      final @NotNull Long samlServiceProvId,
                                      final @NotNull Long orgId) throws RestException, SQLException, ServiceException
    {
        // All three arguments are required before the store is called.
        Objects.requireNonNull(samlServiceProv,
                      "Cannot update saml idp configuration because samlServiceProv is null!");

        Objects.requireNonNull(samlServiceProvId,
                      "Cannot update saml idp configuration because samlServiceProvId is null!");

        Objects.requireNonNull(orgId,
                      "Cannot update saml idp configuration because orgid is null!");

        samlConfigStore.updateConfigById(orgId, samlServiceProvId, samlServiceProv,
                        OrgInheritConfigName.SAML_IDP_CONFIG, connection);
    }

}
