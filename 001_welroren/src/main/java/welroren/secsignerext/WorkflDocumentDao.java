package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflDocument;

/**
 * Request-scoped repository for WorkflDocument in the signature portal. The base class gets the
 * injected connection through getConnection().
 */
@ServiceInfo(applicationType = ApplicationType.SIGNATURE_PORTAL, serviceScope = ServiceScope.REQUEST,
             standalone = false)
public class WorkflDocumentDao extends AbstractRepository<WorkflDocument> implements WorkflDocumentService {
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflDocument> getDao() {
    return DaoFactory.create(WorkflDocumentDao2.class);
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
