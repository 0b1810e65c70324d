/*
 * Reads and rewrites the auto-group assignments of one LDAP directory within one org, each row
 * linking the directory to a generic user group ID. Both methods build an example bean holding the
 * directory and org IDs. findAutoGroups passes it to findMatching. replaceAutoGroups hands it to
 * delete and then inserts one new row per given group ID. All calls run on the caller's
 * connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtLdapAutoGroup;

public class ExtLdapAutoGroupDao extends BaseDao<ExtLdapAutoGroup> {

    public ExtLdapAutoGroupDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ExtLdapAutoGroup newEntity() {
        return new ExtLdapAutoGroup();
    }

    /**
     * Both IDs are required; a null one raises DatabaseException before any query is built.
     */
    public List<ExtLdapAutoGroup> findAutoGroups(Long providerId, Long orgId, Connection conn) throws DatabaseException, SQLException {
        if (orgId == null) {
            throw new DatabaseException("No orgID given");
        }
        if (providerId == null) {
            throw new DatabaseException("No extLdapDirID given");
        }
        final ExtLdapAutoGroup autoGroupQuery = new ExtLdapAutoGroup();
        autoGroupQuery.setExtLdapDirID(providerId);
        autoGroupQuery.setOrgID(orgId);
        return findMatching(autoGroupQuery, conn);
    }

    public void replaceAutoGroups(Long[] ssoAutoGroups, Long providerId, Long orgId, Connection conn) throws DatabaseException, SQLException, ServiceException {
        if (orgId == null) {
            throw new DatabaseException("No orgID given");
        }
        if (providerId == null) {
            throw new DatabaseException("No providerID given");
        }

        final ExtLdapAutoGroup autoGroupForDelete = new ExtLdapAutoGroup();
        autoGroupForDelete.setExtLdapDirID(providerId);
        autoGroupForDelete.setOrgID(orgId);
        delete(autoGroupForDelete, conn);

        // When the array is null, delete has already been called on conn before the
        // DatabaseException below is thrown. An empty array raises nothing and leaves no rows for
        // the pair. Duplicate IDs are each inserted as given.
        if (ssoAutoGroups != null) {
            for (Long ssoAutoGroup : ssoAutoGroups) {
                ExtLdapAutoGroup newGroup = new ExtLdapAutoGroup();
                newGroup.setExtLdapDirID(providerId);
                newGroup.setGenericUserGroupID(ssoAutoGroup);
                newGroup.setOrgID(orgId);
                insert(newGroup, conn);
            }
        } else {
            throw new DatabaseException("No autoGroups given");
        }
    }
}
