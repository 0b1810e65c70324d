package welroren.secsignerext;

import welroren.workflow.bo.WorkflowSettings;

/**
 * DAO of the organisations' workflow settings ({@link WorkflowSettings} rows).
 */
public class WorkflowSettingsDao extends BaseDao<WorkflowSettings> {

    public WorkflowSettingsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflowSettings newEntity() {
        return new WorkflowSettings();
    }
}
