/*
 * Sends workflow mails for a request-scoped service component. Signer mails go through
 * StepStatus.send, and mails to the workflow starter go through an email pattern builder with
 * WORKFLOW_NAME added to its values. Closing, finished and approval mails are sent directly with
 * RequestContext.sendMail. Instance methods use the injected connection, while the static
 * sendReminderEmails and the static helpers take theirs as a parameter. Most sending failures are
 * logged and the loop goes on; sendNameMismatch instead rethrows them as a ServiceException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgSchedule;
import welroren.notifications.bo.NotificationConf;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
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

    /**
     * Every instance method passes this connection on to the static helpers and DAOs.
     */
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
        // Only EmailPatternException and ServiceException are caught and logged. Any other
        // exception from status.send reaches the caller and ends its loop.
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
        // The pattern holds only the org ID, so the first WorkflowConf row of the org is used.
        // When there is none, the values from createDefault apply.
        WorkflowConf conf = DaoFactory.getDao(WorkflowDefaults.class).findFirstMatching(example, connection);
        if (conf == null) {
            conf = WorkflowDefaults.createDefault(orgId);
        }
        WrkflPfSgnrRmdrDao reminderDao = DaoFactory.getDao(WrkflPfSgnrRmdrDao.class);
        WorkflPortfolio filter = new WorkflPortfolio();
        filter.setOrgId(orgId);
        int reminded = 0;
        // Every portfolio of the org is loaded, and the check below skips those that are not in
        // progress or have no current step.
        for (WorkflPortfolio portfolio : DaoFactory.getDao(PortfolioMapper.class).findMatching(filter, connection)) {
            if (!portfolio.isInProgress() || portfolio.getCurrentStepId() == null) {
                continue;
            }
            WrkflPfSgnrRmdr reminder = reminderDao.findReminder(portfolio, portfolio.getCurrentStepId(), connection);
            // A missing reminder row and a row with a null count both mean that no reminder has
            // been sent yet.
            int count = reminder == null || reminder.getCount() == null ? 0 : reminder.getCount();
            Date last = count == 0 ? portfolio.getLastChange() : reminder.getDate();
            // The first reminder is measured from the portfolio's last change using the reminder
            // days. Later ones are measured from the previous reminder's date using the interval.
            // Example: with 3 days and an interval of 2, a portfolio changed 4 days ago gets its
            // first reminder and count 1. A run the next day sees the reminder 1 day ago, which is
            // under 2, so it skips the portfolio.
            Integer days = count == 0 ? conf.getSignerReminderDays() : conf.getSignerReminderInterval();
            if (days == null || days <= 0 || last == null || last.after(DateUtils.addDays(-days))) {
                continue;
            }
            WorkflPfStep step = DaoFactory.getDao(WorkflPfStepMapper.class).findById(portfolio.getCurrentStepId(), connection);
            WflPfStepSigner signers = new WflPfStepSigner();
            signers.setWorkflPfStepId(step.getId());
            for (WflPfStepSigner signer : DaoFactory.getDao(PortfolioStepSignerDao.class).findMatching(signers, connection)) {
                // Only signers of the current step whose signed flag is not true get a reminder;
                // each mail's failure is logged by send.
                if (!ObjectUtils.isTrue(signer.getSigned())) {
                    send(new ExternalSignerStep(signer, portfolio), connection);
                }
            }
            // The reminder is saved with the current time and count plus one even when no signer
            // was unsigned or every mail failed. This moves the next reminder to the interval
            // rule.
            reminderDao.saveReminder(portfolio, step, new Date(), count + 1, false, connection);
            if (conf.isInformStarterOnReminder() && portfolio.getStartedBy() != null) {
                // Only an EmailPatternException is logged here. A ServiceException or SQLException
                // from sendToStarter ends the whole reminder run for the org.
                try {
                    sendToStarter(27, portfolio, new HashMap<>(), connection);
                } catch (EmailPatternException e) {
                    Logger.logStackTraceWithMessage(e, "Cannot inform the starter of portfolio " + portfolio.getId() + " about the reminder");
                }
            }
            // This counts portfolios that were due for a reminder, not mails that were actually
            // delivered.
            reminded++;
        }
        Logger.logInfo("Reminded the signers of " + reminded + " portfolios of org " + orgId + ".");
    }

    /**
     * Tells the workflow starter that the names read from a signer's eID differ from the expected ones.
     */
    public void sendNameMismatch(WorkflPortfolio portfolio, Map<String, String> content) throws SQLException, ServiceException {
        try {
            // The content is copied because sendToStarter puts WORKFLOW_NAME into the map it gets,
            // so the caller's map stays unchanged.
            sendToStarter(29, portfolio, new HashMap<>(content), connection);
        } catch (EmailPatternException e) {
            throw new ServiceException("Cannot send the eID name mismatch mail of portfolio " + portfolio.getId(), e);
        }
    }

    /**
     * Sends the closing mails of a portfolio that has ended: each to its address, with its subject,
     * sender and text, and the portfolio's documents attached when the closure asks for them. A
     * mail that cannot be sent is logged; the other closures still get theirs.
     */
    public void callClosures(List<?> closures, WorkflowTask task, WorkflPortfolio portfolio, WorkflPfStep step)
            throws ServiceException, SQLException {
        RequestContext requestContext = RequestContext.current();
        // This stays null until a closure first asks for documents, so the documents are loaded at
        // most once and shared by all later closures.
        List<WorkflDocument> documents = null;
        for (Object element : closures) {
            // Each element must be a WorkflClosure, or the cast throws a ClassCastException.
            WorkflClosure closure = (WorkflClosure) element;
            if (!StringUtil.hasText(closure.getEmailAddress())) {
                Logger.logWarning("Closure of portfolio " + portfolio.getId() + " has no email address, no closing mail is sent.");
                continue;
            }
            List<SigningInput> attachments = new ArrayList<>();
            // Both the send-document flag and the send-signed-document flag attach the same list
            // of loaded documents.
            if (ObjectUtils.isTrue(closure.getSendDoc()) || ObjectUtils.isTrue(closure.getSendSignedDoc())) {
                if (documents == null) {
                    documents = DaoFactory.getDao(WorkflDocumentMapper.class).findByPortfolioId(portfolio.getId(), true, connection);
                }
                for (WorkflDocument document : documents) {
                    attachments.add(new SigningInput(document.getFileName(), document.getDocumentBytes()));
                }
            }
            if (ObjectUtils.isTrue(closure.getSendReport()) || ObjectUtils.isTrue(closure.getSendPubProtocol())
                    || ObjectUtils.isTrue(closure.getSendCompltProtocol())) {
                Logger.logWarning("The closing mail of portfolio " + portfolio.getId() + " asks for a report or protocol, which is not attached.");
            }
            // When the closure has no subject of its own, the portfolio title is used instead.
            String subject = StringUtil.hasText(closure.getMailSubject()) ? closure.getMailSubject() : portfolio.getTitle();
            try {
                requestContext.sendMail(closure.getEmailAddress(), subject, closure.getMailText(), closure.getMailSender(),
                        attachments.toArray(new SigningInput[0]));
                Logger.logInfo("Sent closing mail of portfolio " + portfolio.getId() + " (" + task + ") to " + closure.getEmailAddress() + ".");
            } catch (ServiceException e) {
                Logger.logStackTraceWithMessage(e, "Cannot send closing mail of portfolio " + portfolio.getId() + " to " + closure.getEmailAddress());
            }
        }
    }

    /**
     * Tells the workflow starter and the signers of the portfolio with an email address that the
     * portfolio has ended, and in which state. A mail that cannot be sent is logged.
     */
    public void notifyFinished(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task) throws ServiceException, SQLException {
        RequestContext requestContext = RequestContext.current();
        // The insertion-ordered set removes duplicates, with the starter first and then the
        // signers. Example: a starter who is also a signer with the same address string gets a
        // single mail.
        Set<String> addresses = new LinkedHashSet<>();
        if (portfolio.getStartedBy() != null) {
            UserId starter = DaoFactory.getDao(UserIdManager.class).findById(portfolio.getStartedBy(), connection);
            if (starter != null) {
                IdProfile profile = EmailPatternUtils.resolveProfile(InviteMailData.ofUser(starter), connection);
                if (profile != null && StringUtil.hasText(profile.getEmailAddress())) {
                    addresses.add(profile.getEmailAddress());
                }
            }
        }
        WflPfStepSigner signers = new WflPfStepSigner();
        // The pattern holds only the portfolio ID, so signers of every step are included, whether
        // they have signed or not.
        signers.setPortfolioId(portfolio.getId());
        for (WflPfStepSigner signer : DaoFactory.getDao(PortfolioStepSignerDao.class).findMatching(signers, connection)) {
            if (StringUtil.hasText(signer.getEmailAddress())) {
                addresses.add(signer.getEmailAddress());
            }
        }
        // Every recipient gets the same subject and text, built from the description of the task's
        // status.
        String state = WorkflPfStatusDao.getStatusDescription(task.getStatus());
        String subject = "Workflow '" + portfolio.getTitle() + "' " + state;
        String text = "<p>The workflow '" + portfolio.getTitle() + "' started by " + portfolio.getStartedByName()
                + " has ended: " + state + ".</p>";
        for (String address : addresses) {
            try {
                requestContext.sendMail(address, subject, text, null, new SigningInput[0]);
            } catch (ServiceException e) {
                Logger.logStackTraceWithMessage(e, "Cannot inform " + address + " about the end of portfolio " + portfolio.getId());
            }
        }
    }

    /**
     * Tells the workflow starter that the portfolio waits for an approval (notification
     * WORKFLOW_APPROVAL_NEEDED): externally signed documents to verify, a delegated signer or a
     * postal delivery. Nothing is sent when the organisation has switched this notification off
     * or the starter has no email address; a mail that cannot be sent is logged.
     */
    public void notifyApproval(WorkflPortfolio portfolio, WorkflPfApproval approval) throws ServiceException, SQLException {
        NotificationConf filter = new NotificationConf();
        filter.setOrgId(portfolio.getOrgId());
        filter.setNotificationType(NotificationType.WORKFLOW_APPROVAL_NEEDED.tagName);
        // The first notification setting of the org for this type decides whether the mail is
        // sent.
        NotificationConf conf = DaoFactory.getDao(NotificationConfDao.class).findFirstMatching(filter, connection);
        // When no setting exists, the mail is sent. When a setting exists, its active flag must be
        // true, or nothing is sent.
        if (conf != null && !ObjectUtils.isTrue(conf.getActive())) {
            return;
        }
        if (portfolio.getStartedBy() == null) {
            return;
        }
        UserId starter = DaoFactory.getDao(UserIdManager.class).findById(portfolio.getStartedBy(), connection);
        // A starter ID that finds no user leaves the profile null, which the check below treats
        // like a missing address.
        IdProfile profile = starter == null ? null : EmailPatternUtils.resolveProfile(InviteMailData.ofUser(starter), connection);
        if (profile == null || !StringUtil.hasText(profile.getEmailAddress())) {
            Logger.logWarning("The starter of portfolio " + portfolio.getId() + " has no email address, no approval notice is sent.");
            return;
        }
        RequestContext requestContext = RequestContext.current();
        String subject = NotificationType.localizedText(NotificationType.WORKFLOW_APPROVAL_NEEDED,
                requestContext.getLocale().getLanguage(), portfolio.getOrgId());
        if (!StringUtil.hasText(subject)) {
            // When no localized text exists for the request's language and the org, this English
            // subject is used.
            subject = "Workflow '" + portfolio.getTitle() + "' needs an approval";
        }
        // A null action ID falls back to the label of approval type 1.
        String kind = approval.getActionId() == null ? WorkflApprTypeDao.getApprTypeLabel(1)
                : WorkflApprTypeDao.getApprTypeLabel(approval.getActionId().intValue());
        String text = "<p>The workflow '" + portfolio.getTitle() + "' waits for your approval: " + kind + ".</p>";
        try {
            requestContext.sendMail(profile.getEmailAddress(), subject, text, null, new SigningInput[0]);
        } catch (ServiceException e) {
            Logger.logStackTraceWithMessage(e, "Cannot inform " + profile.getEmailAddress() + " about the approval needed in portfolio " + portfolio.getId());
        }
    }

    /**
     * The given map is changed: WORKFLOW_NAME is put into it, replacing any value the caller
     * stored under that key. The pattern is built for the portfolio's org and signed with its
     * email group ID, and all three exception types reach the caller.
     */
    private static void sendToStarter(int patternTypeId, WorkflPortfolio portfolio, Map<String, String> values, Connection connection)
            throws SQLException, ServiceException, EmailPatternException {
        UserId starter = DaoFactory.getDao(UserIdManager.class).findById(portfolio.getStartedBy(), connection);
        values.put("WORKFLOW_NAME", portfolio.getTitle());
        EmailPatternUtils.createBuilder(patternTypeId, portfolio.getOrgId()).setSignatureId(portfolio.getEMailGroupId())
                .addUserRecipient(starter).addPatterns(values).send(connection);
    }
}
