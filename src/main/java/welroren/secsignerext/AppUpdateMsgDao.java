package welroren.secsignerext;

import welroren.mobile.bo.AppUpdateMsg;

/**
 * DAO of the messages the mobile app shows when an update is available or required
 * ({@link AppUpdateMsg}).
 */
public class AppUpdateMsgDao extends BaseDao<AppUpdateMsg> {

    public AppUpdateMsgDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected AppUpdateMsg newEntity() {
        return new AppUpdateMsg();
    }
}
