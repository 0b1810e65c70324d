package welroren.secsignerext;

import welroren.user.bo.OrgPersonData;

/**
 * Data access for the person data types an org collects, with their status and order (OrgPersonData rows).
 */
public class OrgPersonDataDao extends BaseDao<OrgPersonData> {

    public OrgPersonDataDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected OrgPersonData newEntity() {
        return new OrgPersonData();
    }
}
