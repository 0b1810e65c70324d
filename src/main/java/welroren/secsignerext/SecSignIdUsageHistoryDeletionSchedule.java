/*
 * Handles deletion of SecSign ID usage and login history, under every licence. The row's
 * activation follows the user configuration's usage-history age. Each run calls
 * SecSignIdUseDao.deleteUsageHistory after an isEnabled check that always passes.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class SecSignIdUsageHistoryDeletionSchedule extends DefaultOrgSchedule
{
    public SecSignIdUsageHistoryDeletionSchedule()
    {
        super("welroren.mobile.bl.SecSignIDUseBL.deleteUsageHistoryOfSecSignIDUsers",
                "Delete usage/login history of SecSign ID users");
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
        UserConfig userConfig = loadUserConfig(orgId, requestContext);
        // A null or non-positive age stops the schedule, while a positive age such as 180 starts
        // it.
        boolean shouldRun = userConfig.getDltUsageHistOlder() != null && userConfig.getDltUsageHistOlder() > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException
    {
        if(isEnabled(requestContext))
        {
            new SecSignIdUseDao(requestContext, null).deleteUsageHistory(orgSchedule, connection);
        }
    }
}
