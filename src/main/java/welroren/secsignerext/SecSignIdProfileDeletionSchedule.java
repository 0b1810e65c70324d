/*
 * Handles deletion of profile data of inactive SecSign ID users, under every licence. The row's
 * active flag follows the user configuration's profile-inactivity value. Each run calls
 * SecSignIdUseDao.deleteInactiveProfiles directly, with no enabled check at run time.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class SecSignIdProfileDeletionSchedule extends DefaultOrgSchedule
{
    public SecSignIdProfileDeletionSchedule()
    {
        super("welroren.mobile.bl.SecSignIDUseBL.deleteProfileOfInactiveSecSignIDUsers",
                "Delete profile data of inactive SecSign ID users");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        return true;
    }
    
    @Override
    protected void updateForOrg(Long orgId, OrgScheduleDao orgScheduleDao, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException
    {
        UserConfig userConfig = loadUserConfig(orgId, requestContext);
        // A value of null or 0 stops the schedule, and any positive value, such as 60, starts it.
        boolean shouldRun = userConfig.getDelProfileAftrIna() != null && userConfig.getDelProfileAftrIna() > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException
    {
        new SecSignIdUseDao(requestContext, null).deleteInactiveProfiles(orgSchedule, connection);
    }
}
