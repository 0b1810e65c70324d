/*
 * Request-scoped signature-portal repository for WorkflNotesHistory that supplies the
 * AbstractRepository hooks: a DAO from the mapper factory, a new entity and the connection
 * injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflNotesHistory;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST,
             async = false)
public class WorkflNotesHistoryDao extends AbstractRepository<WorkflNotesHistory> implements WorkflNotesHistoryService {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflNotesHistory> getDao() {
    return DaoFactory.getDao(WorkflNotesHistoryMapper.class);
  }

  @Override
  protected WorkflNotesHistory newEntity() {
    return new WorkflNotesHistory();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
