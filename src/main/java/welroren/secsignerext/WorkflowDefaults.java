package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

/**
 * DAO of the organisations' workflow configuration ({@link WorkflowConf} rows), the inheritable config
 * ConfigServiceFactory hands out for WorkflowConf.
 */
public class WorkflowDefaults extends BaseDao<WorkflowConf> {

    /**
     * Wait period in milliseconds for the virus scan of uploaded documents when the configuration
     * sets none: no wait, as no scanner is configured by default.
     */
    public static final long DEFAULT_WAIT_PERIOD = 0L;

    public WorkflowDefaults(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflowConf newEntity() {
        return new WorkflowConf();
    }

    /**
     * The configuration of an org that has no WorkflowConf row: no column set, so every feature
     * is off, except that remote signature accounts are never deleted (0 days inactive or unused).
     */
    @NotNull
    public static WorkflowConf createDefault(@NotNull Long orgId) {
        final WorkflowConf conf = new WorkflowConf();
        conf.setOrgId(orgId);
        conf.setRemSigAccntInactiveDays(0);
        conf.setRemSigAccntUnusedDays(0);
        return conf;
    }
}
