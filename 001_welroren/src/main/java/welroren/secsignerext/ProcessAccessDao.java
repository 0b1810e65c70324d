package welroren.secsignerext;

import welroren.workflow.bo.ProcessAccess;

/**
 * Data access for the rights of user groups on data processes (ProcessAccess rows: dataProcessID,
 * userGroupID, includeChildren).
 */
public class ProcessAccessDao extends BaseDao<ProcessAccess> {

    public ProcessAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ProcessAccess newEntity() {
        return new ProcessAccess();
    }
}
