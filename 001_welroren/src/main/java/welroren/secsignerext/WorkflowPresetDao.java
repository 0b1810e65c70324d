package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowPreset;

/**
 * Implementation of {@link WorkflowPresetRepository} based on an
 * {@link DefaultProvider}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowPresetDao extends AbstractRepository<WorkflowPreset> implements WorkflowPresetRepository {

	@Injected
	private Connection connection;

	@Override
	protected BaseDao<WorkflowPreset> getDao() {
		// The DAO comes from DefaultProvider. WorkflowPresetBasicDao implements the same
		// repository in memory.
		return DefaultProvider.getDao();
	}

	@Override
	protected WorkflowPreset newEntity() {
		return new WorkflowPreset();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
