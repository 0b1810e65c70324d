package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * Switches existing per-org schedules on or off according to config values, then runs the general
 * schedule check for the org.
 */
@ServiceComponent(
        type = ApplicationType.IDSERVER,
        async = false,
        scope = ServiceScope.STATELESS)
public class ScheduleManager {

    @Injected
    private RequestContext secSignIdService;

    /**
     * The DAO is fetched on every call. The class keeps no DAO state.
     */
    private final OrgScheduleDao getOrgScheduleDao() {
        return DaoFactory.getDao(OrgScheduleDao.class);
    }

    /**
     * Adjust or update the org schedules according the data inside a given user config.
     *
     * @param userConfig the user config to check.
     * @param connection the connection to the database
     * @throws NullPointerException when the userConfig is null. THe org ID inside the user config must not be null.
     * @throws SQLException when a database error occurs.
     */
    public void updateSchedulesForUserConfig(final @NotNull UserConfig userConfig, Connection connection) throws ServiceException, SQLException {

        Objects.requireNonNull(userConfig, "Cannot check whether schedules must be started or stopped. UserConfig is null.");
        Objects.requireNonNull(userConfig.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");
        final Long orgId = userConfig.getOrgId();
        final OrgScheduleDao dao = getOrgScheduleDao();

        // Check whether priv profile schedule must be active
        OrgSchedule privProfileSchedule = dao.findByProcess(new SecSignIdProfileDeletionSchedule().getProcessName(), orgId, connection);
        // When the org has no such schedule, nothing is done. Schedules are never created here.
        if (privProfileSchedule != null) {
            // Null or a value of zero or less deactivates. For example, 30 activates, while 0 or
            // null deactivates. The same rule holds for each block below.
            if (userConfig.getDelProfileAftrIna() != null && userConfig.getDelProfileAftrIna().intValue() > 0) {
                dao.startSchedule(privProfileSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(privProfileSchedule.getId(), orgId, connection);
            }
        }

        // Check whether external user schedule must be active
        OrgSchedule externalUserSchedule = dao.findByProcess(new ExternalUserDeletionSchedule().getProcessName(), orgId, connection);
        if (externalUserSchedule != null) {
            if (userConfig.getDelExtUserAftrIna() != null && userConfig.getDelExtUserAftrIna().intValue() > 0) {
                dao.startSchedule(externalUserSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(externalUserSchedule.getId(), orgId, connection);
            }
        }

        // Check whether lock inactive SecSign ID schedule must be active
        OrgSchedule lockSchedule = dao.findByProcess(new LockInactiveUsersJob().getProcessName(), orgId, connection);
        if (lockSchedule != null) {
            if (userConfig.getLockAfterInactive() != null && userConfig.getLockAfterInactive().intValue() > 0) {
                dao.startSchedule(lockSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(lockSchedule.getId(), orgId, connection);
            }
        }

        // Check whether account usage history schedule must be active
        OrgSchedule accountUsageSchedule = dao.findByProcess(new SecSignIdUsageHistoryDeletionSchedule().getProcessName(), orgId, connection);
        if (accountUsageSchedule != null) {
            // Compared as long, unlike the int checks above.
            if (userConfig.getDltUsageHistOlder() != null && userConfig.getDltUsageHistOlder().longValue() > 0) {
                dao.startSchedule(accountUsageSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(accountUsageSchedule.getId(), orgId, connection);
            }
        }

        // Check whether transaction history schedule must be active
        OrgSchedule transactionHistorySchedule = dao.findByProcess(new TransactionHistoryDeletionSchedule().getProcessName(), orgId, connection);
        if (transactionHistorySchedule != null) {
            if (userConfig.getDltTransHistOlder() != null && userConfig.getDltTransHistOlder().longValue() > 0) {
                dao.startSchedule(transactionHistorySchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(transactionHistorySchedule.getId(), orgId, connection);
            }
        }

        // Check the org schedules of the org.
        DefaultOrgSchedule.checkOrgSchedules(orgId, secSignIdService, connection);
    }

    /**
     * Adjust or update the org schedules according the data inside a given workflow config.
     *
     * @param workflowConfig the workflow config to check.
     * @param connection the connection to the database
     * @throws NullPointerException when the workflowConfig is null. THe org ID inside the workflow config must not be null.
     * @throws SQLException when a database error occurs.
     */
    public void updateSchedulesForWorkflow(final @NotNull WorkflowConf workflowConfig, Connection connection) throws ServiceException, SQLException {

        Objects.requireNonNull(workflowConfig, "Cannot check whether schedules must be started or stopped. WorkflowConfig is null.");
        Objects.requireNonNull(workflowConfig.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");
        final Long orgId = workflowConfig.getOrgId();
        final OrgScheduleDao dao = getOrgScheduleDao();

        // Check whether remote sig account deletion schedule must be active
        OrgSchedule remsigDeletionSchedule = dao.findByProcess(new RemoteSigAccountDeletionSchedule().getProcessName(), orgId, connection);
        if (remsigDeletionSchedule != null) {
            // Both values default to 0 (WorkflowDefaults). Either value above zero activates; for
            // example, 0 inactive days and 30 unused days activates.
            if (workflowConfig.getRemSigAccntInactiveDays() > 0 ||
                    workflowConfig.getRemSigAccntUnusedDays() > 0 ) {
                dao.startSchedule(remsigDeletionSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(remsigDeletionSchedule.getId(), orgId, connection);
            }
        }

        // Check whether remote sig account expiration schedule must be active
        OrgSchedule remsigExpirationSchedule = dao.findByProcess(new RemSigAccountExpiryJob().getProcessName(), orgId, connection);
        if (remsigExpirationSchedule != null) {
            if (workflowConfig.getIntValue(RemSigAccountExpiryJob.EXPIRY_DAYS_SETTING) > 0) {
                dao.startSchedule(remsigExpirationSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(remsigExpirationSchedule.getId(), orgId, connection);
            }
        }

        // Check whether user certificate expiration schedule must be active
        OrgSchedule certificateExpirationSchedule = dao.findByProcess(new UserCertificateExpiryJob().getProcessName(), orgId, connection);
        if (certificateExpirationSchedule != null) {
            if (workflowConfig.getIntValue(UserCertificateExpiryJob.EXPIRY_DAYS_SETTING) > 0) {
                dao.startSchedule(certificateExpirationSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(certificateExpirationSchedule.getId(), orgId, connection);
            }
        }

        // Check whether expired portfilio schedule must be active
        OrgSchedule expiredPortfolioSchedule = dao.findByProcess(new ExpiredPortfolioDeletionSchedule().getProcessName(), orgId, connection);
        if (expiredPortfolioSchedule != null) {
            // Either the expired or the finished portfolio retention above zero keeps the schedule active.
            if ( (workflowConfig.getExpiredPortfolioRetention() != null && workflowConfig.getExpiredPortfolioRetention().intValue() > 0) ||
                    (workflowConfig.getFinishedPortfolioRetention() != null && workflowConfig.getFinishedPortfolioRetention().intValue() > 0)) {
                dao.startSchedule(expiredPortfolioSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(expiredPortfolioSchedule.getId(), orgId, connection);
            }
        }

        // Check whether archived portfilio schedule must be active
        OrgSchedule archivedPortfolioSchedule = dao.findByProcess(new ArchivedPortfolioDeletionSchedule().getProcessName(), orgId, connection);
        if (archivedPortfolioSchedule != null) {
            if (workflowConfig.getArchivePortfolioRetention() != null && workflowConfig.getArchivePortfolioRetention().intValue() > 0) {
                dao.startSchedule(archivedPortfolioSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(archivedPortfolioSchedule.getId(), orgId, connection);
            }
        }

        // Check whether signature portal reminder schedule must be active
        OrgSchedule signaturePortalSchedule = dao.findByProcess(new SignaturePortalReminderSchedule().getProcessName(), orgId, connection);
        if (signaturePortalSchedule != null) {
            // Any one of the four conditions activates; the schedule is deactivated only when all
            // are off or zero.
            if ( (workflowConfig.getSignerReminderDays() != null && workflowConfig.getSignerReminderDays().intValue() > 0) ||
                    (workflowConfig.getSignerReminderInterval() != null && workflowConfig.getSignerReminderInterval().intValue() > 0) ||
                    workflowConfig.isInformStarterOnReminder() || workflowConfig.isInformStarterOnExpiry()) {
                dao.startSchedule(signaturePortalSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(signaturePortalSchedule.getId(), orgId, connection);
            }
        }

        // Check whether signature image reminder schedule for fixed signature images must be active
        OrgSchedule signatureImageReminderSchedule = dao.findByProcess(new SigImageReminderJob().getProcessName(), orgId, connection);
        if (signatureImageReminderSchedule != null) {
            // All three must hold. For example, feature enabled with from_days 30 but reminder
            // days 0 deactivates.
            if (workflowConfig.getBooleanValue("fixed_signature_image_enabled") &&
                    workflowConfig.getIntValue("fixed_signature_images_activated_from_days") > 0 &&
                    workflowConfig.getIntValue("fixed_signature_images_activated_from_days_reminder") > 0) {
                dao.startSchedule(signatureImageReminderSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(signatureImageReminderSchedule.getId(), orgId, connection);
            }
        }

        // Check the org schedules of the org.
        DefaultOrgSchedule.checkOrgSchedules(orgId, secSignIdService, connection);
    }

    /**
     * Adjust or update the org schedules according the data inside a given remote
     * signature history config.
     *
     * @param remSigHstryConf the remote signature history config to check.
     * @param connection the connection to the database
     * @throws NullPointerException when the remSigHstryConf is null or remSigHstryConf.getOrgId() is null.
     * @throws SQLException when a database error occurs.
     */
    public void updateSchedulesForRemSigHistory(final RemSigHstryConf remSigHstryConf, Connection connection)
            throws ServiceException, SQLException {

        // The parameter is not annotated, but null is still rejected here.
        Objects.requireNonNull(remSigHstryConf, "Cannot check whether schedules must be started or stopped. RemSigHstryConf is null.");
        Objects.requireNonNull(remSigHstryConf.getOrgId(), "Cannot check whether schedules must be started or stopped. OrgId is null.");
        final Long orgId = remSigHstryConf.getOrgId();
        final OrgScheduleDao dao = getOrgScheduleDao();

        // Check whether remote sig history deletion schedule must be active
        OrgSchedule remsigHstryDeletionSchedule = dao.findByProcess(new RemoteSigHistoryDeletionSchedule().getProcessName(), orgId, connection);
        if (remsigHstryDeletionSchedule != null) {
            // Null or zero or less retention days deactivates deletion of the history.
            if ((remSigHstryConf.getRetentionDays() != null) && (remSigHstryConf.getRetentionDays().intValue() > 0)) {
                dao.startSchedule(remsigHstryDeletionSchedule.getId(), orgId, connection);
            } else {
                dao.stopSchedule(remsigHstryDeletionSchedule.getId(), orgId, connection);
            }
        }

        // Check the org schedules of the org.
        DefaultOrgSchedule.checkOrgSchedules(orgId, secSignIdService, connection);
    }

}
