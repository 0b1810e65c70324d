package welroren.secsignerext;

import welroren.mobile.bo.GrpLoginGroup;

/**
 * Data access for the login method settings of user groups (GrpLoginGroup rows).
 */
public class GrpLoginGroupDao extends BaseDao<GrpLoginGroup> {

    public GrpLoginGroupDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected GrpLoginGroup newEntity() {
        return new GrpLoginGroup();
    }
}
