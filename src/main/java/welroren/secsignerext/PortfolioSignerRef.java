package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * PortfolioSignerRef bundles a portfolio, a workflow step ID, and a signer.
 */
public class PortfolioSignerRef {

  /**
   * Immutable value: all three fields are final and checked for null in the constructor, so the
   * getters never return null.
   */
  @NotNull
  private final WorkflPortfolio portfolio;
  @NotNull
  private final Long workflowStepId;

  @NotNull
  private final WflPfStepSigner signer;

  /**
   * Creates a new signer reference
   *
   * @param portfolio the portfolio
   * @param workflowStepId the ID of the workflow step
   * @param signer the signer
   * @return a new signer reference
   */
  @NotNull
  public static PortfolioSignerRef of(@NotNull WorkflPortfolio portfolio,
                                      @NotNull Long workflowStepId,
                                      @NotNull WflPfStepSigner signer) {
    // This adds nothing beyond the constructor, including its null checks.
    return new PortfolioSignerRef(portfolio, workflowStepId, signer);
  }

  /**
   * Constructor
   *
   * @param portfolio the portfolio
   * @param workflowStepId the ID of the workflow step
   * @param signer the signer
   */
  public PortfolioSignerRef(@NotNull WorkflPortfolio portfolio, @NotNull Long workflowStepId,
      @NotNull WflPfStepSigner signer) {
    // The annotations alone do not reject nulls. requireNonNull throws a NullPointerException, so
    // no half-filled reference is ever handed out.
    this.portfolio = Objects.requireNonNull(portfolio);
    this.workflowStepId = Objects.requireNonNull(workflowStepId);
    this.signer = Objects.requireNonNull(signer);
  }

  /**
   * Returns the portfolio
   * 
   * @return the portfolio
   */
  @NotNull
  public WorkflPortfolio getPortfolio() {
    return portfolio;
  }

  /**
   * Returns the workflow step ID
   * 
   * @return the workflow step ID
   */
  @NotNull
  public Long getWorkflowStepId() {
    return workflowStepId;
  }

  /**
   * Returns the signer
   * 
   * @return the signer
   */
  @NotNull
  public WflPfStepSigner getSigner() {
    return signer;
  }

}
