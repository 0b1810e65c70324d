/*
 * Request-scoped WflPfSgnrChange repository for the signature portal with no queries of its own.
 * It gives AbstractRepository PortfolioSgnrChangeDao, blank entities and the injected request
 * connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflPfSgnrChange;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WflPfSgnrChangeRepositoryImpl extends AbstractRepository<WflPfSgnrChange>
    implements WflPfSgnrChangeRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WflPfSgnrChange> getDao() {
    return DaoFactory.getDao(PortfolioSgnrChangeDao.class);
  }

  @Override
  protected WflPfSgnrChange newEntity() {
    return new WflPfSgnrChange();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
