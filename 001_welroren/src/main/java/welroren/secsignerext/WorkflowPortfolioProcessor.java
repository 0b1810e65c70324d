package welroren.secsignerext;

/**
 * Base of the signature portal's workflow handlers: the portfolio, step and signer helpers they
 * share on top of {@link WorkflowSignatureBase}.
 */
public abstract class WorkflowPortfolioProcessor extends WorkflowSignatureBase {
}
