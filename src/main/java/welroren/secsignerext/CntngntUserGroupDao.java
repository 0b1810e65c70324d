package welroren.secsignerext;

import welroren.mobile.bo.CntngntUserGroup;

/**
 * Data access for the assignment of user groups (by name) to contingent user types
 * (CntngntUserGroup rows).
 */
public class CntngntUserGroupDao extends BaseDao<CntngntUserGroup> {

    public CntngntUserGroupDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected CntngntUserGroup newEntity() {
        return new CntngntUserGroup();
    }
}
