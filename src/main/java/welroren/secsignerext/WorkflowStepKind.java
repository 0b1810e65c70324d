package welroren.secsignerext;

/**
 * Base of the holders that carry what changed at a portfolio step (a step and its next step, a
 * signer and the one replacing it, ids of a pair); a step change and its history entry take any
 * of them.
 */
public abstract class WorkflowStepKind {
}
