package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Queries are default methods built on findMatching, so any implementation of this interface gets
 * them without overriding anything.
 */
public interface WflPfStepSignerRepository extends EntityDao<WflPfStepSigner> {
  /**
   * Retrieves a list of {@link WflPfStepSigner} entities based on the provided workflow portfolio step ID and portfolio ID.
   *
   * @param workflPfStepId The ID of the workflow portfolio step. Must not be null.
   * @param portfolioId The ID of the portfolio. Must not be null.
   * @return A list of {@link WflPfStepSigner} objects matching the given step and portfolio IDs.
   * @throws DaoException If either {@code workflPfStepId} or {@code portfolioId} is null, or if an error occurs during the search.
   */
  default List<WflPfStepSigner> getAllWorkflowPortfolioStepSignerForPortfolioId(Long workflPfStepId,
                                                                                Long portfolioId)
      throws DaoException {
    // Nulls are reported here as DaoException, while the active variant below throws
    // NullPointerException. Callers catching one type will not catch the other.
    if (workflPfStepId == null) {
      throw new DaoException("Cannot get workflow portfolio step signer for workflow step id. "
          + "Workflow portfolio step id is null.");
    }
    if (portfolioId == null) {
      throw new DaoException("Cannot get workflow portfolio step signer for workflow step id. "
          + "Workflow portfolio id " + "is null.");
    }
    // There is no active filter, so inactive signers are returned too.
    WflPfStepSigner clazz = new WflPfStepSigner();
    clazz.setWorkflPfStepId(workflPfStepId);
    clazz.setPortfolioId(portfolioId);
    return findMatching(clazz);
  }

  default List<WflPfStepSigner> getActiveWorkflowPortfolioStepSignerForPortfolioId(@NotNull Long workflPfStepId,
                                                                                @NotNull Long portfolioId)
      throws DaoException {
    Objects.requireNonNull(workflPfStepId,
        "Cannot get workflow portfolio step signer for workflow step id from repository. "
            + "Workflow portfolio step id is null.");
    Objects.requireNonNull(portfolioId,
        "Cannot get workflow portfolio step signer for workflow step id from repository. "
            + "Workflow portfolio id is null.");
    WflPfStepSigner clazz = new WflPfStepSigner();
    clazz.setWorkflPfStepId(workflPfStepId);
    clazz.setPortfolioId(portfolioId);
    // Same pattern as the method above, but restricted to active signers.
    clazz.setActive(Boolean.TRUE);
    return findMatching(clazz);
  }

  /**
   * Retrieves a list of active {@link WflPfStepSigner} entities based on user IDs and portfolio states.
   *
   * @param userIdIds A set of user IDs to filter the signers by. Must not be null.
   * @param portfolioStates A set of portfolio states to filter the signers by. Must not be null.
   * @return A list of active {@link WflPfStepSigner} entities matching the provided user IDs and portfolio states.
   * @throws DaoException If there is an error retrieving the workflow portfolio step signers.
   * @throws NullPointerException If either {@code userIdIds} or {@code portfolioStates} is null.
   *
   * <p>This method retrieves all active workflow portfolio step signers for a given set of user IDs and portfolio states.
   * It constructs a database query using nested {@link WorkflPortfolio} and {@link WflPfStepSigner} objects. The method
   * returns an empty list if no user IDs or portfolio states are provided.
   */
  @NotNull
  default List<WflPfStepSigner> getAllActiveWorkflowPortfolioStepSignerByPortfolioState(@NotNull Set<Long> userIdIds,
                                                                                        Set<Long> portfolioStates)
      throws DaoException {
    Objects.requireNonNull(userIdIds, "getAllActiveWorkflowPortfolioStepSignerByPortfolioState: " +
        "userIdIds must not be null");
    // portfolioStates is still required to be non-null even though it lacks the annotation.
    Objects.requireNonNull(portfolioStates, "getAllActiveWorkflowPortfolioStepSignerByPortfolioState: " +
        "portfolioStates must not be null");
    // An empty IN list never reaches the database. The result is then an immutable empty list, so
    // callers must not add to it.
    if (userIdIds.isEmpty() || portfolioStates.isEmpty()) {
      return Collections.emptyList();
    }
    WorkflPortfolio workflPortfolio = new WorkflPortfolio();
    workflPortfolio.setParent(new WorkflPortfolio());
    WflPfStepSigner clazz = new WflPfStepSigner();
    // The active flag and the user IDs filter the signer, while the states filter the joined
    // portfolio.
    clazz.setActive(Boolean.TRUE);
    try {
      // 12 is the IN operator
      workflPortfolio.addCondition("portfolioState", 12, portfolioStates);
      clazz.addCondition("userIdId", 12, userIdIds);
      // The workflpfstepid join is what ties the state condition to the signer query. Without it,
      // the portfolio pattern would not take part in the match.
      clazz.addJoin(workflPortfolio, new String[] {"workflpfstepid"}, new String[] {"workflpfstepid"});
    } catch (DatabaseException exc) {
      // The message includes the user ID set to help trace which request failed.
      throw new DaoException("Error while building pattern to get all workflow portfolio step signers by portfolio " +
          "state for userIdId " + userIdIds, exc);
    }
    return findMatching(clazz);
  }

  /**
   * Retrieves a list of {@link WflPfStepSigner} IDs that belong to the specified contact directory group.
   *
   * @param contactDirGroupId The ID of the contact directory group. Must not be null.
   * @return A list of IDs of {@link WflPfStepSigner} entities associated with the provided contact directory group ID.
   * @throws DaoException If there is an error during the retrieval process.
   * @throws NullPointerException If {@code contactDirGroupId} is null.
   */
  @NotNull
  default List<Long> getAllWithContactDirGroupId(@NotNull Long contactDirGroupId) throws DaoException {
    Objects.requireNonNull(contactDirGroupId, "getAllWithContactDirGroupId: contactDirGroupId must not be null");
    // Only the group ID is set, so active and inactive signers are both counted.
    WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
    wflPfStepSigner.setContactDirGroupId(contactDirGroupId);
    // Only the IDs are kept, in the order findMatching returns them.
    return findMatching(wflPfStepSigner).stream()
        .map(WflPfStepSigner::getId).collect(Collectors.toList());
  }

  /** The portfolios in which a contact directory group is a step signer. */
  default Set<Long> findPortfolioIdsByContactDirGroup(@NotNull Long contactDirGroupId) throws DaoException {
    WflPfStepSigner example = new WflPfStepSigner();
    example.setContactDirGroupId(contactDirGroupId);
    return findMatching(example).stream().map(WflPfStepSigner::getPortfolioId).collect(Collectors.toSet());
  }
}
