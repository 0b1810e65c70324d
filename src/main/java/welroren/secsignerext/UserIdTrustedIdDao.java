package welroren.secsignerext;

import welroren.user.bo.UserIdTrustedId;

/**
 * Data access for the trusted ids of a user id (UserIdTrustedId rows: userIdId, trustedId).
 */
public class UserIdTrustedIdDao extends BaseDao<UserIdTrustedId> {

    public UserIdTrustedIdDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserIdTrustedId newEntity() {
        return new UserIdTrustedId();
    }
}
