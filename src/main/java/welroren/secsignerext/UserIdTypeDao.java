package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserIdType;

/**
 * Data access for the types of user ids (certificate user, PIN account, SecSign ID, ...).
 */
public class UserIdTypeDao extends BaseDao<UserIdType> {

    public UserIdTypeDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected UserIdType newEntity() {
        return new UserIdType();
    }

    public UserIdType getUserIdType(Long userIdTypeId, Connection connection) throws SQLException {
        return findById(userIdTypeId, connection);
    }
}
