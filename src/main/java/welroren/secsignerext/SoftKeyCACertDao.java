package welroren.secsignerext;

import welroren.user.bo.SoftKeyCACert;

/**
 * Data access for the CA certificates of soft keys (SoftKeyCACert rows).
 */
public class SoftKeyCACertDao extends BaseDao<SoftKeyCACert> {

    public SoftKeyCACertDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SoftKeyCACert newEntity() {
        return new SoftKeyCACert();
    }
}
