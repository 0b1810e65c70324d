package welroren.secsignerext;

import welroren.notifications.bo.NotificationConf;

/**
 * Data access for the notifications an organisation sends (NotificationConf rows).
 */
public class NotificationConfDao extends BaseDao<NotificationConf> {

    public NotificationConfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected NotificationConf newEntity() {
        return new NotificationConf();
    }
}
