package welroren.secsignerext;

import welroren.bo.SigAnnotCntctInfo;

/**
 * Data access for the contact info items of signature annotations (SigAnnotCntctInfo rows).
 */
public class SigAnnotCntctInfoDao extends BaseDao<SigAnnotCntctInfo> {

    public SigAnnotCntctInfoDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SigAnnotCntctInfo newEntity() {
        return new SigAnnotCntctInfo();
    }
}
