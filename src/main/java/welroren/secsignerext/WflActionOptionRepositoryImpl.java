/*
 * Request-scoped WflActionOption repository for the signature portal with no queries of its own.
 * It gives AbstractRepository WorkflowActionDao, blank entities and the injected request
 * connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflActionOption;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WflActionOptionRepositoryImpl extends AbstractRepository<WflActionOption>
    implements WflActionOptionRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WflActionOption> getDao() {
    return DaoFactory.getDao(WorkflowActionDao.class);
  }

  @Override
  protected WflActionOption newEntity() {
    return new WflActionOption();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
