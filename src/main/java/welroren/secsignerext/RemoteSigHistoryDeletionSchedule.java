/*
 * Handles deletion of remote signature history, enabled only with the remote-signature licence.
 * Its activation reads a history configuration row through RemSigHstryConfDao, not the workflow or
 * user configuration. Runs go through RemoteSigHstryService, which deletes expired history only if
 * it reports history deletion as enabled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;

public class RemoteSigHistoryDeletionSchedule extends DefaultOrgSchedule
{
    public RemoteSigHistoryDeletionSchedule()
    {
        super("welroren.secpki.bl.RemoteSigHstryBL.deleteRemoteSignatureHistory",
                "Delete remote signature history");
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
        RemSigHstryConf remSigHstryConf = new RemSigHstryConfDao(requestContext, null)
                                                                      .findByOrgId(orgId, connection);
        // Starts as false, so an org with no history configuration row gets its schedule stopped.
        boolean shouldRun = false;
        if(remSigHstryConf != null)
        {
            // A deleteAfterDays of null or 0 also stops the schedule; a value such as 365 starts
            // it.
            shouldRun = remSigHstryConf.getDeleteAfterDays() != null && remSigHstryConf.getDeleteAfterDays() > 0;
        }
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, DatabaseException
    {
        RemoteSigHstryService remoteSigService = new RemoteSigHstryService(requestContext, null);
        
        if(remoteSigService.isHistoryDeletionEnabled())
        {
            remoteSigService.deleteExpiredHistory(orgSchedule, connection);
        }
    }
}
