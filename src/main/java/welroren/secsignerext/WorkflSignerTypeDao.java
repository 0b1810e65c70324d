package welroren.secsignerext;

import welroren.workflow.bo.WorkflSignerType;

/**
 * Data access for the workflow signer types (WorkflSignerType rows).
 */
public class WorkflSignerTypeDao extends BaseDao<WorkflSignerType> {

    public WorkflSignerTypeDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected WorkflSignerType newEntity() {
        return new WorkflSignerType();
    }
}
