package welroren.secsignerext;

import welroren.user.bo.UserGroupAgent;

/**
 * Data access for the agents (deputies) of user groups (UserGroupAgent rows).
 */
public class UserGroupAgentDao extends BaseDao<UserGroupAgent> {

    public UserGroupAgentDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected UserGroupAgent newEntity() {
        return new UserGroupAgent();
    }
}
