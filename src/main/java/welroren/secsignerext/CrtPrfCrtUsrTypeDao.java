/*
 * Binds the generic BaseDao to CrtPrfCrtUsrType, passing on the request context and config and
 * creating empty entities through newEntity.
 */
package welroren.secsignerext;

import welroren.ca.certmanage.bo.CrtPrfCrtUsrType;

public class CrtPrfCrtUsrTypeDao extends BaseDao<CrtPrfCrtUsrType> {
    public CrtPrfCrtUsrTypeDao(final RequestContext req, final DaoConfig config) {
        super(req, config);
    }

    @Override
    protected CrtPrfCrtUsrType newEntity() {
        return new CrtPrfCrtUsrType();
    }

}
