package welroren.secsignerext;

import welroren.bo.SigAnnotType;

/**
 * Data access for the signature annotation types (SigAnnotType rows).
 */
public class SigAnnotTypeDao extends BaseDao<SigAnnotType> {

    public SigAnnotTypeDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SigAnnotType newEntity() {
        return new SigAnnotType();
    }
}
