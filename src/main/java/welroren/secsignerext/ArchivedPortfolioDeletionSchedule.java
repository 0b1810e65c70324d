/*
 * Keeps one org's deletion job for archived portfolios in step with its configuration and runs it.
 * The job counts as enabled only when the licence has both the signature portal and the archive.
 * updateForOrg starts or stops the stored schedule from the workflow configuration's archive
 * portfolio retention. runSchedule hands the deletion to ArchivePortfolioManager when that manager
 * reports deletion as enabled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class ArchivedPortfolioDeletionSchedule extends DefaultOrgSchedule
{
    
    public ArchivedPortfolioDeletionSchedule()
    {
        super("welroren.archive.bl.ArchPortfolioBL.deleteExpiredArchivePortfolios",
                "Delete archived Signature Portal portfolios from the archive");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        return requestContext.getLicence().hasSignaturePortal()
                && requestContext.getLicence().hasArchive();
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        WorkflowConf wfConf = loadWorkflowConf(orgId, requestContext);
        // A retention of null or 0 stops the schedule, and any positive value, such as 30, starts
        // it.
        boolean shouldRun = wfConf.getArchivePortfolioRetention() != null && wfConf.getArchivePortfolioRetention() > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, DatabaseException
    {
        ArchivePortfolioManager archPortfolioManager = new ArchivePortfolioManager(requestContext, null);
        
        // The manager's own flag is checked again at run time, so a row left active can still skip
        // the deletion.
        if(archPortfolioManager.isDeletionEnabled())
        {
            archPortfolioManager.deleteExpiredPortfolios(orgSchedule, connection);
        }
    }
}
