package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserReminder;
import welroren.workflow.bo.WorkflowConf;

/**
 * Reminds the users of an org that requires fixed signature images, and who have no signature image
 * yet, to provide one. They get the text the dashboard shows them at login ("70004530") by mail,
 * again every configured number of days while they still have none.
 */
public class SigImageReminderJob extends DefaultOrgSchedule
{
    /** Workflow setting: the org requires fixed signature images. */
    public static final String FEATURE_SETTING = "fixed_signature_image_enabled";
    
    /** Workflow setting "activated from days": the reminder runs only while it is above zero. */
    public static final String ACTIVATED_FROM_DAYS_SETTING = "fixed_signature_images_activated_from_days";
    
    /** Workflow setting: every how many days a user without signature image is reminded. */
    public static final String REMINDER_DAYS_SETTING = "fixed_signature_images_activated_from_days_reminder";
    
    /** UserReminder type of the reminders this job sends. */
    public static final Long REMINDER_TYPE_ID = Long.valueOf(2L);
    
    public SigImageReminderJob()
    {
        super("welroren.workflow.bl.SigImgBL.remindUsersOfFixedSignatureImage",
                "Remind users without signature image to provide their fixed signature image");
    }
    
    @Override
    protected boolean isEnabled(RequestContext requestContext)
    {
        // Fixed signature images belong to the Signature Portal.
        return requestContext.getLicence().hasSignaturePortal();
    }
    
    @Override
    protected void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException
    {
        WorkflowConf wfConf = loadWorkflowConf(orgId, requestContext);
        setScheduleActive(isReminding(wfConf), orgId, orgScheduleDao, connection);
    }
    
    /**
     * The same rule as ScheduleManager.updateSchedulesForWorkflow: the feature is on and both day
     * values are above zero.
     */
    private static boolean isReminding(WorkflowConf wfConf)
    {
        return wfConf.getBooleanValue(FEATURE_SETTING)
               && wfConf.getIntValue(ACTIVATED_FROM_DAYS_SETTING) > 0
               && wfConf.getIntValue(REMINDER_DAYS_SETTING) > 0;
    }
    
    @Override
    protected void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException
    {
        Long orgId = orgSchedule.getOrgId();
        WorkflowConf wfConf = loadWorkflowConf(orgId, requestContext);
        if(!isReminding(wfConf))
        {
            return;
        }
        Date remindedBefore = new Date(System.currentTimeMillis()
                                       - TimeUnit.DAYS.toMillis(wfConf.getIntValue(REMINDER_DAYS_SETTING)));
        
        SecSignID ofOrg = new SecSignID();
        ofOrg.setOrgId(orgId);
        List<SecSignID> secSignIds = new PasswordService(requestContext, null).findMatching(ofOrg, connection);
        
        SigImgMapper sigImages = new SigImgMapper(requestContext, null);
        IdProfileDao profiles = new IdProfileDao(requestContext, null);
        UserReminderDao reminders = new UserReminderDao(requestContext, null);
        OrgTheme theme = OrgThemeService.getOrgTheme(orgId);
        Set<Long> checked = new HashSet<>();
        int sent = 0;
        for(SecSignID secSignId : secSignIds)
        {
            Long userIdId = secSignId.getUserIdId();
            // A user with several SecSign IDs is reminded once.
            if(userIdId == null || !checked.add(userIdId) || sigImages.hasSignatureImage(userIdId, connection))
            {
                continue;
            }
            if(isRemindedSince(reminders, userIdId, remindedBefore, connection))
            {
                continue;
            }
            IdProfile profile = profiles.getByUserIdId(userIdId, connection);
            if(profile == null || !StringUtil.hasText(profile.getEmailAddress()))
            {
                Logger.logWarning("Cannot remind user " + userIdId + " of org " + orgId
                                  + " of the fixed signature image: no e-mail address.");
                continue;
            }
            String message = theme.translate("70004530", profile.getLanguage());
            try
            {
                if(requestContext.sendMail(profile.getEmailAddress(), message, "<p>" + message + "</p>", null, null))
                {
                    UserReminder reminder = new UserReminder();
                    reminder.setUserIdId(userIdId);
                    reminder.setReminderTypeId(REMINDER_TYPE_ID);
                    reminder.setDateSent(new Date());
                    reminders.insert(reminder, connection);
                    sent++;
                }
            }
            catch(ServiceException e)
            {
                // One failed mail does not stop the reminders to the other users.
                Logger.logWarning("Cannot remind user " + userIdId + " of org " + orgId
                                  + " of the fixed signature image: " + e.getMessage());
            }
        }
        Logger.logInfo("Reminded " + sent + " users of org " + orgId + " to provide their fixed signature image.");
    }
    
    /**
     * Whether the user got this reminder after the given date.
     */
    private static boolean isRemindedSince(UserReminderDao reminders, Long userIdId, Date since, Connection connection) throws SQLException, DatabaseException
    {
        UserReminder filter = new UserReminder();
        filter.setUserIdId(userIdId);
        filter.setReminderTypeId(REMINDER_TYPE_ID);
        // 7: >
        filter.addCondition("dateSent", 7, since);
        return reminders.countMatching(filter, connection) > 0;
    }
}
