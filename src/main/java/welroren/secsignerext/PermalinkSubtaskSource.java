package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import welroren.forms.bo.FormInstance;

/**
 * The subtasks of a permalink signer before sign-up: only the action of the template step is
 * known, no portfolio yet, so there are no forms, documents, uploads or checks.
 */
class PermalinkSubtaskSource implements SubtaskSource {

    private final Long workflowActionId;
    private final Connection connection;

    PermalinkSubtaskSource(Long workflowActionId, RequestContext requestContext, Connection connection) {
        this.workflowActionId = workflowActionId;
        this.connection = connection;
    }

    static boolean needsEidApproval(Long workflowActionId, Connection connection) throws SQLException {
        final List<Long> approvals = DaoFactory.getDao(WorkflowActionDao.class).getSignApprovalTypeIds(workflowActionId, connection);
        return approvals.contains(6L) || approvals.contains(7L);
    }

    @Override
    public List<FormInstance> getFormInstances() {
        return Collections.emptyList();
    }

    @Override
    public List<SignDocument> getDocumentForms() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasUploadRequests() {
        return false;
    }

    @Override
    public List<EntryBatch> getCheckDocuments() {
        return Collections.emptyList();
    }

    @Override
    public boolean isEidDone() throws SQLException {
        return !needsEidApproval(workflowActionId, connection);
    }
}
