/*
 * Request-scoped repository for WorkflPortfolio rows on top of AbstractRepository, adding a
 * per-user count. countStartedPortfolios builds an example entity and hands it to the inherited
 * countMatching, which reads through the DAO and connection supplied here.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Implementation of {@link PortfolioRepository} based on an
 * {@link PortfolioMapper}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortfolioDao extends AbstractRepository<WorkflPortfolio> implements PortfolioRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflPortfolio> getDao() {
    // Operations go through PortfolioMapper using the injected request connection.
    return DaoFactory.getDao(PortfolioMapper.class);
  }

  @Override
  protected WorkflPortfolio newEntity() {
    return new WorkflPortfolio();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  public long countStartedPortfolios(@NotNull Long qualsigUserId) throws DaoException {

    // A null id fails here with NullPointerException, before any database access.
    Objects.requireNonNull(qualsigUserId, "Can't get number of started portfolios because useridid is null");
    // The example is a fresh entity with just the user id filled in, so countMatching gets nothing
    // else to narrow the count.
    final WorkflPortfolio example = new WorkflPortfolio();
    example.setUserId(qualsigUserId);

    return countMatching(example);
  }

}
