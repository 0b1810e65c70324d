package welroren.secsignerext;

import welroren.bo.DashbrdPosition;

/**
 * Data access for the dashboard positions (DashbrdPosition rows).
 */
public class DashbrdPositionDao extends BaseDao<DashbrdPosition> {

    public DashbrdPositionDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected DashbrdPosition newEntity() {
        return new DashbrdPosition();
    }
}
