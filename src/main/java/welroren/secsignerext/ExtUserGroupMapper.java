package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Data access for the user groups of external directories: LDAP, OIDC and cloud directory groups
 * (ExtUserGroup rows).
 */
public class ExtUserGroupMapper extends BaseDao<ExtUserGroup> {

    public ExtUserGroupMapper(RequestContext requestContext, DaoConfig config) {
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

    /**
     * Stores the group in the org, with the generic user groups of the list that refer to it.
     */
    public void insert(ExtUserGroup group, Long orgId, List<GenericUserGroup> genericGroups, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final Long exportedId = group.getId();
        group.setOrgId(orgId);
        insert(group, connection);
        new GenericUserGroupDao(requestContext, daoConfig).insertReferencing(GenericUserGroup.TYPE_EXTERNAL, exportedId, group.getId(),
                genericGroups, orgId, connection);
    }

    /**
     * Writes the group of the org with its id, and stores the generic user groups of the list that
     * refer to it and are missing.
     *
     * @return the number of groups written: 0 if the group does not belong to the org
     */
    public long update(ExtUserGroup group, Long orgId, List<GenericUserGroup> genericGroups, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        group.setOrgId(orgId);
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setId(group.getId());
        filter.setOrgId(orgId);
        final long count = updateMatching(group, filter, connection);
        if (count > 0)
            new GenericUserGroupDao(requestContext, daoConfig).insertReferencing(GenericUserGroup.TYPE_EXTERNAL, group.getId(), group.getId(),
                    genericGroups, orgId, connection);
        return count;
    }

    /**
     * Deletes the group of the org with its id, and the generic user group bound to it.
     *
     * @return the number of deleted groups: 0 if the group does not belong to the org
     */
    public long delete(ExtUserGroup group, Long orgId, Connection connection) throws ServiceException, SQLException {
        new GenericUserGroupDao(requestContext, daoConfig).deleteExternalBound(group.getId(), orgId, connection);
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setId(group.getId());
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
