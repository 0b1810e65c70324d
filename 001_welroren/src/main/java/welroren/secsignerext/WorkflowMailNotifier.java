package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Sends the workflow mails to step signers (invitation, reminder, delegation, postponed step) and the
 * scheduled signer reminders.
 */
@ServiceComponent(
        type = ApplicationType.SIGNATURE_PORTAL,
        scope = ServiceScope.REQUEST,
        async = false
)
public class WorkflowMailNotifier {

    @Injected
    private Connection connection;

    /**
     * A mail that cannot be sent is logged; the other signers still get theirs.
     */
    public void sendSignerInformations(List<StepStatus> stepStatuses) {
        for (StepStatus status : stepStatuses) {
            send(status, connection);
        }
    }

    private static void send(StepStatus status, Connection connection) {
        try {
            status.send(connection);
        } catch (EmailPatternException | ServiceException e) {
            Logger.logStackTraceWithMessage(e, "Cannot send workflow mail to signer '" + status.signer.getSignerName() + "' of portfolio " + status.portfolio.getId());
        }
    }

    /**
     * Reminds the unsigned signers of the current step of each running portfolio of the org once the
     * reminder days have passed since its last change, then again after each reminder interval. The
     * reminders sent are counted per portfolio and step; the starter is told when the configuration asks so.
     */
    public static void sendReminderEmails(OrgSchedule schedule, Connection connection) throws ServiceException, SQLException {
        Long orgId = schedule.getOrgId();
        WorkflowConf example = new WorkflowConf();
        example.setOrgId(orgId);
        WorkflowConf conf = DaoFactory.getDao(WorkflowDefaults.class).findFirstMatching(example, connection);
        if (conf == null) {
            conf = WorkflowDefaults.createDefault(orgId);
        }
        WrkflPfSgnrRmdrDao reminderDao = DaoFactory.getDao(WrkflPfSgnrRmdrDao.class);
        WorkflPortfolio filter = new WorkflPortfolio();
        filter.setOrgId(orgId);
        int reminded = 0;
        for (WorkflPortfolio portfolio : DaoFactory.getDao(PortfolioDao2.class).findMatching(filter, connection)) {
            if (!portfolio.isInProgress() || portfolio.getCurrentStepId() == null) {
                continue;
            }
            WrkflPfSgnrRmdr reminder = reminderDao.findReminder(portfolio, portfolio.getCurrentStepId(), connection);
            int count = reminder == null || reminder.getCount() == null ? 0 : reminder.getCount();
            Date last = count == 0 ? portfolio.getLastChange() : reminder.getDate();
            Integer days = count == 0 ? conf.getSignerReminderDays() : conf.getSignerReminderInterval();
            if (days == null || days <= 0 || last == null || last.after(DateUtils.addDays(-days))) {
                continue;
            }
            WorkflPfStep step = DaoFactory.getDao(WorkflPfStepDao2.class).findById(portfolio.getCurrentStepId(), connection);
            WflPfStepSigner signers = new WflPfStepSigner();
            signers.setWorkflPfStepId(step.getId());
            for (WflPfStepSigner signer : DaoFactory.getDao(PortfolioStepSignerDao.class).findMatching(signers, connection)) {
                if (!ObjectUtils.isTrue(signer.getSigned())) {
                    send(new ExternalSignerStep(signer, portfolio), connection);
                }
            }
            reminderDao.saveReminder(portfolio, step, new Date(), count + 1, false, connection);
            if (conf.isInformStarterOnReminder() && portfolio.getStartedBy() != null) {
                try {
                    sendToStarter(27, portfolio, new HashMap<>(), connection);
                } catch (EmailPatternException e) {
                    Logger.logStackTraceWithMessage(e, "Cannot inform the starter of portfolio " + portfolio.getId() + " about the reminder");
                }
            }
            reminded++;
        }
        Logger.logInfo("Reminded the signers of " + reminded + " portfolios of org " + orgId + ".");
    }

    /**
     * Tells the workflow starter that the names read from a signer's eID differ from the expected ones.
     */
    public void sendNameMismatch(WorkflPortfolio portfolio, Map<String, String> content) throws SQLException, ServiceException {
        try {
            sendToStarter(29, portfolio, new HashMap<>(content), connection);
        } catch (EmailPatternException e) {
            throw new ServiceException("Cannot send the eID name mismatch mail of portfolio " + portfolio.getId(), e);
        }
    }

    private static void sendToStarter(int patternTypeId, WorkflPortfolio portfolio, Map<String, String> values, Connection connection)
            throws SQLException, ServiceException, EmailPatternException {
        UserId starter = DaoFactory.getDao(UserIdManager.class).findById(portfolio.getStartedBy(), connection);
        values.put("WORKFLOW_NAME", portfolio.getTitle());
        EmailPatternUtils.createBuilder(patternTypeId, portfolio.getOrgId()).setSignatureId(portfolio.getEMailGroupId())
                .addUserRecipient(starter).addPatterns(values).send(connection);
    }
}
