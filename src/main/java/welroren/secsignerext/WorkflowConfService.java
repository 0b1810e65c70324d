/*
 * Reads and writes an organization's remote signature configuration, always under the
 * REMOTE_SIG_SIGNATURE_CONFIG name. Whole configurations are stored through the org-inheritance
 * storage, while single key values go through the workflow config service. Reads give the storage
 * a callback that loads from the workflow config service using the holder's org id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowConfService {

    @Injected
    private Connection            connection;
    @Injected
    private WorkflowConfigService workflowConfLoader;
    @Injected
    private OrgConfigInheritance  configStorage;

    public void saveConfig(final @NotNull WorkflowConf config, final @NotNull Long orgId) throws RestException, SQLException, ServiceException {
        configStorage.updateOrgConfig(orgId, OrgInheritConfigName.REMOTE_SIG_SIGNATURE_CONFIG, config, connection);
    }

    public void saveSetting(final @NotNull String configKey, final String configValue, final @NotNull Long orgId) throws RestException, SQLException, ServiceException {
        workflowConfLoader.storeConfigValue(configKey, configValue, OrgInheritConfigName.REMOTE_SIG_SIGNATURE_CONFIG, orgId);
    }

    /**
     * Only asks the workflow config service to refresh configs for the organization; nothing is
     * removed from storage directly here.
     */
    public void deleteConfig(final @NotNull Long orgId) throws ServiceException, SQLException {
        workflowConfLoader.refreshConfigs(orgId);
    }

    public WorkflowConf getConfig(final @NotNull Long orgId) throws SQLException, ServiceException {
        // The callback cannot throw checked exceptions, so ServiceException and SQLException from
        // building the config are wrapped in the unchecked ConfigServiceStateException with
        // message and cause kept.
        return configStorage.getConfigValue(orgId, OrgInheritConfigName.REMOTE_SIG_SIGNATURE_CONFIG, confHolder -> {
            try {
                return workflowConfLoader.buildConfig(confHolder.getOrgId());
            } catch (ServiceException | SQLException e) {
                throw new ConfigServiceStateException(e.getMessage(), e);
            }
        }, connection);
    }

    public String getSetting(final @NotNull String configKey, final @NotNull Long orgId) throws ServiceException {
        return configStorage.getStringValue(orgId, OrgInheritConfigName.REMOTE_SIG_SIGNATURE_CONFIG, confHolder -> workflowConfLoader.getConfigValue(configKey, confHolder.getOrgId()),
                connection);
    }

    public AnonymizeMode getAnonymizeDocumentNamesMode(final @NotNull Long orgId) throws ServiceException {
        // Reads one setting under a fixed key and converts its string value to an AnonymizeMode.
        return AnonymizeMode.fromValue(getSetting("signme_anonymize_document_names", orgId));
    }
}
