package welroren.secsignerext;

import welroren.mobile.bo.LicenceOldIds;

/**
 * Data access for the licence ids the orgs used before (LicenceOldIds rows: orgId, licenceId).
 */
public class SecSignIdLicenceDao extends BaseDao<LicenceOldIds> {

    public SecSignIdLicenceDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected LicenceOldIds newEntity() {
        return new LicenceOldIds();
    }
}
