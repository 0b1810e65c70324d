/*
 * Handles the job that deletes finished and expired signature-portal portfolios, enabled only with
 * a signature-portal licence. updateForOrg starts the row when either retention period is set.
 * runSchedule deletes through PortfolioMapper if that mapper reports expired deletion as enabled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class ExpiredPortfolioDeletionSchedule extends DefaultOrgSchedule
{
    public ExpiredPortfolioDeletionSchedule()
    {
        super("welroren.workflow.bl.WorkflPortfolioBL.deleteExpiredSignaturePortalPortfolios",
                "Delete finished and expired Signature Portal portfolio");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        return requestContext.getLicence().hasSignaturePortal();
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        WorkflowConf wfConf = loadWorkflowConf(orgId, requestContext);
        // Because && binds tighter than ||, this reads as finished retention above 0 or expired
        // retention above 0; for example, finished null and expired 14 still starts the schedule.
        boolean shouldRun = wfConf.getFinishedPortfolioRetention() != null && wfConf.getFinishedPortfolioRetention() > 0 || 
                                wfConf.getExpiredPortfolioRetention() != null && wfConf.getExpiredPortfolioRetention() > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException
    {
        PortfolioMapper portfolioDao = new PortfolioMapper(requestContext, null);
        // The mapper's own flag is checked at run time, so an active row can still skip the
        // deletion.
        if(portfolioDao.isExpiredDeletionEnabled())
        {
            portfolioDao.deleteExpiredPortfolios(orgSchedule, connection);
        }
    }
}
