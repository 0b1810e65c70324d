/*
 * Request-scoped signature-portal repository for WorkflPfStep that supplies the AbstractRepository
 * hooks: a DAO from the mapper factory, a new entity and the connection injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfStep;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST,
             async = false)
public class WorkflPfStepDao extends AbstractRepository<WorkflPfStep> implements WorkflPfStepService {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflPfStep> getDao() {
    return DaoFactory.getDao(WorkflPfStepMapper.class);
  }

  @Override
  protected WorkflPfStep newEntity() {
    return new WorkflPfStep();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
