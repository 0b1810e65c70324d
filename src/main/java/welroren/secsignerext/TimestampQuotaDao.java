package welroren.secsignerext;

import welroren.secpki.bo.TimestampQuota;

/**
 * Data access for the timestamp quotas of user IDs (TimestampQuota rows).
 */
public class TimestampQuotaDao extends BaseDao<TimestampQuota> {

    public TimestampQuotaDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected TimestampQuota newEntity() {
        return new TimestampQuota();
    }
}
