/*
 * Manages the single inbox configuration each organisation is expected to have, stored through an
 * injected repository, with its client list delegated to SmtpInboxClientService. Reading an org's
 * config inserts a default when none exists, and both the single and the bulk read reject an org
 * that has more than one row. Reset writes connection values from the server config and then
 * resets the clients. Update requires an existing row and clears the connection settings unless
 * the org context allows editing. It then replaces the clients, reloads the result into the org
 * context, flags the change and stores a notification for the org.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpInboxConfig;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)

public class SmtpInboxConfigServiceImpl implements SmtpInboxConfigService {

    @Injected
    private SmtpInboxConfigRepository inboxConfigDao;

    @Injected
    private RequestContext configProvider;
    
    @Injected
    private SmtpInboxClientService inboxClientService;
    
    @Injected
    private OrgDataStore eventHandler;
    
    @Injected
    private RequestContext transactionManager;
    
    @Injected
    private Connection connection;

    /**
     * Get the stored mail server inbox configuration
     * @return the inbox configuration for the passed orgId, or null if none exists
     * @throws ServiceException if there are multiple mail server inbox configurations for the passed orgId
     * @throws DaoException if the inbox configuration could not be retrieved
     */
    @Nullable
    public SmtpInboxConfig findInboxConfig(@NotNull Long orgId) throws ServiceException, DaoException {
        Logger.logTrace("Get SmtpInboxConfig for orgId " + orgId);
        
        Objects.requireNonNull(orgId, "Cannot get SmtpInboxConfig: orgId is null");
        
        SmtpInboxConfig query = new SmtpInboxConfig();
        query.setOrgId(orgId);

        List<SmtpInboxConfig> dbQueryResult = inboxConfigDao.findMatching(query);

        // Two or more rows for the same org raise ServiceException, zero rows give null and a
        // single row is returned.
        if (dbQueryResult.size() > 1) {
            throw new ServiceException("Expected exactly one SmtpInboxConfig for orgId "
                    + orgId + ", but found " + dbQueryResult.size());
        }
        return dbQueryResult.isEmpty() ? null : dbQueryResult.get(0);
    }

    /* (non-Javadoc)
     * @see welroren.secsignerext.SmtpInboxConfigService#getInboxConfig(java.lang.Long)
     */
    @Override
    @NotNull
    public SmtpInboxTO getInboxConfig(@NotNull Long orgId) throws ServiceException, DaoException {
        Objects.requireNonNull(orgId);

        SmtpInboxConfig inboxConfig = findInboxConfig(orgId);
        if (inboxConfig == null) {
            Logger.logTrace("SmtpInboxConfigServiceImpl: Could not get a TO for orgId " + orgId
                    + ". Will try to insert a default one.");
            // A missing config is inserted here instead of being reported, so a plain read can
            // write to the database.
            inboxConfig = insertDefaultInboxConfig(orgId);
        }
        final SmtpInboxTO inboxSettings = BaseTransferObject.copyFromBusinessObject(inboxConfig, new SmtpInboxTO());
        // Recipients are filled from the client service by the config id; if the client rows
        // cannot be read, this list is empty.
        inboxSettings.setRecipients(inboxClientService.getInboxClients(inboxConfig.getId()));

        return inboxSettings;
    }

    @NotNull
    private final SmtpInboxConfig insertDefaultInboxConfig(@NotNull Long orgId) throws DaoException {
        // The defaults are whatever a freshly built SmtpInboxTO converts to, not the server config
        // values that resetInboxConfig uses.
        final SmtpInboxConfig defaultConfig = new SmtpInboxTO().toConfig();
        defaultConfig.setOrgId(orgId);
        inboxConfigDao.save(defaultConfig);
        return defaultConfig;
    }

    /* (non-Javadoc)
     * @see welroren.secsignerext.SmtpInboxConfigService#getAllInboxConfigs()
     */
    @Override
    @NotNull
    public List<SmtpInboxTO> getAllInboxConfigs() throws ServiceException, DaoException {
        Logger.logTrace("Get SmtpInboxConfig for all orgs");

        List<SmtpInboxConfig> allConfigs = inboxConfigDao.findAll();
        // An empty table is logged and answered with an empty list rather than an exception.
        if (CollectionUtils.isEmpty(allConfigs)) {
            Logger.logSevere("Found no SmtpInboxConfigs in the database");
            return Collections.emptyList();
        }

        List<SmtpInboxTO> result = new ArrayList<>();
        Set<Long> orgIdSet = new HashSet<>();
        for (SmtpInboxConfig config : allConfigs) {
            // Set.add returns false for an org id already seen, so a second config for any org
            // aborts the whole call and no partial list is returned.
            if (!orgIdSet.add(config.getOrgId())) {
                throw new ServiceException(
                        "Expected exactly one SmtpInboxClient for orgId " + config.getOrgId());
            }
            final SmtpInboxTO inboxSettings = BaseTransferObject.copyFromBusinessObject(config, new SmtpInboxTO());
            inboxSettings.setRecipients(inboxClientService.getInboxClients(config.getId()));
            result.add(inboxSettings);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see welroren.secsignerext.SmtpInboxConfigService#resetInboxConfig(java.lang.Long)
     */
    @Override
    public void resetInboxConfig(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId);

        final SmtpInboxConfig defaultConfig = readDefaultInboxConfig();
        defaultConfig.setOrgId(orgId);

        final SmtpInboxConfig query = new SmtpInboxConfig();
        query.setOrgId(orgId);
        final List<SmtpInboxConfig> existing = inboxConfigDao.findMatching(query);
        // With no row for the org the server defaults are inserted; otherwise the existing row is
        // overwritten.
        if (existing.isEmpty()) {
            inboxConfigDao.save(defaultConfig);
        } else {
            final SmtpInboxConfig toBeUpdated = new SmtpInboxConfig();
            // Only the id of the first matching row is used as the update target.
            toBeUpdated.setId(existing.get(0).getId());
            // Hosts the server config leaves unset are written as null too.
            defaultConfig.setSelectedAttributes("host", "secondaryHost");
            inboxConfigDao.updateMatching(toBeUpdated, defaultConfig);
            // The id is copied back so that the client reset below targets the same row that was
            // just updated.
            defaultConfig.setId(toBeUpdated.getId());
        }
        // Clients are reset last, using the config id from whichever branch ran.
        inboxClientService.resetInboxClients(defaultConfig.getId());
    }

    @NotNull
    private final SmtpInboxConfig readDefaultInboxConfig() {
        Logger.logSevere("Read SmtpInboxConfig from properties file");

        final ServerConfig cfg = configProvider.getServerConfig();
        final SmtpInboxConfig newConfig = new SmtpInboxConfig();
        newConfig.setPort(cfg.getInboxPort());
        newConfig.setHost(cfg.getInboxHost());
        newConfig.setSecondaryPort(cfg.getInboxSecondaryPort());
        newConfig.setSecondaryHost(cfg.getInboxSecondaryHost());

        return newConfig;
    }

    /* (non-Javadoc)
     * @see welroren.secsignerext.SmtpInboxConfigService#updateInboxConfig(welroren.secsignerext.SmtpInboxTO, java.lang.Long)
     */
    @Override
    public void updateInboxConfig(@NotNull SmtpInboxTO inboxSettings, @NotNull Long orgId)
            throws ConfigParseException, SQLException, DaoException, ServiceException {
        Objects.requireNonNull(inboxSettings);
        Objects.requireNonNull(orgId);

        SmtpInboxConfig inboxConfig = null;
        try{
            // A parse failure is logged and rethrown before any record or client is touched.
            inboxConfig = BaseDao.parseBo(BaseTransferObject.toMap(inboxSettings), new SmtpInboxConfig());
        } catch (ConfigParseException cpe){
            Logger.logError("Could not map updated data to SmtpInboxConfig BO: " +
                    cpe.getMessage());
            throw cpe;
        }
        // The orgId argument replaces any org id carried in the parsed data.
        inboxConfig.setOrgId(orgId);

        // Clients are replaced only after the config row was updated, using the id of that
        // existing row.
        final Long inboxConfigId = updateInboxConfigRecord(inboxConfig);
        inboxClientService.updateInboxClients(inboxSettings.getRecipients(), inboxConfigId);

        //refresh the org context with the stored values
        transactionManager
                .getOrgContext(orgId)
                .setInboxConfig(getInboxConfig(orgId));
        // The org context gets a fresh read through getInboxConfig first; then the change is
        // flagged and the notification is handed to storeForOrg.
        transactionManager.markInboxConfigChanged();

        eventHandler.storeForOrg(orgId, new SmtpInboxConfigNotification(transactionManager, connection));
    }

    private final Long updateInboxConfigRecord(@NotNull SmtpInboxConfig config)
            throws ServiceException, DaoException {
        Logger.logTrace("Update SmtpInboxConfig");
        
        Objects.requireNonNull(config, "Cannot update SmtpInboxConfig: config is null.");
        Objects.requireNonNull(config.getOrgId(), "Cannot update SmtpInboxConfig for an orgId, "
                + "because orgId is null.");

        // first get it in case that exists
        final SmtpInboxConfig searchEntity = findInboxConfig(config.getOrgId());
        // Unlike getInboxConfig, this path never inserts, so a missing row is an error.
        if(searchEntity == null) {
            throw new ServiceException("Cannot update SmtpInboxConfig: config for orgId "
                                + config.getOrgId() + " not in database");

        }
        final Long toUpdateId = searchEntity.getId();
        Objects.requireNonNull(toUpdateId, "Cannot update SmtpInboxConfig: toUpdateId is null");

        // Sanitising runs before the write, so a non-editable org can never store request-supplied
        // host or port values.
        sanitizeInboxConfig(config);

        long countOldRecords = 0;

        SmtpInboxConfig toBeUpdated = new SmtpInboxConfig();
        // The template matches by id only, so only the row found above is targeted.
        toBeUpdated.setId(toUpdateId);

        try {
            Logger.logSevere("Update SmtpInboxConfig in the database for orgId: " + config.getOrgId());

            BaseDao.clearFields(config,
                    Arrays.asList("dateCreated", "createdBy"));

            countOldRecords = inboxConfigDao.updateMatching(toBeUpdated, config);
        } catch (DaoException daoExc) {
            // Repository failures are wrapped in ServiceException with the original exception kept
            // as the cause.
            throw new ServiceException("Cannot update SmtpInboxConfig: " + daoExc.getMessage(),
                    daoExc);
        }

        // Any count other than one is rejected after the write was attempted; for example, 0 if
        // the row disappeared after the lookup.
        if (countOldRecords != 1) {
            throw new ServiceException("Updated " + countOldRecords
                    + " SmtpInboxConfigs. Must be exactly 1!");
        }
        
        return toUpdateId;
    }

    /** Keeps the connection settings only where the org context allows them, otherwise clears them. */
    private final void sanitizeInboxConfig(@NotNull SmtpInboxConfig config) {
        // The check relies on the org id already set on config, which updateInboxConfigRecord
        // requires to be non-null.
        if (transactionManager.isInboxConfigEditable(config.getOrgId(), connection)) {
            // If no port is set, use the default port
            if (config.getPort() == null) {
                // Only the primary port gets a default; a null secondary port stays null.
                config.setPort(ServerConfig.DEFAULT_INBOX_PORT);
            }
        } else {
            // drop the connection settings included in the request data
            config.setPort((Integer) null);
            config.setSecondaryPort((Integer) null);
            config.setSecondaryHost((String) null);
            config.setHost((String) null);
        }
    }
}
