package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.GenericUserGroup;

/**
 * A user group of this server (a local user group, identified by its id) in the directory of
 * this server's own users. The generic user group standing for it refers to the local group.
 */
public class MappedDirectoryGroup extends AbstractDirectoryGroup {

    /**
     * @param userGroupId the id of the local user group, as text
     */
    public MappedDirectoryGroup(DirectoryService directory, String userGroupId, String name, Long genericId) {
        super(directory, userGroupId, name, genericId);
    }

    /**
     * The id of the local user group, or null when the identifier is no id.
     */
    public Long getUserGroupId() {
        try {
            return getIdentifier() == null ? null : Long.valueOf(getIdentifier());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The id of the generic user group referring to the local group; null when none is stored.
     */
    @Override
    public Long lookupId(Connection connection) throws ServiceException {
        if (getGenericId().isPresent()) {
            return getGenericId().get();
        }
        try {
            final GenericUserGroup generic = new GenericGroupRows().find(GenericUserGroup.TYPE_LOCAL, getUserGroupId(),
                    directory.getOwningOrgId(), connection);
            return generic == null ? null : generic.getId();
        } catch (SQLException e) {
            throw new ServiceException("Could not look up the generic user group of the user group " + getUserGroupId()
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * Like lookupId, but stores the generic user group first when it is missing.
     */
    @Override
    public Long resolveId(Connection connection) throws ServiceException {
        final Long known = lookupId(connection);
        if (known != null) {
            return known;
        }
        if (getUserGroupId() == null) {
            throw new ServiceException("The group '" + getName() + "' has no user group id.");
        }
        final GenericUserGroup generic = new GenericUserGroup();
        generic.setOrgId(directory.getOwningOrgId());
        generic.setTypeId(GenericUserGroup.TYPE_LOCAL);
        generic.setReferenceId(getUserGroupId());
        generic.setName(getName());
        try {
            new GenericGroupRows().insert(generic, connection);
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException("Could not store the generic user group of the user group " + getUserGroupId()
                    + ": " + e.getMessage(), e);
        }
        return generic.getId();
    }
}
