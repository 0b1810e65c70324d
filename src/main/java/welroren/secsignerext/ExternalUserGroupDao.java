package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserTGroup;

public class ExternalUserGroupDao extends BaseDao<ExtUserTGroup> {

    /**
     * Matches on type, provider id and name together, and returns null when no row matches.
     */
    private final ExtUserTGroup findGroup(Long type, Long externalProviderId, String extUserGroupName, Connection conn) throws ServiceException {
        final ExtUserTGroup template = new ExtUserTGroup();
        template.setTypeId(type);
        template.setProviderId(externalProviderId);
        template.setName(extUserGroupName);

        try {
            final List<ExtUserTGroup> groups = this.findByExample(template, conn);

            if (groups.isEmpty()) {
                return null;
            } else {
                // Duplicates are tolerated: a warning is logged and the first row is returned.
                if (groups.size() > 1) {
                    Logger.logWarning("More than one external user group was found which references this group: " + extUserGroupName + " with type: " + type + " with external provider id: " + externalProviderId);
                }

                return groups.get(0);
            }
        } catch (SQLException e) {
            // SQL errors are wrapped, so callers only see ServiceException from the lookup.
            throw new ServiceException("Error while fetching/creating underlying ExternalUserTypeGroup for group " + extUserGroupName, e);
        }
    }

    /**
     * Get or create a new external user group.
     * <p>
     * This method make sure, that a group is only created, if it isn't already present.
     *
     * @param type                 Type of group
     * @param externalProviderName Id of the external provider
     * @param extUserGroupName     Name of the group
     * @param orgId                Organization id of the groups organization
     * @return The requested or created external user group.
     * @throws ServiceException  if something went wrong
     * @throws DatabaseException if something went wrong
     */
    public ExtUserTGroup getOrCreateGroup(Long type, Long externalProviderName, String extUserGroupName, Long orgId, Connection conn) throws ServiceException, DatabaseException, SQLException {
        // determine if exact group already exists
        ExtUserTGroup userGroup = this.findGroup(type, externalProviderName, extUserGroupName, conn);

        // orgId is not part of the lookup, so an existing group is returned even if it belongs to
        // another organization. orgId is only required when a new row has to be created.
        if (userGroup == null) {
            if (orgId == null)
                throw new ServiceException("Cannot create external user group. Org ID is null.");

            userGroup = new ExtUserTGroup();
            userGroup.setOrgId(orgId);
            userGroup.setName(extUserGroupName);
            userGroup.setTypeId(type);
            userGroup.setProviderId(externalProviderName);

            // The object just inserted is returned as is, not re-read from the database.
            this.insert(userGroup, conn);

            Logger.logSevere("New external user group " + userGroup.getName() + " was created implicitly");
        }

        return userGroup;
    }

    /**
     * List all external user groups of a given organization.
     *
     * @param orgId The organization id.
     * @return List with all external user groups of a given organization.
     * @throws SQLException     If a database error occurs during listing the user groups.
     * @throws ServiceException If the given organization id is null.
     */
    @NotNull
    public List<ExtUserTGroup> listByOrgId(Long orgId, Connection con) throws SQLException, ServiceException {
        // A null orgId is rejected with ServiceException before any query runs.
        if (orgId == null)
            throw new ServiceException("Cannot get list of ext user group. OrgId is null.");

        final ExtUserTGroup filter = new ExtUserTGroup();
        filter.setOrgId(orgId);

        return this.findByExample(filter, con);
    }

    /**
     * List all external user groups of a given external provider id.
     *
     * @param providerId The provider id.
     * @return List with all external user groups of a given external provider id.
     * @throws SQLException     If a database error occurs during listing the user groups.
     * @throws ServiceException If the given external provider id is null.
     */
    @NotNull
    public List<ExtUserTGroup> listLdapGroups(Long providerId, Connection con) throws SQLException, ServiceException {
        if (providerId == null)
            throw new ServiceException("Cannot get list of ext user groups. Provider ID is null.");

        final ExtUserTGroup filter = new ExtUserTGroup();
        filter.setProviderId(providerId);
        // Type 1 is the LDAP provider type in ExternalUserGroupTypeDao.getProviderName.
        filter.setTypeId(1L);

        return this.findByExample(filter, con);
    }

    /**
     * List all external Azure user groups of a given external provider id.
     *
     * @param providerId The provider id.
     * @return List with all external user groups of a given external provider id.
     * @throws SQLException     If a database error occurs during listing the user groups.
     * @throws ServiceException If the given external provider id is null.
     */
    @NotNull
    public List<ExtUserTGroup> listAzureGroups(Long providerId, Connection con) throws SQLException, ServiceException {
        if (providerId == null)
            throw new ServiceException("Cannot get list of ext user groups. Provider ID is null.");

        final ExtUserTGroup filter = new ExtUserTGroup();
        filter.setProviderId(providerId);
        // Type 2 is the Azure AD provider type in ExternalUserGroupTypeDao.getProviderName.
        filter.setTypeId(2L);

        return this.findByExample(filter, con);
    }

    public ExtUserTGroup getById(Long id, Connection con) throws ServiceException, SQLException {
        if (id == null)
            throw new ServiceException("Cannot get ext user group. ExtUserGroupId is null.");

        return this.findById(id, con);
    }

    @Override
    public void insert(@NotNull ExtUserTGroup extUserTGroup, Connection con) throws DatabaseException, ServiceException, SQLException {
        // This override and update only delegate to BaseDao and add no checks.
        super.insert(extUserTGroup, con);
    }

    @Override
    public long updateMatching(@NotNull ExtUserTGroup pattern, @NotNull ExtUserTGroup updateFields, Connection con) throws ServiceException, SQLException, DatabaseException {
        return super.updateMatching(pattern, updateFields, con);
    }

    public ExternalUserGroupDao(RequestContext _reqCtx, DaoConfig _daoConf) {
        super(_reqCtx, _daoConf);
    }

    @Override
    protected ExtUserTGroup newEntity() {
        return new ExtUserTGroup();
    }

    /**
     * Returns the groups matching the set attributes of the example; an empty example matches all.
     */
    public List<ExtUserTGroup> findByExample(ExtUserTGroup example, Connection connection) throws SQLException {
        return findMatching(example, connection);
    }
}
