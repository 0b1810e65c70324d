package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcClientUsrGroup;

/**
 * The user groups whose members may log in at an OIDC client (OidcClientUsrGroup rows: client id,
 * user group id).
 */
public class OidcClientUsrGroupDao extends BaseDao<OidcClientUsrGroup> {

    public OidcClientUsrGroupDao(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }

    @Override
    protected OidcClientUsrGroup newEntity() {
        return new OidcClientUsrGroup();
    }

    /** The group assignments matching the example, e.g. all of one client. */
    public List<OidcClientUsrGroup> findByClient(OidcClientUsrGroup example, Connection connection)
            throws ServiceException, SQLException {
        return findMatching(example, connection);
    }

    /** Deletes the group assignments matching the example, e.g. all of one client. */
    public long deleteByClient(OidcClientUsrGroup example, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(example, connection);
    }
}
