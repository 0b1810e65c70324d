package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import welroren.user.bo.SignUpConf;

/**
 * Data access for sign-up configurations (SignUpConf rows).
 */
public class SignUpConfMapper extends BaseDao<SignUpConf> {

    public SignUpConfMapper(RequestContext requestContext, DaoConfig config) {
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

    /**
     * The objects of the pattern's type bound to the configuration by the relation rows of relationDao (signUpConfId
     * and the object's id, e.g. userGroupId). The pattern is reused as filter.
     */
    public <R extends BusinessObject, L extends BusinessObject> List<R> loadRelated(R pattern, Long signUpConfId,
            BaseDao<L> relationDao, Connection connection) throws SQLException {
        final L filter = relationDao.newEntity();
        setAttribute(filter, "signUpConfId", signUpConfId);
        final String table = pattern.getClass().getSimpleName();
        final List<R> related = new ArrayList<>();
        for (final L relation : relationDao.findMatching(filter, connection)) {
            pattern.setId((Long) toMap(relation).get(table.toLowerCase(Locale.ROOT) + "id"));
            related.addAll(getDatabaseOperations().select(pattern, table, keyColumnsOf(pattern), columnsOf(pattern), connection));
        }
        return related;
    }
}
