package welroren.secsignerext;

import welroren.ca.certmanage.bo.RegAuthExtLdapDr;

/**
 * Data access for the LDAP directories a registration authority may work on (RegAuthExtLdapDr rows).
 */
public class RegAuthExtLdapDrDao extends BaseDao<RegAuthExtLdapDr> {

    public RegAuthExtLdapDrDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RegAuthExtLdapDr newEntity() {
        return new RegAuthExtLdapDr();
    }
}
