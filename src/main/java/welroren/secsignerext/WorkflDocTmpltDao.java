/*
 * Request-scoped signature-portal repository for WorkflDocTmplt that supplies the
 * AbstractRepository hooks: a DAO from the mapper factory, a new entity and the connection
 * injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocTmplt;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL,
             scope = ServiceScope.REQUEST,
             async = false)
public class WorkflDocTmpltDao extends AbstractRepository<WorkflDocTmplt> implements WorkflDocTmpltService {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflDocTmplt> getDao() {
    return DaoFactory.getDao(WorkflDocTmpltMapper.class);

  }

  @Override
  protected WorkflDocTmplt newEntity() {
    return new WorkflDocTmplt();
  }


  @Override
  protected Connection getConnection() {
    return connection;
  }
}
