package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.workflow.bo.WorkflowConf;

/**
 * Lets the identification of remote signature accounts expire: a verified account whose
 * identification is older than the configured number of days loses its verified flag, so its
 * holder has to be identified anew before signing with it.
 */
public class RemSigAccountExpiryJob extends DefaultOrgSchedule
{
    /**
     * Workflow setting: how many days the identification of a remote signature account stays valid.
     * Zero or no value lets no account expire.
     */
    public static final String EXPIRY_DAYS_SETTING = "remsig_account_expiry_days";
    
    public RemSigAccountExpiryJob()
    {
        super("welroren.secpki.bl.RemSigProvAccntBL.expireRemoteSignatureAccounts",
                "Expire the identification of remote signature accounts");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        // Tied to the remote signature license.
        return requestContext.getLicence().hasRemoteSignature();
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        WorkflowConf wfConf = loadWorkflowConf(orgId, requestContext);
        boolean shouldRun = wfConf.getIntValue(EXPIRY_DAYS_SETTING) > 0;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException
    {
        Long orgId = orgSchedule.getOrgId();
        int days = loadWorkflowConf(orgId, requestContext).getIntValue(EXPIRY_DAYS_SETTING);
        if(days <= 0)
        {
            return;
        }
        Date identifiedBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        
        RemSigProvAccnt filter = new RemSigProvAccnt();
        filter.setOrgId(orgId);
        filter.setVerifiedFlag(Boolean.TRUE);
        // 9: <
        filter.addCondition("identificationDate", 9, identifiedBefore);
        RemSigProvAccnt expired = new RemSigProvAccnt();
        expired.setVerifiedFlag(Boolean.FALSE);
        
        long count = new RemSigProvAccntDao(requestContext, null).updateMatching(expired, filter, connection);
        Logger.logInfo("The identification of " + count + " remote signature accounts of org " + orgId
                       + " is older than " + days + " days and has expired.");
    }
}
