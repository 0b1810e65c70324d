package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Writes the history of a portfolio: one WorkflowHistory entry per task, by the session's user,
 * and the reason given for it as a note of the step.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class HistoryRecorder {

    @Injected
    private RequestContext requestContext;

    @Injected
    private Connection connection;

    @Injected
    private SessionContext session;

    /**
     * Records the task at the step (null for a task of the whole portfolio).
     *
     * @param reason the user's reason or comment, stored as note; may be null
     * @param clientAddress where the request came from, logged; may be null
     */
    public WorkflowHistory recordHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, @NotNull WorkflowTask task,
            String reason, InetAddress clientAddress) throws ServiceException, SQLException {
        return recordHistory(portfolio, step, null, task, null, reason, clientAddress);
    }

    /**
     * Records the task at the step for a change of its signer: the entry names the pair's fallback
     * signer (the one the step now has) by signerName, or by its own signer name when that is null,
     * with its step signer ID and e-mail address. Without a pair it is the entry above.
     */
    public WorkflowHistory recordHistory(@NotNull WorkflPortfolio portfolio, WorkflPfStep step, StepSignerPairHolder signers,
            @NotNull WorkflowTask task, String signerName, String reason, InetAddress clientAddress) throws ServiceException, SQLException {
        Objects.requireNonNull(portfolio, "Cannot record workflow history: the portfolio is null.");
        Objects.requireNonNull(task, "Cannot record workflow history of portfolio " + portfolio.getId() + ": the task is null.");
        Long userId = userIdOf(session);
        Date now = new Date();
        WorkflowHistory history = new WorkflowHistory();
        history.setPortfolioId(portfolio.getId());
        history.setPortfolioName(portfolio.getName());
        history.setOrgId(portfolio.getOrgId());
        history.setStepId(step != null ? step.getId() : portfolio.getCurrentStepId());
        history.setUserIdId(userId);
        history.setUsername(session != null ? session.getUserName() : null);
        history.setSignerName(task.getSignerName());
        history.setActionTypeId((long) task.getStatus());
        if (portfolio.getStatus() != null) {
            history.setStatusId(portfolio.getStatus().longValue());
            history.setStatusName(WorkflPfStatusDao.getStatusDescription(portfolio.getStatus()));
        }
        history.setCreatedDate(now);
        WorkflStepSigner signer = signers != null ? signers.getFallbackStepSigner() : null;
        if (signer != null) {
            history.setSignerName(signerName != null ? signerName : signer.getSignerName());
            history.setStepSignerId(signer.getId());
            history.setEmailAddress(signer.getEmailAddress());
        }
        try {
            DaoFactory.getDaoWithContext(WorkflowHistoryMapper.class, requestContext).insert(history, connection);
            String note = reason != null && !reason.isBlank() ? reason : task.getMessage();
            if (note != null && !note.isBlank()) {
                WorkflNotesHistory notes = new WorkflNotesHistory();
                notes.setPortfolioId(portfolio.getId());
                notes.setWorkflPfStepId(history.getStepId());
                notes.setUserIdId(userId);
                notes.setNote(note);
                notes.setCreatedDate(now);
                DaoFactory.getDaoWithContext(WorkflNotesHistoryMapper.class, requestContext).insert(notes, connection);
            }
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot record the history of workflow portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
        Logger.logInfo("Workflow portfolio " + portfolio.getId() + ": " + task
                + (clientAddress != null ? " (from " + clientAddress.getHostAddress() + ")" : "") + ".");
        return history;
    }

    /** The user acting in the session, or null without one. */
    static Long userIdOf(SessionContext session) {
        return session != null ? session.getUserId() : null;
    }
}
