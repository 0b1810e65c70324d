package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * One event in a portfolio's life: its task code ({@link WorkflPfStatusDao}), the portfolio it
 * happened to and an optional message (a reason given by the user, an error). The same task feeds
 * the status update, the history entry and the notifications, so all record the same event.
 */
public class WorkflowTask {

    private final WorkflPortfolio portfolio;
    private final int status;
    private final String message;
    private String signerName;

    public WorkflowTask(WorkflPortfolio portfolio, int status, String message) {
        this.portfolio = portfolio;
        this.status = status;
        this.message = message;
    }

    /** A task that concerns a step rather than the whole portfolio, e.g. a delegation. */
    public static WorkflowTask create(int status) {
        return new WorkflowTask(null, status, null);
    }

    public static WorkflowTask create(WorkflPortfolio portfolio, int status) {
        return new WorkflowTask(portfolio, status, null);
    }

    public static WorkflowTask create(WorkflPortfolio portfolio, int status, String message) {
        return new WorkflowTask(portfolio, status, message);
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    /** The task code. */
    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /** The name of the signer the task concerns, for the history; null for the session's user. */
    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    /** Whether the task is a step processed by its signer, whose id the step then records. */
    public boolean isSignAction() {
        return WorkflPfStatusDao.isStepProcessed(status);
    }

    @Override
    public String toString() {
        return "WorkflowTask " + WorkflPfStatusDao.getStatusDescription(status)
                + (portfolio != null ? " of portfolio " + portfolio.getId() : "")
                + (message != null ? ": " + message : "");
    }
}
