package welroren.secsignerext;

import welroren.workflow.bo.WorkflowConf;

/**
 * DAO of the organisations' workflow configuration ({@link WorkflowConf} rows), the inheritable config
 * ConfigServiceFactory hands out for WorkflowConf.
 */
public class WorkflowDefaults extends BaseDao<WorkflowConf> {

    public WorkflowDefaults(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflowConf newEntity() {
        return new WorkflowConf();
    }
}
