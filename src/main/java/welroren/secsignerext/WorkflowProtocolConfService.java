package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflProtConf;

/**
 * Loads and stores the workflow protocol configuration of an org (one {@link WorkflProtConf} row
 * per org).
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowProtocolConfService {

    @Injected
    private Connection connection;

    /**
     * The stored configuration of the org, or the default configuration when the org has none
     * stored.
     */
    @NotNull
    public WorkflProtConf loadConfig(@NotNull Long orgId) throws SQLException {
        WorkflProtConf stored = findStored(orgId);
        if (stored != null) {
            return stored;
        }
        WorkflProtConf defaults = WorkflowProtConfDao.defaultConfig(orgId);
        defaults.setOrgId(orgId);
        return defaults;
    }

    /**
     * Stores the configuration for the org: the org's row is updated, or inserted when the org has
     * none yet.
     */
    public void saveConfig(@NotNull WorkflProtConf config, @NotNull Long orgId)
            throws SQLException, ServiceException, DatabaseException {
        Objects.requireNonNull(config, "Cannot save workflow protocol config. Config is null.");
        config.setOrgId(orgId);
        BaseDao<WorkflProtConf> dao = OrgConfigInheritance.getRepository(WorkflProtConf.class);
        WorkflProtConf stored = findStored(orgId);
        if (stored == null) {
            dao.insert(config, connection);
        } else {
            config.setId(stored.getId());
            dao.update(config, connection);
        }
    }

    private WorkflProtConf findStored(@NotNull Long orgId) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot load workflow protocol config. Org id is null.");
        WorkflProtConf pattern = new WorkflProtConf();
        pattern.setOrgId(orgId);
        return OrgConfigInheritance.getRepository(WorkflProtConf.class).findFirstMatching(pattern, connection);
    }
}
