/*
 * Handles deletion of SecSign IDs past their deletion grace period. It is enabled under every
 * licence, and every check starts the org's row. Each run calls
 * PasswordService.deleteDeletionGracePeriods with the org schedule and the worker's connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

public class SecSignIdGracePeriodDeletionSchedule extends DefaultOrgSchedule
{
    public SecSignIdGracePeriodDeletionSchedule()
    {
        super("welroren.mobile.bl.SecSignIDBL.deleteSecSignIdsExceedingGracePeriod",
                "Delete SecSign IDs that have exceeded the deletion grace period");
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
        // No configuration is consulted, so the schedule is started for every org that is checked.
        boolean shouldRun = true;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule,
            RequestContext requestContext,
            Connection connection) throws SQLException, DatabaseException, ServiceException, RestException
    {
        
        // isEnabled always returns true here, so the deletion runs whenever the schedule is picked
        // up.
        if(isEnabled(requestContext))
        {
            new PasswordService(requestContext, null).deleteDeletionGracePeriods(orgSchedule, connection);
        }
    }
}
