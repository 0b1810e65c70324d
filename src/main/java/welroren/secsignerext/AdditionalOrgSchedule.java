package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

/**
 * Deletes the shared accesses of an org whose expiry date or retention period has passed
 * ({@link SharedAccessManager#deleteExpiredSharedAccesses}).
 */
public class AdditionalOrgSchedule extends DefaultOrgSchedule
{
    public AdditionalOrgSchedule()
    {
        super("welroren.secsignerext.SharedAccessManager.deleteExpiredSharedAccesses",
                "Delete expired shared accesses");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        return requestContext.getLicence().isPortalEnabled();
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        // Every shared access carries its own expiry, so the schedule always runs.
        setScheduleActive(true, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule,
            RequestContext requestContext,
            Connection connection) throws SQLException, ServiceException
    {
        SharedAccessManager.deleteExpiredSharedAccesses(orgSchedule.getOrgId(), connection);
    }
}
