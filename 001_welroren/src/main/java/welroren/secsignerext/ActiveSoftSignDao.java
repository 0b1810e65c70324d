package welroren.secsignerext;

import welroren.secpki.bo.ActiveSoftSign;

/**
 * Data access for the active soft signing units (ActiveSoftSign rows).
 */
public class ActiveSoftSignDao extends BaseDao<ActiveSoftSign> {

    public ActiveSoftSignDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ActiveSoftSign newEntity() {
        return new ActiveSoftSign();
    }
}
