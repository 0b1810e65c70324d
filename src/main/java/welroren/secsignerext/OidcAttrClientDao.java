package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAttrClient;

/**
 * The ID token claims an OIDC client gets (OidcAttrClient rows: claim id, client id).
 */
public class OidcAttrClientDao extends BaseDao<OidcAttrClient> {

    public OidcAttrClientDao(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }

    @Override
    protected OidcAttrClient newEntity() {
        return new OidcAttrClient();
    }

    /** The claim assignments matching the example, e.g. all of one client. */
    public List<OidcAttrClient> findByClient(OidcAttrClient example, Connection connection) throws SQLException {
        return findMatching(example, connection);
    }

    /** How many clients get the claim the example names. */
    public long countByClaim(OidcAttrClient example, Connection connection) throws SQLException {
        return countMatching(example, connection);
    }

    /** Deletes the claim assignments matching the example, e.g. all of one client. */
    public long deleteByClient(OidcAttrClient example, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(example, connection);
    }
}
