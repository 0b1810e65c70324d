/*
 * Handles deletion of remote signature accounts, enabled only with the remote-signature licence.
 * The row is active when the workflow configuration sets a positive inactive-days or unused-days
 * limit. Each run deletes inactive accounts through RemSigProvAccntDao when that DAO reports
 * deletion as enabled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class RemoteSigAccountDeletionSchedule extends DefaultOrgSchedule
{
    public RemoteSigAccountDeletionSchedule()
    {
        super("welroren.secpki.bl.RemSigProvAccntBL.deleteRemoteSignatureAccountsAfterInactivity",
                "Delete remote signature accounts after inactivity");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        return requestContext.getLicence().hasRemoteSignature();
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        WorkflowConf wfConf = loadWorkflowConf(orgId, requestContext);
        // Either limit alone is enough: inactive 0 and unused 60 still starts the schedule, while
        // both at 0 stop it.
        boolean shouldRun = wfConf.getRemSigAccntInactiveDays() > 0 || wfConf.getRemSigAccntUnusedDays() > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException
    {
        RemSigProvAccntDao remSigAccntDao = new RemSigProvAccntDao(requestContext, null);
        if(remSigAccntDao.isDeletionEnabled())
        {
            remSigAccntDao.deleteInactiveAccounts(orgSchedule, connection);
        }
    }
}
