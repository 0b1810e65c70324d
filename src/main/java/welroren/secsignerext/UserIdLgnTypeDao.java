package welroren.secsignerext;

import welroren.user.bo.UserIdLgnType;

/**
 * Data access for the login types allowed to a user id (UserIdLgnType rows: userIdId, loginTypeId).
 */
public class UserIdLgnTypeDao extends BaseDao<UserIdLgnType> {

    public UserIdLgnTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserIdLgnType newEntity() {
        return new UserIdLgnType();
    }
}
