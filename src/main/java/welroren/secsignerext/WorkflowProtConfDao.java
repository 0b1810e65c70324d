package welroren.secsignerext;

import welroren.workflow.bo.WorkflProtConf;

/**
 * DAO of the organisations' workflow protocol configuration ({@link WorkflProtConf} rows).
 */
public class WorkflowProtConfDao extends BaseDao<WorkflProtConf> {

    public WorkflowProtConfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflProtConf newEntity() {
        return new WorkflProtConf();
    }

    /**
     * The protocol configuration of an org that has none stored: nothing is required and no
     * optional information is added to the protocol.
     */
    public static WorkflProtConf defaultConfig(Long orgId) {
        final WorkflProtConf config = new WorkflProtConf();
        config.setOrgId(orgId);
        return config;
    }
}
