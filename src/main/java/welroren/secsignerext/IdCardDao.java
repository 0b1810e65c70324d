package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.IdCard;

/**
 * Data access for identity cards of persons (IdCard rows).
 */
public class IdCardDao extends BaseDao<IdCard> {

    public IdCardDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected IdCard newEntity() {
        return new IdCard();
    }

    /**
     * The identity cards of the person.
     */
    public List<IdCard> findByPersonId(Long personId, Connection connection) throws SQLException {
        final IdCard filter = new IdCard();
        filter.setPersonId(personId);
        return findMatching(filter, connection);
    }
}
