/*
 * Registers the job that delegates workflows of inactive users, available under every licence. Its
 * row is started or stopped from the org's delegate_absent_user workflow setting. runSchedule
 * passes the org schedule to the DelegationService obtained from the service locator.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

public class DelegateInactiveUsersSchedule extends DefaultOrgSchedule
{
    
    public DelegateInactiveUsersSchedule()
    {
        super("welroren.secsignid.service.signatureportal."
              + "SignaturePortalPortfolioDelegationService.delegateForInactiveUsers",
                "Delegate workflows for inactive users");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        return true;
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        boolean shouldRun;
        try
        {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a null or
            // any other value stops the schedule.
            shouldRun = Boolean.parseBoolean(
                                             ServiceLocator.getInstance().getService(WorkflowConfService.class).getSetting("delegate_absent_user",
                                                                      orgId));
        }
        catch(RestException e)
        {
            // REST failures are rethrown as ServiceException with the original as cause, and the
            // org schedule checks only log them.
            throw new ServiceException("Could not check if schedule should be started", e);
        }
        
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException
    {
        // isEnabled always returns true here, so the delegation always runs.
        if(isEnabled(requestContext))
        {
            ServiceLocator.getInstance().getService(DelegationService.class).delegateForInactiveUsers(orgSchedule);
        }
    }
}
