package welroren.secsignerext;

import welroren.ca.certmanage.bo.Smartcard;

/**
 * Data access for the smart cards registered to a user ID (Smartcard rows).
 */
public class SmartcardDao extends BaseDao<Smartcard> {

    public SmartcardDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected Smartcard newEntity() {
        return new Smartcard();
    }
}
