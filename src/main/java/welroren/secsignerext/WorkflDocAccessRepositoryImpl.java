/*
 * Request-scoped WorkflDocAccess repository for the signature portal with no queries of its own.
 * It gives AbstractRepository WorkflDocAccessDao, blank entities and the injected request
 * connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocAccess;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflDocAccessRepositoryImpl extends AbstractRepository<WorkflDocAccess>
    implements WorkflDocAccessRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflDocAccess> getDao() {
    return DaoFactory.getDao(WorkflDocAccessDao.class);
  }

  @Override
  protected WorkflDocAccess newEntity() {
    return new WorkflDocAccess();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
