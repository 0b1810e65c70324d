package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;

/**
 * Data access for the user groups of external directories: LDAP, OIDC and cloud directory groups
 * (ExtUserGroup rows).
 */
public class ExtUserGroupDao2 extends BaseDao<ExtUserGroup> {

    public ExtUserGroupDao2(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ExtUserGroup newEntity() {
        return new ExtUserGroup();
    }

    /**
     * All external user groups of the organisation, as a list the caller may change.
     */
    public List<ExtUserGroup> findByOrgId(Long orgId, Connection connection) throws SQLException {
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setOrgId(orgId);
        return new ArrayList<>(findMatching(filter, connection));
    }

    /**
     * The external user groups of one directory provider of the given type (1 LDAP, 2 OIDC or cloud directory).
     */
    public List<ExtUserGroup> findByProvider(Long typeId, Long providerId, Connection connection) throws SQLException {
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setTypeId(typeId);
        filter.setProviderId(providerId);
        return new ArrayList<>(findMatching(filter, connection));
    }

    /**
     * The external user group of the organisation with this name, or null.
     */
    public ExtUserGroup findByName(String name, Long orgId, Connection connection) throws SQLException {
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setName(name);
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /**
     * The external user group of the provider with this name; a missing one is created in the
     * organisation (as ExternalUserGroupDao.getOrCreateGroup does for user type groups).
     */
    public ExtUserGroup getOrCreateGroup(Long typeId, Long providerId, String name, Long orgId, Connection connection)
            throws ServiceException, DatabaseException, SQLException {
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setTypeId(typeId);
        filter.setProviderId(providerId);
        filter.setName(name);
        ExtUserGroup group = findFirstMatching(filter, connection);
        if (group == null) {
            if (orgId == null)
                throw new ServiceException("Cannot create external user group. Org ID is null.");
            group = filter;
            group.setOrgId(orgId);
            insert(group, connection);
            Logger.logSevere("New external user group " + group.getName() + " was created implicitly");
        }
        return group;
    }
}
