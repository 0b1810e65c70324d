/*
 * Presents one LDAP server of an organisation as a directory service and turns the connector's raw
 * results into directory groups. loadAll builds one instance per active stored directory and
 * attaches its use cases. Group queries return entries as maps from attribute name to byte values;
 * toGroups and toGroup turn these into ExternalDirectoryGroup objects. Each group gets the
 * external and generic ids of the stored external user group whose lower-cased name matches.
 * Lookups across directories go through the shared services instance and the map of where each
 * user was found. Connector failures either throw a ServiceException or are logged, giving an
 * empty list, null or false depending on throwOnError.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.ExtUserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * An external LDAP directory (Active Directory or another LDAP server) of an organisation, queried
 * through its {@link SecSignLdapConnector}. Its groups are {@link ExternalDirectoryGroup}s; a group
 * stored as external user group of this directory carries the id of the generic user group
 * referring to it.
 * <p>
 * The directory also remembers in which directory of the organisation a user was found, so that
 * later lookups of that user go there first.
 */
public class LdapDirectory extends DirectoryService {

    /**
     * Every LDAP operation runs on this connector; accepts and the lookups in other directories
     * compare connectors with equals to tell this directory from the others.
     */
    private final SecSignLdapConnector connector;

    /**
     * The directory in which each user (by lower-case name) was found. Shared by the clones.
     */
    private final Map<String, LdapDirectory> userDirectories = new ConcurrentHashMap<>();

    /**
     * Passes null as the last superclass argument and hands this directory to the connector
     * through setParentConnector before returning.
     */
    public LdapDirectory(AbstractDirectoryServices instance, Long orgId, SecSignLdapConnector connector,
            SessionContext sessionContext) {
        super(instance, orgId, sessionContext, null);
        this.connector = connector;
        connector.setParentConnector(this);
    }

    /**
     * The active LDAP directories of the organisation, with their use cases, in id order.
     */
    public static List<LdapDirectory> loadAll(AbstractDirectoryServices instance, Long orgId, Connection con,
            SessionContext sessionContext) throws ServiceException {
        final List<LdapDirectory> result = new ArrayList<>();
        try {
            final ExtLdapDir filter = new ExtLdapDir();
            filter.setOrgId(orgId);
            filter.setActive(Boolean.TRUE);
            final ExtLdapDirMetadata dirDao = new ExtLdapDirMetadata(RequestContext.current(), null);
            final ExtLdapUseCaseMetadata useCaseDao = new ExtLdapUseCaseMetadata(RequestContext.current(), null);
            // Copied into a new list so that the in-place sort below works on a list owned here,
            // not on the one findMatching returned.
            final List<ExtLdapDir> dirs = new ArrayList<>(dirDao.findMatching(filter, con));
            // A null id sorts as 0, so ahead of positive ids: ids 7, null, 3 come out as null, 3,
            // 7.
            dirs.sort((a, b) -> Long.compare(a.getId() == null ? 0 : a.getId(), b.getId() == null ? 0 : b.getId()));
            for (ExtLdapDir dir : dirs) {
                final ExtLdapUseCase useCaseFilter = new ExtLdapUseCase();
                useCaseFilter.setExtLdapDirId(dir.getId());
                // All use cases of the directory are loaded, active or not; appliesToClient checks
                // the active flag.
                dir.setUseCases(useCaseDao.findMatching(useCaseFilter, con));
                result.add(new LdapDirectory(instance, orgId, ExtLdapDirMetadata.toConnector(dir), sessionContext));
            }
        } catch (SQLException e) {
            // The SQLException is wrapped and any directories built so far are dropped.
            throw new ServiceException("Could not load the LDAP directories of the organisation " + orgId + ": "
                    + e.getMessage(), e);
        }
        return result;
    }

    public SecSignLdapConnector getConnector() {
        return connector;
    }

    /**
     * The stored settings of the directory (null for a connector built without them).
     */
    public ExtLdapDir getMetadata() {
        return connector.getLdapDir();
    }

    public Long getExtLdapDirId() {
        return connector.getExtLdapDirId();
    }

    /**
     * Whether the directory serves the use case (client) with this id; every directory serves a
     * null client. A directory without loaded use cases serves none.
     */
    public boolean appliesToClient(Integer clientId) {
        // A null client means no use-case restriction, so it is answered before the metadata is
        // read.
        if (clientId == null) {
            return true;
        }
        final ExtLdapDir dir = getMetadata();
        if (dir == null || dir.getUseCases() == null) {
            return false;
        }
        for (ExtLdapUseCase useCase : dir.getUseCases()) {
            // Compared by int value because == on two Integer objects compares references; an
            // entry whose active flag is not TRUE does not count.
            if (useCase.getUseCaseId() != null && useCase.getUseCaseId().intValue() == clientId.intValue()
                    && Boolean.TRUE.equals(useCase.getActive())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The directories in which the user is to be looked up: the one the user was found in before;
     * else, for an e-mail address, the directories of the organisation for its domain. Empty when
     * nothing is known.
     */
    public List<DirectoryService> findDirectoriesForUser(String un) {
        if (un == null) {
            return Collections.emptyList();
        }
        // Keys are lower-cased here and in registerUserDirectory, so "Alice@Corp" and "alice@corp"
        // share one entry.
        final LdapDirectory known = userDirectories.get(un.toLowerCase());
        if (known != null) {
            return Collections.singletonList(known);
        }
        // indexOf('@') > 0 needs at least one character before the '@'; "@corp" or a plain account
        // name ends with an empty list.
        if (instance != null && un.indexOf('@') > 0) {
            return instance.getCandidatesForEmail(un);
        }
        return Collections.emptyList();
    }

    /**
     * Notes that the user was found in the given directory; for an e-mail address the whole
     * domain is noted with the organisation's directories.
     */
    public void registerUserDirectory(LdapDirectory directory, String un) {
        if (directory == null || un == null) {
            return;
        }
        // A later registration of the same user replaces the earlier directory.
        userDirectories.put(un.toLowerCase(), directory);
        if (instance != null && un.indexOf('@') > 0) {
            instance.registerEmailDomain(directory, un);
        }
    }

    /**
     * Asks the LDAP directory of the organisation whose domain contains the DN (other than this
     * one).
     */
    @Override
    public String lookupAccountName(String dn) {
        if (instance == null || dn == null) {
            return null;
        }
        // The directory owning the DN is resolved by the services instance; when it is not an LDAP
        // directory or has an equal connector, the answer is null, so this directory never queries
        // itself here.
        final DirectoryService ds = instance.findByDn(dn);
        if (!(ds instanceof LdapDirectory) || ((LdapDirectory) ds).connector.equals(connector)) {
            return null;
        }
        final SecSignLdapConnector other = ((LdapDirectory) ds).getConnector();
        try {
            // Queries by distinguishedName, requests only the account attribute and uses its first
            // value; an empty or missing value gives null.
            final List<String> values = other.queryUser("distinguishedName", dn, other.getUserAccountAttribute())
                    .getAttributes().get(other.getUserAccountAttribute());
            return values == null || values.isEmpty() ? null : values.get(0);
        } catch (ServiceException | ParseException e) {
            Logger.logWarning("Could not read the account name of '" + dn + "' at " + other.getLdapServerUrl() + ": "
                    + e.getMessage());
            return null;
        }
    }

    /**
     * Asks the other LDAP directories in which the user is to be looked up (see
     * findDirectoriesForUser).
     */
    @Override
    public String lookupUserDn(String accountName) {
        // Candidates are tried in order; the first DN found is returned, a failure is logged and
        // the next candidate is tried. When the only candidate uses this directory's connector,
        // the result is null.
        for (DirectoryService ds : findDirectoriesForUser(accountName)) {
            if (ds instanceof LdapDirectory && !((LdapDirectory) ds).connector.equals(connector)) {
                final SecSignLdapConnector other = ((LdapDirectory) ds).getConnector();
                try {
                    return other.queryUser(other.getUserAccountAttribute(), accountName, null).getDn();
                } catch (ServiceException | ParseException e) {
                    Logger.logWarning("User '" + accountName + "' not found at " + other.getLdapServerUrl() + ": "
                            + e.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    public DirectoryType getType() {
        return DirectoryType.LDAP;
    }

    @Override
    public String getName() {
        final String name = connector.getLdapServerName();
        // Falls back to the server URL when no server name is configured.
        return name != null ? name : connector.getLdapServerUrl();
    }

    /**
     * The naming context the server reported; else the DC parts of the configured user base DN.
     */
    @Override
    public String getBaseDn() {
        if (connector.getDefaultNamingContext() != null) {
            return connector.getDefaultNamingContext();
        }
        final ExtLdapDir dir = getMetadata();
        if (dir == null || StringUtil.isNullOrEmpty(dir.getUsersBaseDn())) {
            return null;
        }
        final StringBuilder dn = new StringBuilder();
        // Keeps only the dc= parts, matched case-insensitively after trimming, in their order:
        // "OU=Users, DC=corp,DC=example" gives "DC=corp,DC=example".
        for (String part : StringUtil.splitString(dir.getUsersBaseDn(), ',')) {
            final String p = part.trim();
            if (p.regionMatches(true, 0, "dc=", 0, 3)) {
                if (dn.length() > 0) {
                    dn.append(',');
                }
                dn.append(p);
            }
        }
        // A user base DN without any dc= part gives null rather than an empty string.
        return dn.length() == 0 ? null : dn.toString();
    }

    @Override
    public String getDomainSid(String domainDn) {
        try {
            // A failure to read the SID is logged and gives null; this method never throws.
            return connector.queryObjectSidByDn(domainDn);
        } catch (ServiceException e) {
            Logger.logWarning("Could not read the SID of '" + domainDn + "' at " + connector.getLdapServerUrl() + ": "
                    + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean accepts(DirectoryGroup group) {
        // Only external groups whose own directory has an equal connector belong here; generic
        // groups are never accepted.
        return group instanceof ExternalDirectoryGroup
                && connector.equals(((ExternalDirectoryGroup) group).getLdapDirectory().getConnector());
    }

    @Override
    public List<ExternalDirectoryGroup> findAllGroupsWithNamePrefix(String namePrefix, Connection con,
            boolean throwOnError) throws ServiceException {
        try {
            // toGroups merges entries with the same normalised DN, so duplicates from the server
            // appear once.
            return toGroups(connector.queryUserGroupsByPrefix(namePrefix), con);
        } catch (ServiceException e) {
            return failed("Could not query the groups with prefix '" + namePrefix + "'", e, throwOnError);
        }
    }

    @Override
    public List<ExternalDirectoryGroup> findAllGroupsWithName(String name, Connection con, boolean throwOnError)
            throws ServiceException {
        try {
            return toGroups(connector.queryUserGroupsByName(name), con);
        } catch (ServiceException e) {
            return failed("Could not query the groups named '" + name + "'", e, throwOnError);
        }
    }

    @Override
    public List<ExternalDirectoryGroup> findExternalUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con,
            boolean throwOnError) throws ServiceException {
        // genericOnly is false, so groups not linked to a generic group are included.
        return findUserGroups(username, userDn, groupFilter, exitIfOneHasBeenFound, false, con, throwOnError);
    }

    @Override
    public List<DirectoryGroup> findGenericUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, Connection con,
            boolean throwOnError) throws ServiceException {
        // The list is copied to widen its element type to DirectoryGroup.
        return new ArrayList<>(
                findUserGroups(username, userDn, groupFilter, exitIfOneHasBeenFound, true, con, throwOnError));
    }

    /**
     * The groups of the user (nested ones included as deep as the directory is configured), by the
     * user's DN when known, else by the account name without domain prefix.
     */
    private List<ExternalDirectoryGroup> findUserGroups(String username, String userDn,
            Predicate<DirectoryGroup> groupFilter, boolean exitIfOneHasBeenFound, boolean genericOnly,
            Connection con, boolean throwOnError) throws ServiceException {
        final List<ExternalDirectoryGroup> result = new ArrayList<>();
        // With neither a name nor a DN, the server is not queried at all.
        if (username == null && userDn == null) {
            return result;
        }
        final List<String> groupDns;
        try {
            // The DN is preferred; otherwise the account name is used after stripDomainPrefix.
            groupDns = connector.queryUserGroupsOfUser(
                    userDn != null ? userDn : SecSignLdapConnector.stripDomainPrefix(username));
        } catch (ServiceException e) {
            return failed("Could not query the groups of the user '" + username + "' (DN " + userDn + ")", e,
                    throwOnError);
        }
        // The stored groups are loaded once per call and matched against every returned DN.
        final StoredGroups stored = loadStoredGroups(ExtUserGroup.TYPE_LDAP, getExtLdapDirId(), "LDAP directory", con, throwOnError);
        for (String dn : groupDns) {
            // The connector returns only DNs here, so the group name is the value of the first
            // RDN.
            final ExternalDirectoryGroup group = toGroup(dn, rdnValue(dn), stored);
            // In generic mode groups without a generic id are skipped before the filter is tested.
            if (genericOnly && !group.getGenericId().isPresent()) {
                continue;
            }
            if (groupFilter != null && !groupFilter.test(group)) {
                continue;
            }
            result.add(group);
            // With exitIfOneHasBeenFound the loop stops at the first group that passes, so the
            // list has at most one entry.
            if (exitIfOneHasBeenFound) {
                break;
            }
        }
        return result;
    }

    @Override
    public Set<DirectoryGroup> getAllGroups(Connection con, boolean throwOnError) throws ServiceException {
        try {
            return new LinkedHashSet<>(toGroups(connector.queryAllUserGroups(), con));
        } catch (ServiceException e) {
            return new LinkedHashSet<>(failed("Could not query the groups", e, throwOnError));
        }
    }

    /**
     * For each group that stands for a generic group, the generic groups among its members.
     */
    @Override
    public Map<Long, Set<Long>> getGroupMemberships(Connection con, boolean throwOnError) throws ServiceException {
        final Map<Long, Set<Long>> result = new HashMap<>();
        final List<Map<String, List<byte[]>>> entries;
        try {
            entries = connector.queryAllUserGroups();
        } catch (ServiceException e) {
            // The empty list returned by failed is ignored; without throwOnError an empty map is
            // returned.
            failed("Could not query the group memberships", e, throwOnError);
            return result;
        }
        final StoredGroups stored = loadStoredGroups(ExtUserGroup.TYPE_LDAP, getExtLdapDirId(), "LDAP directory", con, throwOnError);
        // First pass: maps the normalised DN of each group that has a generic id to that id, so
        // the second pass can resolve member DNs.
        final Map<String, Long> genericIdByDn = new HashMap<>();
        for (Map<String, List<byte[]>> entry : entries) {
            final String dn = firstValue(entry, "distinguishedName");
            final ExternalDirectoryGroup group = toGroup(dn, groupName(entry, dn), stored);
            if (dn != null && group.getGenericId().isPresent()) {
                genericIdByDn.put(SecSignLdapConnector.normalizeDn(dn), group.getGenericId().get());
            }
        }
        // The member attribute comes from the stored settings and defaults to "member" when they
        // are missing or leave it empty.
        final String memberAttr = getMetadata() != null && !StringUtil.isNullOrEmpty(getMetadata().getMemberAttr())
                ? getMetadata().getMemberAttr() : "member";
        for (Map<String, List<byte[]>> entry : entries) {
            final String dn = firstValue(entry, "distinguishedName");
            // Groups without a generic id get no entry in the result.
            final Long groupId = dn == null ? null : genericIdByDn.get(SecSignLdapConnector.normalizeDn(dn));
            if (groupId == null) {
                continue;
            }
            final Set<Long> members = new LinkedHashSet<>();
            // Members that do not map to a generic group, such as user DNs, are dropped: group A
            // (generic 10) with members group B (generic 20) and a user gives 10 -> {20}.
            for (String memberDn : values(entry, memberAttr)) {
                final Long memberId = genericIdByDn.get(SecSignLdapConnector.normalizeDn(memberDn));
                if (memberId != null) {
                    members.add(memberId);
                }
            }
            // If two entries carry the same generic id, the later entry's member set replaces the
            // earlier one.
            result.put(groupId, members);
        }
        return result;
    }

    @Override
    public boolean isMemberOfAnyGroup(String userName, String userDn, Set<DirectoryGroup> userGroups,
            InetAddress loginIp, List<UserGroupIpRange> addressRanges, Connection con, boolean throwOnError)
            throws ServiceException {
        if (userName == null || userGroups == null) {
            return false;
        }
        final List<String> names = new ArrayList<>();
        for (DirectoryGroup group : userGroups) {
            // Only named groups of this directory that isAllowedFrom admits for the login address
            // are checked.
            if (accepts(group) && group.getName() != null && isAllowedFrom(group, loginIp, addressRanges)) {
                names.add(group.getName());
            }
        }
        if (names.isEmpty()) {
            return false;
        }
        try {
            // All remaining group names go to the connector in one call.
            return connector.isUserInGroups(userName, userDn, names.toArray(new String[0]));
        } catch (ServiceException | ParseException e) {
            final String msg = "Could not check whether '" + userName + "' is a member of " + names + " at "
                    + connector.getLdapServerUrl() + ": " + e.getMessage();
            // With throwOnError the failure is rethrown with the user, groups and server in the
            // message; otherwise it is logged and counts as not a member.
            if (throwOnError) {
                throw new ServiceException(msg, e);
            }
            Logger.logWarning(msg);
            return false;
        }
    }

    private List<ExternalDirectoryGroup> toGroups(List<Map<String, List<byte[]>>> entries, Connection con)
            throws ServiceException {
        // Stored groups are loaded with throwOnError false, so a failure there does not stop the
        // group list from being built.
        final StoredGroups stored = loadStoredGroups(ExtUserGroup.TYPE_LDAP, getExtLdapDirId(), "LDAP directory", con, false);
        final Map<String, ExternalDirectoryGroup> groups = new LinkedHashMap<>();
        for (Map<String, List<byte[]>> entry : entries) {
            final String dn = firstValue(entry, "distinguishedName");
            final ExternalDirectoryGroup group = toGroup(dn, groupName(entry, dn), stored);
            // Keyed by the normalised DN, or by the group name when the entry has no DN;
            // putIfAbsent keeps the first occurrence and the LinkedHashMap keeps the server's
            // order.
            groups.putIfAbsent(dn != null ? SecSignLdapConnector.normalizeDn(dn) : group.getName(), group);
        }
        return new ArrayList<>(groups.values());
    }

    private ExternalDirectoryGroup toGroup(String dn, String name, StoredGroups stored) {
        // The stored group is found by the lower-cased name, so the match ignores case; a null
        // name gives a group with no ids.
        final ExtUserGroup ext = name == null ? null : stored.byName.get(name.toLowerCase());
        final Long extId = ext == null ? null : ext.getId();
        // A generic id is attached only when a stored external group was found and is linked to
        // one.
        final Long genericId = extId == null ? null : stored.genericIdByExtId.get(extId);
        return new ExternalDirectoryGroup(this, dn, name, genericId, extId);
    }

    private String groupName(Map<String, List<byte[]>> entry, String dn) {
        // The configured group-name attribute is used first; an entry without it falls back to the
        // first RDN of its DN.
        final String name = firstValue(entry, connector.getGroupNameAttribute());
        return name != null ? name : rdnValue(dn);
    }

    /**
     * The value of the first RDN: "CN=Sales,OU=Groups,DC=example" gives "Sales".
     */
    static String rdnValue(String dn) {
        if (dn == null) {
            return null;
        }
        try {
            final LdapName name = new LdapName(dn);
            // LdapName numbers RDNs from the right end of the string, so index size() - 1 is the
            // leftmost RDN; an empty name gives the DN itself.
            return name.isEmpty() ? dn : String.valueOf(name.getRdn(name.size() - 1).getValue());
        } catch (InvalidNameException e) {
            // A DN that does not parse is returned unchanged as the name.
            return dn;
        }
    }

    private static List<String> values(Map<String, List<byte[]>> entry, String attribute) {
        final List<String> result = new ArrayList<>();
        // Attribute names are compared ignoring case, and values of every matching key are
        // gathered.
        for (Map.Entry<String, List<byte[]>> e : entry.entrySet()) {
            if (e.getKey().equalsIgnoreCase(attribute) && e.getValue() != null) {
                for (byte[] v : e.getValue()) {
                    // Each value is decoded as UTF-8.
                    result.add(new String(v, StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static String firstValue(Map<String, List<byte[]>> entry, String attribute) {
        final List<String> v = values(entry, attribute);
        return v.isEmpty() ? null : v.get(0);
    }

    /**
     * Generic in the element type so every list-returning caller can return its result; the
     * message names the server URL, and without throwOnError the caller gets an empty list.
     */
    private <T> List<T> failed(String what, ServiceException e, boolean throwOnError) throws ServiceException {
        final String msg = what + " at the LDAP server " + connector.getLdapServerUrl() + ": " + e.getMessage();
        if (throwOnError) {
            throw new ServiceException(msg, e);
        }
        Logger.logWarning(msg);
        return new ArrayList<>();
    }

    @Override
    public LdapDirectory clone() {
        // Narrows the return type so callers get an LdapDirectory without casting.
        return (LdapDirectory) super.clone();
    }
}
