package welroren.secsignerext;

import welroren.ca.certmanage.bo.SmartcardUserCrt;

/**
 * Data access for the certificates of users stored on smart cards (SmartcardUserCrt rows).
 */
public class SmartcardUserCrtDao extends BaseDao<SmartcardUserCrt> {

    public SmartcardUserCrtDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SmartcardUserCrt newEntity() {
        return new SmartcardUserCrt();
    }
}
