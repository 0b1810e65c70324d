package welroren.secsignerext;

import welroren.mobile.bo.StripeTACntngnt;

/**
 * DAO of the links of payment transactions to contingent templates ({@link StripeTACntngnt}).
 */
public class StripeTaContingentMapper extends BaseDao<StripeTACntngnt> {

    public StripeTaContingentMapper(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected StripeTACntngnt newEntity() {
        return new StripeTACntngnt();
    }
}
