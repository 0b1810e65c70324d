package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Handles CRUD operations and other administrative operations on remote signature providers of a tenant.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class RemoteSigProvManager {

    @Injected
    private Connection connection;

    @Injected
    private OrgConfigInheritance providerStore;

    @Injected
    private OrgTenantUtils cacheRefresher;

    @Injected
    private SecretDecryptor secretDecryptor;


    /**
     * The cast assumes the repository registered for RemoteSigProv is a RemoteSigProvDao; any
     * other registration fails with a ClassCastException when this is called. Methods that use
     * this DAO query directly and do not go through the inheritance-aware methods of
     * providerStore.
     */
    private final RemoteSigProvDao getProviderService() {
        return (RemoteSigProvDao) OrgConfigInheritance.getRepository(RemoteSigProv.class);
    }

    /**
     * Runs a refresh task for the organisation and its tenants.
     *
     * @param orgId ID of organisation of tenant to refresh
     * @param orgRemoteSigProvRefresher consumer for refresh tasks
     */
    public void refreshCache(@NotNull Long orgId, TenantIdConsumer orgRemoteSigProvRefresher) {
        // The consumer sees exactly the IDs that forEachOrgAndTenant hands it; this method adds no
        // filtering and no error handling of its own.
        cacheRefresher.forEachOrgAndTenant(orgId, orgRemoteSigProvRefresher);
    }


    // ==================== General Provider Tasks ====================


    /**
     * Loads details of a single remote signature provider from tenant DB of class {@link RemoteSigProv}.
     *
     * @param providerId ID of remote provider to be loaded
     * @param orgId ID of organization to which provider belongs
     * @return {@link RemoteSigProv} record
     * @throws SQLException on database failure
     * @throws ServiceException on service failure
     */
    private final RemoteSigProv loadProvider(@NotNull Long providerId, @NotNull Long orgId)
        throws SQLException, ServiceException {

        // Reads through the config store under the provider config name rather than through the
        // DAO. The cast assumes the store returns a RemoteSigProv for this config name.
        return (RemoteSigProv) providerStore.getConfigById(providerId, orgId,
                                                           OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG,
                                                           connection);
    }

    /**
     * Queries the remote signature provider records of an organisation.
     *
     * @param orgId ID of organization to which the providers belong
     * @param providerLoader query function
     * @return list of {@link RemoteSigProv} records
     * @throws SQLException on database failure
     * @throws ServiceException on service failure
     * @throws RestException on failure retrieving the configuration
     */
    @NotNull
    private final List<RemoteSigProv> queryProvidersByOrg(@NotNull Long orgId,
                                                          @NotNull Function<OrgIdWrapper<RemoteSigProv>,
                                                                            List<RemoteSigProv>> providerLoader)
        throws SQLException, ServiceException, RestException {

        // The loader cannot throw checked exceptions because it is a plain Function. Callers
        // therefore wrap SQLException and ServiceException in ConfigServiceStateException inside
        // their lambdas. The org ID it queries comes from the wrapper handed over by the store.
        return providerStore.getConfigList(orgId,
                                           OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG,
                                           providerLoader,
                                           connection);
    }

    /**
     * Counts how many signing providers of a signature type are active in a tenant.
     *
     * @param signatureType type of signature; should be one of the type constants defined in
     *        {@link WorkflActionTypeBL}
     * @param orgId ID of organisation
     * @return number of active providers in tenant
     * @throws ServiceException on various fail
     *
     * @see WorkflActionTypeBL
     * @see #isProviderUsable(RemoteSigProv)
     */
    public long countActiveProviders(int signatureType, @NotNull Long orgId)
        throws ServiceException {

        // The lambda rewraps checked exceptions as ConfigServiceStateException and keeps the
        // original as the cause. An unknown signature type also surfaces this way, because
        // setSignatureType throws a ServiceException for it.
        return providerStore.getLongValue(orgId,
                                          OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG,
                                          (orgWrapper)-> {
                                              try {
                                                  return countProvidersByType(signatureType, orgWrapper.getOrgId());
                                              } catch (SQLException|ServiceException ex) {

                                                  throw new ConfigServiceStateException(
                                                      "Cannot get number of active remote "
                                                      + "signature provider: " + ex.getMessage(), ex);
                                              }

                                          },
                                          connection);
    }

    /**
     * Helper that counts how many remote signature providers of a specific type are active.
     *
     * @param signatureType signature type to count
     * @param orgId ID of the organisations to whose tenant to query for providers
     * @return number of providers in tenant
     * @throws SQLException on DB fail
     * @throws ServiceException on algorithm fail
     */
    @NotNull
    private final Long countProvidersByType(final int signatureType, Long orgId)
        throws SQLException, ServiceException {

        // The new record serves as the count pattern: it sets the active flag and one type flag.
        // For example, type 17 counts providers that are active and have sealing set.
        RemoteSigProv prov = new RemoteSigProv();
        prov.setActive(true); // only count active providers
        setSignatureType(prov, signatureType);
        return getProviderService().countMatching(prov, connection);
    }

    /**
     * Sets the matching signature type flag to the given {@link RemoteSigProv} entry.
     *
     * @param provider provider to be set
     * @param signatureType signature type to set
     * @throws ServiceException if signature type unknown
     */
    private static void setSignatureType(RemoteSigProv provider, final int signatureType)
        throws ServiceException {

        // signature types as defined in WorkflActionTypeBL
        switch (signatureType) {
            // Each known type sets exactly one flag. hasSignatureType and getSignatureTypes read
            // the same four constants back, so all three mappings must change together.
            case 8:
                provider.setCms(true);
                break;
            case 9:
                provider.setTimestamp(true);
                break;
            case 17:
                provider.setSealing(true);
                break;
            case 18:
                provider.setPades(true);
                break;
            default:
                // An unknown type fails here rather than leaving the pattern without a type flag,
                // which would let a count or search match providers of every type.
                throw new ServiceException("Cannot set signature type for remote signature "
                                           + "provider as signature type '" + signatureType + "' is unknown. "
                                           + "See types in WorkflActionTypeBL.");
        }
    }

    /**
     * Loads details of a single remote signature provider's details from tenant DB.
     *
     * @param providerId ID of remote provider to be loaded
     * @param orgId ID of organization to which provider belongs
     * @return {@link RemoteSigProv} record
     * @throws SQLException on database failure
     * @throws ServiceException on request failure
     */
    public RemoteSigProv getProvider(@NotNull Long providerId, @NotNull Long orgId)
        throws SQLException, ServiceException {

        // Returns the record as loaded. There is no active check and no password decryption,
        // unlike getActiveProvider and getProviderDetails.
        return loadProvider(providerId, orgId);
    }

    /**
     * Loads details of a remote provider from a tenant, by provider ID, optionally requiring that it is
     * active and capable of electronic seals.
     *
     * @param providerId ID of remote provider to be loaded
     * @param onlyActive requires that the provider is active
     * @param onlySealing {@code true} requires that the provider can be used for electronic seals
     * @param orgId ID of organization to which provider belongs
     * @return {@link RemoteSigProv} record
     * @throws SQLException on database failure
     * @throws ServiceException on request failure
     * @throws RestException if provider is not active or not capable of electronic seal
     */
    public RemoteSigProv getActiveSealingProvider(@NotNull Long providerId,
                                                  boolean onlyActive,
                                                  @Nullable Boolean onlySealing,
                                                  @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // The active check runs first, so an inactive provider is reported as not active even if
        // it also lacks sealing.
        RemoteSigProv provider = getActiveProvider(providerId, onlyActive, orgId);
        // A null onlySealing is treated like false and adds no sealing requirement.
        if (onlySealing != null && onlySealing && !ObjectUtils.isTrue(provider.getSealing())) {
            throw new RestException("Did not find an active remote signature provider allow fo "
                                    + "digital sealing with ID '" + providerId + "'.");
        }
        return provider;
    }

    /**
     * Loads details of a single remote signature provider from tenant DB.
     *
     * @param providerId ID of remote provider to be loaded
     * @param onlyActive requires that the provider is active
     * @param orgId ID of organization to which provider belongs
     * @return {@link RemoteSigProv} record
     * @throws SQLException on database failure
     * @throws ServiceException on request failure
     * @throws RestException if provider is not active
     */
    public RemoteSigProv getActiveProvider(@NotNull Long providerId,
                                           boolean onlyActive,
                                           @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        RemoteSigProv provider = loadProvider(providerId, orgId);

        // When onlyActive is false, the provider is returned whatever its active state.
        if (onlyActive && !provider.isActive()) {
            throw new RestException("Did not find an active remote signature provider with "
                                    + "ID '" + providerId + "'.");
        }
        return provider;
    }

    /**
     * Retrieves provider record with decrypted password.
     *
     * @param providerId ID of remote signature provider to be loaded
     * @param orgId ID of organization to which provider belongs
     * @return {@link RemoteSigProv} record with {@code password} decrypted
     * @throws SQLException on DB fail
     * @throws ServiceException on query fail
     * @throws RestException on failure
     */
    public RemoteSigProv getProviderDetails(@NotNull Long providerId, @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        RemoteSigProv provider = loadProvider(providerId, orgId);
        // A missing record or a null password is returned unchanged. Decryption is keyed by orgId,
        // and the plaintext replaces the password field on the returned instance.
        if (provider != null && provider.getPassword() != null) {
            provider.setPassword(secretDecryptor.decrypt(provider.getPassword(), orgId));
        }
        return provider;
    }

    /**
     * Lists all remote signature provider records for an organization.
     *
     * @param orgId ID of the organization
     * @return list with remote signature provider records
     * @throws SQLException on DB fail
     */
    public List<RemoteSigProv> listProvidersByOrg(final long orgId)
        throws SQLException {

        // Filters on the owner org ID through the DAO directly. This differs from listProviders,
        // which sets the org ID and goes through the config store.
        RemoteSigProv record = new RemoteSigProv();
        record.setOwnerOrgId(orgId);

        return getProviderService().findMatching(record, connection);
    }

    /**
     * Lists all available remote signature providers. If {@code onlyActive == true} only active providers
     * are returned. Use {@link #hasAnySignatureType(RemoteSigProv, Long)} on each returned entry to inspect
     * its signature types.
     *
     * @param onlyActive {@code true} accept only active providers
     * @param orgId ID of organisation of tenant to query for providers
     * @return list of providers in tenant
     * @throws RestException on error retrieving organisation from ID
     * @throws ServiceException on various exceptions
     * @throws SQLException on DB exception
     *
     * @see #hasAnySignatureType(RemoteSigProv, Long)
     */
    @NotNull
    public List<RemoteSigProv> listProviders(final boolean onlyActive, @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // The store decides which org ID the lambda queries; checked exceptions from the query are
        // rewrapped because the loader is a Function.
        return queryProvidersByOrg(orgId,
                                   (orgWrapper)-> {
                                       try {
                                           return queryProvidersForOrg(onlyActive, orgWrapper.getOrgId());
                                       } catch(SQLException|ServiceException ex) {

                                           throw new ConfigServiceStateException(
                                               "Cannot get remote signature provider list: "
                                               + ex.getMessage(), ex);
                                       }

                                   });

    }

    /**
     * Helper that queries all signing providers from a tenant.
     *
     * @param onlyActive {@code true} accept only active signing providers
     * @param orgId ID of organisations of tenant to query for providers
     * @return list of signing providers in tenant DB
     * @throws SQLException on query errors
     * @throws ServiceException if {@code orgId} == {@code null}
     */
    @NotNull
    private final List<RemoteSigProv> queryProvidersForOrg(final boolean onlyActive, Long orgId)
        throws SQLException, ServiceException {

        // Rejects a null org ID from the wrapper so the search pattern never runs without an org
        // criterion.
        if (orgId == null) {
            throw new ServiceException("Cannot get list of remote signature provider. Org ID is null.");
        }

        RemoteSigProv record = new RemoteSigProv();
        // Results come back sorted by provider type ID, ascending.
        record.setOrderBy("remSigProvTypeId ASC");
        record.setOrgId(orgId);
        // With onlyActive false, no active criterion is set, so both active and inactive providers
        // are returned.
        if (onlyActive) {
            record.setActive(true);
        }

        return getProviderService().findMatching(record, connection);
    }

    /**
     * Lists remote signature providers in a tenant which support a specific signature type.
     * Queries tenant database for remote signature providers.
     *
     * @param signatureType a signature type from {@link WorkflActionTypeBL}
     * @param onlyActive only accept active providers
     * @param orgId ID of organisations of tenant to query for providers
     * @return providers found in tenant
     * @throws ServiceException on query fail
     * @throws SQLException on DB fail
     * @throws RestException on getting tenant fail
     *
     * @see WorkflActionTypeBL
     * @see #isProviderUsable(RemoteSigProv)
     */
    public List<RemoteSigProv> listProvidersByType(final int signatureType,
                                                   final boolean onlyActive,
                                                   @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // A null array plus a single positive type means the search filters on the signature-type
        // flag only, not on provider type IDs.
        return queryProvidersByOrg(orgId,
                                   (orgWrapper)-> {
                                       try {
                                           return queryProvidersByTypes(null, signatureType,
                                                                        onlyActive, orgWrapper.getOrgId());
                                       } catch(SQLException|ServiceException ex) {

                                           throw new ConfigServiceStateException("Cannot get remote signature "
                                                                                 + "provider list for signature type: "
                                                                                 + ex.getMessage(), ex);
                                       }
                                   });

    }

    /**
     * Lists remote signature providers in tenant whose provider type is one of the given types.
     * Queries tenant database for remote signature providers.
     *
     * @param signatureTypes an array of types
     * @param onlyActive only accept active providers
     * @param orgId ID of organisations of tenant to query for providers
     * @return providers found in tenant
     * @throws ServiceException on query fail
     * @throws SQLException on DB fail
     * @throws RestException on getting tenant fail
     *
     * @see #isProviderUsable(RemoteSigProv)
     */
    public List<RemoteSigProv> listProvidersByTypes(final int[] signatureTypes,
                                                    final boolean onlyActive,
                                                    @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        return queryProvidersByOrg(orgId,
                                   (orgWrapper)-> {
                                       try {
                                           // A type of -1 is ignored by queryProvidersByTypes
                                           // (values <= 0 are skipped), so only the provider type
                                           // IDs filter the result.
                                           return queryProvidersByTypes(signatureTypes,
                                                                        -1,
                                                                        onlyActive,
                                                                        orgWrapper.getOrgId());
                                       } catch(SQLException|ServiceException ex) {
                                           throw new ConfigServiceStateException("Cannot get remote signature "
                                                                                 + "provider list for signature types: "
                                                                                 + ex.getMessage(), ex);
                                       }
                                   });
    }

    /**
     * Helper that queries signing providers from a tenant, filtered by signature type and/or provider types.
     *
     * @param signatureTypes a list of provider types or {@code null}
     * @param signatureType a signature type from {@link WorkflActionTypeBL}; values &lt;= 0 are not used
     * @param onlyActive {@code true} accept only active signing providers
     * @param orgId ID of organisations of tenant to query for providers
     * @return list of signing providers in tenant DB
     * @throws SQLException on query errors
     * @throws ServiceException on setting criterion in query fail
     *
     * @see WorkflActionTypeBL
     * @see #isProviderUsable(RemoteSigProv)
     */
    @NotNull
    private final List<RemoteSigProv> queryProvidersByTypes(final int[] signatureTypes,
                                                            final int signatureType,
                                                            final boolean onlyActive,
                                                            @NotNull Long orgId)
        throws ServiceException, SQLException {

        RemoteSigProv record = new RemoteSigProv();
        record.setOrgId(orgId);
        // Values <= 0 add no flag criterion. A positive unknown value throws a ServiceException
        // from setSignatureType.
        if (signatureType > 0) {
            setSignatureType(record, signatureType);
        }

        // A null or empty array adds no provider-type criterion. One value becomes a plain
        // equality criterion; two or more become an IN set.
        if (signatureTypes != null && signatureTypes.length >= 1) {
            if (signatureTypes.length == 1) {
                record.setRemSigProvTypeId(Long.valueOf(signatureTypes[0]));
            } else {
                // Duplicates collapse in the set; for example, types {3, 3, 5} give IN {3, 5}.
                Set<Long> v = new HashSet<>();
                for (int type : signatureTypes) {
                    v.add(Long.valueOf(type));
                }

                try {
                    // 12 selects the IN pattern
                    record.addCondition("remSigProvTypeId", 12, v);
                } catch (DatabaseException e) {
                    // Rewraps DatabaseException to fit the method's declared exceptions.
                    throw new ServiceException("Cannot set QBE pattern IN for remote signature provider "
                                               + "types: " + e.getMessage(), e);
                }
            }
        }
        if (onlyActive) {
            record.setActive(true);
        }
        // Uses the same ordering as queryProvidersForOrg, so both list methods return providers in
        // the same sequence.
        record.setOrderBy("remSigProvTypeId ASC");

        return getProviderService().findMatching(record, connection);
    }

    /**
     * Stores the given provider configuration for the organisation.
     *
     * @param provider remote signature provider to be stored
     * @param orgId ID of organisation of tenant
     * @throws RestException on failure
     * @throws ServiceException on storage fail
     * @throws SQLException on storage fail
     */
    public void updateProvider(@NotNull RemoteSigProv provider, @NotNull Long orgId)
        throws SQLException, ServiceException, RestException {

        // Despite the method name, this inserts a new config record. saveProvider is the one that
        // updates an existing record by ID.
        providerStore.insertConfig(orgId, OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, provider, connection);
    }

    /**
     * Deletes provider record from tenant.
     *
     * @param providerId ID of provider to be deleted
     * @param orgId ID of organisation of provider with ID {@code providerId}
     * @throws RestException on failure
     * @throws ServiceException on DB fail
     * @throws SQLException on storage fail
     */
    public void deleteProvider(@NotNull Long providerId, @NotNull Long orgId)
        throws RestException, SQLException, ServiceException {

        providerStore.deleteConfigById(providerId, orgId, OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG,
                                       connection);
    }

    /**
     * Updates provider record identified by {@code providerId} belonging to
     * organisation identified by {@code orgId}.
     *
     * @param providerId ID of record to be updated
     * @param orgId ID of organisation of tenant
     * @param provider values to store
     * @throws ServiceException on storage fail
     * @throws SQLException on storage fail
     * @throws RestException on failure
     */
    public void saveProvider(@NotNull Long providerId, @NotNull Long orgId, @NotNull RemoteSigProv provider)
        throws ServiceException, SQLException, RestException {

        // updateConfigById takes orgId before providerId, which is the reverse of getConfigById
        // and deleteConfigById.
        providerStore.updateConfigById(orgId, providerId, provider,
                                       OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, connection);
    }

    /**
     * Updates only the active flag of the provider.
     *
     * @param providerId ID of record to be updated
     * @param orgId ID of organisation of tenant
     * @param sigProvActive active flag to set; {@code true} = active
     * @throws ServiceException on storage fail
     * @throws SQLException on storage fail
     * @throws RestException on failure
     */
    public void setProviderActive(@NotNull Long providerId, @NotNull Long orgId, boolean sigProvActive)
        throws ServiceException, SQLException, RestException {

        // The update record carries only the active flag; every other field stays at its default
        // on this new instance.
        RemoteSigProv provider = new RemoteSigProv();
        provider.setActive(sigProvActive);

        providerStore.updateConfigById(orgId, providerId, provider,
                                       OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, connection);

    }

    /**
     * Deletes all providers stored in a tenant.
     *
     * @param orgId ID of organisation of tenant to delete data from
     * @return number of providers deleted
     * @throws ServiceException on storage fail
     * @throws SQLException on storage fail
     */
    public long deleteProvidersByOrg(@NotNull Long orgId)
        throws ServiceException, SQLException {

        // Returns the count reported by the store for the provider config of this org.
        return providerStore.deleteByOrg(orgId, OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG, connection);
    }


    // ==================== Static Utility Methods ====================


    /**
     * Indicates whether a provider supports sealing while the flags for the other signature types are not set.
     *
     * @param provider provider to inspect
     * @return {@code true} when provider can be used, otherwise {@code false}
     */
    public static boolean isProviderUsable(RemoteSigProv provider) {
        // A null provider counts as not usable instead of throwing.
        if (provider == null) {
            return false;
        }

        // Requires sealing to be true and the PAdES, CMS and timestamp flags to be null. A flag
        // that is explicitly set to false also fails this check.
        return ObjectUtils.isTrue(provider.getSealing())
            && ObjectUtils.isNull(provider.getPades())
            && ObjectUtils.isNull(provider.getCms())
            && ObjectUtils.isNull(provider.getTimestamp());
    }

    /**
     * Filters a list of given signature providers to contain only the providers that supports
     * a specific signature type.
     *
     * @param providers provider to filter
     * @param signatureType a signature type from {@link WorkflActionTypeBL}
     * @return filtered list
     */
    public static List<RemoteSigProv> filterProvidersByType(List<RemoteSigProv> providers,
                                                            final int signatureType) {
        // A null list is returned as null. Any other input yields a new list and leaves the input
        // unmodified; an empty input gives an empty result.
        if (providers == null) {
            return providers;
        }
        return providers.stream().
            filter(value->hasSignatureType(value, signatureType)).
            collect(Collectors.toList());
    }

    /**
     * Determines whether at least one of the given providers supports a specific signature type.
     *
     * @param providers list of providers to inspect
     * @param signatureType a signature type from {@link WorkflActionTypeBL}
     * @return whether a provider supports {@code signatureType}
     */
    public static boolean hasProviderOfType(List<RemoteSigProv> providers, final int signatureType) {
        // Both a null list and an empty list give false.
        if (providers == null) {
            return false;
        }

        // Stops at the first provider that supports the type.
        for (RemoteSigProv current : providers) {
            if (hasSignatureType(current, signatureType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether a remote signature provider supports a specific signature type.
     *
     * @param provider provider to inspect
     * @param signatureType a signature type from {@link WorkflActionTypeBL}
     * @return whether provider supports {@code signatureType}
     * @see WorkflActionTypeBL
     */
    public static boolean hasSignatureType(RemoteSigProv provider, final int signatureType) {
        // A null provider supports no type.
        if (provider == null) {
            return false;
        }
        // Uses the same constants as setSignatureType. An unknown type returns false here instead
        // of throwing.
        switch (signatureType) {
            case 8:
                return ObjectUtils.isTrue(provider.getCms());

            case 9:
                return ObjectUtils.isTrue(provider.getTimestamp());

            case 17:
                return ObjectUtils.isTrue(provider.getSealing());

            case 18:
                return ObjectUtils.isTrue(provider.getPades());
            default:
                return false;
        }
    }

    /**
     * Determines whether a remote signature provider supports at least one signature type.
     *
     * @param provider provider to inspect
     * @param orgId ID of organisation of provider
     * @return {@code true} when provider supports a signature type, otherwise {@code false}
     * @see WorkflActionTypeBL
     */
    public static boolean hasAnySignatureType(RemoteSigProv provider, final Long orgId) {
        if (provider == null) {
            return false;
        }
        // Returns true at the first flag that is set; the order of the checks does not change the
        // result.
        if (ObjectUtils.isTrue(provider.getPades())) {
            return true;
        } else if (ObjectUtils.isTrue(provider.getCms())) {
            return true;
        } else if (ObjectUtils.isTrue(provider.getTimestamp())) {
            return true;
        } else if (ObjectUtils.isTrue(provider.getSealing())) {
            return true;
        }
        return false;
    }

    /**
     * Retrieves all signature types supported by a provider.
     *
     * @param provider provider to inspect
     * @return provider supported signature types; the set contains values from {@link WorkflActionTypeBL} or is empty
     */
    public static Set<Integer> getSignatureTypes(RemoteSigProv provider) {
        // A null provider gives an immutable empty set; otherwise the result is a new mutable set.
        if (provider == null) {
            return Collections.emptySet();
        }
        // Null flags count as absent because each flag passes through isTrue. For example, pades
        // true and all other flags null give {18}.
        Set<Integer> types = new HashSet<>();
        if (ObjectUtils.isTrue(provider.getPades())) {
            types.add(18);
        }
        if (ObjectUtils.isTrue(provider.getCms())) {
            types.add(8);
        }
        if (ObjectUtils.isTrue(provider.getTimestamp())) {
            types.add(9);
        }
        if (ObjectUtils.isTrue(provider.getSealing())) {
            types.add(17);
        }
        return types;
    }

}
