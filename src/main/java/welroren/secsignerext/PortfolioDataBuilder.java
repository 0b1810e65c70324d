/*
 * Assembles a SignatureStatusView for a signing portfolio found by transaction id and organization
 * id. getPortfolioData looks for a live workflow portfolio first and falls back to the archived
 * one. Each builder gathers document infos, maps the portfolio's state, and calls
 * getPortfolioSteps. getPortfolioSteps reads the workflow history and turns each step's entries
 * into one SignerSummary through buildStep.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = true)
public class PortfolioDataBuilder {

    @Injected
    ArchiveRevocationService   archDocumentService;
    @Injected
    ArchiveService             archPortfolioService;
    @Injected
    WorkflowDocumentService    portfolioDocumentService;
    /**
     * Handed to every lookup made through DaoFactory in this class, so these reads within one call
     * share the same connection.
     */
    @Injected
    Connection                 connection;

    /**
     * Retrieve portfolio data for given transactionId and organizationId. <br>
     * First try to read data by the workflow tables, if not exist, try to read
     * data by the archived tables.
     *
     * @param transactionId
     *            id of transaction
     * @param organizationId
     *            organizationId of the org
     * @return Optional portfolio data or empty
     */
    public Optional<SignatureStatusView> getPortfolioData(final @NotNull String transactionId,
            final @NotNull Long organizationId) throws SQLException, ServiceException {

        Objects.requireNonNull(transactionId, "portfolioTransactionId must not be null");
        Objects.requireNonNull(organizationId, "orgId must not be null");

        // Workflow tables are checked first; the archive is consulted only when no live portfolio
        // matches, so a portfolio found in both is reported from the workflow side.
        final PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);
        final Optional<WorkflPortfolio> opPortfolio = portfolioDao.findByTransactionId(transactionId, organizationId, connection);
        if (opPortfolio.isPresent()) {
            final WorkflPortfolio portfolio = opPortfolio.get();
            return Optional.of(buildWorkflowPortfolioData(portfolio));
        } else {
            final Optional<ArchPortfolio> opArchPortfolio = archPortfolioService.findByTransactionId(transactionId,
                    organizationId);
            if (opArchPortfolio.isPresent()) {
                final ArchPortfolio portfolio = opArchPortfolio.get();
                return Optional.of(buildArchivePortfolioData(portfolio));
            } else {
                // Neither the workflow tables nor the archive know this transaction for the given
                // organization.
                return Optional.empty();
            }
        }
    }

    /**
     * Any exception on this path, checked or not, is rethrown as IllegalStateException carrying
     * the portfolio id, so callers never see a SQLException from the workflow branch.
     */
    private final SignatureStatusView buildWorkflowPortfolioData(final @NotNull WorkflPortfolio portfolio) {
        try {
            final Long portfolioId = portfolio.getId();
            final String portfolioName = portfolio.getName();
            final Integer version = portfolio.getStatus();
            final Date dateChanged = portfolio.getLastChange();
            final WorkflPfStepMapper pfStepDao = DaoFactory.getDao(WorkflPfStepMapper.class);
            final List<WorkflPfStep> pfSteps = pfStepDao.getStepsByPortfolio(portfolioId, connection);
            // The portfolio's status value is what is mapped to PortfolioState here, and the same
            // state later decides each signer's SignatureStatus.
            final PortfolioState state = PortfolioState.fromValue(version);
            for (final WorkflPfStep pfStep : pfSteps) {
                DaoFactory.getDao(WorkflowActionDao.class).getActionTypeIds(pfStep.getId(), connection);
                final Long signerRef = pfStep.getId();
                DaoFactory.getDao(PortfolioStepSignerDao.class).getSignersByStepAndSignerRef(portfolioId,
                        signerRef, connection);
            }
            // History is read by the same workflow portfolio id that the steps were loaded with.
            final List<SignerSummary> listWorkflowSteps = getPortfolioSteps(portfolioId, state);
            // Workflow documents are converted one by one, in the order the service returns them.
            final List<DocumentInfo> documentInfos = portfolioDocumentService.listWorkflowDocuments(portfolioId)
                    .stream()
                    .map(DocumentInfo::fromWorkflDocument)
                    .collect(Collectors.toList());
            return new SignatureStatusView(state, documentInfos, portfolioName, dateChanged, listWorkflowSteps);
        } catch (final Exception e) {
            throw new IllegalStateException("Error building PortfolioData for portfolio id=" + portfolio.getId(),
                    e);
        }
    }

    /**
     * Unlike the workflow path, checked exceptions from the archive service and the history lookup
     * reach the caller unwrapped.
     */
    private final SignatureStatusView buildArchivePortfolioData(final @NotNull ArchPortfolio portfolio) throws SQLException, ServiceException {

        final List<ArchDocument> pfDocuments = archDocumentService
                .getArchDocumentsByPortfolio(portfolio.getId());
        final List<DocumentInfo> pfDocumentInfo = new ArrayList<>();
        for (ArchDocument arDocument : pfDocuments) {
            pfDocumentInfo.add(DocumentInfo.fromArchDocument(arDocument));
        }
        // Step history is looked up by the archive record's workflow portfolio id, not by the
        // archive record's own id.
        final List<SignerSummary> listWorkflowSteps = getPortfolioSteps(portfolio.getWorkflPortfolioId(),
                PortfolioState.fromValue(portfolio.getVersion()));

        // For archived portfolios the state comes from the version field, and the displayed name
        // is the template name.
        return new SignatureStatusView(PortfolioState.fromValue(portfolio.getVersion()), pfDocumentInfo,
                portfolio.getTemplateName(),
                portfolio.getDateChanged(), listWorkflowSteps);
    }

    /**
     * Get for each portfolio step the history. <br>
     *
     * @param portfolioId
     *            portfolioId of the portfolio
     * @param portfolioState
     *            state of the portfolio
     * @return list of {@link SignerSummary}
     */
    public List<SignerSummary> getPortfolioSteps(final @NotNull Long portfolioId,
            final @NotNull PortfolioState portfolioState)
            throws SQLException, ServiceException {

        Objects.requireNonNull(portfolioId, "portfolioId must not be null");
        Objects.requireNonNull(portfolioState, "portfolioState must not be null");

        final WorkflowHistoryMapper workflHistDao = DaoFactory.getDao(WorkflowHistoryMapper.class);
        final List<WorkflowHistory> archHystoryEntries = workflHistDao.findByPortfolioId(portfolioId, connection);
        // Only rows with both a step id and a step signer id count. Rows are grouped by step id,
        // and each group yields one SignerSummary. Example: rows (step 5, t1), (step 5, t3) and
        // (step 7, t2) give two summaries, step 5 built from its t3 row and step 7 from its t2
        // row.
        return archHystoryEntries.stream()
                .filter(history -> history.getStepId() != null)
                .filter(history -> history.getStepSignerId() != null)
                .collect(Collectors.groupingBy(WorkflowHistory::getStepId))
                .values().stream()
                .map(stepList -> {
                    // Sorts each group in place by created date before building; a null created
                    // date makes the comparator throw NullPointerException.
                    stepList.sort(Comparator.comparing(WorkflowHistory::getCreatedDate));
                    return buildStep(stepList, portfolioState);
                })
                .collect(Collectors.toList());
    }

    /**
     * build {@code SignerSummary} from {@code WorkflowHistory}.
     * Use the newest step to retrieve information of the signer.
     * All actionTypeIds will be retrieved from the historyEntries.
     *
     * @param historyEntries
     *            list of {@link WorkflowHistory}
     * @param portfolioState
     *            state of the portfolio
     * @return filled step with all data
     */
    private final SignerSummary buildStep(final List<WorkflowHistory> historyEntries,
            final PortfolioState portfolioState) {

        // get() cannot fail here because groupingBy only creates groups that hold at least one
        // row; this is the signer's latest state.
        final WorkflowHistory newestRecord = historyEntries.stream()
                .max(Comparator.comparing(WorkflowHistory::getCreatedDate)).get();
        // Action type ids are translated to codes. An id missing from the map turns into a null
        // entry, which distinct keeps only once.
        final Map<Long, String> typeCodeMap = WorkflActionTypeDao.getActionTypeCodeMap();
        final List<String> actionTypes = historyEntries.stream()
                .map(wh -> wh.getActionTypeId())
                .filter(Objects::nonNull)
                .map(typeCodeMap::get)
                .distinct()
                .collect(Collectors.toList());
        // Name, signer type, e-mail and timestamp all come from the newest row; the Date is
        // converted to an Instant through its epoch milliseconds.
        return new SignerSummary(newestRecord.getSignerName(),
                new SignerType2(newestRecord.getSignerTypeId().intValue()),
                SignatureStatus.fromHistory(newestRecord, portfolioState),
                newestRecord.getEmailAddress(), actionTypes, Instant.ofEpochMilli(newestRecord.getCreatedDate().getTime()), null);
    }
}
