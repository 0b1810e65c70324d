package welroren.secsignerext;

import welroren.user.bo.UserReminder;

/**
 * Data access for the reminders of user IDs (UserReminder rows).
 */
public class UserReminderDao extends BaseDao<UserReminder> {

    public UserReminderDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserReminder newEntity() {
        return new UserReminder();
    }
}
