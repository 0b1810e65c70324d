/*
 * Request-scoped repository for WorkflowPreset rows, with the DAO from DefaultProvider.getDao and
 * the injected connection. deleteByOrgId removes all presets of one org by handing an example
 * carrying just the org id to the inherited deleteMatching.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;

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

	/**
	 * Deletes all WorkflowPreset rows of the org and returns their number.
	 */
	public long deleteByOrgId(Long orgId) throws ServiceException {
		WorkflowPreset filter = newEntity();
		// A null orgId fails fast with NullPointerException "orgId", so no example without an org
		// id reaches deleteMatching.
		filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
		try {
			return deleteMatching(filter);
		} catch (DaoException e) {
			// Failures surface as ServiceException naming the org, keeping the DaoException as
			// cause.
			throw new ServiceException("Cannot delete the WorkflowPreset rows of org " + orgId, e);
		}
	}
}
