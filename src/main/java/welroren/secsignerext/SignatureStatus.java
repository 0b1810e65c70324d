/*
 * Classifies how far a signer's work has been processed.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflowHistory;

public enum SignatureStatus {
  PROCESSED,
  NOT_PROCESSED,
  ERROR;

  /**
   * Returns ERROR only when the portfolio's state code is ERROR, otherwise PROCESSED.
   */
  public static SignatureStatus fromHistory (
    final WorkflowHistory history,
    final PortfolioState state) {
    if ( PortfolioStateCode.ERROR ==  state.getStateCode()) {
      return ERROR;
    } else {
      return PROCESSED;
    }
  }
}
