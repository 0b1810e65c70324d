package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

/**
 * Runs the periodic notification check of the org: the stored periodic notifications of every sys
 * admin are reconciled with what the notification sources report now.
 */
public class NotificationScheduleJob extends DefaultOrgSchedule
{
    public NotificationScheduleJob()
    {
        super("welroren.secsignid.service.notification.PeriodicNotificationJob.runPeriodicCheck",
                "Check periodic notifications of the organization's administrators");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        // There is no license condition, so every org gets a row for this schedule.
        return true;
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        // No configuration switches the check off, so the schedule is activated on every check.
        setScheduleActive(true, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection)
    {
        // A scheduled check: a check made recently for a user is not repeated.
        new PeriodicNotificationJob(requestContext).runPeriodicCheck(orgSchedule.getOrgId(), connection, true);
    }
}
