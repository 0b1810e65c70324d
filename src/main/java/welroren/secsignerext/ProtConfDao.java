/*
 * Request-scoped repository for WorkflProtConf rows: AbstractRepository does the work through the
 * DAO returned by getDao, the injected connection and the blank entities from newEntity.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WorkflProtConf;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class ProtConfDao extends AbstractRepository<WorkflProtConf> implements ProtConfRepository {

  /**
   * Injected per request; getConnection returns it unchanged to the inherited operations.
   */
  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflProtConf> getDao() {
    // The DAO comes from ConfigServiceFactory, unlike most repositories here, which use DaoFactory.
    return ConfigServiceFactory.getService(WorkflProtConf.class);
  }

  @Override
  protected WorkflProtConf newEntity() {
    return new WorkflProtConf();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
