package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Clears the bulk sign initialization mark (lock state 51, set while a bulk signature portfolio
 * is initialized) from the portfolios the user created in the organization.
 */
public class ResetBulkSignAction implements ActionRunner.Action {

    /** Lock state of a portfolio whose bulk sign process is being initialized. */
    static final int BULK_SIGN_INITIALIZING = 51;

    private final Long userId;
    private final Long orgId;

    public ResetBulkSignAction(Long userId, Long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    @Override
    public void execute(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, DatabaseException {
        WorkflPortfolio where = new WorkflPortfolio();
        where.setCreatedBy(userId);
        where.setOrgId(orgId);
        where.setLockStateId(BULK_SIGN_INITIALIZING);
        long count = clearInitializingMark(where, requestContext, connection);
        Logger.logInfo("Reset bulk sign initialization of " + count + " portfolio(s) of user " + userId
                + " in organization " + orgId + ".");
    }

    /**
     * Removes the lock state of the portfolios matching where.
     */
    static long clearInitializingMark(WorkflPortfolio where, RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, DatabaseException {
        WorkflPortfolio values = new WorkflPortfolio();
        values.setSelectedAttributes("lockStateId");
        return DaoFactory.getDaoWithContext(PortfolioMapper.class, requestContext).updateWhere(values, where, connection);
    }
}
