/*
 * Request-scoped repository for WorkflowTemplate rows via the WorkflowTemplateMapper DAO from
 * DaoFactory and the injected connection; unlike the signature portal repositories beside it, it
 * is registered for ApplicationType.IDSERVER.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowTemplate;

/**
 * Implementation of {@link WorkflowTemplateRepository} based on an
 * {@link WorkflowTemplateMapper}
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class WorkflowTemplateDao extends AbstractRepository<WorkflowTemplate> implements WorkflowTemplateRepository {

	/**
	 * Injected per request; getConnection returns it as is.
	 */
	@Injected
	private Connection connection;

	@Override
	protected BaseDao<WorkflowTemplate> getDao() {
		return DaoFactory.getDao(WorkflowTemplateMapper.class);
	}

	@Override
	protected WorkflowTemplate newEntity() {
		return new WorkflowTemplate();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
