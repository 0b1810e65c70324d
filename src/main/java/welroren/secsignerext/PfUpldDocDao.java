/*
 * Request-scoped repository for WorkflPfUpldDoc rows, built the same way: AbstractRepository runs
 * its operations through the PortfolioUploadService DAO from DaoFactory, on the injected
 * connection, with newEntity giving empty entities.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * PfUpldDocDao wraps {@link PortfolioUploadService} as a Dao for {@link WorkflPfUpldDoc}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PfUpldDocDao extends AbstractRepository<WorkflPfUpldDoc> implements PfUpldDocRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflPfUpldDoc> getDao() {
    return DaoFactory.getDao(PortfolioUploadService.class);
  }

  @Override
  protected WorkflPfUpldDoc newEntity() {
    return new WorkflPfUpldDoc();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
