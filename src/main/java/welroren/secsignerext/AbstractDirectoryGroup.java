package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Common part of the groups of a directory: the directory the group belongs to, its identifier
 * and name in that directory, the generic user group standing for it (if any), and its place in
 * the group hierarchy. Two groups are equal when they are of the same kind, belong to directories
 * of the same kind and org, and have the same identifier (or, without one, the same name).
 */
public abstract class AbstractDirectoryGroup implements DirectoryGroup {

    protected final DirectoryService directory;

    private final String identifier;

    private final String name;

    private final Long genericId;

    private final Set<DirectoryGroup> parents = new LinkedHashSet<>();

    private final Set<DirectoryGroup> children = new LinkedHashSet<>();

    protected AbstractDirectoryGroup(DirectoryService directory, String identifier, String name, Long genericId) {
        this.directory = directory;
        this.identifier = identifier;
        this.name = name;
        this.genericId = genericId;
    }

    public DirectoryService getDirectory() {
        return directory;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The identifier in the directory; the name when none was given.
     */
    @Override
    public String getIdentifier() {
        return identifier != null ? identifier : name;
    }

    @Override
    public Long getGroupOrgId() {
        return directory == null ? null : directory.getOwningOrgId();
    }

    @Override
    public Optional<Long> getGenericId() {
        return Optional.ofNullable(genericId);
    }

    @Override
    public Set<DirectoryGroup> getParents() {
        return Collections.unmodifiableSet(parents);
    }

    @Override
    public Set<DirectoryGroup> getChildren() {
        return Collections.unmodifiableSet(children);
    }

    /**
     * Adds the group as a child of this one, and this one as its parent. A null child is ignored.
     */
    @Override
    public void addChild(DirectoryGroup child) {
        if (child == null || child == this) {
            return;
        }
        children.add(child);
        if (child instanceof AbstractDirectoryGroup) {
            ((AbstractDirectoryGroup) child).parents.add(this);
        }
    }

    /**
     * Asks the group's directory, without IP restrictions.
     */
    @Override
    public boolean isMember(String userName, String userDn, Connection connection) throws ServiceException {
        return directory.isMemberOfAnyGroup(userName, userDn, Collections.singleton(this), null, null, connection,
                true);
    }

    private String key() {
        final String id = getIdentifier();
        return id == null ? null : id.toLowerCase();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final AbstractDirectoryGroup other = (AbstractDirectoryGroup) obj;
        final DirectoryType type = directory == null ? null : directory.getType();
        final DirectoryType otherType = other.directory == null ? null : other.directory.getType();
        final Long org = directory == null ? null : directory.getOwningOrgId();
        final Long otherOrg = other.directory == null ? null : other.directory.getOwningOrgId();
        return type == otherType && Objects.equals(org, otherOrg) && Objects.equals(key(), other.key());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), directory == null ? null : directory.getType(), key());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + ", " + getIdentifier()
                + (genericId != null ? ", generic id " + genericId : "") + "]";
    }

    /**
     * For a group stored as an external user group of the given type and provider (found by its
     * id, else by name): the id of the generic user group standing for it; null when the group or
     * its generic group is not stored.
     */
    protected Long lookupStoredId(Long externalGroupId, long typeId, Long providerId, Connection connection)
            throws ServiceException {
        if (getGenericId().isPresent()) {
            return getGenericId().get();
        }
        try {
            final ExtUserGroup stored = findStored(externalGroupId, typeId, providerId, connection);
            if (stored == null) {
                return null;
            }
            final GenericUserGroup generic = new GenericGroupRows().find(GenericUserGroup.TYPE_EXTERNAL, stored.getId(),
                    stored.getOrgId(), connection);
            return generic == null ? null : generic.getId();
        } catch (SQLException e) {
            throw new ServiceException("Could not look up the user group '" + getName() + "' of "
                    + directory.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Like lookupStoredId, but stores the external user group and its generic user group first
     * when they are missing.
     */
    protected Long resolveStoredId(Long externalGroupId, long typeId, Long providerId, Connection connection)
            throws ServiceException {
        final Long known = lookupStoredId(externalGroupId, typeId, providerId, connection);
        if (known != null) {
            return known;
        }
        try {
            ExtUserGroup stored = findStored(externalGroupId, typeId, providerId, connection);
            if (stored == null) {
                stored = new ExtUserGroup();
                stored.setOrgId(directory.getOwningOrgId());
                stored.setTypeId(typeId);
                stored.setProviderId(providerId);
                stored.setName(getName());
                new ExtUserGroupMapper(RequestContext.current(), null).insert(stored, connection);
            }
            final GenericUserGroup generic = new GenericUserGroup();
            generic.setOrgId(stored.getOrgId());
            generic.setTypeId(GenericUserGroup.TYPE_EXTERNAL);
            generic.setReferenceId(stored.getId());
            generic.setName(getName());
            new GenericGroupRows().insert(generic, connection);
            Logger.logInfo("Stored the user group '" + getName() + "' of " + directory.getName()
                    + " as generic user group " + generic.getId() + ".");
            return generic.getId();
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException("Could not store the user group '" + getName() + "' of "
                    + directory.getName() + ": " + e.getMessage(), e);
        }
    }

    private ExtUserGroup findStored(Long externalGroupId, long typeId, Long providerId, Connection connection)
            throws SQLException {
        if (externalGroupId != null) {
            return new ExtUserGroupMapper(RequestContext.current(), null).findById(externalGroupId, connection);
        }
        final ExtUserGroup filter = new ExtUserGroup();
        filter.setOrgId(directory.getOwningOrgId());
        filter.setTypeId(typeId);
        filter.setProviderId(providerId);
        filter.setName(getName());
        return new ExtUserGroupMapper(RequestContext.current(), null).findFirstMatching(filter, connection);
    }

    /**
     * The generic user groups (GenericUserGroup rows), looked up by the group they refer to.
     */
    static final class GenericGroupRows extends BaseDao<GenericUserGroup> {

        GenericGroupRows() {
            super(RequestContext.current(), null);
        }

        @Override
        protected GenericUserGroup newEntity() {
            return new GenericUserGroup();
        }

        GenericUserGroup find(long type, Long referenceId, Long orgId, Connection connection) throws SQLException {
            final GenericUserGroup filter = new GenericUserGroup();
            filter.setTypeId(type);
            filter.setReferenceId(referenceId);
            filter.setOrgId(orgId);
            return findFirstMatching(filter, connection);
        }

        List<GenericUserGroup> findAll(long type, Long orgId, Connection connection) throws SQLException {
            final GenericUserGroup filter = new GenericUserGroup();
            filter.setTypeId(type);
            filter.setOrgId(orgId);
            return findMatching(filter, connection);
        }
    }
}
