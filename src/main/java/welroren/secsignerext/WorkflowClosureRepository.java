/*
 * Reads and deletes the WorkflClosure rows of one workflow template by handing BaseDao's matching
 * calls a WorkflClosure whose only set field is the template id; both methods throw a
 * ServiceException on a null template id before any database call.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflClosure;

/**
 * Data access for the closing mails of workflow templates (WorkflClosure rows).
 */
public class WorkflowClosureRepository extends BaseDao<WorkflClosure> {

    public WorkflowClosureRepository(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflClosure newEntity() {
        return new WorkflClosure();
    }

    /**
     * The closing mails of the workflow template.
     */
    public List<WorkflClosure> findByTemplateId(Long templateId, Connection connection) throws ServiceException, SQLException {
        // A null id is refused here rather than put into the filter, so the read never runs
        // without a template.
        if (templateId == null) {
            throw new ServiceException("Cannot read workflow closures. Workflow template ID is null.");
        }
        WorkflClosure filter = new WorkflClosure();
        filter.setWorkflowTemplateId(templateId);
        return findMatching(filter, connection);
    }

    /**
     * Deletes every closing mail of the workflow template and returns the count.
     */
    public long deleteByTemplateId(Long templateId, Connection connection) throws ServiceException, SQLException {
        // The same guard as the read, so a delete never runs with a filter that names no template.
        if (templateId == null) {
            throw new ServiceException("Cannot delete entries from WorkflClosure. Workflow template ID is null.");
        }
        WorkflClosure filter = new WorkflClosure();
        filter.setWorkflowTemplateId(templateId);
        // The count returned here is both logged and returned, and it is logged even when it is
        // zero.
        long deleted = deleteMatching(filter, connection);
        Logger.logSevere("Deleted " + deleted + " entries from WorkflClosure");
        return deleted;
    }
}
