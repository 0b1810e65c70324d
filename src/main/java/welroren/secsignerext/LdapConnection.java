package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

/**
 * A connection to an external LDAP server (Active Directory or another LDAP directory) on the JDK's
 * JNDI LDAP provider. It is opened unauthenticated; {@link #bind(String, String)} authenticates it
 * with a simple bind. "ldaps" URLs use TLS from the start; a plain URL with a secure connection
 * requested is switched to TLS with StartTLS. Server certificates are checked against the JVM's
 * trust store.
 * <p>
 * Attribute and object class names are the Active Directory names unless the directory
 * configuration maps them to other names (attrMap, classNameMap).
 */
public class LdapConnection {

	/** Attributes returned as bytes: Active Directory's binary GUID and SID. */
	private static final String BINARY_ATTRIBUTES = "objectGUID objectSid";

	private final LdapServerUrl serverUrl;

	private final Map<String, String> attrMap;

	private final Map<String, String> classNameMap;

	private LdapContext context;

	private StartTlsResponse tls;

	private long lastUsed;

	public LdapConnection(final LdapServerUrl serverUrl, final boolean secureConnection,
			final RequestContext requestContext, final Map<String, String> attrMap,
			final Map<String, String> classNameMap) throws NamingException, java.io.IOException {
		this.serverUrl = serverUrl;
		this.attrMap = attrMap != null ? attrMap : new HashMap<>();
		this.classNameMap = classNameMap != null ? classNameMap : new HashMap<>();

		final Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, serverUrl.toString());
		env.put(Context.REFERRAL, "ignore");
		env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTES);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		if (serverUrl.isSecure()) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		this.context = new InitialLdapContext(env, null);
		if (secureConnection && !serverUrl.isSecure()) {
			try {
				this.tls = (StartTlsResponse) this.context.extendedOperation(new StartTlsRequest());
				this.tls.negotiate();
			} catch (NamingException | java.io.IOException | RuntimeException e) {
				this.close();
				throw e;
			}
		}
		this.touch();
	}

	/**
	 * Authenticates the connection with the DN or account name and password (simple bind). A
	 * wrong password fails with a ServiceException. An empty password is refused, since LDAP would
	 * take it as an unauthenticated bind that always succeeds.
	 */
	public void bind(final String user, final String password) throws ServiceException {
		if (StringUtil.isNullOrEmpty(password)) {
			throw new ServiceException("No password given for the LDAP log-in of " + user + " at " + serverUrl + ".");
		}
		try {
			this.context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
			this.context.addToEnvironment(Context.SECURITY_PRINCIPAL, user);
			this.context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
			if (this.tls != null) {
				// A reconnect would drop the StartTLS session; the changed credentials are sent
				// with the next request on this connection instead.
				this.context.getAttributes("", new String[] {"1.1"});
			} else {
				this.context.reconnect(null);
			}
			this.touch();
		} catch (NamingException e) {
			throw new ServiceException("LDAP log-in of " + user + " at " + serverUrl + " failed: " + e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		return this.context != null;
	}

	/**
	 * Marks the connection as used now.
	 */
	public void touch() {
		this.lastUsed = System.currentTimeMillis();
	}

	public void close() {
		try {
			if (this.tls != null) {
				this.tls.close();
			}
			if (this.context != null) {
				this.context.close();
			}
		} catch (Exception e) {
			Logger.logWarning("Closing the LDAP connection to " + serverUrl + " failed: " + e.getMessage());
		} finally {
			this.tls = null;
			this.context = null;
		}
	}

	/**
	 * Searches below baseDn for entries matching all filters. scope as in RFC 4511 (0 base, 1 one
	 * level, 2 subtree); derefAliases 0 never ... 3 always; timeLimitSeconds limits the search. A
	 * null attrs returns all user attributes.
	 */
	public List<RawLdapEntry> search(final String baseDn, final String[] attrs, final int scope,
			final int derefAliases, final int timeLimitSeconds, final List<LdapAttributeFilter> filters)
			throws NamingException {
		final StringBuilder filter = new StringBuilder("(&");
		for (LdapAttributeFilter f : filters) {
			filter.append(f);
		}
		filter.append(')');

		final SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		controls.setTimeLimit(timeLimitSeconds * 1000);
		controls.setReturningAttributes(attrs);
		this.context.addToEnvironment("java.naming.ldap.derefAliases", derefAliasesName(derefAliases));

		final List<RawLdapEntry> entries = new ArrayList<>();
		final NamingEnumeration<SearchResult> results = this.context.search(baseDn, filter.toString(), controls);
		try {
			while (results.hasMore()) {
				final SearchResult r = results.next();
				entries.add(new RawLdapEntry(r.getNameInNamespace(), toByteMap(r.getAttributes())));
			}
		} finally {
			results.close();
		}
		this.touch();
		return entries;
	}

	/**
	 * Runs a search with an LDAP filter string and returns the raw entries; errors become a
	 * ServiceException naming the server.
	 */
	private List<RawLdapEntry> searchFilter(final String baseDn, final String filter, final String[] attrs)
			throws ServiceException {
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setTimeLimit(30000);
		controls.setReturningAttributes(attrs);
		final List<RawLdapEntry> entries = new ArrayList<>();
		try {
			final NamingEnumeration<SearchResult> results = this.context.search(baseDn, filter, controls);
			try {
				while (results.hasMore()) {
					final SearchResult r = results.next();
					entries.add(new RawLdapEntry(r.getNameInNamespace(), toByteMap(r.getAttributes())));
				}
			} finally {
				results.close();
			}
		} catch (NamingException e) {
			throw new ServiceException("LDAP search " + filter + " below '" + baseDn + "' at " + serverUrl
					+ " failed: " + e.getMessage(), e);
		}
		this.touch();
		return entries;
	}

	private List<Map<String, List<byte[]>>> searchMaps(final String baseDn, final String filter, final String[] attrs)
			throws ServiceException {
		final List<Map<String, List<byte[]>>> maps = new ArrayList<>();
		for (RawLdapEntry e : searchFilter(baseDn, filter, attrs)) {
			final Map<String, List<byte[]>> map = new HashMap<>();
			for (String name : e.getAttributeNames()) {
				map.put(name, e.getValues(name));
			}
			if (!map.containsKey("distinguishedName")) {
				final List<byte[]> dn = new ArrayList<>();
				dn.add(e.getDn().getBytes(StandardCharsets.UTF_8));
				map.put("distinguishedName", dn);
			}
			maps.add(map);
		}
		return maps;
	}

	/** "(objectClass=user)" plus, for accountsOnly, presence of the account name. */
	private String userFilter(final boolean accountsOnly, final boolean onlyNotDisabled, final String extra) {
		final StringBuilder f = new StringBuilder("(&(objectClass=").append(className("user")).append(')');
		if (accountsOnly) {
			f.append('(').append(attributeName("sAMAccountName")).append("=*)");
		}
		if (onlyNotDisabled) {
			// Active Directory: bit 2 of userAccountControl marks a disabled account.
			f.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
		}
		return f.append(extra == null ? "" : extra).append(')').toString();
	}

	/** "(objectClass=group)" plus, for accountsOnly, presence of the account name (security groups). */
	private String groupFilter(final boolean accountsOnly, final String extra) {
		final StringBuilder f = new StringBuilder("(&(objectClass=").append(className("group")).append(')');
		if (accountsOnly) {
			f.append('(').append(attributeName("sAMAccountName")).append("=*)");
		}
		return f.append(extra == null ? "" : extra).append(')').toString();
	}

	/** The text escaped for a filter, keeping "*" as wildcard. */
	private static String pattern(final String text) {
		final StringBuilder sb = new StringBuilder();
		final String[] parts = text.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('*');
			}
			final String f = new LdapAttributeFilter("x", parts[i]).toString();
			sb.append(f, 3, f.length() - 1);
		}
		return sb.toString();
	}

	public List<Map<String, List<byte[]>>> queryAllUsers(final String userBaseDn) throws ServiceException {
		return searchMaps(userBaseDn, userFilter(false, false, null), null);
	}

	public List<Map<String, List<byte[]>>> queryUserGroups(final String groupBaseDn, final boolean accountsOnly)
			throws ServiceException {
		return searchMaps(groupBaseDn, groupFilter(accountsOnly, null), null);
	}

	/**
	 * Groups whose name starts with the prefix.
	 */
	public List<Map<String, List<byte[]>>> queryUserGroupsByPrefix(final String groupBaseDn, final boolean accountsOnly,
			final String prefix) throws ServiceException {
		return searchMaps(groupBaseDn, groupFilter(accountsOnly,
				"(" + attributeName("userGroupCN") + "=" + pattern(prefix == null ? "" : prefix) + "*)"), null);
	}

	public List<Map<String, List<byte[]>>> queryUserGroupsByName(final String groupBaseDn, final boolean accountsOnly,
			final String name) throws ServiceException {
		return searchMaps(groupBaseDn, groupFilter(accountsOnly,
				new LdapAttributeFilter(attributeName("userGroupCN"), name).toString()), null);
	}

	/**
	 * Organizational units whose name contains the search text; all of them for an empty text.
	 */
	public List<Map<String, List<byte[]>>> queryOrganizationalUnits(final String baseDn, final String searchString)
			throws ServiceException {
		final String text = StringUtil.isNullOrEmpty(searchString) ? "" : pattern(searchString);
		return searchMaps(baseDn, "(&(objectClass=" + className("organizationalUnit") + ")(" + attributeName("ou")
				+ "=*" + text + (text.isEmpty() ? "" : "*") + "))", null);
	}

	/**
	 * Users below the organizational unit named ou (searched below userBaseDn), or, when ou is null,
	 * the users whose memberOf names the group ugName (searched below groupBaseDn). Unknown OU or
	 * group gives an empty list.
	 */
	public List<Map<String, List<byte[]>>> queryUsersInGroupOrOu(final String userBaseDn, final String groupBaseDn,
			final String ou, final String ugName) throws ServiceException {
		if (ou != null) {
			final List<RawLdapEntry> ous = searchFilter(userBaseDn, "(&(objectClass=" + className("organizationalUnit")
					+ ")" + new LdapAttributeFilter(attributeName("ou"), ou) + ")", new String[] {"ou"});
			final List<Map<String, List<byte[]>>> users = new ArrayList<>();
			for (RawLdapEntry o : ous) {
				users.addAll(searchMaps(o.getDn(), userFilter(false, false, null), null));
			}
			return users;
		}
		final List<RawLdapEntry> groups = searchFilter(groupBaseDn,
				groupFilter(false, new LdapAttributeFilter(attributeName("userGroupCN"), ugName).toString()),
				new String[] {attributeName("userGroupCN")});
		final List<Map<String, List<byte[]>>> users = new ArrayList<>();
		for (RawLdapEntry g : groups) {
			users.addAll(searchMaps(groupBaseDn,
					userFilter(false, false, new LdapAttributeFilter(attributeName("memberOf"), g.getDn()).toString()), null));
		}
		return users;
	}

	public long countUsers(final String baseDn, final boolean accountsOnly, final boolean onlyNotDisabled)
			throws ServiceException {
		return searchFilter(baseDn, userFilter(accountsOnly, onlyNotDisabled, null), new String[] {"1.1"}).size();
	}

	public List<String> listGroupNames(final String groupBaseDn) throws ServiceException {
		return listGroupNamesFiltered(groupBaseDn, false);
	}

	public List<String> listGroupNamesFiltered(final String groupBaseDn, final boolean accountsOnly)
			throws ServiceException {
		final String cn = attributeName("userGroupCN");
		final List<String> names = new ArrayList<>();
		for (RawLdapEntry g : searchFilter(groupBaseDn, groupFilter(accountsOnly, null), new String[] {cn})) {
			for (byte[] v : g.getValues(cn)) {
				names.add(decodeValue(cn, v, g.getDn()));
			}
		}
		return names;
	}

	/**
	 * The name (cn) of the group with this DN, or null when it has none.
	 */
	public String queryGroupName(final String groupDn) throws ServiceException {
		final String cn = attributeName("userGroupCN");
		try {
			final Attribute a = this.context.getAttributes(groupDn, new String[] {cn}).get(cn);
			this.touch();
			return a == null ? null : String.valueOf(a.get());
		} catch (NamingException e) {
			throw new ServiceException("Reading the name of group '" + groupDn + "' at " + serverUrl + " failed: "
					+ e.getMessage(), e);
		}
	}

	public List<Map<String, List<byte[]>>> searchUsers(final String userBaseDn, final String searchText,
			final boolean accountsOnly) throws ServiceException {
		return searchUsersInBase(userBaseDn, null, searchText, null, accountsOnly, false);
	}

	public List<Map<String, List<byte[]>>> searchUsersWithAttributes(final String userBaseDn, final String searchText,
			final boolean accountsOnly, final boolean returnAttributes) throws ServiceException {
		return searchUsersInBase(userBaseDn, null, searchText, null, accountsOnly, returnAttributes);
	}

	/**
	 * Users whose account name, mail address, cn or display name match the search text ("*" is a
	 * wildcard; a text without one matches as prefix), below baseDn, or below userBaseDn when no
	 * baseDn is given. Without returnAttributes only the naming attributes are returned. The group
	 * base DN does not restrict user searches.
	 */
	public List<Map<String, List<byte[]>>> searchUsersInBase(final String userBaseDn, final String groupBaseDn,
			final String searchText, final String baseDn, final boolean accountsOnly, final boolean returnAttributes)
			throws ServiceException {
		String p = pattern(searchText == null ? "" : searchText);
		if (!p.contains("*")) {
			p = p + "*";
		}
		final String extra = "(|(" + attributeName("sAMAccountName") + "=" + p + ")(" + attributeName("mail") + "=" + p
				+ ")(cn=" + p + ")(displayName=" + p + "))";
		final String[] attrs = returnAttributes ? null
				: new String[] {attributeName("sAMAccountName"), attributeName("mail"), attributeName("givenName"),
						attributeName("sn"), "cn", "displayName", "distinguishedName"};
		return searchMaps(StringUtil.isNullOrEmpty(baseDn) ? userBaseDn : baseDn,
				userFilter(accountsOnly, false, extra), attrs);
	}

	/**
	 * The members of a group. byName: group is the group's name, searched below groupBaseDn
	 * (else its DN). accountNames: the members' account names instead of their DNs. depth: how
	 * many levels of nested groups are expanded (0: direct members only). usersOnly: nested groups
	 * are expanded but not listed themselves. A member that this server does not hold (another
	 * domain) is resolved through the directory of the organisation holding its DN, if parent
	 * belongs to one. Returns null when no such group exists.
	 */
	public java.util.Collection<String> queryGroupMembers(final String groupBaseDn, final String group,
			final boolean byName, final boolean accountNames, final int depth, final boolean usersOnly,
			final DirectoryService parent) throws ServiceException {
		final List<String> groupDns = new ArrayList<>();
		if (byName) {
			final String cn = attributeName("userGroupCN");
			for (RawLdapEntry g : searchFilter(groupBaseDn, groupFilter(false, new LdapAttributeFilter(cn, group).toString()),
					new String[] {"1.1"})) {
				groupDns.add(g.getDn());
			}
		} else if (group != null) {
			groupDns.add(group);
		}
		if (groupDns.isEmpty()) {
			return null;
		}
		final java.util.Set<String> members = new java.util.LinkedHashSet<>();
		final java.util.Set<String> visited = new java.util.HashSet<>();
		for (String groupDn : groupDns) {
			collectMembers(groupDn, depth, accountNames, usersOnly, parent, members, visited);
		}
		return members;
	}

	private void collectMembers(final String groupDn, final int depth, final boolean accountNames,
			final boolean usersOnly, final DirectoryService parent, final java.util.Set<String> members,
			final java.util.Set<String> visited) throws ServiceException {
		if (!visited.add(dnKey(groupDn))) {
			return;
		}
		final String memberAttr = attributeName("member");
		final String accountAttr = attributeName("sAMAccountName");
		final List<String> memberDns = new ArrayList<>();
		try {
			final Attribute a = this.context.getAttributes(groupDn, new String[] {memberAttr}).get(memberAttr);
			for (int i = 0; a != null && i < a.size(); i++) {
				memberDns.add(String.valueOf(a.get(i)));
			}
		} catch (NamingException e) {
			throw new ServiceException("Reading the members of group '" + groupDn + "' at " + serverUrl + " failed: "
					+ e.getMessage(), e);
		}
		this.touch();
		for (String memberDn : memberDns) {
			Attributes entry;
			try {
				entry = this.context.getAttributes(memberDn, new String[] {"objectClass", accountAttr});
			} catch (NameNotFoundException | PartialResultException e) {
				entry = null;
			} catch (NamingException e) {
				throw new ServiceException("Reading the member '" + memberDn + "' of group '" + groupDn + "' at "
						+ serverUrl + " failed: " + e.getMessage(), e);
			}
			if (entry == null) {
				// Not held by this server: a member of another domain.
				if (!accountNames) {
					members.add(memberDn);
				} else {
					final String account = queryForeignAccountName(memberDn, parent);
					if (account != null) {
						members.add(account);
					} else {
						Logger.logWarning("The member '" + memberDn + "' of group '" + groupDn + "' is not held by "
								+ serverUrl + " nor by another directory of the organisation.");
					}
				}
				continue;
			}
			final boolean isGroup = hasValue(entry.get("objectClass"), className("group"));
			if (!isGroup || !usersOnly) {
				if (accountNames) {
					final String account = firstValue(entry.get(accountAttr));
					if (account != null) {
						members.add(account);
					}
				} else {
					members.add(memberDn);
				}
			}
			if (isGroup && depth > 0) {
				collectMembers(memberDn, depth - 1, accountNames, usersOnly, parent, members, visited);
			}
		}
	}

	/**
	 * The account name of a user held by another directory of the organisation (found through
	 * parent), or null.
	 */
	private static String queryForeignAccountName(final String dn, final DirectoryService parent) {
		return parent == null ? null : parent.lookupAccountName(dn);
	}

	/**
	 * The DNs of the groups below groupBaseDn that the user is a member of. user is the user's DN
	 * or account name (searched below userBaseDn, and else in the directory of the organisation
	 * where the user was found before). With nested, the groups containing those groups are added,
	 * depth levels deep. An unknown user fails with error code 32.
	 */
	public List<String> queryGroupsOfUser(final String userBaseDn, final String groupBaseDn, final String user,
			final boolean nested, final int depth, final DirectoryService parent) throws ServiceException {
		String userDn = user;
		if (user != null && user.indexOf('=') < 0) {
			userDn = null;
			for (RawLdapEntry u : searchFilter(userBaseDn,
					userFilter(false, false, new LdapAttributeFilter(attributeName("sAMAccountName"), user).toString()),
					new String[] {"1.1"})) {
				userDn = u.getDn();
				break;
			}
			if (userDn == null && parent != null) {
				userDn = parent.lookupUserDn(user);
			}
			if (userDn == null) {
				throw new ServiceException(32, "No LDAP user '" + user + "' below '" + userBaseDn + "' at " + serverUrl + ".");
			}
		}
		final List<String> groups = new ArrayList<>();
		final java.util.Set<String> seen = new java.util.HashSet<>();
		List<String> level = new ArrayList<>();
		level.add(userDn);
		final String memberAttr = attributeName("member");
		for (int d = 0; !level.isEmpty() && d <= (nested ? depth : 0); d++) {
			final List<String> next = new ArrayList<>();
			for (String memberDn : level) {
				for (RawLdapEntry g : searchFilter(groupBaseDn,
						groupFilter(false, new LdapAttributeFilter(memberAttr, memberDn).toString()), new String[] {"1.1"})) {
					if (seen.add(dnKey(g.getDn()))) {
						groups.add(g.getDn());
						next.add(g.getDn());
					}
				}
			}
			level = next;
		}
		return groups;
	}

	/**
	 * The DNs of the direct members (users and groups) of the group with this name below baseDn, at
	 * most limit of them (all for limit 0 or less); empty for an unknown group.
	 */
	public java.util.Collection<String> queryMembers(final String baseDn, final String groupName,
			final DirectoryService parent, final int limit) throws ServiceException {
		final java.util.Collection<String> all = queryGroupMembers(baseDn, groupName, true, false, 0, false, parent);
		final List<String> members = new ArrayList<>();
		if (all != null) {
			for (String m : all) {
				if (limit > 0 && members.size() >= limit) {
					break;
				}
				members.add(m);
			}
		}
		return members;
	}

	/**
	 * A DN for comparisons: lower case, without blanks around the commas.
	 */
	private static String dnKey(final String dn) {
		return dn.toLowerCase().replaceAll("\\s*,\\s*", ",");
	}

	private static boolean hasValue(final Attribute a, final String value) throws ServiceException {
		try {
			for (int i = 0; a != null && i < a.size(); i++) {
				if (value.equalsIgnoreCase(String.valueOf(a.get(i)))) {
					return true;
				}
			}
		} catch (NamingException e) {
			throw new ServiceException("Reading an LDAP attribute failed: " + e.getMessage(), e);
		}
		return false;
	}

	private static String firstValue(final Attribute a) throws ServiceException {
		try {
			return a == null || a.size() == 0 ? null : String.valueOf(a.get(0));
		} catch (NamingException e) {
			throw new ServiceException("Reading an LDAP attribute failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Names of the attributes of the user class in the server schema (required and optional); with
	 * showAll every attribute type the schema defines.
	 */
	public List<String> querySchemaAttributes(final String baseDn, final boolean showAll) throws ServiceException {
		final List<String> names = new ArrayList<>();
		try {
			final javax.naming.directory.DirContext schema = this.context.getSchema(baseDn);
			if (showAll) {
				final NamingEnumeration<javax.naming.NameClassPair> defs = schema.list("AttributeDefinition");
				while (defs.hasMore()) {
					names.add(defs.next().getName());
				}
			} else {
				final Attributes def = schema.getAttributes("ClassDefinition/" + className("user"));
				for (String kind : new String[] {"MUST", "MAY"}) {
					final Attribute a = def.get(kind);
					for (int i = 0; a != null && i < a.size(); i++) {
						names.add(String.valueOf(a.get(i)));
					}
				}
			}
		} catch (NamingException e) {
			throw new ServiceException("Reading the schema at " + serverUrl + " failed: " + e.getMessage(), e);
		}
		this.touch();
		return names;
	}

	/**
	 * The naming context of the forest root (Active Directory's rootDomainNamingContext), else the
	 * server's defaultNamingContext; null when the root DSE names neither.
	 */
	public String queryDefaultNamingContext() throws NamingException {
		final Attributes rootDse = this.context.getAttributes("",
				new String[] {"rootDomainNamingContext", "defaultNamingContext"});
		this.touch();
		for (String name : new String[] {"rootDomainNamingContext", "defaultNamingContext"}) {
			final Attribute a = rootDse.get(name);
			if (a != null && a.get() != null) {
				return a.get().toString();
			}
		}
		return null;
	}

	/**
	 * The objectSid of the entry as text "S-1-...", or null when the entry has none.
	 */
	public String queryObjectSid(final String dn) throws NamingException {
		final Attribute a = this.context.getAttributes(dn, new String[] {"objectSid"}).get("objectSid");
		this.touch();
		return a == null ? null : decodeValue("objectSid", (byte[]) a.get(), dn);
	}

	/**
	 * The DN of the entry below baseDn with this objectSid ("S-1-..."), or null.
	 */
	public String queryDnByObjectSid(final String baseDn, final String sid) throws NamingException {
		final List<LdapAttributeFilter> filters = new ArrayList<>();
		filters.add(new LdapAttributeFilter("objectSid", sid));
		final List<RawLdapEntry> entries = search(baseDn, new String[] {"distinguishedName"}, 2, 3, 30, filters);
		return entries.isEmpty() ? null : entries.get(0).getDn();
	}

	/**
	 * The values as text: objectGUID as the usual GUID form, objectSid as "S-1-...", everything else
	 * as UTF-8. dn only names the entry in log messages.
	 */
	public String decodeValue(final String attributeName, final byte[] value, final String dn) {
		if (value == null) {
			return null;
		}
		if ("objectGUID".equalsIgnoreCase(attributeName) && value.length == 16) {
			final ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
			final int d1 = b.getInt();
			final short d2 = b.getShort();
			final short d3 = b.getShort();
			final StringBuilder sb = new StringBuilder(String.format("%08x-%04x-%04x-", d1, d2, d3));
			for (int i = 8; i < 16; i++) {
				sb.append(String.format("%02x", value[i]));
				if (i == 9) {
					sb.append('-');
				}
			}
			return sb.toString();
		}
		if ("objectSid".equalsIgnoreCase(attributeName)) {
			if (value.length < 8 || value.length != 8 + 4 * (value[1] & 0xff)) {
				Logger.logWarning("Malformed objectSid of " + dn + " at " + serverUrl + ".");
				return null;
			}
			long authority = 0;
			for (int i = 2; i < 8; i++) {
				authority = (authority << 8) | (value[i] & 0xff);
			}
			final StringBuilder sb = new StringBuilder("S-").append(value[0] & 0xff).append('-').append(authority);
			final ByteBuffer b = ByteBuffer.wrap(value, 8, value.length - 8).order(ByteOrder.LITTLE_ENDIAN);
			while (b.hasRemaining()) {
				sb.append('-').append(b.getInt() & 0xffffffffL);
			}
			return sb.toString();
		}
		return new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * The attribute name the directory uses for the Active Directory attribute name.
	 */
	private String attributeName(final String adName) {
		// "userGroupCN" names the group name attribute, which is "cn" unless configured.
		return attrMap.getOrDefault(adName, "userGroupCN".equals(adName) ? "cn" : adName);
	}

	/**
	 * The object class the directory uses for the Active Directory object class.
	 */
	private String className(final String adName) {
		return classNameMap.getOrDefault(adName, adName);
	}

	private static Map<String, List<byte[]>> toByteMap(final Attributes attributes) throws NamingException {
		final Map<String, List<byte[]>> map = new HashMap<>();
		final NamingEnumeration<? extends Attribute> all = attributes.getAll();
		while (all.hasMore()) {
			final Attribute a = all.next();
			final List<byte[]> values = new ArrayList<>();
			for (int i = 0; i < a.size(); i++) {
				final Object v = a.get(i);
				values.add(v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes(StandardCharsets.UTF_8));
			}
			map.put(a.getID(), values);
		}
		return map;
	}

	private static String derefAliasesName(final int derefAliases) {
		switch (derefAliases) {
		case 0:
			return "never";
		case 1:
			return "searching";
		case 2:
			return "finding";
		default:
			return "always";
		}
	}

	@Override
	public String toString() {
		return "LDAP connection to " + serverUrl + " (last used " + new java.util.Date(lastUsed) + ")";
	}
}
