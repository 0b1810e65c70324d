package welroren.secsignerext;

import welroren.workflow.bo.DataItemAccess;

/**
 * Data access for the data items a user group may access (DataItemAccess rows).
 */
public class DataItemAccessDao extends BaseDao<DataItemAccess> {

    public DataItemAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected DataItemAccess newEntity() {
        return new DataItemAccess();
    }
}
