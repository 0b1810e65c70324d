/*
 * Request-scoped repository for WorkflowHistory rows: AbstractRepository runs its operations
 * through the WorkflowHistoryMapper DAO from DaoFactory, on the injected connection, with
 * newEntity giving blank entities.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowHistory;

/**
 * Implementation of {@link WorkflowHistoryRepository} based on an
 * {@link WorkflowHistoryMapper}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowHistoryDao extends AbstractRepository<WorkflowHistory> implements WorkflowHistoryRepository {

	/**
	 * Injected per request and returned unchanged by getConnection.
	 */
	@Injected
	private Connection connection;

	@Override
	protected BaseDao<WorkflowHistory> getDao() {
		return DaoFactory.getDao(WorkflowHistoryMapper.class);
	}

	@Override
	protected WorkflowHistory newEntity() {
		return new WorkflowHistory();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
