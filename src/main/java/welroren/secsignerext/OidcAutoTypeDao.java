/*
 * Reads, replaces and removes the auto-type assignments of an OIDC identity provider within an
 * org, each row linking the provider to a CntngntUserTypeId. The methods key on the idpId/orgId
 * pair. findAutoTypes passes an example holding it to findMatching. replaceAutoTypes passes it to
 * delete and then inserts one row per type ID. deleteAutoTypes only deletes. All calls run on the
 * caller's connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAutoType;

public class OidcAutoTypeDao extends BaseDao<OidcAutoType> {

    public OidcAutoTypeDao(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }

    @Override
    protected OidcAutoType newEntity() {
        return new OidcAutoType();
    }


    public @NotNull List<OidcAutoType> findAutoTypes(@NotNull Long idpId, @NotNull Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get autoTypes for Provider ID, orgID is null");
        Objects.requireNonNull(idpId, "Cannot get autoTypes for Provider ID, providerID is null");
        final OidcAutoType userGroupQuery = new OidcAutoType();
        userGroupQuery.setIdpId(idpId);
        userGroupQuery.setOrgId(orgId);
        return findMatching(userGroupQuery, connection);
    }

    public void replaceAutoTypes(Long[] autoTypes, @NotNull Long idpId, @NotNull Long orgId, Connection connection) throws SQLException, DatabaseException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot update autoTypes for Provider ID, orgID is null");
        Objects.requireNonNull(idpId, "Cannot update autoTypes for Provider ID, providerID is null");

        final OidcAutoType userGroupForDelete = new OidcAutoType();
        userGroupForDelete.setIdpId(idpId);
        userGroupForDelete.setOrgId(orgId);
        delete(userGroupForDelete, connection);

        // A null autoTypes array throws DatabaseException, but only after the delete call has run.
        // An empty array just clears the set.
        if (autoTypes != null) {
            for (Long oidcAutoType : autoTypes) {
                OidcAutoType newUserGroup = new OidcAutoType();
                newUserGroup.setIdpId(idpId);
                newUserGroup.setCntngntUserTypeId(oidcAutoType);
                newUserGroup.setOrgId(orgId);
                insert(newUserGroup, connection);
            }
        } else {
            throw new DatabaseException("No autoTypes given");
        }
    }

    public void deleteAutoTypes(@NotNull Long idpId, @NotNull Long orgId, Connection connection) throws SQLException, ServiceException {
        Objects.requireNonNull(idpId, "Cannot update autoTypes for Provider ID, providerID is null");

        final OidcAutoType userGroup = new OidcAutoType();
        userGroup.setIdpId(idpId);
        userGroup.setOrgId(orgId);
        delete(userGroup, connection);
    }
}
