package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * StepSignerRepository provides access to workflow step signer entities
 */
public interface StepSignerRepository extends EntityDao<WorkflStepSigner> {

  /**
   * Find step signers matching the {@link WorkflowStep#getId()}
   *
   * @param workflowStep the step
   * @return list of signers
   * @throws RestException if errors occurs during DB operation
   */
  List<WorkflStepSigner> findStepSigners(@NotNull WorkflowStep workflowStep) throws RestException;
}
