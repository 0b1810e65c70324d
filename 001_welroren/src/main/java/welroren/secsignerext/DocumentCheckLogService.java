package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfDocChLog;

/**
 * Data access for the log of document checks (WorkflPfDocChLog rows).
 */
public class DocumentCheckLogService extends BaseDao<WorkflPfDocChLog> {

    public DocumentCheckLogService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfDocChLog newEntity() {
        return new WorkflPfDocChLog();
    }
}
