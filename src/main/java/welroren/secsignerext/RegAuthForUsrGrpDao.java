package welroren.secsignerext;

import welroren.ca.certmanage.bo.RegAuthForUsrGrp;

/**
 * Data access for the links of registration authorities to generic user groups (RegAuthForUsrGrp rows).
 */
public class RegAuthForUsrGrpDao extends BaseDao<RegAuthForUsrGrp> {

    public RegAuthForUsrGrpDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RegAuthForUsrGrp newEntity() {
        return new RegAuthForUsrGrp();
    }
}
