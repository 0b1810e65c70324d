package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Starts created portfolios and moves running ones on a decision at their current step: an
 * invalid signature found there is allowed (the portfolio goes on with its next step, or is
 * finished after the last one) or denied, or the step's signer refuses the portfolio (both end
 * it). The step is closed, the portfolio goes into the task's state and the task is written to
 * the portfolio history.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowService {

    /** The request parameters that may carry the reason of a refusal. */
    private static final String[] REASON_PARAMS = {"declinereasonfromsigner", "reason"};

    @Injected
    private RequestContext requestContext;

    @Injected
    private Connection connection;

    @Injected
    private SessionContext session;

    @Injected
    private HistoryRecorder historyRecorder;

    /**
     * Starts the created portfolio: its first step (by index) becomes the current one, the
     * portfolio is pending, and the start is recorded with the session's user as starter.
     *
     * @return the first step, whose signers may act now
     */
    public WorkflPfStep startWorkflow(@NotNull WorkflPortfolio portfolio) throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(portfolio, "Cannot start a portfolio: the portfolio is null.");
        Integer status = portfolio.getStatus();
        if (status == null || status != WorkflPfStatusDao.CREATED) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' was already started, it is "
                    + (status == null ? "without status" : WorkflPfStatusDao.getStatusDescription(status)) + ".", 409);
        }
        List<WorkflPfStep> steps = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, requestContext)
                .findByPortfolioOrdered(portfolio.getId(), connection);
        if (steps.isEmpty()) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' has no steps and cannot be started.", 400);
        }
        WorkflPfStep first = steps.get(0);
        Long userId = HistoryRecorder.userIdOf(session);
        Date now = new Date();
        WorkflPortfolio values = new WorkflPortfolio();
        values.setStatus(WorkflPfStatusDao.PENDING);
        values.setCurrentStepId(first.getId());
        values.setStartedBy(userId);
        values.setStartDate(now);
        values.setLastChange(now);
        writePortfolio(portfolio, values);
        historyRecorder.recordHistory(portfolio, first, WorkflowTask.create(portfolio, WorkflPfStatusDao.STARTED), null,
                clientAddress());
        return first;
    }

    /**
     * The current step's signer refuses the portfolio; it ends with the state refused, from which
     * it may be resubmitted. The reason, if the parameters give one, is kept as note of the step.
     */
    public WorkflowHistory refuseWorkflow(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step,
            Map<String, ?> params) throws ServiceException, SQLException, RestException {
        String reason = null;
        for (String name : REASON_PARAMS) {
            if (params != null && params.get(name) != null && reason == null) {
                Object value = params.get(name);
                reason = value instanceof String[] ? String.join(" ", (String[]) value) : String.valueOf(value);
            }
        }
        return endPortfolio(portfolio, step, WorkflowTask.create(portfolio, WorkflPfStatusDao.REFUSED, reason));
    }

    /**
     * An invalid signature made at the step is accepted as the step's signature: the step is
     * closed and the next unprocessed step (by index) becomes the current one; after the last
     * step the portfolio is finished.
     *
     * @return the step now current, or null when the portfolio is finished
     */
    public WorkflPfStep allowInvalidSignature(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step)
            throws ServiceException, SQLException, RestException {
        WorkflowTask task = WorkflowTask.create(portfolio, WorkflPfStatusDao.INVALID_SIGNATURE_ALLOWED);
        closeStep(portfolio, step, task);
        return moveToNextStep(portfolio, step, task);
    }

    /**
     * Processes the running portfolio's step again after a signer, group or user reference was
     * removed from it: when none of its remaining signers has still to sign, the step is closed
     * and the portfolio goes on as after a signature (an unordered portfolio's steps at once, an
     * ordered one's only when current).
     *
     * @param holder the changed step; its step stands in for a null step
     */
    public void processStep(WorkflPortfolio portfolio, WorkflPfStep step, StepHolder holder)
            throws ServiceException, SQLException, RestException {
        WorkflPfStep changed = step != null || holder == null ? step : holder.getStep();
        if (portfolio == null || changed == null || changed.isProcessed() || portfolio.getStatus() == null
                || !WorkflPfStatusDao.isActive(portfolio.getStatus())
                || portfolio.isOrdered() && !Objects.equals(portfolio.getCurrentStepId(), changed.getId())) {
            return;
        }
        WflPfStepSigner pattern = new WflPfStepSigner();
        pattern.setWorkflPfStepId(changed.getId());
        for (WflPfStepSigner signer : DaoFactory.getDaoWithContext(PortfolioStepSignerDao.class, requestContext)
                .findMatching(pattern, connection)) {
            if (!ObjectUtils.isTrue(signer.getSigned())) {
                return;
            }
        }
        WorkflowTask task = WorkflowTask.create(portfolio, WorkflPfStatusDao.STEP_SIGNED);
        closeStep(portfolio, changed, task);
        moveToNextStep(portfolio, changed, task);
    }

    /** After the closed step, the next unprocessed step (by index) becomes current, or the portfolio is finished. */
    private WorkflPfStep moveToNextStep(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task)
            throws ServiceException, SQLException, RestException {
        WorkflPfStepMapper stepDao = DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, requestContext);
        WorkflPfStep next = null;
        for (WorkflPfStep candidate : stepDao.findByPortfolioOrdered(portfolio.getId(), connection)) {
            if (next == null && !candidate.isProcessed()) {
                next = candidate;
            }
        }
        WorkflPortfolio values = new WorkflPortfolio();
        values.setLastChange(new Date());
        if (next != null) {
            values.setCurrentStepId(next.getId());
            writePortfolio(portfolio, values);
            historyRecorder.recordHistory(portfolio, step, task, null, clientAddress());
            return next;
        }
        values.setStatus(WorkflPfStatusDao.FINISHED);
        writePortfolio(portfolio, values);
        historyRecorder.recordHistory(portfolio, step, task, null, clientAddress());
        historyRecorder.recordHistory(portfolio, step, WorkflowTask.create(portfolio, WorkflPfStatusDao.FINISHED), null,
                clientAddress());
        return null;
    }

    /** An invalid signature in the portfolio is not accepted: the portfolio ends as denied. */
    public WorkflowHistory denyInvalidSignature(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step)
            throws ServiceException, SQLException, RestException {
        return endPortfolio(portfolio, step, WorkflowTask.create(portfolio, WorkflPfStatusDao.DENIED, null));
    }

    private WorkflowHistory endPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task)
            throws ServiceException, SQLException, RestException {
        closeStep(portfolio, step, task);
        WorkflPortfolio values = new WorkflPortfolio();
        values.setStatus(WorkflPfStatusDao.toPortfolioState(task.getStatus()));
        values.setModifiedBy(HistoryRecorder.userIdOf(session));
        values.setModifiedDate(new Date());
        values.setLastChange(values.getModifiedDate());
        writePortfolio(portfolio, values);
        return historyRecorder.recordHistory(portfolio, step, task, null, clientAddress());
    }

    /** Closes the running portfolio's step as processed by the session's user. */
    private void closeStep(WorkflPortfolio portfolio, WorkflPfStep step, WorkflowTask task)
            throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(portfolio, "Cannot close a step: the portfolio is null.");
        Objects.requireNonNull(step, "Cannot close a step of portfolio " + portfolio.getId() + ": the step is null.");
        Integer status = portfolio.getStatus();
        if (status == null || !WorkflPfStatusDao.isActive(status)) {
            throw new RestException("Workflow portfolio with ID '" + portfolio.getId() + "' is not running, it is "
                    + (status == null ? "without status" : WorkflPfStatusDao.getStatusDescription(status)) + ".", 409);
        }
        if (!Objects.equals(step.getWorkflPortfolioId(), portfolio.getId())) {
            throw new RestException("Step " + step.getId() + " is no step of workflow portfolio " + portfolio.getId() + ".", 400);
        }
        try {
            DaoFactory.getDaoWithContext(WorkflPfStepMapper.class, requestContext)
                    .finishStep(step.getId(), HistoryRecorder.userIdOf(session), connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot close step " + step.getId() + " of workflow portfolio " + portfolio.getId()
                    + " (" + task + "): " + e.getMessage(), e);
        }
    }

    /**
     * Returns the portfolios in one of the given states in which one of the users is a step
     * signer.
     */
    public List<WorkflPortfolio> getByUsersAndStatuses(@NotNull Set<Long> userIdIds, @NotNull Set<Long> statusIds)
            throws DaoException {
        Objects.requireNonNull(userIdIds, "Cannot find portfolios: the user ids are null.");
        Objects.requireNonNull(statusIds, "Cannot find portfolios: the states are null.");
        if (userIdIds.isEmpty() || statusIds.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            WflPfStepSigner signerPattern = new WflPfStepSigner();
            signerPattern.addCondition("userIdId", 12, userIdIds);
            Set<Long> portfolioIds = DaoFactory.getDaoWithContext(PortfolioStepSignerDao.class, requestContext)
                    .findMatching(signerPattern, connection).stream()
                    .map(WflPfStepSigner::getPortfolioId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if (portfolioIds.isEmpty()) {
                return Collections.emptyList();
            }
            WorkflPortfolio pattern = new WorkflPortfolio();
            pattern.addCondition(pattern.getIdName(), 12, portfolioIds);
            pattern.addCondition("status", 12, statusIds);
            return DaoFactory.getDaoWithContext(PortfolioMapper.class, requestContext).findMatching(pattern, connection);
        } catch (SQLException | DatabaseException e) {
            throw new DaoException("Cannot find the portfolios of the users " + userIdIds + " in the states " + statusIds
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * Counts the running portfolios (see {@link WorkflPfStatusDao#isActive(int)}) the user has
     * started.
     */
    public long countActiveStartedBy(@NotNull Long userIdId) throws DaoException {
        Objects.requireNonNull(userIdId, "Cannot count started portfolios: the user id is null.");
        try {
            WorkflPortfolio pattern = new WorkflPortfolio();
            pattern.setStartedBy(userIdId);
            pattern.addCondition("status", 12, Arrays.asList(WorkflPfStatusDao.PENDING, WorkflPfStatusDao.LOCKED,
                    WorkflPfStatusDao.STARTED, WorkflPfStatusDao.STARTED_AFTER_WAIT));
            return DaoFactory.getDaoWithContext(PortfolioMapper.class, requestContext).countMatching(pattern, connection);
        } catch (SQLException | DatabaseException e) {
            throw new DaoException("Cannot count the running portfolios started by user " + userIdId + ": "
                    + e.getMessage(), e);
        }
    }

    private InetAddress clientAddress() {
        return session != null ? session.getClientAddress() : null;
    }

    /** Writes the set attributes of values to the portfolio's row and to the portfolio object. */
    private void writePortfolio(WorkflPortfolio portfolio, WorkflPortfolio values) throws ServiceException, SQLException {
        WorkflPortfolio where = new WorkflPortfolio();
        where.setId(portfolio.getId());
        try {
            DaoFactory.getDaoWithContext(PortfolioMapper.class, requestContext).updateWhere(values, where, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update workflow portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
        BaseDao.copyAttributes(values, portfolio, true);
    }
}
