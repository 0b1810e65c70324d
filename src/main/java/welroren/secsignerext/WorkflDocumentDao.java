/*
 * Request-scoped signature-portal repository for WorkflDocument that supplies the
 * AbstractRepository hooks: a mapper DAO from the factory, the injected request connection and a
 * new entity.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocument;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST,
             async = false)
public class WorkflDocumentDao extends AbstractRepository<WorkflDocument> implements WorkflDocumentService {
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflDocument> getDao() {
    return DaoFactory.getDao(WorkflDocumentMapper.class);
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  protected WorkflDocument newEntity() {
    return new WorkflDocument();
  }
}
