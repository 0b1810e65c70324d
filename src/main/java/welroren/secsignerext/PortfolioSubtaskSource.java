/*
 * Answers a signer's subtask questions for one portfolio step by querying DAOs and a service with
 * the portfolio and step ids. Form instances, document forms and upload requests are looked up by
 * portfolio id, upload requests also by step id, while check documents and the eID state depend on
 * the step alone. The DAO lookups all run on the connection passed to the constructor, so it must
 * stay open while the source is in use.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The subtasks of a signer of a running portfolio step.
 */
class PortfolioSubtaskSource implements SubtaskSource {

    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final Connection connection;

    PortfolioSubtaskSource(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext requestContext, Connection connection) {
        this.portfolio = portfolio;
        this.step = step;
        this.connection = connection;
    }

    @Override
    public List<FormInstance> getFormInstances() throws SQLException, DatabaseException {
        return DaoFactory.getDao(FormInstanceService.class).findByPortfolioId(portfolio.getId(), connection);
    }

    @Override
    public List<SignDocument> getDocumentForms() throws SQLException, ServiceException {
        // Copied into a new ArrayList, which also widens the element type to SignDocument; the two
        // false flags go to the DAO as it defines them.
        return new ArrayList<>(DaoFactory.getDao(WorkflDocumentMapper.class).findByPortfolio(portfolio.getId(), false, false, connection));
    }

    @Override
    public boolean hasUploadRequests() throws SQLException, RestException {
        // True as soon as the service returns at least one upload request for this portfolio and
        // step.
        return !ServiceLocator.getInstance().getService(UploadDocRequestService.class).fetchPortfolioUploadDocRequests(portfolio.getId(), step.getId()).isEmpty();
    }

    /** The documents the step may view but not sign, each with the checks the step recorded for it. */
    @Override
    public List<EntryBatch> getCheckDocuments() throws SQLException, DatabaseException {
        final WorkflPfDocAccess accessFilter = new WorkflPfDocAccess();
        accessFilter.setWorkflPfStepId(step.getId());
        final List<EntryBatch> batches = new ArrayList<>();
        for (WorkflPfDocAccess access : DaoFactory.getDao(DocAccessDao.class).find(accessFilter, connection)) {
            // Signable documents are skipped, so only view-only accesses yield a batch, including
            // those whose flag is null.
            if (!Boolean.TRUE.equals(access.getSignable())) {
                final WorkflPfDocCheck checkFilter = new WorkflPfDocCheck();
                checkFilter.setWorkflPfStepId(step.getId());
                checkFilter.setDocumentId(access.getWorkflDocumentId());
                // One batch per view-only document, holding that step's checks for it; a document
                // without checks still gets a batch with whatever list the DAO returns.
                batches.add(new EntryBatch(access.getWorkflDocumentId(), DaoFactory.getDao(DocCheckDao.class).findByExample(checkFilter, connection)));
            }
        }
        return batches;
    }

    /** Done when the step is finished or its action asks for no eID approval (types 6 and 7). */
    @Override
    public boolean isEidDone() throws SQLException {
        // A finished step short-circuits the expression, so the action lookup in the database is
        // not run.
        return Boolean.TRUE.equals(step.getFinished()) || !PermalinkSubtaskSource.needsEidApproval(step.getWorkflowActionId(), connection);
    }
}
