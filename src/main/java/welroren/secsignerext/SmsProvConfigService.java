package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Request-scoped service for the SMS provider settings of an org. Loads, saves and deletes go
 * through the org config inheritance.
 */
@ServiceComponent(
    type = ApplicationType.IDSERVER,
    scope = ServiceScope.REQUEST,
    async = false
)
public class SmsProvConfigService {

    // Injected
    @Injected private RequestContext configService;
    @Injected private Connection connection;
    @Injected private OrgConfigInheritance cacheManager;

    private final SmsProvConfigDao getSmsProvConfigDao() {
        return (SmsProvConfigDao) OrgConfigInheritance.getRepository(SmsProvConfig.class);
    }

    /**
     * Load the SMS provider configuration from DB
     * @param orgId the org id
     * @return the loaded config
     * @throws SQLException
     * @throws ServiceException
     */
    public SmsProvConfig loadSmsProvConfig(@NotNull Long orgId) throws SQLException, ServiceException {
        return (SmsProvConfig) cacheManager.getConfigByOrg(orgId, OrgInheritConfigName.SMS_PROVIDER_CONFIG, connection);
    }

    /**
     * Save the SMS provider configuration to DB
     * @param orgId   the org id
     * @throws RestException
     * @throws SQLException
     * @throws ServiceException
     */
    public void saveSmsProvConfig(@NotNull SmsProvConfig cfg, @NotNull Long orgId) throws RestException, SQLException, ServiceException {
        // Webservice
        if (cfg.getWebSmsAccessToken() == null) {
            cfg.setNullAttributes(new String[] {"webSmsAccessToken"});
        }

        // Nexmo
        if (cfg.getNexmoApiKey() == null) {
            cfg.setNullAttributes(new String[] {"nexmoApiKey"});
        }
        if (cfg.getNexmoReqSigSecret() == null) {
            cfg.setNullAttributes(new String[] {"nexmoReqSigSecret"});
        }

        // Sender
        if (cfg.getSenderNameOrNmbr() == null) {
            cfg.setNullAttributes(new String[] {"senderNameOrNmbr"});
        }

        // Save it
        cacheManager.updateOrgConfig(orgId, OrgInheritConfigName.SMS_PROVIDER_CONFIG, cfg, connection);
    }

    /**
     * Returns null when the sender is unset or any exception occurs while loading. Failures are
     * logged, never thrown.
     */
    public String getDefaultSenderName(@NotNull Long orgId) {
        // Try getting it from the DB 
        try {
            SmsProvConfig cfg = loadSmsProvConfig(orgId);
            if (cfg.getSenderNameOrNmbr() == null) {
                return null;
            }
            return cfg.getSenderNameOrNmbr();
        // Otherwise return null, no sms or incorrect configuration
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "Can't get SMS Provider Config to read default sender");
        }

        return null;
    }

    /**
     * Delete the sms provider configuration from DB
     * @param orgId the org id
     * @return the number of deleted configs
     * @throws ServiceException
     * @throws SQLException
     */
    public long deleteSmsProvConfig(@NotNull Long orgId) throws ServiceException, SQLException {
        return cacheManager.deleteByOrg(orgId, OrgInheritConfigName.SMS_PROVIDER_CONFIG, connection);
    }

    // ------------------------------------------------------------------------
    // System and Tenant Initialization
    // ------------------------------------------------------------------------

    /**
     * If there are no SMS Provider configurations existing, load the old ones from the properties file and store them into the DB. To be used for migrating
     * former setups.
     *
     * @throws SQLException
     * @throws ServiceException
     * @throws RestException
     */
    public void importSmsProvConfigFromProperties() throws SQLException, ServiceException, RestException {
        // Exists config already? => quit
        if (getSmsProvConfigDao().count(connection) > 0) {
            return;
        }

        // Imported settings go to the system org only.
        final Long orgId = OrgDao.getMasterOrgId(configService, connection);
        final ServerConfig cfg = configService.getServerConfig();

        // Write the provider objects
        Logger.logInfo("Importing SMS Provider Settings from the properties to the DB.");

        // Store values
        SmsProvConfig webCfg = new SmsProvConfig();
        webCfg.setOrgId(orgId);
        webCfg.setWebSmsAccessToken(cfg.getWebSmsAccessToken());
        webCfg.setNexmoApiKey(cfg.getNexmoApiKey());
        webCfg.setNexmoReqSigSecret(cfg.getNexmoReqSigSecret());
        webCfg.setSenderNameOrNmbr(cfg.getSenderNameOrNmbr());
        saveSmsProvConfig(webCfg, orgId);
    }

}
