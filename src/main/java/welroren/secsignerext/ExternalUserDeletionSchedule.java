/*
 * Handles deletion of external user data after inactivity, enabled only with the signature-portal
 * licence. The org's user configuration decides whether the row is active. Each run goes through
 * ExternalUserDao2 and deletes inactive external users only when that DAO reports deletion as
 * enabled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class ExternalUserDeletionSchedule extends DefaultOrgSchedule
{
    public ExternalUserDeletionSchedule()
    {
        super("welroren.user.bl.ExternalUserBL.deleteExternalUserDataAfterInactivity",
                "Delete external user data after inactivity");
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
            Connection connection) throws ServiceException, SQLException, RestException
    {
        UserConfig userConfig = loadUserConfig(orgId, requestContext);
        // A null or non-positive inactivity value, such as 0, stops the schedule, and a value like
        // 90 starts it.
        boolean shouldRun = userConfig.getDelExtUserAftrIna() != null && userConfig.getDelExtUserAftrIna() > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException
    {
        ExternalUserDao2 externalUserDao = new ExternalUserDao2(requestContext, null);
        // The DAO's flag is checked again when the job runs, independent of the row's active
        // state.
        if(externalUserDao.isDeletionEnabled())
        {
            externalUserDao.deleteInactiveExternalUsers(orgSchedule, connection);
        }
    }
}
