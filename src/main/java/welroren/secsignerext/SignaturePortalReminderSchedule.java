/*
 * Handles reminder emails to signers and notices to workflow starters, enabled only with the
 * signature-portal licence. updateForOrg folds the reminder settings of the org's workflow
 * configuration into one on/off decision. runSchedule sends the emails through
 * WorkflowMailNotifier when the PortfolioMapper from DaoFactory reports reminders as enabled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class SignaturePortalReminderSchedule extends DefaultOrgSchedule
{
    public SignaturePortalReminderSchedule()
    {
        super("welroren.workflow.bl.WorkflPortfolioBL.sendEmailToRemindSignerAndInformStarter",
                "Send email for Signature Portal to remind signer and to inform workflow starter");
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
            Connection connection) throws ServiceException, SQLException
    {
        WorkflowConf wfConf = loadWorkflowConf(orgId, requestContext);
        // Signers are reminded if either the reminder days or the reminder interval is positive,
        // and null counts as off.
        boolean remindSigners = wfConf.getSignerReminderDays() != null && wfConf.getSignerReminderDays() > 0
                                        || wfConf.getSignerReminderInterval() != null && wfConf.getSignerReminderInterval() > 0;
        boolean informStarters = wfConf.isInformStarterOnExpiry()
                                        || wfConf.isInformStarterOnReminder();
        // Any one of the four settings keeps the schedule active; for example, no signer reminders
        // but inform-on-expiry set still starts it.
        boolean shouldRun = remindSigners || informStarters;
        setScheduleActive(shouldRun, orgId, orgScheduleDao, connection);
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException
    {
        // Here the mapper comes from DaoFactory instead of being constructed with the request
        // context, as ExpiredPortfolioDeletionSchedule does.
        PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);
        if(portfolioDao.isReminderEnabled())
        {
            WorkflowMailNotifier.sendReminderEmails(orgSchedule, connection);
        }
    }
}
