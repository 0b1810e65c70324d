package welroren.secsignerext;

import java.sql.Connection;
import java.util.Optional;
import java.util.Set;

/**
 * A user group of a directory service: a local group of this server, a group of an external
 * directory (LDAP, OIDC, cloud directory) or a group mapped onto one. Groups form a hierarchy.
 */
public interface DirectoryGroup {

    /** The group's name in its directory. */
    String getName();

    /** The group's identifier in its directory, e.g. a distinguished name or a reference id. */
    String getIdentifier();

    /**
     * The organisation owning the directory the group is from, or null if unknown.
     */
    Long getGroupOrgId();

    /** The id of the generic user group standing for this group, if there is one. */
    Optional<Long> getGenericId();

    default Optional<Long> getGenericUserGroupId() {
        return getGenericId();
    }

    /** Whether the group stands for a generic user group. */
    default boolean isGeneric() {
        return getGenericId().isPresent();
    }

    Set<DirectoryGroup> getParents();

    Set<DirectoryGroup> getChildren();

    void addChild(DirectoryGroup child);

    /**
     * Whether the user is a member of this group (directly or through nested groups).
     *
     * @param userDn the user's distinguished name in the directory, or null if not known.
     */
    boolean isMember(String userName, String userDn, Connection connection) throws ServiceException;

    /** The id of the group in this server's database, looked up by the group's name. */
    Long lookupId(Connection connection) throws ServiceException;

    /** The id of the group in this server's database, created if not stored yet. */
    Long resolveId(Connection connection) throws ServiceException;
}
