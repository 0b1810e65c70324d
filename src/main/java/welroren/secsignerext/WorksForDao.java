package welroren.secsignerext;

import welroren.user.bo.WorksFor;

/**
 * Data access for the orgs a person works for (WorksFor rows: personId, orgId).
 */
public class WorksForDao extends BaseDao<WorksFor> {

    public WorksForDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorksFor newEntity() {
        return new WorksFor();
    }
}
