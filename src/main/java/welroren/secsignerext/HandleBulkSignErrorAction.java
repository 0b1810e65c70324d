package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Handles a failed start of a bulk signature portfolio: the error is logged and the portfolio
 * loses its bulk sign initialization mark, so it is no longer treated as being initialized.
 */
public class HandleBulkSignErrorAction implements ActionRunner.Action {

    private final Long userId;
    private final Long orgId;
    private final RestException error;
    private final Long portfolioId;

    public HandleBulkSignErrorAction(Long userId, Long orgId, RestException error, Long portfolioId) {
        this.userId = userId;
        this.orgId = orgId;
        this.error = error;
        this.portfolioId = portfolioId;
    }

    @Override
    public void execute(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, DatabaseException {
        Logger.logWarning("Start of bulk signature portfolio " + portfolioId + " by user " + userId
                + " in organization " + orgId + " failed: " + (error == null ? null : error.getMessage()));
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(portfolioId);
        where.setOrgId(orgId);
        where.setLockStateId(ResetBulkSignAction.BULK_SIGN_INITIALIZING);
        ResetBulkSignAction.clearInitializingMark(where, requestContext, connection);
    }
}
