package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Adds a per-user count to the generic Dao operations.
 */
public interface PortfolioRepository extends EntityDao<WorkflPortfolio> {

  /**
   * Count all started {@link WorkflPortfolio} for a user
   *
   * @param qualsigUserId the user id
   * @return the number of started workflowPortfolios
   * @throws DaoException thrown if any error occurs during db operation
   */
  long countStartedPortfolios(@NotNull Long qualsigUserId) throws DaoException;

}
