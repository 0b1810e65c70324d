package welroren.secsignerext;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Small questions about the state of a workflow portfolio.
 */
public final class PortfolioUtil {

    private PortfolioUtil() {
    }

    /**
     * Whether the portfolio has not been started yet: it is still in the created state, or it was
     * never given a start date.
     */
    public static boolean isUnstarted(WorkflPortfolio portfolio) {
        if (portfolio == null) {
            return false;
        }
        Integer status = portfolio.getStatus();
        return (status != null && status.intValue() == WorkflPfStatusDao.CREATED) || portfolio.getStartDate() == null;
    }
}
