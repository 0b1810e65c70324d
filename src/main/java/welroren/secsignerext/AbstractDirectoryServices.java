package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A collection of the directories of an organisation. It answers the directory questions by
 * asking its members, and lets them find each other: by domain DN, by Windows domain SID and by
 * the e-mail domain of a user.
 */
public abstract class AbstractDirectoryServices extends DirectoryService {

    protected AbstractDirectoryServices(AbstractDirectoryServices instance, Long orgId, SessionContext sessionContext,
            ClientInfo clientInfo) {
        super(instance, orgId, sessionContext, clientInfo);
    }

    /**
     * The member directory of the Windows domain with this SID, or null.
     */
    public abstract DirectoryService getDirectoryServiceBySid(String sid);

    /**
     * The member directory whose domain contains the DN, or null.
     */
    public abstract DirectoryService findByDn(String dn);

    /**
     * The member directories to search for the user with this e-mail address, the one known for
     * its domain first.
     */
    public abstract List<DirectoryService> getCandidatesForEmail(String email);

    /**
     * Notes that users of the e-mail address's domain are found in the given directory.
     */
    public abstract void registerEmailDomain(DirectoryService directoryService, String email);

    /**
     * The groups of the user with this id (the generic groups), never null.
     */
    public abstract List<DirectoryGroup> findGroupsForUserId(Long userId, Connection con, boolean throwOnError)
            throws ServiceException;

    /**
     * The groups of the user that stand for generic user groups of this server.
     */
    public List<DirectoryGroup> findGroupsForUser(String username, String userDn, Connection con,
            boolean throwOnError) throws ServiceException {
        return findGenericUserGroups(username, userDn, null, false, con, throwOnError);
    }

    /**
     * All groups of the user in the external directories, whether mapped to a generic group or
     * not.
     */
    public List<DirectoryGroup> getExternalGroups(String username, String userDn, Connection con,
            boolean throwOnError) throws ServiceException {
        return new ArrayList<>(findExternalUserGroups(username, userDn, null, false, con, throwOnError));
    }

    /**
     * The groups of the user that are mapped to generic user groups of this server.
     */
    public List<DirectoryGroup> getMappedGroups(String username, String userDn, Connection con,
            boolean throwOnError) throws ServiceException {
        return findGenericUserGroups(username, userDn, null, false, con, throwOnError);
    }

    /**
     * The ids of the generic user groups of the user with this id, each once, in the order found.
     */
    public List<Long> findGroupIdsForUser(Long userId, Connection con, boolean throwOnError)
            throws ServiceException {
        final Set<Long> ids = new LinkedHashSet<>();
        for (DirectoryGroup group : findGroupsForUserId(userId, con, throwOnError)) {
            group.getGenericId().ifPresent(ids::add);
        }
        return new ArrayList<>(ids);
    }
}
