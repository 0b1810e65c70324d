/*
 * Request-scoped WorkflDocHistory repository that implements WorkflDocHistoryService by supplying
 * AbstractRepository with WorkflowDocHistoryDao, blank entities and the injected request
 * connection. It adds no methods of its own.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocHistory;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflDocHistoryRepositoryImpl extends AbstractRepository<WorkflDocHistory>
    implements WorkflDocHistoryService {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflDocHistory> getDao() {
    return DaoFactory.getDao(WorkflowDocHistoryDao.class);
  }

  @Override
  protected WorkflDocHistory newEntity() {
    return new WorkflDocHistory();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
