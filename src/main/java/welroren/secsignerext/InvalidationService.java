package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A signer declines a portfolio and declares its documents invalid ("Invalidation of document(s)",
 * approval type 4, see {@link WorkflApprTypeDao#getApprTypeLabel(int)}). When the workflow
 * configuration asks for it, the invalidation waits for an approval; otherwise the portfolio is
 * ended as permanently invalidated, and open invalidation approvals of it are refused.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class InvalidationService {

    /** The approval type of an invalidation of documents. */
    public static final long INVALIDATION_APPROVAL_TYPE = 4L;

    /** The workflow setting that makes an invalidation wait for an approval. */
    public static final String APPROVAL_SETTING = "invalidation_requires_approval";

    /** The request parameters that may carry the reason of the invalidation. */
    private static final String[] REASON_PARAMS = {"declinereasonfromsigner", "reason"};

    @Injected
    private RequestContext requestContext;

    @Injected
    private Connection connection;

    @Injected
    private SessionContext session;

    @Injected
    private HistoryRecorder historyRecorder;

    @Injected
    private WorkflowConfigService configService;

    @Injected
    private WorkflowMailNotifier notifier;

    /**
     * Whether the invalidation of the portfolio's documents waits for an approval (the workflow
     * setting {@value #APPROVAL_SETTING} of the portfolio's organisation). If so, an approval of type
     * 4 is asked for at the portfolio's current step (once) and its approvers are notified.
     */
    public boolean requiresApproval(@NotNull WorkflPortfolio portfolio, Map<String, ?> params)
            throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(portfolio, "Cannot invalidate a portfolio: the portfolio is null.");
        if (!configService.getConfig(portfolio.getOrgId()).getBooleanValue(APPROVAL_SETTING)) {
            return false;
        }
        if (!findOpenApprovals(portfolio).isEmpty()) {
            return true;
        }
        WorkflPfApproval approval = new WorkflPfApproval();
        approval.setWorkflPortfolioId(portfolio.getId());
        approval.setWorkflPfStepId(portfolio.getCurrentStepId());
        approval.setActionId(Long.valueOf(INVALIDATION_APPROVAL_TYPE));
        approval.setState(Long.valueOf(1L));
        try {
            DaoFactory.getDaoWithContext(ApprovalDao.class, requestContext).insert(approval, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot insert the invalidation approval of workflow portfolio " + portfolio.getId()
                    + ": " + e.getMessage(), e);
        }
        notifier.notifyApproval(portfolio, approval);
        return true;
    }

    /**
     * Ends the portfolio as permanently invalidated: each of its documents not revoked yet is
     * revoked for good by the session's user with the reason the parameters give, the portfolio
     * goes into the state {@link WorkflPfStatusDao#PERMANENTLY_INVALIDATED} and this is written to
     * its history.
     *
     * @return whether the portfolio was invalidated; false when it already was
     */
    public boolean terminate(@NotNull WorkflPortfolio portfolio, Map<String, ?> params)
            throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(portfolio, "Cannot invalidate a portfolio: the portfolio is null.");
        if (portfolio.getStatus() != null && WorkflPfStatusDao.isRevoked(portfolio.getStatus())) {
            return false;
        }
        String reason = reasonOf(params);
        Long userId = HistoryRecorder.userIdOf(session);
        Date now = new Date();
        WorkflDocumentMapper documentDao = DaoFactory.getDaoWithContext(WorkflDocumentMapper.class, requestContext);
        try {
            for (WorkflDocument document : documentDao.findByPortfolioId(portfolio.getId(), false, connection)) {
                if (document.getRevokedAt() != null) {
                    continue;
                }
                WorkflDocument values = new WorkflDocument();
                values.setInvalidated(Boolean.TRUE);
                values.setRevokedBy(userId);
                values.setRevokedAt(now);
                values.setRevocationReason(reason);
                values.setRevocationType(RevocationType.PERMANENT.getDbId());
                WorkflDocument where = new WorkflDocument();
                where.setId(document.getId());
                documentDao.updateMatching(values, where, connection);
            }
            WorkflPortfolio values = new WorkflPortfolio();
            values.setStatus(WorkflPfStatusDao.PERMANENTLY_INVALIDATED);
            values.setModifiedBy(userId);
            values.setModifiedDate(now);
            values.setLastChange(now);
            WorkflPortfolio where = new WorkflPortfolio();
            where.setId(portfolio.getId());
            DaoFactory.getDaoWithContext(PortfolioMapper.class, requestContext).updateWhere(values, where, connection);
            BaseDao.copyAttributes(values, portfolio, true);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot invalidate workflow portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
        }
        historyRecorder.recordHistory(portfolio, null,
                WorkflowTask.create(portfolio, WorkflPfStatusDao.PERMANENTLY_INVALIDATED, reason), reason, clientAddress());
        return true;
    }

    /**
     * Refuses the open invalidation approvals (type 4) of the portfolio: they are decided as not
     * approved by the session's user.
     *
     * @return whether there was an open invalidation approval to refuse
     */
    public boolean refuse(@NotNull WorkflPortfolio portfolio, Map<String, ?> params)
            throws ServiceException, SQLException, RestException {
        Objects.requireNonNull(portfolio, "Cannot refuse an invalidation: the portfolio is null.");
        List<WorkflPfApproval> open = findOpenApprovals(portfolio);
        if (open.isEmpty()) {
            return false;
        }
        ApprovalDao approvalDao = DaoFactory.getDaoWithContext(ApprovalDao.class, requestContext);
        Date now = new Date();
        for (WorkflPfApproval approval : open) {
            WorkflPfApproval values = new WorkflPfApproval();
            values.setApproved(Boolean.FALSE);
            values.setApprovedBy(HistoryRecorder.userIdOf(session));
            values.setApprovalDate(now);
            WorkflPfApproval where = new WorkflPfApproval();
            where.setId(approval.getId());
            try {
                approvalDao.updateMatching(values, where, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot refuse the invalidation approval " + approval.getId()
                        + " of workflow portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
            }
        }
        historyRecorder.recordHistory(portfolio, null, WorkflowTask.create(portfolio, WorkflPfStatusDao.DENIED, reasonOf(params)),
                reasonOf(params), clientAddress());
        return true;
    }

    /** The invalidation approvals of the portfolio not decided yet. */
    private List<WorkflPfApproval> findOpenApprovals(WorkflPortfolio portfolio) throws SQLException {
        WorkflPfApproval pattern = new WorkflPfApproval();
        pattern.setWorkflPortfolioId(portfolio.getId());
        pattern.setActionId(Long.valueOf(INVALIDATION_APPROVAL_TYPE));
        List<WorkflPfApproval> approvals = DaoFactory.getDaoWithContext(ApprovalDao.class, requestContext)
                .findMatching(pattern, connection);
        approvals.removeIf(approval -> approval.getApproved() != null);
        return approvals;
    }

    private static String reasonOf(Map<String, ?> params) {
        for (String name : REASON_PARAMS) {
            if (params != null && params.get(name) != null) {
                Object value = params.get(name);
                return value instanceof String[] ? String.join(" ", (String[]) value) : String.valueOf(value);
            }
        }
        return null;
    }

    private InetAddress clientAddress() {
        return session != null ? session.getClientAddress() : null;
    }
}
