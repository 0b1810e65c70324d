/*
 * Reads and rewrites which attribute sources are linked to one OIDC identity provider in one org.
 * Both methods key on the idpId/orgId pair. findAttrSources passes an example holding the pair to
 * findMatching. replaceAttrSources hands the same kind of example to delete and then inserts one
 * row per attribute source ID. All calls run on the caller's connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAttrSource;

public class OidcAttrSourceDao extends BaseDao<OidcAttrSource> {

    public OidcAttrSourceDao(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }

    @Override
    protected OidcAttrSource newEntity() {
        return new OidcAttrSource();
    }

    /**
     * Null IDs fail fast with a NullPointerException from Objects.requireNonNull, not a
     * DatabaseException, before any query is built.
     */
    public @NotNull List<OidcAttrSource> findAttrSources(Long idpId, Long orgId, Connection connection) throws DatabaseException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get list of OIDC attribute sources for given provider ID. OrgID is null.");
        Objects.requireNonNull(idpId, "Cannot get list of OIDC attribute sources for given provider ID. providerID is null.");
        final OidcAttrSource attrSourceQuery = new OidcAttrSource();
        attrSourceQuery.setIdpId(idpId);
        attrSourceQuery.setOrgId(orgId);
        return findMatching(attrSourceQuery, connection);
    }

    public void replaceAttrSources(Long[] oidcAttrSources, Long idpId, Long orgId, Connection connection) throws SQLException, DatabaseException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot update OIDC attribute sources. OrgID is null.");
        Objects.requireNonNull(idpId, "Cannot update OIDC attribute sources. providerID is null.");
        // The array is checked together with the IDs, so a null array fails before delete runs. An
        // empty array still deletes and then inserts nothing.
        Objects.requireNonNull(oidcAttrSources, "Cannot update OIDC attribute sources. oidcAttrSources is null.");

        final OidcAttrSource attrSourceForDelete = new OidcAttrSource();
        attrSourceForDelete.setIdpId(idpId);
        attrSourceForDelete.setOrgId(orgId);
        delete(attrSourceForDelete, connection);

        for (Long oidcAttrSource : oidcAttrSources) {
            OidcAttrSource newAttrSource = new OidcAttrSource();
            newAttrSource.setIdpId(idpId);
            newAttrSource.setAttrSourceId(oidcAttrSource);
            newAttrSource.setOrgId(orgId);
            insert(newAttrSource, connection);
        }
    }
}
