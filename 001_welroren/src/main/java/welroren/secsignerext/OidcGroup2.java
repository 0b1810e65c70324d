package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

/**
 * A group of an OIDC identity provider's cloud directory, identified there by its object id (or
 * known by name only). In this server it is stored as an external user group of type OIDC of the
 * provider (by name) and may stand for a generic user group referring to that row.
 */
public class OidcGroup2 extends AbstractDirectoryGroup {

    /**
     * The id of the stored external user group, if known.
     */
    private final Long externalGroupId;

    public OidcGroup2(OidcDirectory directory, String groupId, String name, Long genericId, Long externalGroupId) {
        super(directory, groupId, name, genericId);
        this.externalGroupId = externalGroupId;
    }

    public OidcDirectory getOidcDirectory() {
        return (OidcDirectory) directory;
    }

    public Long getExternalGroupId() {
        return externalGroupId;
    }

    /**
     * The id of the generic user group standing for this group; null when the group or its generic
     * group is not stored.
     */
    @Override
    public Long lookupId(Connection connection) throws ServiceException {
        if (getGenericId().isPresent()) {
            return getGenericId().get();
        }
        try {
            final ExtUserGroup stored = findStored(connection);
            if (stored == null) {
                return null;
            }
            final GenericUserGroup generic = new GenericGroupRows().find(GenericUserGroup.TYPE_EXTERNAL, stored.getId(),
                    stored.getOrgId(), connection);
            return generic == null ? null : generic.getId();
        } catch (SQLException e) {
            throw new ServiceException("Could not look up the user group '" + getName() + "' of the identity provider "
                    + directory.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Like lookupId, but stores the external user group and its generic user group first when
     * they are missing.
     */
    @Override
    public Long resolveId(Connection connection) throws ServiceException {
        final Long known = lookupId(connection);
        if (known != null) {
            return known;
        }
        try {
            ExtUserGroup stored = findStored(connection);
            if (stored == null) {
                stored = new ExtUserGroup();
                stored.setOrgId(directory.getOwningOrgId());
                stored.setTypeId(ExtUserGroup.TYPE_OIDC);
                stored.setProviderId(getOidcDirectory().getProviderId());
                stored.setName(getName());
                new ExtUserGroupDao2(RequestContext.current(), null).insert(stored, connection);
            }
            final GenericUserGroup generic = new GenericUserGroup();
            generic.setOrgId(stored.getOrgId());
            generic.setTypeId(GenericUserGroup.TYPE_EXTERNAL);
            generic.setReferenceId(stored.getId());
            generic.setName(getName());
            new GenericGroupRows().insert(generic, connection);
            Logger.logInfo("Stored the OIDC user group '" + getName() + "' of " + directory.getName()
                    + " as generic user group " + generic.getId() + ".");
            return generic.getId();
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException("Could not store the user group '" + getName() + "' of the identity provider "
                    + directory.getName() + ": " + e.getMessage(), e);
        }
    }

    private ExtUserGroup findStored(Connection connection) throws SQLException {
        if (externalGroupId != null) {
            return new ExtUserGroupDao2(RequestContext.current(), null).findById(externalGroupId, connection);
        }
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setOrgId(directory.getOwningOrgId());
        filter.setTypeId(ExtUserGroup.TYPE_OIDC);
        filter.setProviderId(getOidcDirectory().getProviderId());
        filter.setName(getName());
        return new ExtUserGroupDao2(RequestContext.current(), null).findFirstMatching(filter, connection);
    }
}
