package welroren.secsignerext;

import welroren.user.bo.DuplCheckConf;

/**
 * Data access for the duplicate-check configuration of ID profiles (DuplCheckConf rows).
 */
public class IdProfileService2 extends BaseDao<DuplCheckConf> {

    public IdProfileService2(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected DuplCheckConf newEntity() {
        return new DuplCheckConf();
    }
}
