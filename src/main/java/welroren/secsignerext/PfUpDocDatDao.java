/*
 * Request-scoped repository for WorkflPfUpDocDat rows: the inherited AbstractRepository operations
 * take their DAO from DaoFactory for PortfolioUploadDocService, blank entities from newEntity and
 * the injected request connection from getConnection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflPfUpDocDat;

/**
 * PfUpDocDatDao wraps {@link PortfolioUploadDocService} as a Dao for {@link WorkflPfUpDocDat}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PfUpDocDatDao extends AbstractRepository<WorkflPfUpDocDat> implements PfUpDocDatRepository {

  /**
   * Set by injection, not by this class; getConnection hands it back unchanged.
   */
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflPfUpDocDat> getDao() {
    return DaoFactory.getDao(PortfolioUploadDocService.class);
  }

  @Override
  protected WorkflPfUpDocDat newEntity() {
    return new WorkflPfUpDocDat();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
