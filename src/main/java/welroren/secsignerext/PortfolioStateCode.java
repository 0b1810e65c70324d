package welroren.secsignerext;

/**
 * What a portfolio state means for the signatures in it: still being collected (OPEN), all made
 * (FINISHED), or not valid (ERROR: refused, deleted or invalidated by a revocation).
 */
public enum PortfolioStateCode {
    OPEN,
    FINISHED,
    ERROR
}
