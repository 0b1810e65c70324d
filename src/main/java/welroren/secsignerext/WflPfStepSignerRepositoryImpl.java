/*
 * Request-scoped implementation of the step signer repository. It supplies PortfolioStepSignerDao,
 * blank entities and the injected connection, so the interface's default finders run on the
 * inherited findMatching.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.WflPfStepSigner;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WflPfStepSignerRepositoryImpl extends AbstractRepository<WflPfStepSigner>
    implements WflPfStepSignerRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WflPfStepSigner> getDao() {
    return DaoFactory.getDao(PortfolioStepSignerDao.class);
  }

  @Override
  protected WflPfStepSigner newEntity() {
    return new WflPfStepSigner();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }
}
