package welroren.secsignerext;

import welroren.workflow.bo.DataItem;

/**
 * A data access object (DAO) for {@link DataItem} objects.
 */
public class DataItemDao extends BaseDao<DataItem>
{
    public DataItemDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected DataItem newEntity() {
        return new DataItem();
    }
}
