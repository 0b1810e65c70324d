package welroren.secsignerext;

import welroren.secpki.bo.OrgCACheckConf;

/**
 * Data access for the CA check configuration of the orgs (OrgCACheckConf rows).
 */
public class OrgCACheckConfDao extends BaseDao<OrgCACheckConf> {

    public OrgCACheckConfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected OrgCACheckConf newEntity() {
        return new OrgCACheckConf();
    }
}
