/*
 * Connects to one configured LDAP directory and serves logins, user lookups, profile building and
 * group checks for it. Nearly every query goes through getThreadClient, which reuses an
 * admin-bound LdapConnection kept per thread in a static ThreadLocal map keyed by the connector's
 * toString text. Password checks use a separate short-lived connection instead. Raw attribute
 * bytes are decoded through the connection and turned into IdProfile objects by buildProfile,
 * which copies only the fields that the profile configuration enables. Group membership answers
 * rely on two timed caches and, when a parent LdapDirectory is set, on sibling connectors that may
 * hold the user.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapDir;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;

/**
 * Hashing, equality and the per-thread cache slot all rest on the toString text of URL, directory
 * name and directory id. Connectors built with the same values therefore share one cached
 * connection per thread.
 */
public class SecSignLdapConnector {

	/**
	 * Passed to IdProfileConfigService on every buildProfile call to choose which profile fields
	 * are filled from LDAP.
	 */
	private Long profileConfigId;

	private String url;

	private String adminAccount;

	private String adminPassword;

	private String groupBaseDn;

	private String userBaseDn;

	/**
	 * Filled once by the constructor; stays null when that fetch fails, and queryDnByObjectSid
	 * then searches userBaseDn instead.
	 */
	private String defaultNamingContext;

	/**
	 * Read only by toLdapUserName: empty means search the directory for the user's DN, no '%'
	 * means treat it as a domain prefix, otherwise '%' is replaced by the entered name.
	 */
	private String usernamePattern;

	private boolean secureConnection;

	private ExtLdapDir ldapDir;

	/**
	 * Set after construction; while null, group checks search only this connector and register
	 * nothing.
	 */
	private LdapDirectory parentConnector;

	/**
	 * -1 marks a hash that is not yet computed; a hash that is itself negative is recomputed on
	 * every call, with the same result.
	 */
	private int hashCodeCache;

	/**
	 * Computed lazily from toString and then kept, so the per-thread slot stays the same even if
	 * the text of toString would change later.
	 */
	private String threadKey;

	/**
	 * Members of each group, keyed by server URL and group name, kept for five minutes by
	 * queryGroupMembers.
	 */
	private final SessionMap<String, Collection<String>> groupMembersCache = new SessionMap<>();

	/**
	 * User DNs found by isUserInGroups, keyed by server URL and the name as entered, kept for
	 * sixty minutes.
	 */
	private final SessionMap<String, String> userDnCache = new SessionMap<>();

	// One set of LDAP connections per thread, keyed by the connector.
	private static ThreadLocal<Map<String, LdapConnection>> threadConnections = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Closes the connections that every connector has cached in the calling thread, not only this
	 * connector's. It does nothing to other threads.
	 */
	public static void closeAllThreadConnections() {
		Map<String, LdapConnection> map = threadConnections.get();

		Logger.logSevere("Close " + map.size() + " open LDAP connections in current thread.");

		for (LdapConnection conn : map.values()) {
			conn.close();
		}

		// Need to also remove the value from the map (otherwise use of a exited object).
		threadConnections.remove();
	}

	/**
	 * Stores the settings, derives any missing base DNs, then opens an admin-bound thread
	 * connection to read the naming context. So constructing a connector already contacts the
	 * server from the calling thread; a null URL throws NullPointerException after the log line.
	 */
	public SecSignLdapConnector(final Long profileConfigId, @NotNull final String url, final String adminAccount,
			final String adminPassword, final String userBaseDn, final String groupBaseDn,
			final String usernamePattern, final boolean secureConnection, final ExtLdapDir ldapDir) {
		Logger.logInfo("Creating an LDAP connector for " + url);

		Objects.requireNonNull(url, "Cannot created an LDAP connector without a URL.");
		this.profileConfigId = profileConfigId;
		this.url = url;
		this.adminAccount = adminAccount;
		this.adminPassword = adminPassword;
		this.userBaseDn = userBaseDn;
		this.usernamePattern = usernamePattern;
		this.secureConnection = secureConnection;
		this.hashCodeCache = -1;
		this.ldapDir = ldapDir;
		this.groupBaseDn = groupBaseDn;

		// A blank groupBaseDn is rebuilt from DC components. Example: adminAccount
		// "CN=Admin,OU=IT,DC=example,DC=com" with no base DNs gives "DC=example,DC=com" as both
		// groupBaseDn and userBaseDn.
		if (StringUtil.isNullOrEmpty(this.groupBaseDn)) {
			this.groupBaseDn = "";

			if (StringUtil.isNullOrEmpty(this.userBaseDn)) {
				// The groupBaseDn could not be set from the dir configuration. Therefore it is
				// calculated from the DC parts of the admin account DN.
				String[] admAccParts = StringUtil.splitString(adminAccount, ',');
				for (String part : admAccParts) {
					String p = part.trim();

					// Only components written with "DC" or "dc" at the start are kept; the comma
					// check keeps a separator from appearing first or twice.
					if (p.startsWith("DC") || p.startsWith("dc")) {
						if (!this.groupBaseDn.isEmpty() && !this.groupBaseDn.endsWith(",")) {
							this.groupBaseDn += ",";
						}
						this.groupBaseDn += p;
					}
				}

				// The user search base becomes the same domain root, so user searches cover the
				// whole domain.
				this.userBaseDn = this.groupBaseDn;
			} else {
				// Example: userBaseDn "OU=Users,DC=corp,DC=local" gives groupBaseDn
				// "DC=corp,DC=local", and userBaseDn keeps its OU part.
				String[] userDnParts = StringUtil.splitString(this.userBaseDn, ',');
				for (String part : userDnParts) {
					String p = part.trim();

					if (p.startsWith("DC") || p.startsWith("dc")) {
						if (!this.groupBaseDn.isEmpty() && !this.groupBaseDn.endsWith(",")) {
							this.groupBaseDn += ",";
						}
						this.groupBaseDn += p;
					}
				}
			}
		}

		// Must run after the base DN derivation because openLdapConnection refuses a null
		// userBaseDn. Any failure is only logged and leaves defaultNamingContext null.
		try {
			this.defaultNamingContext = fetchDefaultNamingContext();
		} catch (Exception e) {
			Logger.logStackTrace(e);
			Logger.logWarning("Could not fetch the rootDomainNamingContext of the LDAP server " + url + ": "
					+ e.getMessage());
		}
	}

	/**
	 * Needed before isUserInGroups can search sibling directories and record where a user was
	 * found.
	 */
	public void setParentConnector(LdapDirectory parentConnector) {
		this.parentConnector = parentConnector;
	}

	/**
	 * Uses the cached admin-bound thread connection and wraps any failure, including a failed
	 * connect or bind, in a ServiceException.
	 */
	public String fetchDefaultNamingContext() throws ServiceException {
		try {
			Logger.logSevere("Fetching the default naming context from the LDAP server.");

			return this.getThreadClient().queryDefaultNamingContext();
		} catch (Exception e) {
			throw new ServiceException("Fetching the default naming context from the LDAP server failed due to: " + e, e);
		}
	}

	/**
	 * Null when the constructor could not fetch the value.
	 */
	public String getDefaultNamingContext() {
		return this.defaultNamingContext;
	}

	public Long getProfileConfigId() {
		return profileConfigId;
	}

	// Returns null if no username is given.
	private final String toLdapUserName(final String un) throws ServiceException, ParseException {
		if (un == null) {
			return null;
		} else if (StringUtil.isNullOrEmpty(this.usernamePattern)) {
			// The backslash must come after the first character, so "CORP\jdoe" is used unchanged
			// while "\jdoe" still goes to the search below; lowercasing does not affect the
			// backslash.
			if (un.toLowerCase().indexOf('\\') > 0) {
				Logger.logSevere("The entered user name '" + un
						+ "' is already prefixed with a windows domain name. Using this entered user name identical as LDAP user name.");

				return un;
			}

			try {
				// Only the first match is used: its distinguishedName when the search returned
				// that attribute, otherwise the DN of an exact lookup by account attribute. An
				// empty list skips the loop and ends in the exception below.
				final List<LdapEntry> list = queryUsersByPattern(un, true, true);
				for (LdapEntry user : list) {
					if (user.getAttributes().get("distinguishedName") != null) {
						return user.getAttributes().get("distinguishedName").get(0);
					} else {
						return queryUser(getUserAccountAttribute(), un, null).getDn();
					}
				}
			} catch (ServiceException e) {
				throw new ServiceException(e.toString(), e);
			}
			throw new ServiceException(
					"No user found for entered username " + un + " in the external LDAP server " + getLdapServerUrl());
		}

		final int i = this.usernamePattern.indexOf('%');
		if (0 > i) {
			// Example: pattern "CORP" and "jdoe" give "CORP\jdoe".
			final String ldapUsername = this.usernamePattern + "\\" + un;
			Logger.logSevere("The LDAP username pattern does not contain '%'. Hence, the entered user name '" + un
					+ "' will be prefixed with the LDAP username pattern '" + this.usernamePattern
					+ "'. The resulting LDAP username is '" + ldapUsername + "'.");

			return ldapUsername;
		}

		// Stays empty when '%' is the last character, so the pattern "CN=%" and "jdoe" give
		// "CN=jdoe".
		String rest = "";

		// Text after the '%' placeholder, if any.
		if (this.usernamePattern.length() > i + 1) {
			rest = this.usernamePattern.substring(i + 1);
		}

		final String ldapUsername = this.usernamePattern.substring(0, i) + un + rest;

		Logger.logSevere("The LDAP username pattern is '" + this.usernamePattern + "'. Hence, the entered user name '"
				+ un + "' will be converted to the LDAP username '" + ldapUsername + "'.");

		return ldapUsername;
	}

	/**
	 * Resolves a username, mail or full name to the account name, then confirms it with an exact
	 * account-attribute lookup. Every failure, whether in resolving or in querying, is logged and
	 * yields false rather than an exception.
	 */
	public boolean userExists(final String usernameOC) {
		Logger.logSevere("Check if user '" + usernameOC + "' exists in LDAP " + this.getLdapServerUrl() + ".");

		final String un;
		try {
			un = lookupUserAccountName(usernameOC);
		} catch (ServiceException e) {
			Logger.logSevere("Cannot get username for user '" + usernameOC + "' from LDAP server "
					+ this.getLdapServerUrl() + "." + e.getMessage());
			return false;
		} catch (ParseException e) {
			Logger.logSevere("ParseExeption on get username for user '" + usernameOC + "' from LDAP server "
					+ this.getLdapServerUrl() + ".");
			return false;
		}

		final String attribute = this.getUserAccountAttribute();
		// Null makes findUserEntry request all attributes.
		String queriedAttributes = null; // return all attributes

		try {
			final LdapEntry entry = this.queryUser(attribute, un, queriedAttributes);
			// queryUser throws when nothing matches, so an entry with an empty DN is the only way
			// to return false from here.
			return !StringUtil.isNullOrEmpty(entry.getDn());
		} catch (ServiceException e) {
			// 32: no such entry
			if (e.getErrorCode() == 32) {
				Logger.logSevere("User '" + usernameOC + "' not found in LDAP " + this.getLdapServerUrl() + ".");
			}

			// Every ServiceException, including code 32, also has its stack trace logged before
			// the method falls through to false.
			Logger.logStackTraceWithMessage(e, "Cannot query attribute '" + queriedAttributes
					+ "' from LDAP server " + this.getLdapServerUrl() + ".");
		} catch (Exception e) {
			Logger.logStackTraceWithMessage(e, "Cannot query attribute '" + queriedAttributes
					+ "' from the LDAP server " + this.getLdapServerUrl() + ".");
		}

		return false;
	}

	/**
	 * Removes a domain prefix first, so "CORP\jdoe" is looked up as "jdoe" by the account
	 * attribute. Returns null when no entry matches.
	 */
	public ActiveDirectoryUserProfile getUserProfile(final String usernameOC, Connection connection)
			throws ServiceException {
		Logger.logSevere("Get the attributes of the user '" + usernameOC + "' from the LDAP server.");

		final String un = stripDomainPrefix(usernameOC);
		final String attribute = this.getUserAccountAttribute();

		return getUserProfileByAttribute(attribute, un, connection);
	}

	/**
	 * Returns null only for the not-found code 32; every other failure becomes a ServiceException
	 * with the server URL in its message.
	 */
	public ActiveDirectoryUserProfile getUserProfileByAttribute(final String attribute, final String value,
			Connection connection) throws ServiceException {
		Logger.logSevere("Get the attributes of the user having '" + attribute + "'='" + value
				+ "' from the LDAP server at " + getLdapServerUrl() + ".");

		Map<String, List<String>> userAttributes;

		try {
			// Requests all attributes so that every field the configuration enables can be filled.
			userAttributes = queryUser(attribute, value, null).getAttributes();
		} catch (ServiceException se) {
			Logger.logStackTrace(se);
			// 32: no such entry
			if (se.getErrorCode() == 32) {
				Logger.logWarning("Cannot query the user attributes of the user having '" + attribute + "'='" + value
						+ "' cannot be found at the LDAP server " + getLdapServerUrl() + ".");
				return null;
			} else {
				throw new ServiceException("Could not query the user attributes of the user having '" + attribute
						+ "'='" + value + "' from the LDAP server at " + getLdapServerUrl() + ": " + se.getMessage(),
						se);
			}
		} catch (Exception e) {
			throw new ServiceException("Failed to query the user attributes of the user having '" + attribute + "'='"
					+ value + "' from the LDAP server at " + getLdapServerUrl() + ": " + e.getMessage(), e);
		}

		ActiveDirectoryUserProfile profile = buildProfile(userAttributes);

		// Tags the profile with this directory's id, which is null when no ExtLdapDir is
		// configured.
		profile.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());

		return profile;
	}

	/**
	 * Reads the profile configuration on every call, so a batch of search results triggers one
	 * configuration lookup per entry. A null flag counts as disabled. Attributes whose name getter
	 * returns null, such as co by default, look up the null key, which these HashMaps answer with
	 * null, so the field stays null.
	 */
	private final ActiveDirectoryUserProfile buildProfile(final Map<String, List<String>> userAttributes)
			throws ServiceException {
		IdProfile profile = new IdProfile();

		final IdProfileConf idProfileConf;
		try {
			idProfileConf = ServiceLocator.getInstance().getService(IdProfileConfigService.class)
					.getIdProfileConf(this.profileConfigId);
		} catch (ServiceException | RestException | SQLException e) {
			throw new ServiceException(
					e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
		}

		// Each field uses the configured attribute name and only its first value; the second
		// argument is just a label for the warning log.
		if (Boolean.TRUE.equals(idProfileConf.getEmailAddressFEx())) {
			profile.setEmailAddress(firstAttributeValue(userAttributes.get(getMailAttribute()), "mail"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getFirstNameFEx())) {
			profile.setFirstName(firstAttributeValue(userAttributes.get(getFirstNameAttribute()), "first name"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getLastNameFEx())) {
			profile.setLastName(firstAttributeValue(userAttributes.get(getLastNameAttribute()), "last name"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getDepartmentFEx())) {
			profile.setDepartment(firstAttributeValue(userAttributes.get(getDepartmentAttribute()), "department"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getTitleFEx())) {
			profile.setTitle(firstAttributeValue(userAttributes.get(getTitleAttribute()), "title"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getLanguageFEx())) {
			profile.setLanguage(firstAttributeValue(userAttributes.get(getLanguageAttribute()), "language"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getMiddleNameFEx())) {
			profile.setMiddleName(firstAttributeValue(userAttributes.get(getMiddleNameAttribute()), "middle name"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getBirthPlaceFEx())) {
			profile.setBirthPlace(firstAttributeValue(userAttributes.get(getBirthPlaceAttribute()), "birth place"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getBirthCountryFEx())) {
			profile.setBirthCountry(
					firstAttributeValue(userAttributes.get(getBirthCountryAttribute()), "birth country"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getNationalityFEx())) {
			profile.setNationality(firstAttributeValue(userAttributes.get(getNationalityAttribute()), "nationality"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getMobilPhoneNrFEx())) {
			profile.setMobilPhoneNr(
					firstAttributeValue(userAttributes.get(getMobileAttribute()), "mobile phone number"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getLandlineNrFEx())) {
			profile.setLandlineNr(
					firstAttributeValue(userAttributes.get(getLandlineAttribute()), "landline phone number"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getCompanyNameFEx())) {
			profile.setCompanyName(firstAttributeValue(userAttributes.get(getCompanyAttribute()), "company name"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getAddress1FEx())) {
			profile.setAddress1(firstAttributeValue(userAttributes.get(getAddress1Attribute()), "address 1"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getCoFEx())) {
			profile.setCo(firstAttributeValue(userAttributes.get(getCoAttribute()), "c/o"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getCityFEx())) {
			profile.setCity(firstAttributeValue(userAttributes.get(getCityAttribute()), "city"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getZipCodeFEx())) {
			profile.setZipCode(firstAttributeValue(userAttributes.get(getZipCodeAttribute()), "zip code"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getStateFEx())) {
			profile.setState(firstAttributeValue(userAttributes.get(getStateAttribute()), "state"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getCountryFEx())) {
			profile.setCountry(firstAttributeValue(userAttributes.get(getCountryAttribute()), "country"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getAdGuidFEx())) {
			profile.setAdObjectGUID(firstAttributeValue(userAttributes.get(getObjectGuidAttribute()), "objectGUID"));
		}

		if (Boolean.TRUE.equals(idProfileConf.getAdSidFEx())) {
			profile.setAdObjectSid(firstAttributeValue(userAttributes.get(getObjectSidAttribute()), "objectSid"));
		}

		// The user principal name is copied whatever the configuration says.
		profile.setUserPrincipalName(
				firstAttributeValue(userAttributes.get(getUserPrincipalNameAttribute()), "user principal name"));

		// The wrapper also receives cn, the account name and the principal name, none of them
		// gated by configuration flags.
		ActiveDirectoryUserProfile aadprofile = new ActiveDirectoryUserProfile(profile);

		aadprofile.setCn(firstAttributeValue(userAttributes.get("cn"), "common name"));

		// The account attribute name comes from configuration; "sAMAccountName" is only the log
		// label.
		aadprofile.setUserAccount(
				firstAttributeValue(userAttributes.get(this.getUserAccountAttribute()), "sAMAccountName"));

		// Reads the fixed key "userPrincipalName", unlike the IdProfile value above, which uses
		// the configured attribute name.
		aadprofile.setUserPrincipalName(
				firstAttributeValue(userAttributes.get("userPrincipalName"), "userPrincipalName"));

		return aadprofile;

	}

	/**
	 * Returns null for a null or empty list and the first value otherwise. Example: ["a", "b"]
	 * returns "a" and logs a warning that names the label and both values.
	 */
	public static String firstAttributeValue(final List<String> values, final String attributeName) {
		if (null == values || values.isEmpty()) {
			return null;
		}

		if (values.size() != 1) {
			Logger.logWarning(
					"Found " + values.size() + " LDAP user " + attributeName + " attributes: " + values + ". Will only use the first.");
		}

		return values.get(0);
	}

	/**
	 * Keeps the text after the last backslash, so "CORP\jdoe" gives "jdoe" and "jdoe" is returned
	 * unchanged; a null name throws NullPointerException.
	 */
	public static String stripDomainPrefix(final String un) {
		final int i = un.lastIndexOf('\\');

		if (i >= 0) {
			return StringUtil.removeTrailing(un.substring(i + 1), "\\");
		} else {
			return un;
		}
	}

	/**
	 * Searches users with attributes and returns the account attribute's first value from the
	 * first match; no match throws a ServiceException with the server URL.
	 */
	public String lookupUserAccountName(final String usernameMailOrFullName) throws ServiceException, ParseException {
		final List<LdapEntry> userList = this.queryUsersByPattern(usernameMailOrFullName, true, true);
		for (LdapEntry user : userList) {
			return user.getAttributes().get(this.getUserAccountAttribute()).get(0);
		}

		throw new ServiceException("No user found for entered usernameMailOrFullName " + usernameMailOrFullName
				+ " in the external LDAP server " + getLdapServerUrl());
	}

	/**
	 * The password is checked by binding a new connection as the converted user, not the cached
	 * admin connection, so the thread's admin binding is left as it is. The name conversion may
	 * itself use the admin thread connection. Returns the LDAP name that was bound.
	 */
	public String authenticateUser(final String usernameOC, final String password) throws ServiceException, ParseException {
		final String ldapUsername;
		
		LdapConnection conn = null;
		
		try {
			// Opened before the name conversion, so the finally block closes it even when the
			// conversion throws.
			conn = this.openLdapConnection();
			
			ldapUsername = this.toLdapUserName(usernameOC);
	
			Logger.logNotice("Validating the password for the user " + ldapUsername + " (" + usernameOC
					+ ") entered by the user in the SecSignApp or SecSign ID Server Dashboard.");
			
			// This bind is the password check; if it throws, the license check is skipped and the
			// exception reaches the caller.
			conn.bind(ldapUsername, password);
			try {
				// Runs only after a successful bind; a license problem turns an accepted password
				// into a ServiceException.
				LicenceManager.getInstance().checkPasswordLoginLicense();
			} catch (LicenceException e) {
				throw new ServiceException(
						"Could not approve the Password log-in due to a license problem: " + e.getMessage(), e);
			}

		} finally {
			if (null != conn) {
				conn.close();
			}
		}
		
		return ldapUsername;
	}

	/**
	 * Reads only userAccountControl for the exact account name. A missing value throws a
	 * ServiceException, and a value that is not decimal throws NumberFormatException, which is not
	 * wrapped.
	 */
	public boolean isAccountDisabled(final String un) throws ServiceException {
		final String attr = "userAccountControl";
		final String attribute = this.getUserAccountAttribute();
		final LdapEntry userEntry;
		final String value;
		try {
			userEntry = this.queryUser(attribute, un, attr);

			value = firstAttributeValue(userEntry.getAttributes().get(attr), "user account control");
		} catch (Exception e) {
			throw new ServiceException("Could not query the userAccountControl attribute of the LDAP user '" + un
					+ "': " + e.getMessage(), e);
		}

		if (value == null) {
			throw new ServiceException("No attribute '" + attr + "' found at the LDAP server " + getLdapServerUrl()
					+ " for SecSign ID in DN '" + userEntry.getDn() + "' to check if account is disabled.");
		}

		// Example: 514 is 512 + 2, so the bit is set and the account counts as disabled; 512
		// leaves it clear.
		final long uacValue = Long.parseLong(value, 10);

		// Bit 2 of userAccountControl marks a disabled account.
		return (uacValue & 2) > 0;
	}

	/**
	 * Searches with the cached admin thread connection; no match throws a ServiceException with
	 * code 32, which several callers read as "not found".
	 */
	public LdapEntry queryUser(final String attribute, final String value, final String queriedAttributes)
			throws ServiceException, ParseException {
		return findUserEntry(this.getThreadClient(), attribute, value, queriedAttributes);
	}

	/**
	 * Queries under groupBaseDn, not userBaseDn.
	 */
	public List<String> listSchemaAttributes(boolean showAll) throws ServiceException {
		try {
			Logger.logSevere("Query schema attributes of a user.");

			LdapConnection c = this.getThreadClient();

			return c.querySchemaAttributes(this.groupBaseDn, showAll);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	/**
	 * Searches from the naming context when the constructor obtained one, otherwise from
	 * userBaseDn; synchronized on this connector.
	 */
	public synchronized String queryDnByObjectSid(final String userSid) throws ServiceException {
		final String baseDn;

		if (this.defaultNamingContext == null) {
			baseDn = this.userBaseDn;
		} else {
			baseDn = this.defaultNamingContext;
		}

		try {
			Logger.logSevere("Query DN of objectSid '" + userSid + "' in base DN '" + baseDn + "'.");

			return this.getThreadClient().queryDnByObjectSid(baseDn, userSid);
		} catch (Exception e) {
			throw new ServiceException(
					"Query DN of objectSid '" + userSid + "' in base DN '" + baseDn + "' failed due to: " + e.getMessage(), e);
		}
	}

	public synchronized String queryObjectSidByDn(final String dn) throws ServiceException {
		try {
			Logger.logSevere("Query objectSid of DN '" + dn + "'.");

			return this.getThreadClient().queryObjectSid(dn);
		} catch (Exception e) {
			throw new ServiceException("Query objectSid of DN '" + dn + "' failed due to: " + e.getMessage(), e);
		}
	}

	/**
	 * This and the next group and OU queries search under groupBaseDn and return raw byte values
	 * per attribute, leaving decoding to the caller.
	 */
	public List<Map<String, List<byte[]>>> queryAllUserGroups() throws ServiceException {
		try {
			Logger.logSevere("Query all user groups from ldap.");

			LdapConnection c = this.getThreadClient();

			return c.queryUserGroups(this.groupBaseDn, false);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	/**
	 * The argument is passed as a name prefix; the search base is still groupBaseDn.
	 */
	public List<Map<String, List<byte[]>>> queryUserGroupsByPrefix(String ugBaseDn) throws ServiceException {
		try {
			Logger.logSevere("Query all user groups from ldap with name prefix '" + ugBaseDn + "'.");

			LdapConnection c = this.getThreadClient();

			return c.queryUserGroupsByPrefix(this.groupBaseDn, false, ugBaseDn);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	public List<Map<String, List<byte[]>>> queryOrganizationalUnits(String searchString) throws ServiceException {
		try {
			Logger.logSevere("Query all organizational units from ldap.");

			LdapConnection c = this.getThreadClient();

			return c.queryOrganizationalUnits(this.groupBaseDn, searchString);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	public List<Map<String, List<byte[]>>> queryUserGroupsByName(String ugName) throws ServiceException {
		try {
			Logger.logSevere("Query all user groups from ldap with name '" + ugName + "'.");

			LdapConnection c = this.getThreadClient();

			return c.queryUserGroupsByName(this.groupBaseDn, false, ugName);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	/**
	 * Searches under userBaseDn and returns undecoded attribute bytes.
	 */
	public List<Map<String, List<byte[]>>> queryAllUsers() throws ServiceException {
		try {
			Logger.logSevere("Query all users from ldap.");

			LdapConnection c = this.getThreadClient();

			return c.queryAllUsers(this.userBaseDn);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	/**
	 * Selects by group name with groupBaseDn as both bases and no OU.
	 */
	public List<Map<String, List<byte[]>>> queryUsersInUserGroup(final String ugName) throws ServiceException {
		try {
			Logger.logSevere("Query users in usergroup '" + ugName + "'.");

			LdapConnection c = this.getThreadClient();

			final List<Map<String, List<byte[]>>> runs = c.queryUsersInGroupOrOu(this.groupBaseDn, this.groupBaseDn,
					null, ugName);
			return runs;
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	/**
	 * Selects by OU with userBaseDn and groupBaseDn as bases and no group name.
	 */
	public List<Map<String, List<byte[]>>> queryUsersInOrganizationalUnit(final String ou) throws ServiceException {
		try {
			Logger.logSevere("Query users in organizational unit '" + ou + "'.");

			LdapConnection c = this.getThreadClient();

			final List<Map<String, List<byte[]>>> runs = c.queryUsersInGroupOrOu(this.userBaseDn, this.groupBaseDn,
					ou, null);
			return runs;
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	/**
	 * Counts under groupBaseDn; both flags are passed through to the connection unchanged.
	 */
	public long countUsers(final boolean accountsOnly, final boolean onlyNoneDisabled)
			throws ServiceException, ParseException {
		return this.getThreadClient().countUsers(this.groupBaseDn, accountsOnly, onlyNoneDisabled);
	}

	public List<String> listGroupNames() throws ServiceException, ParseException {
		return this.getThreadClient().listGroupNames(this.groupBaseDn);
	}

	public List<String> listGroupNamesFiltered(final boolean accountsOnly) throws ServiceException, ParseException {
		return this.getThreadClient().listGroupNamesFiltered(this.groupBaseDn, accountsOnly);
	}

	/**
	 * Plain search without the extra attribute request.
	 */
	public List<LdapEntry> queryUsers(final String searchText, final boolean accountsOnly)
			throws ServiceException, ParseException {
		return queryUsersByPattern(searchText, accountsOnly, false);
	}

	/**
	 * Every raw value is decoded through the connection without a DN, attributes with no values
	 * are dropped, and each entry gets a configured profile. The entries carry a null DN, which is
	 * why toLdapUserName reads the distinguishedName attribute instead.
	 */
	public List<LdapEntry> queryUsersByPattern(final String searchText, final boolean accountsOnly, boolean returnAttributes)
			throws ServiceException, ParseException {
		final LdapConnection c = this.getThreadClient();

		Logger.logSevere("Query users from ldap for pattern '" + searchText + "'");

		final List<Map<String, List<byte[]>>> runs;

		if (returnAttributes) {
			runs = c.searchUsersWithAttributes(this.userBaseDn, searchText, accountsOnly, true);
		} else {
			runs = c.searchUsers(this.userBaseDn, searchText, accountsOnly);
		}

		final List<LdapEntry> entries = new ArrayList<>();

		// A null result from the connection yields an empty list.
		if (runs != null) {
			for (Map<String, List<byte[]>> userAttributes : runs) {
				Map<String, List<String>> entryAttributes = new HashMap<>();
				for (Map.Entry<String, List<byte[]>> attribute : userAttributes.entrySet()) {
					List<byte[]> valuesToDecoded = attribute.getValue();
					String attributeName = attribute.getKey();
					// Dropping empty lists keeps absent and empty attributes alike, so
					// firstAttributeValue sees null for both.
					if (valuesToDecoded != null && !valuesToDecoded.isEmpty()) {
						List<String> decodedValues = new ArrayList<>();
						for (byte[] valueToDecode : valuesToDecoded) {
							decodedValues.add(c.decodeValue(attributeName, valueToDecode, null));
						}
						entryAttributes.put(attributeName, decodedValues);
					}
				}

				// Calls buildProfile for each entry, and with it one configuration lookup per
				// entry.
				ActiveDirectoryUserProfile profile = buildProfile(entryAttributes);
				profile.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());

				LdapEntry le = new LdapEntry(null, this.getUserAccountAttribute(), profile.getIdProfile(),
						entryAttributes);

				entries.add(le);
			}
		}
		return entries;
	}

	/**
	 * Decodes and builds entries the same way as queryUsersByPattern but searches through
	 * searchUsersInBase with both stored base DNs and the caller's base DN. The two branches
	 * differ only in the last boolean passed. Never returns null.
	 */
	@NotNull
	public List<LdapEntry> queryUsersByPatternInBase(String usernameMailOrFullName, String baseDn, boolean accountsOnly,
			boolean returnAttributes) throws ServiceException, ParseException {
		final LdapConnection c = this.getThreadClient();

		Logger.logSevere("Query users from ldap for pattern '" + usernameMailOrFullName + "'");

		final List<Map<String, List<byte[]>>> runs;

		if (returnAttributes) {
			runs = c.searchUsersInBase(this.userBaseDn, this.groupBaseDn, usernameMailOrFullName, baseDn, accountsOnly,
					true);
		} else {
			runs = c.searchUsersInBase(this.userBaseDn, this.groupBaseDn, usernameMailOrFullName, baseDn, accountsOnly,
					false);
		}

		final List<LdapEntry> entries = new ArrayList<>();

		if (runs != null) {
			for (Map<String, List<byte[]>> userAttributes : runs) {
				Map<String, List<String>> entryAttributes = new HashMap<>();
				for (Map.Entry<String, List<byte[]>> attribute : userAttributes.entrySet()) {
					List<byte[]> valuesToDecoded = attribute.getValue();
					String attributeName = attribute.getKey();
					if (valuesToDecoded != null && !valuesToDecoded.isEmpty()) {
						List<String> decodedValues = new ArrayList<>();
						for (byte[] valueToDecode : valuesToDecoded) {
							decodedValues.add(c.decodeValue(attributeName, valueToDecode, null));
						}
						entryAttributes.put(attributeName, decodedValues);
					}
				}

				ActiveDirectoryUserProfile profile = buildProfile(entryAttributes);
				profile.getIdProfile().setExtLdapDirId(this.getExtLdapDirId());

				LdapEntry le = new LdapEntry(null, this.getUserAccountAttribute(), profile.getIdProfile(),
						entryAttributes);

				entries.add(le);
			}
		}
		return entries;
	}

	/**
	 * Single-group form of isUserInGroups; a null DN lets that method resolve it.
	 */
	public boolean isUserInGroupByName(final String un, final String dn, final String groupName)
			throws ServiceException, ParseException {
		return isUserInGroups(un, dn, new String[] {groupName});
	}

	/**
	 * Lowercases and trims each key and value, drops escape backslashes while keeping the escaped
	 * character, and joins components with commas without spaces. Example: "CN=Doe\, John ,
	 * OU=Users" becomes "cn=doe, john,ou=users". A component that does not split into exactly one
	 * key and one value makes the method log an error and return the DN unchanged; null returns
	 * null.
	 */
	public static String normalizeDn(final String dn) {
		if (dn != null) {
			StringBuilder sbDn = new StringBuilder();
			boolean isEscch = false;
			StringBuilder sbKV = new StringBuilder();
			for (int i = 0; i < dn.length(); i++) {
				final char ch = dn.charAt(i);
				if (isEscch) {
					isEscch = false;
					sbKV.append(ch);
				} else if (ch == '\\') {
					isEscch = true;
				} else if (ch != ',') {
					sbKV.append(ch);
				} else {
					// reset KV Stringbuilder.
					String kvStr = sbKV.toString();
					sbKV = new StringBuilder();

					// String.split drops trailing empty strings, so "CN=" yields one part and
					// "a=b=c" yields three; both cases return the input unchanged.
					String[] kv = kvStr.split("=");
					if (kv.length != 2) {
						Logger.logError("Cannot normalize the DN '" + dn
								+ "' since it contains a key value part that does not have the length 2.");
						return dn;
					}

					String key = kv[0].trim().toLowerCase();
					String value = kv[1].trim().toLowerCase();

					String kvRes = key + "=" + value;

					if (sbDn.length() > 0) {
						sbDn.append(",");
					}
					sbDn.append(kvRes);
				}
			}

			// Last KV.
			String kvStr = sbKV.toString();
			// The last component has no comma after it and is handled here. An empty input or a
			// trailing comma leaves an empty part, which returns the DN unchanged.
			String[] kv = kvStr.split("=");
			if (kv.length == 2) {
				String key = kv[0].trim().toLowerCase();
				String value = kv[1].trim().toLowerCase();

				String kvRes = key + "=" + value;

				if (sbDn.length() > 0) {
					sbDn.append(",");
				}
				sbDn.append(kvRes);

				return sbDn.toString();
			} else {
				Logger.logError("Cannot normalize the DN '" + dn
						+ "' since it contains a last key value part that does not have the length 2.");
				return dn;
			}
		}

		return null;
	}

	/**
	 * Checks the groups in order and returns true at the first group that lists the user. With
	 * sAMAccountNameOnly the stripped name is compared case-insensitively with the member names.
	 * Otherwise the user's DN, given, cached or searched, is compared with the member DNs after
	 * normalizeDn.
	 */
	public boolean isUserInGroups(@NotNull String un, String userDn, @NotNull final String[] groupNames)
			throws ServiceException, ParseException {
		Objects.requireNonNull(un, "usersAccountName is null in isUserInGroup()");
		Objects.requireNonNull(groupNames, "groupName is null in isUserInGroup()");

		for (String groupName : groupNames) {
			// Both settings come from ldapDir and are read again for each group.
			final boolean sAMAccountNameOnly = this.isSamAccountNameOnly();
			final int lookupNestedGroupsDepth = this.getLookupNestedGroupsDepth();
			Logger.logSevere("Checking if '" + un + "' is a member of the LDAP usergroup '" + groupName
					+ "' at the LDAP server '" + url + "', sAMAccountNameOnly=" + sAMAccountNameOnly
					+ ", lookupNestedGroupsDepth=" + lookupNestedGroupsDepth);

			final Collection<String> usernames1 = queryGroupMembers(groupName, sAMAccountNameOnly, lookupNestedGroupsDepth);

			// A null member list counts as a missing group, and the loop goes on with the next
			// group.
			if (usernames1 == null) {
				Logger.logError(
						"LDAP usergroup '" + groupName + "' does not exist. Hence '" + un + "' cannot be a member of it.");
			} else if (sAMAccountNameOnly) {
				final String inputUn = stripDomainPrefix(un);
				for (String usernames2 : usernames1) {
					if (inputUn.equalsIgnoreCase(usernames2)) {
						Logger.logSevere("User '" + inputUn + "' is a member of the LDAP usergroup '" + groupName + "'.");

						return true;
					}
				}
			} else {

				// The key uses the name as entered, so "CORP\jdoe" and "jdoe" are cached
				// separately.
				final String userDNKey = "SecSignLdapConnector::userDN=" + this.getLdapServerUrl() + "." + un;
				if (null == userDn) {
					// Search userDN in userDNCache.
					final Optional<String> cachedDn = this.userDnCache.lookup(userDNKey);

					if (cachedDn.isPresent()) {
						Logger.logSevere("Found DN='" + cachedDn.get() + "' of user '" + un + "' in the cache.");

						userDn = cachedDn.get();
					}
				}

				if (null == userDn) {
					final String username = stripDomainPrefix(un);

					// Connectors are tried in order; the first one that finds the user wins. Code
					// 32 moves on to the next connector, and any other error aborts the whole
					// check.
					for (final SecSignLdapConnector ldapConnector : this.findConnectorsForUser(un)) {
						try {
							// The search uses this connector's account attribute name, even on a
							// sibling connector.
							userDn = ldapConnector
									.queryUser(this.getUserAccountAttribute(), username, null)
									.getDn();
							Logger.logSevere("The DN of the user '" + un + "' is '" + userDn + "'.");

							// Put it in the userDNCache.
							this.userDnCache.put(userDNKey, userDn, TimeUnit.MINUTES.toMillis(60));

							// Records in the parent which directory holds the user.
							if (null != this.parentConnector) {
								this.parentConnector.registerUserDirectory(ldapConnector.parentConnector, un);
							}

							break;
						} catch (ServiceException e) {
							// 32: no such entry
							if (e.getErrorCode() == 32) {
								Logger.logWarning("Could not find the DN of the user '" + un
										+ "' at the LDAP server '" + ldapConnector
										+ "'. Will try the next LDAP Server. " + e.getMessage());
							} else {
								throw e;
							}
						}
					}
				}

				// Not found in any LDAP server
				if (null == userDn) {
					// Returns false for the whole call, so groups later in the array are not
					// checked.
					Logger.logWarning("Could not find the DN of the user '" + un
							+ "' at any LDAP server. Hence, they are regarded as not member of the group '" + groupName + "'.");
					return false;
				}

				// The case-insensitive comparison still matters because normalizeDn returns a DN
				// unchanged, case included, when it cannot split it.
				String userDnNormalized = normalizeDn(userDn);

				for (String usernames2 : usernames1) {
					String usernames2normalized = normalizeDn(usernames2);

					if (userDnNormalized.equalsIgnoreCase(usernames2normalized)) {
						Logger.logSevere(
								"User '" + un + "' (" + userDn + ") is a member of the LDAP usergroup '" + groupName + "'.");

						return true;
					}
				}
			}
		}

		Logger.logSevere("User '" + un + "' is not among the members of the LDAP usergroups '" + Arrays.toString(groupNames) + "'.");
		return false;
	}

	/**
	 * Without a parent, only this connector is returned. With a parent, it returns the LDAP
	 * connectors of the directories the parent knows for the user, or the parent's own connector
	 * when it knows none. Non-LDAP directories are skipped, so the list can be empty, and the
	 * caller then finds no DN.
	 */
	private final List<SecSignLdapConnector> findConnectorsForUser(final String un) {
		final LdapDirectory parent = this.parentConnector;
		final List<SecSignLdapConnector> res = new ArrayList<>();
		
		if (null != parent) {
			final List<DirectoryService> dirs = parent.findDirectoriesForUser(un);
			if (!dirs.isEmpty()) {
				for (DirectoryService dir : dirs) {
					if (dir instanceof LdapDirectory) {
						res.add(((LdapDirectory) dir).getConnector());
					}
				}
			} else {
				res.add(parent.getConnector());
			}
		} else {
			res.add(SecSignLdapConnector.this);
		}
		
		return res;
	}

	/**
	 * Serves members from the five-minute cache when present; otherwise queries under groupBaseDn
	 * with the sAMAccountName flag and nesting depth, and caches the result. Any failure becomes a
	 * ServiceException.
	 */
	private final Collection<String> queryGroupMembers(final String groupName, final boolean sAMAccountOnly, final int depth)
			throws ServiceException {
		String groupMemberCacheKey = "SecSignLdapConnector::queryUserNamesInGroupInLdap=" + this.getLdapServerUrl() + "." + groupName;
		Optional<Collection<String>> optListUsernames = this.groupMembersCache.lookup(groupMemberCacheKey);

		if (optListUsernames.isPresent()) {
			Logger.logSevere("Found " + optListUsernames.get() + " as members of group '" + groupName + "' in the cache.");

			// Found in internal memory map.
			return optListUsernames.get();
		}

		try {
			Logger.logSevere("Query members of user group '" + groupName + "'.");

			LdapConnection c = this.getThreadClient();

			final Collection<String> runs = c.queryGroupMembers(this.groupBaseDn, groupName, true, sAMAccountOnly,
					depth, true, this.parentConnector);

			Logger.logSevere("Found " + runs + " as members of group '" + groupName + "'.");

			// Put it in the groupMemberCache.
			this.groupMembersCache.put(groupMemberCacheKey, runs, TimeUnit.MINUTES.toMillis(5));

			return runs;
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	/**
	 * Nesting is enabled and the depth comes from configuration, 0 when none is set.
	 */
	public List<String> queryUserGroupsOfUser(String loginName) throws ServiceException {
		try {
			final int depth = this.getLookupNestedGroupsDepth();

			// Include nested groups also on outer first iteration.
			final boolean nestedGroups = true;

			Logger.logSevere("Query usergroups of user '" + loginName + "'.");

			LdapConnection c = this.getThreadClient();

			final List<String> runs = c.queryGroupsOfUser(this.userBaseDn, this.groupBaseDn, loginName, nestedGroups,
					depth, this.parentConnector);

			Logger.logSevere("Found " + runs + " the user '" + loginName + "' is member.");

			return runs;
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}
	}

	public String[] getNestedGroupsOfUser(String loginName, String userDn) throws ServiceException, ParseException {
		return this.resolveNestedGroups(this.getThreadClient(), loginName, userDn);
	}

	/**
	 * Intersects two direct, non-nested queries: the members found for loginName taken as a group
	 * name, and the groups that list userDn. It then maps each remaining group to its name. The
	 * result comes from a set, so the array has no duplicates and no defined order.
	 */
	private final String[] resolveNestedGroups(final LdapConnection c, final String loginName, final String userDn)
			throws ServiceException, ParseException {
		// Sub groups of the given group in the group base dn.
		final List<String> nestedGroups = new ArrayList<>();
		try {
			nestedGroups.addAll(c.queryGroupMembers(this.groupBaseDn, loginName, true, false, 0, false,
					this.parentConnector));
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query for sub groups of '" + loginName + "' in base DN '"
					+ this.groupBaseDn + "' at " + c + " failed due to " + e, e);
		}

		// Groups in which the user is a member.
		final List<String> roles;
		try {
			roles = c.queryGroupsOfUser(this.userBaseDn, this.groupBaseDn, userDn, false, 0, this.parentConnector);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query for groups in which the user '" + userDn
					+ "' is member in user base DN '" + this.userBaseDn + "' and group base DN '" + this.groupBaseDn
					+ "' at " + c + " failed due to " + e, e);
		}

		// Example: members {A, B, C} and groups of the user {B, C, D} leave {B, C}, which are then
		// turned into two names.
		final Set<String> groups = nestedGroups.stream().distinct() //
				.filter(roles::contains) //
				.collect(Collectors.toSet());
		final List<String> groupNames = new ArrayList<>();
		for (String g : groups) {
			groupNames.add(c.queryGroupName(g));
		}

		Logger.logInfo("The user '" + userDn + "' in user base DN '" + this.userBaseDn + "' and group base DN '"
				+ this.groupBaseDn + "' is member of the groups: " + groupNames + ".");

		return groupNames.toArray(new String[0]);
	}

	/**
	 * Uses the caller's base DN, not the stored ones, and passes the limit through.
	 */
	public Collection<String> queryGroupMembersByName(final String baseDn, final String groupName,
	        final int limit)
	        throws ServiceException, ParseException {
	    return this.getThreadClient().queryMembers(baseDn, groupName, this.parentConnector, limit);
	}

	/**
	 * Searches the whole subtree of userBaseDn for objects of the configured user class whose
	 * attribute equals the value; a null attribute list requests all attributes. With several
	 * matches the DN is the first entry's, but the attributes of all entries are merged into one
	 * map, a later entry replacing an earlier one's values under the same name.
	 */
	private final LdapEntry findUserEntry(final LdapConnection c, final String attribute, final String value, final String queriedAttribute)
			throws ServiceException, ParseException {
		final LdapAttributeFilter attrFilter = new LdapAttributeFilter(attribute, value);

		final List<LdapAttributeFilter> filters = new ArrayList<>();
		filters.add(new LdapAttributeFilter("objectClass", this.getUserClassName()));
		filters.add(attrFilter);

		final String[] attrs;
		if (queriedAttribute == null) {
			attrs = null;
		} else {
			attrs = new String[] {queriedAttribute};
		}

		final List<RawLdapEntry> entries;
		try {
			// ScopeEntireSubtree = 2
			int scopeEntireSubtree = 2;
			entries = c.search(userBaseDn, attrs, scopeEntireSubtree, 3, 30, filters);
		} catch (Exception e) {
			throw new ServiceException("SecSign ID LDAP query failed due to " + e, e);
		}

		// No match is reported with code 32, which userExists, getUserProfileByAttribute and
		// isUserInGroups treat as "not found".
		if (entries == null || entries.isEmpty()) {
			// 32: no such entry
			throw new ServiceException(32, "No LDAP users found with " + attribute + "='"
					+ value + "' in base DN='" + userBaseDn + "' at the external LDAP server " + getLdapServerUrl() + ".");
		}

		int size = entries.size();
		if (size > 1) {
			// Several matches are an error only when searching by the account attribute (name
			// compared case-insensitively); for any other attribute the first entry is used.
			if (attribute.equalsIgnoreCase(this.getUserAccountAttribute())) {
				throw new ServiceException("Found " + entries.size() + " users with " + attribute + "='" + value
						+ "' in base DN='" + userBaseDn + "' at the external LDAP server " + getLdapServerUrl() + ".");
			}

			Logger.logInfo("Found " + entries.size() + " entries with " + attribute + "='" + value + "' in base DN='"
					+ userBaseDn + "' at the external LDAP server " + getLdapServerUrl() + ". Will return the first.");
		}

		final RawLdapEntry firstEntry = entries.get(0);
		final String dn = firstEntry.getDn();
		final Map<String, List<String>> map = new HashMap<>();
		for (RawLdapEntry userAttributes : entries) {

			for (String na : userAttributes.getAttributeNames()) {
				final List<byte[]> valReturnedFromEntry = userAttributes.getValues(na);
				List<String> valToAdd = new ArrayList<>();
				for (byte[] valEntry : valReturnedFromEntry) {
					// Every value is decoded with the first entry's DN, whichever entry it came
					// from.
					String resolved = c.decodeValue(na, valEntry, firstEntry.getDn());
					valToAdd.add(resolved);
				}

				map.put(na, valToAdd);
			}
		}

		// No profile is attached here; getUserProfileByAttribute builds it from the attribute map.
		return new LdapEntry(dn, this.getUserAccountAttribute(), null, map);
	}

	/**
	 * Returns a new, unbound connection that is not cached; the caller binds it and owns its
	 * closing. A null userBaseDn is rejected before the URL is even parsed.
	 */
	private final LdapConnection openLdapConnection() throws ServiceException {
		if (null == this.userBaseDn) {
			throw new ServiceException("Cannot look up user attributes at the external LDAP server "
					+ this.getLdapServerUrl() + " for SecSign ID log-in, because no base DN was configured.");
		}

		LdapServerUrl serverUrl;
		try {
			serverUrl = new LdapServerUrl(this.url);
		} catch (Exception e) {
			throw new ServiceException("LDAP URL '" + this.url + "' for SecSign ID log-in is not a valid URL", e);
		}

		Logger.logNotice("Opening a connection to the external LDAP server for SecSign ID log-in at " + serverUrl);

		Map<String, String> attrMap = null;
		Map<String, String> classNameMap = null;

		// Only non-empty overrides are passed, eight attribute names and four class names; without
		// an ExtLdapDir both maps stay null.
		if (this.ldapDir != null) {
			attrMap = new HashMap<>();
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getMailAttr())) {
				attrMap.put("mail", this.ldapDir.getMailAttr());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getGivenNameAttr())) {
				attrMap.put("givenName", this.ldapDir.getGivenNameAttr());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getSurnameAttr())) {
				attrMap.put("sn", this.ldapDir.getSurnameAttr());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getSamAccountNameAttr())) {
				attrMap.put("sAMAccountName", this.ldapDir.getSamAccountNameAttr());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getUserGroupCnAttr())) {
				attrMap.put("userGroupCN", this.ldapDir.getUserGroupCnAttr());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getMemberOfAttr())) {
				attrMap.put("memberOf", this.ldapDir.getMemberOfAttr());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getMemberAttr())) {
				attrMap.put("member", this.ldapDir.getMemberAttr());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getOuAttr())) {
				attrMap.put("ou", this.ldapDir.getOuAttr());
			}

			classNameMap = new HashMap<>();
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getUserClass())) {
				classNameMap.put("user", this.ldapDir.getUserClass());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getPersonClass())) {
				classNameMap.put("person", this.ldapDir.getPersonClass());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getGroupClass())) {
				classNameMap.put("group", this.ldapDir.getGroupClass());
			}
			if (!StringUtil.isNullOrEmpty(this.ldapDir.getOrganizationalUnitClass())) {
				classNameMap.put("organizationalUnit", this.ldapDir.getOrganizationalUnitClass());
			}
		}

		LdapConnection c;
		try {
		    c = new LdapConnection(serverUrl, this.secureConnection, RequestContext.current(), attrMap, classNameMap);
		} catch (Exception e) {
		    throw new ServiceException(
		        "Connection to the external LDAP server " + this.getLdapServerUrl() + " for SecSign ID log-in at "
		            + serverUrl + " failed: " + e.getMessage(),
		        e);
		}
		return c;
	}

	/**
	 * Synchronized on this connector. It reuses the current thread's connection while it reports
	 * being connected; otherwise it opens one, binds it as admin and stores it, replacing a stale
	 * entry. The connection is stored only after the admin bind succeeds.
	 */
	private final synchronized LdapConnection getThreadClient() throws ServiceException {
		LdapConnection client = this.getCachedClient();

		if (client != null && client.isConnected()) {
			Logger.logSevere(
					"Use LDAP client to LDAP server " + this.getLdapServerUrl() + " from local thread cache.");
			client.touch();
		} else {
			Logger.logSevere("LDAP server admin login using the account " + this.adminAccount + " at LDAP server "
					+ this.getLdapServerUrl() + ".");
			client = this.openLdapConnection();
			client.bind(this.adminAccount, this.adminPassword);
			client = this.cacheClient(client);
		}

		return client;
	}

	/**
	 * Removes and closes only this connector's connection for the calling thread; other threads
	 * and other connectors keep theirs.
	 */
	public synchronized void closeThreadClient() {
		LdapConnection client = this.removeCachedClient();

		if (client != null && client.isConnected()) {
			client.close();
		}
	}

	private final LdapConnection getCachedClient() {
		return threadConnections.get().get(this.getThreadKey());
	}

	private final LdapConnection cacheClient(LdapConnection client) {
		threadConnections.get().put(this.getThreadKey(), client);
		return client;
	}

	private final LdapConnection removeCachedClient() {
		Map<String, LdapConnection> map = threadConnections.get();

		LdapConnection removed = map.get(this.getThreadKey());
		map.remove(this.getThreadKey());

		return removed;
	}

	/**
	 * Fixed at first use; toString reads the URL, the directory name and the id.
	 */
	private final String getThreadKey() {
		if (this.threadKey == null) {
			this.threadKey = this.toString();
		}

		return this.threadKey;
	}

	public String getLdapServerUrl() {
		return url;
	}

	public String getLdapServerName() {
		if (this.ldapDir != null) {
			return this.ldapDir.getName();
		} else {
			return null;
		}
	}

	/**
	 * This and the following attribute getters return the configured name when it is non-empty and
	 * a default otherwise. A null default (co, nationality, birth country, middle name) means
	 * buildProfile leaves that field null.
	 */
	public String getUserAccountAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getSamAccountNameAttr())) {
			return this.ldapDir.getSamAccountNameAttr();
		}

		return "sAMAccountName";
	}

	public String getGroupNameAttribute() {

		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getUserGroupCnAttr())) {
			return this.ldapDir.getUserGroupCnAttr();
		}

		return "cn";
	}

	public String getUserClassName() {

		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getUserClass())) {
			return this.ldapDir.getUserClass();
		}

		return "user";
	}

	public String getMailAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getMailAttr())) {
			return this.ldapDir.getMailAttr();
		}

		return "mail";
	}

	public String getFirstNameAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getGivenNameAttr())) {
			return this.ldapDir.getGivenNameAttr();
		}

		return "givenName";
	}

	public String getLastNameAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getSurnameAttr())) {
			return this.ldapDir.getSurnameAttr();
		}

		return "sn";
	}

	public String getCountryAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getCountryAttr())) {
			return this.ldapDir.getCountryAttr();
		}

		return "c";
	}

	public String getStateAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getStateAttr())) {
			return this.ldapDir.getStateAttr();
		}

		return "st";
	}

	public String getZipCodeAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getZipCodeAttr())) {
			return this.ldapDir.getZipCodeAttr();
		}

		return "postalCode";
	}

	public String getCityAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getCityAttr())) {
			return this.ldapDir.getCityAttr();
		}

		return "l";
	}

	public String getCoAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getCoAttr())) {
			return this.ldapDir.getCoAttr();
		}

		return null;
	}

	public String getAddress1Attribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getAddress1Attr())) {
			return this.ldapDir.getAddress1Attr();
		}

		return "streetAddress";
	}

	public String getCompanyAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getCompanyAttr())) {
			return this.ldapDir.getCompanyAttr();
		}

		return "company";
	}

	public String getDepartmentAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getDepartmentAttr())) {
			return this.ldapDir.getDepartmentAttr();
		}

		return "department";
	}

	public String getLandlineAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getLandlineAttr())) {
			return this.ldapDir.getLandlineAttr();
		}

		return "telephoneNumber";
	}

	public String getMobileAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getMobileAttr())) {
			return this.ldapDir.getMobileAttr();
		}

		return "mobile";
	}

	public String getNationalityAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getNationalityAttr())) {
			return this.ldapDir.getNationalityAttr();
		}

		return null;
	}

	public String getBirthCountryAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getBirthCountryAttr())) {
			return this.ldapDir.getBirthCountryAttr();
		}

		return null;
	}

	public String getBirthPlaceAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getBirthPlaceAttr())) {
			return this.ldapDir.getBirthPlaceAttr();
		}

		return "birthLocation";
	}

	public String getMiddleNameAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getMiddleNameAttr())) {
			return this.ldapDir.getMiddleNameAttr();
		}

		return null;
	}

	public String getLanguageAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getLanguageAttr())) {
			return this.ldapDir.getLanguageAttr();
		}

		return "preferredLanguage";
	}

	public String getTitleAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getTitleAttr())) {
			return this.ldapDir.getTitleAttr();
		}

		return "title";
	}

	public String getUserPrincipalNameAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getUserPrincipalNameAttr())) {
			return this.ldapDir.getUserPrincipalNameAttr();
		}

		return "userPrincipalName";
	}

	public String getObjectGuidAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getObjectGuidAttr())) {
			return this.ldapDir.getObjectGuidAttr();
		}

		return "objectGUID";
	}

	public String getObjectSidAttribute() {
		if (this.ldapDir != null && !StringUtil.isNullOrEmpty(this.ldapDir.getObjectSidAttr())) {
			return this.ldapDir.getObjectSidAttr();
		}

		return "objectSid";
	}

	/**
	 * False without configuration, which sends isUserInGroups down the DN comparison path.
	 */
	private final boolean isSamAccountNameOnly() {
		if (this.ldapDir != null && this.ldapDir.getSamAccountNameOnly() != null) {
			return this.ldapDir.getSamAccountNameOnly();
		}

		return false;
	}

	/**
	 * 0 without configuration; the value is passed on as the group nesting depth.
	 */
	private final int getLookupNestedGroupsDepth() {
		if (this.ldapDir != null && this.ldapDir.getLookupNestedGroupsDepth() != null) {
			return this.ldapDir.getLookupNestedGroupsDepth().intValue();
		}

		return 0;
	}

	/**
	 * This and the next three getters return null when no ExtLdapDir is configured.
	 */
	public String[] getUserAttributeNames() {
		if (this.ldapDir == null) {
			return null;
		}

		return this.ldapDir.getUserAttributes();
	}

	public String[] getGroupAttributeNames() {
		if (this.ldapDir == null) {
			return null;
		}

		return this.ldapDir.getGroupAttributes();
	}

	public String[] getOuAttributeNames() {
		if (this.ldapDir == null) {
			return null;
		}

		return this.ldapDir.getOuAttributes();
	}

	public String[] getAdditionalAttributeNames() {
		if (this.ldapDir == null) {
			return null;
		}

		return this.ldapDir.getAdditionalAttributes();
	}

	public Long getExtLdapDirId() {
		if (this.ldapDir == null) {
			return null;
		}

		return this.ldapDir.getId();
	}

	public ExtLdapDir getLdapDir() {
		return this.ldapDir;
	}

	/**
	 * Its text also serves as the thread cache key and as the basis of hashCode and equals.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SecSignLdapConnector [");
		builder.append("getLDAPServerUrl()=").append(this.getLdapServerUrl()).append(", ");
		builder.append("getLDAPServerName()=").append(this.getLdapServerName()).append(", ");
		builder.append("getExtLdapDirId()=").append(this.getExtLdapDirId()).append("]");
		return builder.toString();
	}

	/**
	 * Based on the same thread key as the connection cache.
	 */
	@Override
	public int hashCode() {
		if (this.hashCodeCache < 0) {
			this.hashCodeCache = this.getThreadKey().hashCode();
		}

		return this.hashCodeCache;
	}

	/**
	 * Compares only the hash codes of the toString text of the two connectors.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof SecSignLdapConnector) {
			return obj.hashCode() == this.hashCode();
		}

		return false;
	}
	
	/**
	 * Lists the names of profile fields that are null in the given profile and whose import flag
	 * is Boolean.TRUE in the configuration for the given id. userPrincipalName, adObjectGUID and
	 * adObjectSid are listed whenever they are null, whatever the configuration says. Example: a
	 * null title with TitleFEx true adds "title", but with the flag null it does not.
	 */
	public static String[] listAttributesToOverwrite(final IdProfile idProfile, final Long idProfileConfigId)
			throws ServiceException {
		ArrayList<String> fields = new ArrayList<>();

		final IdProfileConf idProfileConf;
		try {
			idProfileConf = ServiceLocator.getInstance().getService(IdProfileConfigService.class)
					.getIdProfileConf(idProfileConfigId);
		} catch (ServiceException | RestException | SQLException e) {
			throw new ServiceException(
					e.getClass().getSimpleName() + " on getProfileConfiguration for LDAP attributes overwrite", e);
		}

		if (null == idProfile.getTitle() && Boolean.TRUE.equals(idProfileConf.getTitleFEx())) {
			fields.add("title");
		}
		if (null == idProfile.getLanguage() && Boolean.TRUE.equals(idProfileConf.getLanguageFEx())) {
			fields.add("language");
		}

		if (null == idProfile.getFirstName() && Boolean.TRUE.equals(idProfileConf.getFirstNameFEx())) {
			fields.add("firstName");
		}
		if (null == idProfile.getMiddleName() && Boolean.TRUE.equals(idProfileConf.getMiddleNameFEx())) {
			fields.add("middleName");
		}
		if (null == idProfile.getLastName() && Boolean.TRUE.equals(idProfileConf.getLastNameFEx())) {
			fields.add("lastName");
		}

		if (null == idProfile.getBirthPlace() && Boolean.TRUE.equals(idProfileConf.getBirthPlaceFEx())) {
			fields.add("birthPlace");
		}
		if (null == idProfile.getBirthCountry() && Boolean.TRUE.equals(idProfileConf.getBirthCountryFEx())) {
			fields.add("birthCountry");
		}
		if (null == idProfile.getNationality() && Boolean.TRUE.equals(idProfileConf.getNationalityFEx())) {
			fields.add("nationality");
		}

		if (null == idProfile.getEmailAddress() && Boolean.TRUE.equals(idProfileConf.getEmailAddressFEx())) {
			fields.add("emailAddress");
		}
		if (null == idProfile.getMobilPhoneNr() && Boolean.TRUE.equals(idProfileConf.getMobilPhoneNrFEx())) {
			fields.add("mobilPhoneNr");
		}
		if (null == idProfile.getLandlineNr() && Boolean.TRUE.equals(idProfileConf.getLandlineNrFEx())) {
			fields.add("landlineNr");
		}

		if (null == idProfile.getDepartment() && Boolean.TRUE.equals(idProfileConf.getDepartmentFEx())) {
			fields.add("department");
		}
		if (null == idProfile.getCompanyName() && Boolean.TRUE.equals(idProfileConf.getCompanyNameFEx())) {
			fields.add("companyName");
		}
		if (null == idProfile.getAddress1() && Boolean.TRUE.equals(idProfileConf.getAddress1FEx())) {
			fields.add("address1");
		}
		if (null == idProfile.getCo() && Boolean.TRUE.equals(idProfileConf.getCoFEx())) {
			fields.add("co");
		}
		if (null == idProfile.getCity() && Boolean.TRUE.equals(idProfileConf.getCityFEx())) {
			fields.add("city");
		}
		if (null == idProfile.getZipCode() && Boolean.TRUE.equals(idProfileConf.getZipCodeFEx())) {
			fields.add("zipCode");
		}
		if (null == idProfile.getState() && Boolean.TRUE.equals(idProfileConf.getStateFEx())) {
			fields.add("state");
		}
		if (null == idProfile.getCountry() && Boolean.TRUE.equals(idProfileConf.getCountryFEx())) {
			fields.add("country");
		}

		// Special attributes (User Principal Name, AD Guid, AD Sid)

		if (null == idProfile.getUserPrincipalName()) {
			fields.add("userPrincipalName");
		}
		if (null == idProfile.getAdObjectGUID()) {
			fields.add("adObjectGUID");
		}
		if (null == idProfile.getAdObjectSid()) {
			fields.add("adObjectSid");
		}

		return fields.toArray(new String[0]);

	}
}
