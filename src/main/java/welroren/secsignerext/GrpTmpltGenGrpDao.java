package welroren.secsignerext;

import welroren.user.bo.GrpTmpltGenGrp;

/**
 * Data access for the links between group templates and their generic user groups (GrpTmpltGenGrp
 * rows).
 */
public class GrpTmpltGenGrpDao extends BaseDao<GrpTmpltGenGrp> {

    public GrpTmpltGenGrpDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected GrpTmpltGenGrp newEntity() {
        return new GrpTmpltGenGrp();
    }
}
