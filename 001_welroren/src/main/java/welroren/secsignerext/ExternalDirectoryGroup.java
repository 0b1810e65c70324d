package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

/**
 * A group of an external LDAP directory, identified there by its DN. In this server it is stored
 * as an external user group (ExtUserGroup of the directory, by name) and may stand for a generic
 * user group referring to that row.
 */
public class ExternalDirectoryGroup extends AbstractDirectoryGroup {

    /**
     * The id of the stored external user group, if known.
     */
    private final Long externalGroupId;

    public ExternalDirectoryGroup(LdapDirectory directory, String dn, String name, Long genericId,
            Long externalGroupId) {
        super(directory, dn, name, genericId);
        this.externalGroupId = externalGroupId;
    }

    public LdapDirectory getLdapDirectory() {
        return (LdapDirectory) directory;
    }

    public Long getExternalGroupId() {
        return externalGroupId;
    }

    /**
     * The DN of the group, or null when the group is known by name only.
     */
    public String getDn() {
        final String id = getIdentifier();
        return id != null && id.indexOf('=') > 0 ? id : null;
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
            final GenericUserGroup generic = new GenericGroupRows().find(GenericUserGroup.TYPE_EXTERNAL, stored.getId(), stored.getOrgId(), connection);
            return generic == null ? null : generic.getId();
        } catch (SQLException e) {
            throw new ServiceException("Could not look up the user group '" + getName() + "' of the LDAP directory "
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
                stored.setTypeId(ExtUserGroup.TYPE_LDAP);
                stored.setProviderId(getLdapDirectory().getExtLdapDirId());
                stored.setName(getName());
                new ExtUserGroupDao2(RequestContext.current(), null).insert(stored, connection);
            }
            final GenericUserGroup generic = new GenericUserGroup();
            generic.setOrgId(stored.getOrgId());
            generic.setTypeId(GenericUserGroup.TYPE_EXTERNAL);
            generic.setReferenceId(stored.getId());
            generic.setName(getName());
            new GenericGroupRows().insert(generic, connection);
            Logger.logInfo("Stored the LDAP user group '" + getName() + "' of " + directory.getName()
                    + " as generic user group " + generic.getId() + ".");
            return generic.getId();
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException("Could not store the user group '" + getName() + "' of the LDAP directory "
                    + directory.getName() + ": " + e.getMessage(), e);
        }
    }

    private ExtUserGroup findStored(Connection connection) throws SQLException {
        if (externalGroupId != null) {
            return new ExtUserGroupDao2(RequestContext.current(), null).findById(externalGroupId, connection);
        }
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setOrgId(directory.getOwningOrgId());
        filter.setTypeId(ExtUserGroup.TYPE_LDAP);
        filter.setProviderId(getLdapDirectory().getExtLdapDirId());
        filter.setName(getName());
        return new ExtUserGroupDao2(RequestContext.current(), null).findFirstMatching(filter, connection);
    }
}
