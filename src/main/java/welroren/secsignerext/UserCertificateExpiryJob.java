package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowConf;

/**
 * Reminds users that the certificate of one of their active softkeys (soft sign units) ends. The
 * reminder is mailed once, on the day that lies the configured number of days before the end of
 * the certificate.
 */
public class UserCertificateExpiryJob extends DefaultOrgSchedule
{
    /**
     * Workflow setting: how many days before the end of a certificate its owner is reminded. Zero
     * or no value switches the reminder off.
     */
    public static final String EXPIRY_DAYS_SETTING = "certificate_expiry_days";
    
    public UserCertificateExpiryJob()
    {
        super("welroren.secpki.bl.SoftSignUnitBL.remindUsersOfExpiringCertificates",
                "Remind users of their expiring certificates");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        // Users own certificates only when the licence allows user certificates.
        return requestContext.getLicence().isUserCertificateAllowed();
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
        
        // The certificates that end on the calendar day that lies the given days ahead.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate endDay = LocalDate.now(zone).plusDays(days);
        Date from = Date.from(endDay.atStartOfDay(zone).toInstant());
        Date to = new Date(Date.from(endDay.plusDays(1).atStartOfDay(zone).toInstant()).getTime() - 1);
        
        SoftSignUnit filter = new SoftSignUnit();
        filter.setOrgId(orgId);
        filter.setActive(Boolean.TRUE);
        filter.addBetweenCondition("validNotAfter", 10, from, to);
        List<SoftSignUnit> softkeys = new SoftSignUnitDao(requestContext, null).findMatching(filter, connection);
        
        IdProfileDao profileDao = new IdProfileDao(requestContext, null);
        int sent = 0;
        for(SoftSignUnit softkey : softkeys)
        {
            IdProfile profile = softkey.getUserIdId() == null ? null : profileDao.getByUserIdId(softkey.getUserIdId(), connection);
            if(profile == null || !StringUtil.hasText(profile.getEmailAddress()))
            {
                Logger.logWarning("Cannot remind the owner of softkey " + softkey.getId() + " of org " + orgId
                                  + " of the end of its certificate: no e-mail address.");
                continue;
            }
            Locale locale = StringUtil.hasText(profile.getLanguage()) ? Locale.forLanguageTag(profile.getLanguage()) : Locale.ENGLISH;
            String endDate = DateFormat.getDateInstance(DateFormat.LONG, locale).format(softkey.getValidNotAfter());
            String name = StringUtil.hasText(softkey.getName()) ? softkey.getName() : String.valueOf(softkey.getId());
            String subject = "Your certificate expires on " + endDate;
            String html = "<p>The certificate of your softkey \"" + name + "\" expires on " + endDate + ".</p>"
                          + "<p>Please request a new certificate in time.</p>";
            try
            {
                if(requestContext.sendMail(profile.getEmailAddress(), subject, html, null, null))
                {
                    sent++;
                }
            }
            catch(ServiceException e)
            {
                // One failed mail does not stop the reminders to the other owners.
                Logger.logWarning("Cannot remind the owner of softkey " + softkey.getId() + " of org " + orgId
                                  + " of the end of its certificate: " + e.getMessage());
            }
        }
        Logger.logInfo("Reminded " + sent + " of " + softkeys.size() + " owners of certificates that end on " + endDay
                       + " in org " + orgId + ".");
    }
}
