/*
 * Reads, replaces and removes the auto-group assignments of an OIDC identity provider within an
 * org, each row linking the provider to a generic user group ID. Every method builds an example
 * bean holding idpId and orgId. findAutoGroups passes it to findMatching. replaceAutoGroups passes
 * it to delete and then inserts one row per group ID. deleteAutoGroups only deletes. All calls run
 * on the caller's connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAutoGroup;

public class OidcAutoGroupDao extends BaseDao<OidcAutoGroup> {

    public OidcAutoGroupDao(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }

    @Override
    protected OidcAutoGroup newEntity() {
        return new OidcAutoGroup();
    }

    /**
     * A null orgId or idpId raises DatabaseException before any query is built.
     */
    public @NotNull List<OidcAutoGroup> findAutoGroups(Long idpId, Long orgId, Connection connection) throws DatabaseException, SQLException {
        if (orgId == null) {
            throw new DatabaseException("No orgID given");
        }
        if (idpId == null) {
            throw new DatabaseException("No providerID given");
        }
        final OidcAutoGroup autoGroupQuery = new OidcAutoGroup();
        autoGroupQuery.setIdpId(idpId);
        autoGroupQuery.setOrgId(orgId);
        return findMatching(autoGroupQuery, connection);
    }

    public void replaceAutoGroups(Long[] oidcAutoGroups, Long idpId, Long orgId, Connection connection) throws DatabaseException, SQLException, ServiceException {
        if (orgId == null) {
            throw new DatabaseException("No orgID given");
        }
        if (idpId == null) {
            throw new DatabaseException("No providerID given");
        }

        final OidcAutoGroup autoGroupForDelete = new OidcAutoGroup();
        autoGroupForDelete.setIdpId(idpId);
        autoGroupForDelete.setOrgId(orgId);
        delete(autoGroupForDelete, connection);

        // A null array is reported only after delete has already been called on the connection. An
        // empty array clears the set without raising.
        if (oidcAutoGroups != null) {
            for (Long oidcAutoGroup : oidcAutoGroups) {
                OidcAutoGroup newNutoGroup = new OidcAutoGroup();
                newNutoGroup.setIdpId(idpId);
                newNutoGroup.setGenericUserGroupId(oidcAutoGroup);
                newNutoGroup.setOrgId(orgId);
                insert(newNutoGroup, connection);
            }
        } else {
            throw new DatabaseException("No autoGroups given");
        }
    }

    /**
     * Only idpId is checked here; orgId goes into the example exactly as passed.
     */
    public void deleteAutoGroups(Long idpId, Long orgId, Connection connection) throws DatabaseException, ServiceException, SQLException {
        if (idpId == null) {
            throw new DatabaseException("No providerID given");
        }

        final OidcAutoGroup userGroup = new OidcAutoGroup();
        userGroup.setIdpId(idpId);
        userGroup.setOrgId(orgId);
        delete(userGroup, connection);
    }
}
