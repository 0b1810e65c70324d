/*
 * Request-scoped signature-portal repository for WorkflPfDocAccess that supplies the
 * AbstractRepository hooks: a DAO obtained for DocAccessDao, a new entity and the injected request
 * connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfDocAccess;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST,
             async = false)
public class WorkflPfDocAccessDao extends AbstractRepository<WorkflPfDocAccess> implements WorkflPfDocAccessService {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflPfDocAccess> getDao() {
    return DaoFactory.getDao(DocAccessDao.class);
  }

  @Override
  protected WorkflPfDocAccess newEntity() {
    return new WorkflPfDocAccess();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
