/*
 * Data access object for SecPKIAdmin rows; its only own code is newEntity, which returns a new
 * SecPKIAdmin.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SecPKIAdmin;

public class SecPKIAdminDao extends BaseDao<SecPKIAdmin> {

    public SecPKIAdminDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected SecPKIAdmin newEntity() {
        return new SecPKIAdmin();
    }
    
}
