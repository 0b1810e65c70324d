/*
 * Data access object for RevocReasonType rows; newEntity, its only override, returns a new
 * RevocReasonType for BaseDao.
 */
package welroren.secsignerext;

import welroren.secpki.bo.RevocReasonType;

public class RevocReasonTypeDao extends BaseDao<RevocReasonType> {
    public RevocReasonTypeDao(RequestContext context, DaoConfig daoConfig) {
        super(context, daoConfig);
    }

    @Override
    protected RevocReasonType newEntity() {
        return new RevocReasonType();
    }
}
