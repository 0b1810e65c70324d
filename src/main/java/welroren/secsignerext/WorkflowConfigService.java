/*
 * Supplies each org's workflow configuration, loaded through org-level config inheritance, cut
 * back to what the licence and server setup allow, and cached in a static map shared by every
 * instance. `getConfig` fills the cache on first use and re-validates the immutable config on
 * every call; save methods write through the inheritance service and then evict the org and its
 * tenant ids so the next read reloads. The remaining methods answer feature questions from that
 * cached config, and `loadConfigFresh` bypasses both the cache and the licence adjustments.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secsignid.service.signatureportal.util.ImmutableWorkflowConf;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowSettings;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowConfigService {

    @Injected
    private RequestContext securityService;

    @Injected
    private Connection connection;

    @Injected
    private RemoteSigProvManager remoteSignatureProviderService;

    @Injected
    private SealManager sealService;

    @Injected
    private OrgConfigInheritance persistenceService;

    @Injected
    private ScheduleManager configStore;

    @Injected
    private ResultSupplier licenceService;

    /**
     * Static, so cached configs outlive a single request-scoped instance; entries leave only
     * through `evictCachedConfigs`.
     */
    private static ConcurrentMapCache<WorkflowConf> configCache = new ConcurrentMapCache<>();

    private final void evictCachedConfigs(@NotNull final Long orgId) {
        // Evicts the org together with the tenant ids returned for it, since their cached configs
        // may derive from the org's through inheritance.
        for (Long i : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
            configCache.remove(i);
        }
    }

    @NotNull
    public static WorkflowDefaults getConfigAccessor() {
        // Both accessors cast the generic repository registered for the business-object class to
        // its concrete DAO type.
        return (WorkflowDefaults) OrgConfigInheritance.getRepository(WorkflowConf.class);
    }

    @NotNull
    public static WorkflowSettingsDao getSettingsAccessor() {
        return (WorkflowSettingsDao) OrgConfigInheritance.getRepository(WorkflowSettings.class);
    }

    @NotNull
    public WorkflowConf getConfig(@NotNull final Long orgId) {
        // Validation runs on cached values as well, so a cached config that fails validation
        // throws on every read until it is evicted.
        final WorkflowConf workflowConf = configCache.getOrCompute(orgId, i -> loadConfig(orgId));

        return validateConfig(workflowConf);
    }

    @NotNull
    private final WorkflowConf validateConfig(@NotNull final WorkflowConf config) {
        // Only immutable configs are checked; the checked `RestException` becomes the unchecked
        // `WorkflowConfigException`, keeping `getConfig` free of a throws clause.
        if (config instanceof ImmutableWorkflowConf) {
            try {
                ImmutableWorkflowConf.validate((ImmutableWorkflowConf) config);
            } catch (RestException exception) {
                throw new WorkflowConfigException(exception.getMessage(), exception);
            }
        }

        return config;
    }

    @NotNull
    private final WorkflowConf loadConfig(@NotNull final Long orgId) {
        final WorkflowConf conf;

        try {
            // The builder lambda receives an object carrying the org id to build for, and wraps
            // checked exceptions in `WorkflowConfigException` because the lambda cannot declare
            // them.
            conf = persistenceService.getConfigValue(orgId, OrgInheritConfigName.WORKFLOW_CONFIG,
                    t -> {
                        try {
                            return buildConfig(t.getOrgId());
                        } catch (ServiceException | SQLException e) {
                            throw new WorkflowConfigException(e.getMessage(), e);
                        }
                    },
                    connection);
        } catch (SQLException | ServiceException exception) {
            throw new WorkflowConfigException("Cannot load config: " + exception.getMessage(), exception);
        }

        // These adjustments run before caching, so they stay in the cached config until the next
        // eviction even if the licence or server settings change meanwhile.
        final boolean accessLicence = securityService.getLicence().hasAccessOption();
        if (!accessLicence) {
            conf.setAccessOptionEnabled(false);
            conf.setAccessOptionDefault(false);
        }

        /*
         * Disable timestamping if timestamp server is not configured.
         */
        if (StringUtil.isNullOrEmpty(securityService.getServerConfig().getOversigTimeStampServerUrl())) {
            Logger.logSevere("No timestamp server available. Will set timestamping to false in the config.");
            conf.setTimestampDocuments(false);
            conf.setTimestampProtocols(false);
        }

        /*
         * Disable signing documents if sealing for the org is not configured.
         */
        final boolean sealingLicence = securityService.getLicence().hasSealingOption();
        // Without the sealing licence option, signing flags are left as stored. With it, they are
        // cleared only when the org has neither a provider of type 17 nor a local seal.
        if (sealingLicence) {
            List<?> providerParams;
            try {
                providerParams =
                        remoteSignatureProviderService.listProvidersByType(
                                17, true, orgId);
            } catch (SQLException | ServiceException | RestException e) {
                throw new WorkflowConfigException("Cannot load sealing remote signature provider " +
                        "for org id '" + orgId + "' from database: " + e.getMessage(), e);
            }

            if (CollectionUtils.isEmpty(providerParams)) {
                List<?> keys;
                try {
                    keys = sealService.listSeals(orgId);
                } catch (SQLException | ServiceException | RestException e) {
                    throw new WorkflowConfigException("Cannot load seals: " + e.getMessage(), e);
                }

                if (keys.isEmpty()) {
                    Logger.logSevere("Neither a remote signature provider for digital seals " +
                            "nor a local softtoken digitial seal available. Will set signing " +
                            "documents and protocols to false in the config.");
                    conf.setSignDocuments(false);
                    conf.setSignProtocols(false);
                }
            }
        }

        /*
         * From here on out, the config is immutable.
         */
        return ImmutableWorkflowConf.of(conf);
    }

    @NotNull
    final WorkflowConf buildConfig(@NotNull final Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get workflow config for org. OrgId is null.");

        WorkflowConf template = new WorkflowConf();
        template.setOrgId(orgId);

        List<WorkflowConf> workflowConfs = getConfigAccessor().findMatching(template, connection);

        WorkflowConf conf;

        if (workflowConfs.isEmpty()) {
            conf = WorkflowDefaults.createDefault(orgId);
        } else if (workflowConfs.size() == 1) {
            conf = workflowConfs.get(0);
        } else {
            throw new ServiceException("Found " + workflowConfs.size() +
                    " entries in database table WorkflowConf for orgid '" + orgId + "'. Must be exactly 1.");
        }

        WorkflowSettings settingsTemplate = new WorkflowSettings();
        settingsTemplate.setOrgId(orgId);

        List<WorkflowSettings> settings = getSettingsAccessor().findMatching(settingsTemplate, connection);
        // Settings are collected name to value; if a name repeats, the later row overwrites the
        // earlier one.
        Map<String, String> settingsMap = settings.stream()
                .collect(HashMap::new,
                        (m, s) -> {
                            String prev = m.put(s.getName(), s.getValue());
                        },
                        HashMap::putAll);

        // Derived flag: "PDF" or "pdf" gives "true", while "pdf,docx" or a missing setting gives
        // "false", since `equalsIgnoreCase` on null returns false.
        settingsMap.put("enforcepdfonly", String.valueOf("pdf".equalsIgnoreCase(
                settingsMap.get("alloweduplfileext"))));

        // Settings are put last, so a setting overrides a config property with the same key.
        Map<String, String> configAndSettings = new HashMap<>();
        configAndSettings.putAll(conf.getPropertyMap());
        configAndSettings.putAll(settingsMap);
        conf.setPropertyMap(configAndSettings);

        return conf;
    }

    /**
     * Goes through the same inheritance path but without caching, licence adjustments or
     * immutability, and clears the property map, so the result holds only the config row's own
     * fields.
     */
    public WorkflowConf loadConfigFresh(@NotNull final Long orgId) throws SQLException, ServiceException {
        return persistenceService.getConfigValue(orgId, OrgInheritConfigName.WORKFLOW_CONFIG,
                t -> {
                    try {
                        WorkflowConf build = buildConfig(t.getOrgId());
                        build.setPropertyMap(new HashMap<>());
                        return build;
                    } catch (ServiceException | SQLException e) {
                        throw new WorkflowConfigException(e.getMessage(), e);
                    }
                },
                connection);
    }

    public Map<String, String> getConfigMap(@NotNull final Long orgId) {
        return getConfig(orgId).getPropertyMap();
    }

    public String getConfigValue(
            @NotNull final String configName,
            @NotNull final Long orgId) {
        return getConfig(orgId).getValue(configName);
    }

    public void saveConfig(@NotNull final WorkflowConf config, @NotNull final Long orgId)
            throws RestException, SQLException, ServiceException {

        // Persist first, then evict, so a failed write leaves the cache untouched.
        persistenceService.updateOrgConfig(orgId, OrgInheritConfigName.WORKFLOW_CONFIG, config,
                connection);

        evictCachedConfigs(orgId);
    }

    public void saveConfigValue(
            @NotNull final String key,
            @Nullable final String value,
            @NotNull final Long orgId) throws RestException, SQLException, ServiceException {
        storeConfigValue(key, value, OrgInheritConfigName.WORKFLOW_CONFIG, orgId);
    }

    final void storeConfigValue(
            @NotNull final String name,
            final String value,
            @NotNull final OrgInheritConfigName configName,
            @NotNull final Long orgId) throws ServiceException, RestException, SQLException {

        // `WorkflowSettings::new` supplies the row object when a setting is written; a null value
        // is passed through as given.
        persistenceService.updateConfigSetting(orgId, configName,
                name, value, getSettingsAccessor(), WorkflowSettings::new, connection);

        evictCachedConfigs(orgId);
    }

    public void refreshConfigs(@NotNull Long orgId) throws ServiceException, SQLException {
        // `getConfig` may load and cache each org or tenant config here before its schedules are
        // updated.
        for (Long i : OrgTenantUtils.getOrgAndTenantIds(orgId)) {
            configStore.updateSchedulesForWorkflow(getConfig(i), connection);
        }
    }

    public long rebuildConfigs(@NotNull Long orgId) throws ServiceException, SQLException, RestException {
        // The settings pass runs first and the config pass second; only the second pass's row
        // count is returned.
        persistenceService.updateConfigUsing(orgId, OrgInheritConfigName.WORKFLOW_CONFIG,
                new WorkflowSettings(), (ids, pattern) -> rewrite(getSettingsAccessor(), pattern), connection);

        return persistenceService.updateConfigUsing(orgId, OrgInheritConfigName.WORKFLOW_CONFIG,
                new WorkflowConf(), (ids, pattern) -> rewrite(getConfigAccessor(), pattern), connection);
    }

    /** Writes the pattern's values back into the rows it matches; returns their count. */
    private <T extends BusinessObject> long rewrite(BaseDao<T> dao, T pattern) throws SQLException, ServiceException {
        try {
            return dao.updateMatching(pattern, pattern, connection);
        } catch (DatabaseException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Returns true, if signing is enabled either via the workflow config,
     * or via the workflPortfolio's individual portfolio config.
     * The individual config has precedence over the general config:
     * When the individual config is present (not null) that value is returned.
     * When the individual config is null, the general config is returned.
     *
     * @return true if signing is enabled
     */
    public static boolean isPortfolioSigningEnabled(WorkflowConf workflowConf, WorkflPortfolio portfolio) {
        // Either argument null yields false before the precedence rule applies; the same holds for
        // sealing below.
        if (workflowConf == null || portfolio == null) {
            return false;
        }

        return portfolio.getSigningEnabled() != null
                ? portfolio.getSigningEnabled()
                : ObjectUtils.isTrue(workflowConf.getSigningEnabled());
    }

    /**
     * Returns true, if sealing is enabled either via the workflow config,
     * or via the workflPortfolio's individual portfolio config.
     * The individual config has precedence over the general config:
     * When the individual config is present (not null) that value is returned.
     * When the individual config is null, the general config is returned.
     *
     * @return true if sealing is enabled
     */
    public static boolean isPortfolioSealingEnabled(WorkflowConf workflowConf, WorkflPortfolio portfolio) {
        if (workflowConf == null || portfolio == null) {
            return false;
        }

        return portfolio.getSealingEnabled() != null
                ? portfolio.getSealingEnabled()
                : ObjectUtils.isTrue(workflowConf.getSealingEnabled());
    }

    /** Checks if the same signer is forbidden for workflow documents of given type */
    public boolean isSameSignerForbidden(@NotNull final Long orgId, int documentType) {
        WorkflowConf conf = getConfig(orgId);

        // Document types without a case, such as 6, fall through to false.
        switch (documentType) {
            case 1: { // view check
                return conf.getBooleanValue("forbidsamesigner_viewcheck");
            }
            case 2: { // simple signature
                return conf.getBooleanValue("forbidsamesigner_simplesig");
            }
            case 3: { // web advanced
                return conf.getBooleanValue("forbidsamesigner_advsig");
            }
            case 4: { // web qualified
                return conf.getBooleanValue("forbidsamesigner_qualsig");
            }
            case 5: { // digital seal
                return conf.getBooleanValue("forbidsamesigner_seal");
            }
            case 8: { // remote advanced
                return conf.getBooleanValue("forbidsamesigner_remote_advsig");
            }
            case 9: { // remote qualified
                return conf.getBooleanValue("forbidsamesigner_remote_qualsig");
            }
            case 17: { // remote sealing
                return conf.getBooleanValue("forbidsamesigner_remote_seal");
            }
            case 21: { // SecSigner
                return conf.getBooleanValue("forbidsamesigner_secsigner");
            }
            case 24: { // initials
                return conf.getBooleanValue("forbidsamesigner_initials");
            }
        }

        return false;
    }

    /** Checks if any of the available forbid-same-signer flags are set */
    public boolean hasForbidSameSignerFlag(@NotNull final Long orgId) {
        WorkflowConf conf = getConfig(orgId);

        // Stops at the first flag that is true.
        for (String flag : WorkflowSettingsDao.FORBID_SAME_SIGNER_SETTINGS.keySet()) {
            if (conf.getBooleanValue(flag)) {
                return true;
            }
        }

        return false;
    }

    /** Gets config setting check_permissions_on_wf_start as boolean, defaults to false. */
    public boolean isPermissionCheckOnWorkflowStart(@NotNull final Long orgId) {
        String permissionCheck = getConfigValue("check_permissions_on_wf_start", orgId);
        // Missing or blank values give false, and parsing follows `Boolean.parseBoolean`: "TRUE"
        // gives true, "yes" gives false.
        if (StringUtil.hasText(permissionCheck)) {
            return Boolean.parseBoolean(permissionCheck);
        }
        return false;
    }

    /** Gets config setting check_permissions as boolean, defaults to false. */
    public boolean isPermissionCheckEnabled(@NotNull final Long orgId) {
        String permissionCheck = getConfigValue("check_permissions", orgId);
        // Same parsing as the workflow-start check: blank means false, otherwise only a
        // case-insensitive "true" enables it.
        if (StringUtil.hasText(permissionCheck)) {
            return Boolean.parseBoolean(permissionCheck);
        }
        return false;
    }

    public boolean isFeatureEnabled(@NotNull final Long orgId) {
        return getConfig(orgId).isEnabled();
    }

    /**
     * Returns the search scopes for user search according to the org's workflow config.
     */
    @NotNull
    final Set<SearchScope> getUserSearchScopes(@NotNull final Long orgId) {

        Objects.requireNonNull(orgId, "Cannot getUserSearchScopes: orgId is null");

        WorkflowConf conf = getConfig(orgId);
        // Starts empty, so an org with none of the three search options enabled gets an empty set.
        EnumSet<SearchScope> searchScopes = EnumSet.noneOf(SearchScope.class);

        if (conf.isTenantSearchEnabled()) {
            searchScopes.add(SearchScope.TENANT);
        }

        if (conf.isContingentSearchEnabled()) {
            searchScopes.add(SearchScope.CONTINGENT);
        }

        if (conf.isAddressBookSearchEnabled()) {
            searchScopes.add(SearchScope.ADDRESSBOOK);
        }

        return searchScopes;
    }

    public void verifyAiServerLicence(@NotNull final Long orgId) throws RestException {
        Objects.requireNonNull(orgId, "DocumentProcessingServerServiceImpl." +
                "verifyAIServerLicenceAndConfig() - OrgId must not be null.");

        // The licence is checked before the config is loaded, so a missing licence option is
        // reported even when the org's config would also fail.
        if (!licenceService.createResult().hasAiServerOption()) {
            throw new RestException("The AI-Server licence option needs to be enabled.");
        }

        WorkflowConf config = getConfig(orgId);
        if (!config.isAiServerEnabled()) {
            throw new RestException("The AI-Server needs to be enabled.");
        }
    }

    /**
     * Unchecked, as its use in lambdas and in `getConfig` without a throws clause shows; it
     * carries the original exception as its cause.
     */
    static class WorkflowConfigException extends ConfigServiceStateException {

        private static final long serialVersionUID = 2851807669927698927L;

        public WorkflowConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
