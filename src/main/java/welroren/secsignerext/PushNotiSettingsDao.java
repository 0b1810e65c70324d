package welroren.secsignerext;

import welroren.mobile.bo.PushNotiSettings;

/**
 * Data access for the push notification settings of the orgs (PushNotiSettings rows).
 */
public class PushNotiSettingsDao extends BaseDao<PushNotiSettings> {

    public PushNotiSettingsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PushNotiSettings newEntity() {
        return new PushNotiSettings();
    }
}
