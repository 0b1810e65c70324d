/*
 * Request-scoped repository for WorkflStepSigner rows through WorkflStepSignerDao, adding a lookup
 * by step. findStepSigners matches on an example entity via the inherited findMatching and turns
 * DaoException into RestException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Implementation of {@link StepSignerRepository} based on an
 * {@link WorkflStepSignerDao}
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class StepSignerDao extends AbstractRepository<WorkflStepSigner> implements StepSignerRepository {

  @Injected
  private Connection connection;

  @Override
  protected BaseDao<WorkflStepSigner> getDao() {
    return DaoFactory.getDao(WorkflStepSignerDao.class);
  }

  @Override
  protected WorkflStepSigner newEntity() {
    return new WorkflStepSigner();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  @NotNull
  public List<WorkflStepSigner> findStepSigners(@NotNull WorkflowStep workflowStep) throws RestException {

    // Only the workflow step id is set on the fresh example; a null step throws
    // NullPointerException here.
    final WorkflStepSigner example = new WorkflStepSigner();
    example.setWorkflowStepId(workflowStep.getId());

    try {
      return findMatching(example);
    } catch (DaoException e) {
      // The message carries the step id and the cause's message, and the DaoException stays
      // attached as cause.
      throw new RestException(
          "Error reading WorkflStepSigner with workflowStepID: " + workflowStep.getId() + ": " + e.getMessage(), e);
    }
  }

}
