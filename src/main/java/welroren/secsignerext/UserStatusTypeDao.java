/*
 * Gives database access for UserStatusType entities; all reads and writes come from BaseDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserStatusType;

public class UserStatusTypeDao extends BaseDao<UserStatusType> {
    public UserStatusTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Returns a fresh empty entity on each call, never a shared one.
     */
    @Override
    protected UserStatusType newEntity() {
        return new UserStatusType();
    }
}
