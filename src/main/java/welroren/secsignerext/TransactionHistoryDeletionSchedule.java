/*
 * Handles deletion of SecSign ID users' transaction history, under every licence. The row is
 * active when the user configuration's transaction-history age is positive. Each run calls
 * TransRelHstryDao.deleteTransactionHistory after an isEnabled check that always passes.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class TransactionHistoryDeletionSchedule extends DefaultOrgSchedule
{
    public TransactionHistoryDeletionSchedule()
    {
        super("welroren.mobile.bl.TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers",
                "Delete transaction history of SecSign ID users");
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
        // A value of null or 0 stops the schedule, and a value such as 30 starts it.
        boolean shouldRun = userConfig.getDltTransHistOlder() != null && userConfig.getDltTransHistOlder() > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException
    {
        if(isEnabled(requestContext))
        {
            // The deletion uses the worker's connection, which submitSchedule commits only if this
            // call returns without throwing.
            new TransRelHstryDao(requestContext, null).deleteTransactionHistory(orgSchedule, connection);
        }
    }
}
