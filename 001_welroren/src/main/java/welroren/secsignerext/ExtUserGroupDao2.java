package welroren.secsignerext;

import welroren.mobile.bo.ExtUserGroup;

/**
 * Data access for the user groups of external directories: LDAP, OIDC and cloud directory groups
 * (ExtUserGroup rows).
 */
public class ExtUserGroupDao2 extends BaseDao<ExtUserGroup> {

    public ExtUserGroupDao2(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ExtUserGroup newEntity() {
        return new ExtUserGroup();
    }
}
