package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.SignUpConf;

/**
 * Data access for sign-up configurations (SignUpConf rows).
 */
public class SignUpConfDao2 extends BaseDao<SignUpConf> {

    public SignUpConfDao2(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected SignUpConf newEntity() {
        return new SignUpConf();
    }

    /**
     * Writes the set attributes of values to the configurations matching the filter.
     *
     * @return the number of updated configurations.
     */
    public long update(SignUpConf values, SignUpConf filter, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return updateMatching(values, filter, connection);
    }

    public List<SignUpConf> selectByTemplate(SignUpConf filter, Connection connection) throws SQLException {
        return findMatching(filter, connection);
    }
}
