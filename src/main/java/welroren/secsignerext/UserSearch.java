/*
 * Gathers candidate signing participants for a search query from several sources: SecSign ID
 * users, local, external and contact directory groups, directory or mail users, external signers
 * and chatbots. Each hit becomes an attribute map with lowercase keys, stored under a key such as
 * a user name, group name or e-mail address. searchParticipants is the entry point: it picks the
 * sources from case-insensitive scope strings and merges their maps with putAll, so a later source
 * replaces an earlier entry with the same key. User hits from searchSecSignIds then have
 * non-public profile fields blanked. The merged map is re-keyed and ordered by ResultComparator,
 * which ranks entries by where the query appears in them.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.VisibilityType;

/**
 * A request-scoped service whose collaborators are all injected; the organisation and user ids
 * scoping the searches are read from the session on each call rather than cached.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UserSearch {

	public static final String[] USERNAME_FIELD = { "Username" };
	/**
	 * Field names handed, together with the query, to the SecSign ID use search in
	 * searchSecSignIds.
	 */
	public static final String[] ADDRESSBOOK_SEARCH_FIELDS = {"Username", "Firstname", "LastName", "EmailAddress",
			"mobilPhoneNr"};
	/**
	 * Field names handed to the external user search in searchExternalSigners.
	 */
	public static final String[] CONTACT_SEARCH_FIELDS = { "FirstName", "LastName",
			"EmailAddress", "MobilePhoneNr" };

	@Injected
	private SessionContext session;
	@Injected
	private ClientInfo clientInfo;
	@Injected
	private ExtLdapDirProvider ldapSession;
	@Injected
	private Connection dbConnection;
	@Injected
	private LdapUserService connectorTypes;
	@Injected
	private ContingentService contingentService;
	@Injected
	private ContactDirectoryEntrySearchService addressBookService;
	@Injected
	private SecSignIdProvider secSignIdService;
	@Injected
	private ChatbotService chatbotService;
	@Injected
	private DataPermissionChecker featureToggles;

	private final Long currentUserId() {
		return session.getUserId();
	}

	private final Long currentOrgId() {
		return session.getOrgId();
	}

	/**
	 * Combines two sources, both keyed by SecSign ID user name: address book entries that carry a
	 * SecSign ID, and uses found in the organisation's own data. Any failure outside the per-entry
	 * catch is wrapped in a ServiceException, and visibility filtering runs only after both
	 * sources are collected.
	 */
	public Map<String, Map<String, Object>> searchSecSignIds(String query, String order, Set<SearchScope> scope)
			throws ServiceException {
		Map<String, Map<String, Object>> results = new LinkedHashMap<>();

		try {
			if (scope.contains(SearchScope.ADDRESSBOOK)) {
				final List<ContactResultTO> addressBookMatches =
						addressBookService.searchForUserEntries(
								currentOrgId(), currentUserId(), query, order, true);
				for (ContactResultTO addressBookMatch : addressBookMatches) {
					// An entry without a SecSign ID has no user name to key on, so it is left out
					// instead of being stored under null.
					if(addressBookMatch.getSecSignId() == null) {
						continue;
					}
					// Resolving one entry can fail on its own; catching it here drops just that
					// entry and keeps the rest of the address book results.
					try {
						// The resolved user name becomes the key, so an address book hit and a
						// database hit for the same ID land on one entry when the two names are
						// exactly equal.
						final SecSignID secSignIdMatch = secSignIdService.getSecSignIdForUsername(
								addressBookMatch.getSecSignId(), currentOrgId(), true);
						final Map<String, Object> attributes = buildAddressBookAttributes(addressBookMatch);
						// Map.merge passes the existing map first, so m2.putAll(m1) lets earlier
						// values win on shared keys while keeping keys only the new map has;
						// existing {cn:"A"} merged with new {cn:"B", title:"Dr"} yields {cn:"A",
						// title:"Dr"}.
						results.merge(secSignIdMatch.getUserName(), attributes,
								(m1, m2) -> {
									m2.putAll(m1);
									return m2;
								});
						Logger.logSevere("Found matching user in address book '" + secSignIdMatch.getUserName() + "', '"
								+ addressBookMatch.getFirstName() + "', '" + addressBookMatch.getLastName() + "', '"
								+ addressBookMatch.getEmailAddress()
								+ "' in SecPKI's database.");
					} catch (Exception e) {
						Logger.logSevere("Could not find a secSignID for "
								+ addressBookMatch.getSecSignId() + ". Will skip this address book entry.");
					}
				}
			}

			if(scope.contains(SearchScope.TENANT) || scope.contains(SearchScope.CONTINGENT)) {
				// Requests at most 150 uses for the query, ordered by the caller's order value.
				List<AllSecSignIDUse> secSignIdUses = DaoFactory.getDao(AllSecSignIdUseDao.class).searchUses(
						query, true, ADDRESSBOOK_SEARCH_FIELDS, order, true,
						150L, currentOrgId(), dbConnection);
				// if user contingents are activated: search results should only contain users of same 'contingent' as
				// current user.
				// not applied if the current organization is a tenant.
				if (scope.contains(SearchScope.CONTINGENT) && !scope.contains(SearchScope.TENANT) &&
						!OrgDao.isTenant(currentOrgId(), dbConnection) &&
						contingentService.isUserContingentsEnabled(currentOrgId()) && !secSignIdUses.isEmpty()) {
					List<Long> assignedUserIds = DaoFactory.getDao(UsrCntngntAssignDao.class)
							.getUserIdsByContingent(currentUserId(), dbConnection);
					// A user with no contingent assignments gets an empty set, so the filter below
					// removes every hit.
					if (CollectionUtils.isEmpty(assignedUserIds)) {
						assignedUserIds = new ArrayList<>();
					}
					// use set to improve performance
					Set<Long> intersection = new HashSet<>(assignedUserIds);
					secSignIdUses = secSignIdUses.stream().filter(
									x -> intersection.contains(x.getUserIdId()))
							.collect(Collectors.toList());
				}
				IdProfileDao idProfileDao = DaoFactory.getDao(IdProfileDao.class);
				for (AllSecSignIDUse secSignIdUse : secSignIdUses) {
					boolean external = false;
					String secSignID = secSignIdUse.getUserName();
					// Each hit costs one profile lookup; the display name joins first and last
					// name with one space, so "Ada" and "Lovelace" become "Ada Lovelace".
					IdProfile profile = idProfileDao.findByUserId(secSignIdUse.getUserIdId(), dbConnection);
					String name = profile.getFirstName() + ' ' + profile.getLastName();
					Map<String, Object> attributes = buildUserAttributes(external, secSignID, name, profile);
					// Address book hits were merged in first, so their values win on shared keys
					// and the profile only adds the keys they lacked.
					results.merge(secSignIdUse.getUserName(), attributes,
							(m1, m2) -> {
								m2.putAll(m1);
								return m2;
							});
					Logger.logSevere("Found matching user '" + secSignID + "', '" + profile.getFirstName() + "', '"
							+ profile.getLastName() + "', '" + secSignIdUse.getEmailAddress()
							+ "' in SecPKI's database.");
				}
			}
		} catch (Exception e) {
			throw new ServiceException("Cannot search for SecSign ID", e);
		}
		// Runs after every source has merged, so merged entries are filtered once against the
		// profile named by their useridid.
		filterByVisibility(results);
		return results;
	}

	/**
	 * Iterate over all results and filter the attributes based on the visibility parameters for each SecSignID. If a
	 * visibility parameter is set to something other than "public" then the corresponding keys are set to null in the
	 * results.
	 */
	private final void filterByVisibility(@NotNull Map<String, Map<String, Object>> results) throws ServiceException {
		Objects.requireNonNull(results, "Cannot filter attributes by visibility. Given result map must not be null.");
		for (Map<String, Object> attributes : results.values()) {
			// Entries without a usable useridid, such as those built only by
			// buildAddressBookAttributes, are passed through unchanged.
			if (attributes == null || attributes.isEmpty() || !attributes.containsKey("useridid") || attributes.get("useridid") == null) {
				continue;
			}
			IdProfile profile;
			try {
				// The id goes through toString before Long.valueOf, so a Long or a numeric String
				// both work; a non-numeric value throws NumberFormatException, which is not caught
				// here.
				profile = DaoFactory.getDao(IdProfileDao.class).findByUserId(Long.valueOf(attributes.get("useridid").toString()), dbConnection);
			} catch (SQLException e) {
				throw new ServiceException("Cannot load the profile of user " + attributes.get("useridid") + " to filter the search results.", e);
			}

			if (!Objects.equals(profile.getCityVisibility(), VisibilityType.PUBLIC)) {
				attributes.put("city", null);
			}
			if (!Objects.equals(profile.getCountryVisib(), VisibilityType.PUBLIC)) {
				attributes.put("country", null);
			}
			if (!Objects.equals(profile.getZipCodeVisib(), VisibilityType.PUBLIC)) {
				// Both key spellings are cleared, so whichever form a builder produced is hidden.
				attributes.put("zip", null);
				attributes.put("zipcode", null);
			}
			if (!Objects.equals(profile.getAddress1Visib(), VisibilityType.PUBLIC)) {
				attributes.put("address1", null);
			}
			if (!Objects.equals(profile.getAddress2Visib(), VisibilityType.PUBLIC)) {
				attributes.put("address2", null);
			}
			if (!Objects.equals(profile.getCompanyNamVisi(), VisibilityType.PUBLIC)) {
				attributes.put("company", null);
				attributes.put("companyname", null);
			}
			if (!Objects.equals(profile.getDepartmentVisi(), VisibilityType.PUBLIC)) {
				attributes.put("department", null);
			}
			if (!Objects.equals(profile.getMbilPhnNrVisi(), VisibilityType.PUBLIC)) {
				// Every derived form of the number is cleared too, so no formatted or split
				// variant still shows it.
				attributes.put("mobilephonenr", null);
				attributes.put("mobilphonenr", null);
				attributes.put("mobilephonenrcountrycode", null);
				attributes.put("mobilephonenrregioncode", null);
				attributes.put("mobilephonenrcountrycodewithplus", null);
				attributes.put("mobilephonenrtrailing", null);
				attributes.put("mobilephonenrformatted", null);
			}
			if (!Objects.equals(profile.getLandlineNrVisi(), VisibilityType.PUBLIC)) {
				attributes.put("landlinenr", null);
				attributes.put("landlinenrcountrycodewithplus", null);
				attributes.put("landlinenrtrailing", null);
				attributes.put("landlinenrformatted", null);
				attributes.put("landlinenrcountrycode", null);
				attributes.put("landlinenrregioncode", null);
			}
			if (!Objects.equals(profile.getFirstNameVisib(), VisibilityType.PUBLIC)) {
				attributes.put("firstname", null);
				// cn is built from first and last name, so hiding either part also clears cn.
				attributes.put("cn", null);
			}
			if (!Objects.equals(profile.getLastNameVisib(), VisibilityType.PUBLIC)) {
				attributes.put("lastname", null);
				attributes.put("cn", null);
			}
			if (!Objects.equals(profile.getMiddleNameVisi(), VisibilityType.PUBLIC)) {
				attributes.put("middlename", null);
			}
			if (!Objects.equals(profile.getTitleVisib(), VisibilityType.PUBLIC)) {
				attributes.put("title", null);
			}
			if (!Objects.equals(profile.getIdentVisib(), VisibilityType.PUBLIC)) {
				attributes.put("identityverified", null);
			}
			if (!Objects.equals(profile.getPositionVisib(), VisibilityType.PUBLIC)) {
				attributes.put("position", null);
			}
			if (!Objects.equals(profile.getBirthCntryVisi(), VisibilityType.PUBLIC)) {
				attributes.put("birthcountry", null);
			}
			if (!Objects.equals(profile.getBirthDateVisib(), VisibilityType.PUBLIC)) {
				attributes.put("birthdate", null);
				attributes.put("birthdateiso", null);
			}
			if (!Objects.equals(profile.getBirthPlaceVisi(), VisibilityType.PUBLIC)) {
				attributes.put("birthplace", null);
			}
			if (!Objects.equals(profile.getNationltyVisib(), VisibilityType.PUBLIC)) {
				attributes.put("nationality", null);
			}
			if (!Objects.equals(profile.getMailSalutVisib(), VisibilityType.PUBLIC)) {
				attributes.put("mailsalutation", null);
			}
			if (!Objects.equals(profile.getSalutationVisi(), VisibilityType.PUBLIC)) {
				attributes.put("salutation", null);
			}
			if (!Objects.equals(profile.getNobiliTitVisib(), VisibilityType.PUBLIC)) {
				attributes.put("nobilitytitle", null);
			}
			if (!Objects.equals(profile.getPrfVisibility(), VisibilityType.PUBLIC)) {
				attributes.put("nobilitytitle", null);
			}
			if (!Objects.equals(profile.getCoVisibility(), VisibilityType.PUBLIC)) {
				attributes.put("co", null);
			}
			if (!Objects.equals(profile.getStateVisib(), VisibilityType.PUBLIC)) {
				attributes.put("state", null);
			}
		}
	}

	/**
	 * Finds the organisation's local user groups whose lowercased name pattern matches the query,
	 * keys them by group name, then adds contact directory groups. Only the local group search is
	 * wrapped in a ServiceException; the contact directory part handles its own errors.
	 */
	public Map<String, Map<String, Object>> searchGroups(String query, String order, Set<SearchScope> scope)
			throws ServiceException {

		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		try {
			// A null query fails here and surfaces as the ServiceException below.
			String lowerCaseQuery = query.toLowerCase();
			UserGroup usergroupPatternSearchTemplate = new UserGroup();
			usergroupPatternSearchTemplate.addWhereFunctionPattern("name", 23);
			// The query is wrapped in wildcards on both sides, so "sal" becomes "%sal%".
			usergroupPatternSearchTemplate.addCondition("name", 5, "%" + lowerCaseQuery + "%");
			usergroupPatternSearchTemplate.setTableName("UserGroup");
			usergroupPatternSearchTemplate.setOrgId(currentOrgId());
			if (!StringUtil.isNullOrEmpty(order)) {
				// The order value is appended verbatim followed by " ASC".
				usergroupPatternSearchTemplate.setOrderBy(order + " ASC");
			}
			UserGroupDao userGroupDao2 = DaoFactory.getDao(UserGroupDao.class);
			Collection<UserGroup> foundusergroups = userGroupDao2.findMatching(usergroupPatternSearchTemplate, dbConnection);
			for (UserGroup usergroup : foundusergroups) {
				boolean external = false;
				Map<String, Object> attributes = buildGroupAttributes(external, usergroup.getName());
				results.put(usergroup.getName(), attributes);
			}
		} catch (Exception e) {
			throw new ServiceException("Cannot search for local usergroups", e);
		}

		// search contact directory groups.
		results.putAll(searchContactDirectoryGroups(query, order, scope));
		return results; //should not be sorted yet! This will be handled in searchParticipants()
	}

	/**
	 * The groups of searchGroups for an organisation with user contingents: only the local user
	 * groups whose members all belong to the current user's contingent, as users of other
	 * contingents are not found either.
	 */
	public Map<String, Map<String, Object>> searchUserGroupsWithContingents(String query, String order, Set<SearchScope> scope)
			throws ServiceException {
		// Reuses searchGroups and then prunes its keys, so every source that method consults is
		// queried before the contingent check.
		Map<String, Map<String, Object>> results = searchGroups(query, order, scope);
		try {
			List<Long> sameContingent = DaoFactory.getDao(UsrCntngntAssignDao.class).getUserIdsByContingent(currentUserId(), dbConnection);
			UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
			// Removing through the iterator is what allows deletion while walking the key set, and
			// it keeps the remaining LinkedHashMap order.
			Iterator<String> names = results.keySet().iterator();
			while (names.hasNext()) {
				UserGroup group = userGroupDao.findByName(names.next(), currentOrgId(), dbConnection);
				// A key that findByName does not resolve to a local group is dropped, and with no
				// contingent list every group is dropped.
				if (group == null || sameContingent == null
						|| !sameContingent.containsAll(Arrays.asList(userGroupDao.getUserIdsOfGroup(group.getId(), dbConnection)))) {
					names.remove();
				}
			}
		} catch (SQLException e) {
			// Only SQLException is wrapped; other runtime failures propagate unchanged.
			throw new ServiceException("Cannot search for usergroups of the user's contingent", e);
		}
		return results;
	}

	/**
	 * Queries the contact manager service for contact directory groups matching the query.
	 */
	public Map<String, Map<String, Object>> searchContactDirectoryGroups(String query, @Nullable String order,
																		 Set<SearchScope> scope) {
		if (!scope.contains(SearchScope.ADDRESSBOOK)) {
			Logger.logSevere("Do not lookup contact directory groups because search scopes do not allow addressbook " +
					"search");
			return Collections.emptyMap();
		}
		List<ContactGroupTO> contactGroups = Collections.emptyList();
		try {
			ContactDirectoryService contactManagerService = ServiceLocator.getInstance().getService(ContactDirectoryService.class);
			contactGroups = contactManagerService.searchContactGroups(currentOrgId(), currentUserId(), query, order, true);
		} catch (RestException e) {
			Logger.logWarning(e.getMessage());
			return Collections.emptyMap();
		}

		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		for (ContactGroupTO c : contactGroups) {
			Map<String, Object> attributes = buildContactGroupAttributes(c);
			// The id suffix keeps same-named groups apart: group "Board" with id 7 is keyed
			// "Board____7".
			results.put(c.getName() + "____" + c.getId(), attributes);
		}
		return results;
	}

	/**
	 * Two independent sources, each in its own try block: directory groups from LDAP and AZUREAD
	 * directories found by name prefix, then ExtUserGroup rows matched by the wildcard pattern. A
	 * failure is only logged, so the caller may get the first source's hits alone. A group name
	 * found by both sources keeps the second source's map.
	 */
	public Map<String, Map<String, Object>> searchExternalGroups(String query, String order) {
		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		try {
			List<DirectoryGroup> foundGroups = DirectoryServices.create(session, clientInfo, currentOrgId())
					.filterByType(DirectoryType.LDAP, 14)
					.filterByType(DirectoryType.AZUREAD)
					.findAllGroupsWithNamePrefix(query, dbConnection, false);
			for (DirectoryGroup extLdapGroup : foundGroups) {
				boolean external = true;
				Map<String, Object> attributes = buildGroupAttributes(external, extLdapGroup.getName());
				results.put(extLdapGroup.getName(), attributes);
			}
		} catch (Exception e) {
			Logger.logStackTrace(e);
		}

		try {
			// Lowercasing the parameter here affects only the pattern search; the directory search
			// above used the query as given.
			query = query.toLowerCase();
			ExtUserGroup usergroupPatternSearchTemplate = new ExtUserGroup();
			usergroupPatternSearchTemplate.addWhereFunctionPattern("name", 23);
			usergroupPatternSearchTemplate.addCondition("name", 5, '%' + query + '%');
			usergroupPatternSearchTemplate.setTableName("ExtUserGroup");
			usergroupPatternSearchTemplate.setOrgId(currentOrgId());
			if (!StringUtil.isNullOrEmpty(order)) {
				usergroupPatternSearchTemplate.setOrderBy(order + " ASC");
			}
			ExtUserGroupMapper extUserGroupMapper = DaoFactory.getDao(ExtUserGroupMapper.class);
			Collection<ExtUserGroup> foundusergroups = extUserGroupMapper.findMatching(usergroupPatternSearchTemplate, dbConnection);
			for (ExtUserGroup usergroup : foundusergroups) {
				boolean external = true;
				Map<String, Object> attributes = buildGroupAttributes(external, usergroup.getName());
				results.put(usergroup.getName(), attributes);
			}
		} catch (Exception e) {
			Logger.logStackTrace(e);
		}

		return results;
	}

	/**
	 * Never throws: failures are logged and whatever was collected so far is returned.
	 * External-user sessions search e-mail addresses through the login handler's client; otherwise
	 * the session's LDAP directory is searched; with neither, the result is empty. Keys are
	 * lowercased, so case variants of one address or user name collapse.
	 */
	public Map<String, Map<String, Object>> searchExternalUsers(String query, String order) {
		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		if (session instanceof ExternalUserContext) {
			try {
				GraphApiClient graphApiClient = ((ExternalUserContext) session).getLoginHandler();
				Logger.logInfo("Looking for e-mail addresses of users starting with '" + query + "' in Azure.");
				String[] emailAddresses = graphApiClient.searchUserEmails(query);
				Logger.logInfo("E-mail addresses of users starting with '" + query + "': " + Arrays.asList
						(emailAddresses));
				if (emailAddresses == null) {
					return results;
				}
				for (String emailAddress : emailAddresses) {
					if(StringUtil.isNullOrEmpty(emailAddress)) {
						continue;
					}
					if (!results.containsKey(emailAddress.toLowerCase())) {
						boolean external = true;
						String username = emailAddress;
						String name = null;
						// A profile carrying only the e-mail address is enough for
						// buildUserAttributes; cn stays null because no name is known.
						IdProfile profile = new IdProfile();
						profile.setEmailAddress(emailAddress);
						Map<String, Object> attributes = buildUserAttributes(external, username, name, profile);
						results.put(emailAddress.toLowerCase(), attributes);
					}
				}
			} catch (Exception e) {
				Logger.logStackTrace(e);
			}
		} else if (ldapSession != null) {
			try {
				ExtLdapDir extLdapDir = ldapSession.getExtLdapDir();
				if(null == extLdapDir) {
					Logger.logSevere("This session has no LDAP connection. Hence, cannot look up users at an LDAP" +
							" server.");
					return results;
				}
				boolean hasAutoGroupMapping = false;
				SecSignLdapConnector secSignLdapConnector = null;
				// If the connector cannot be loaded, the flag stays false and the check below
				// returns no users.
				try {
					secSignLdapConnector = DaoFactory.getDao(ExtLdapDirMetadata.class)
							.findConnector(extLdapDir.getId(), currentOrgId(), true, dbConnection);
					hasAutoGroupMapping = connectorTypes.hasAutoGroupMapping(
							secSignLdapConnector.getExtLdapDirId(), 14) ||
							connectorTypes.hasAutoGroupMapping(
									secSignLdapConnector.getExtLdapDirId(), 3);
				} catch(Exception e) {
					Logger.logStackTraceWithMessage(e, "Could not get LDAP connectors to look up a user starting with" +
							" '"
							+ query + "'");
				}
				// Users are only searched when a connector exists and one of the two auto group
				// mappings is configured.
				if(!hasAutoGroupMapping || null == secSignLdapConnector) {
					Logger.logSevere("This session's LDAP server is not configured to look up users.");
					return results;
				}
				Logger.logInfo("Looking for users whose username, first name, last name or e-mail address starts" +
						" with '" + query + "' at the LDAP server at " + secSignLdapConnector.getLdapServerUrl());
				String ldapUsernameAttribute = extLdapDir.getSamAccountNameAttr();
				// Falls back to sAMAccountName when the directory defines no username attribute.
				if(StringUtil.isNullOrEmpty(ldapUsernameAttribute)) {
					ldapUsernameAttribute = "sAMAccountName";
				}
				boolean external = true;
				String usersAutoGroupMapping = extLdapDir.getAutoGroupMapping(14);
				// search in each configured base, or without a base if none is configured
				List<LdapEntry> ldapEntries = new ArrayList<>();
				if (StringUtil.hasText(usersAutoGroupMapping)) {
						// The mapping is split on semicolons, so "ou=a;ou=b" runs two base
						// searches whose entries are appended in that order.
						for (String baseDn : usersAutoGroupMapping.split(";")) {
								ldapEntries.addAll(secSignLdapConnector.queryUsersByPatternInBase(query, baseDn,
										external, false));
						}
				} else {
					ldapEntries.addAll(secSignLdapConnector.queryUsersByPattern(query, external, false));
				}
				// build response structure.
				for (LdapEntry ldapEntry : ldapEntries) {
					external = true;
					IdProfile profile = ldapEntry.getProfile();
					Map<String, List<String>> ldapAttributes = ldapEntry.getAttributes();
					// The first value of the configured username attribute becomes the user name,
					// and the first cn value becomes the display name.
					String username = SecSignLdapConnector.firstAttributeValue((List) ldapAttributes.get(ldapUsernameAttribute), ldapUsernameAttribute);
					Map<String, Object> attributes = buildUserAttributes(external, username, SecSignLdapConnector
							.firstAttributeValue((List) ldapAttributes.get("cn"), "cn"), profile);
					// When the existing entry has the same adobjectguid, removing it before the
					// put moves the entry to the end of the insertion order; otherwise put
					// replaces it in place. In both cases the later LDAP entry wins.
					Map<String, Object> existingAttributes = results.get(username.toLowerCase());
					if (existingAttributes != null
							&& ObjectUtils.isEqual(existingAttributes.get("adobjectguid"), profile
							.getAdObjectGUID())) {
						results.remove(username.toLowerCase());
					}
					results.put(username.toLowerCase(), attributes);
					Logger.logInfo("Found matching user '" + username + "', '" + profile.getFirstName() + "', '"
							+ profile.getLastName() + "', '" + profile.getEmailAddress()
							+ "' at the LDAP server.");
				}
			} catch (Exception e) {
				Logger.logStackTrace(e);
			}
		}
		return results;
	}

	/**
	 * Collects address book external entries and, for tenant or contingent scope, up to 150
	 * external users from the database, converting the latter into ContactResultTO so both go
	 * through the same view mapping. Results are keyed by e-mail address, and any failure is
	 * wrapped in a ServiceException.
	 */
	public Map<String, Map<String, Object>> searchExternalSigners(String query, String order,
			Set<SearchScope> scope) throws ServiceException {
		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		try {
			final List<ContactResultTO> externalMatches = new ArrayList<>();
			if (scope.contains(SearchScope.ADDRESSBOOK)) {
				externalMatches.addAll(addressBookService.searchForExternalEntries(
						currentOrgId(), currentUserId(), query, order, true));
			}
			if (scope.contains(SearchScope.TENANT) || scope.contains(SearchScope.CONTINGENT)) {
					List<ExternalUser> searchExternalUser = DaoFactory.getDao(ExternalUserDao2.class).searchExternalUsers(
							query, CONTACT_SEARCH_FIELDS, order, true,
							150L, currentOrgId(), dbConnection);
					for (ExternalUser externalUser : searchExternalUser) {
						ContactResultTO contactResultTO =
								BaseTransferObject.copyFromBusinessObject(externalUser, new ContactResultTO());
						externalMatches.add(contactResultTO);
					}
			}
			for (ContactResultTO externalUser : externalMatches) {
				final Map<String, Object> attributes = BaseTransferObject.toMap(
						new AddressBookEntryView(externalUser));
				// Address book matches are added to the list first, so on the same e-mail address
				// their values win on shared keys, as in searchSecSignIds.
				results.merge(externalUser.getEmailAddress(), attributes,
						(m1, m2) -> {
							m2.putAll(m1);
							return m2;
						});
				Logger.logSevere("Found matching external signer '" + externalUser.getEmailAddress() + "', '"
						+ externalUser.getFirstName() + "', '" + externalUser.getLastName() + "', '"
						+ externalUser.getEmailAddress()
						+ "' in SecPKI's database.");
			}
			return results;
		} catch (Exception e) {
			throw new ServiceException("Cannot search for external user", e);
		}
	}

	/**
	 * Returns the attributes found for the given e-mail address (the result key), or null.
	 */
	public Map<String, Object> getMapEntry(String email, Map<String, Map<String, Object>> results) {
		return results.get(email);
	}

	/**
	 * Goes through the found matches, sorts them and returns
	 *
	 * @param query
	 *            the search query
	 * @param matches
	 *            the found matches
	 * @return sorted matches
	 */
	public Map<String, Object> sortResults(final String query, Map<String, Map<String, Object>> matches) {
		Map<String, Object> results = new LinkedHashMap<>();
		List<Map<String, Object>> resultsWithMatchingAttributesOnly = new ArrayList<>(matches.values());
		try {
			resultsWithMatchingAttributesOnly.sort(new ResultComparator(query));
		} catch (Exception e) {
			Logger.logStackTrace(e);
		}
		for (Map<String, Object> resultWithMatchingAttributesOnly : resultsWithMatchingAttributesOnly) {
			if (resultWithMatchingAttributesOnly.get("name") != null) {
				results.put((String) resultWithMatchingAttributesOnly.get("name"), resultWithMatchingAttributesOnly);
			} else if (resultWithMatchingAttributesOnly.get("username") != null) {
				results.put((String) resultWithMatchingAttributesOnly.get("username"),
						resultWithMatchingAttributesOnly);
			} else if (resultWithMatchingAttributesOnly.get("secsignid") != null) {
				results.put((String) resultWithMatchingAttributesOnly.get("secsignid"),
						resultWithMatchingAttributesOnly);
			} else {
				results.put((String) resultWithMatchingAttributesOnly.get("emailaddress"),
						resultWithMatchingAttributesOnly);
			}
		}
		return results;
	}


	/**
	 * Starts from the profile's own map and then overrides cn, username, emailaddress, type and
	 * typeid, so these values win over any same-named profile keys. The lowercase keys are the
	 * ones filterByVisibility and ResultComparator read.
	 */
	public Map<String, Object> buildUserAttributes(boolean external, String username, String name, IdProfile profile) {
		Map<String, Object> attributes = IdProfileDao.toMap(profile);

		// add user specific attributes
		attributes.put("cn", name);
		attributes.put("username", username);
		attributes.put("emailaddress", profile.getEmailAddress());

		// add type specific attributes
		if (external) {
			attributes.put("type", "extuser");
			attributes.put("typeid", SignerType.LDAP_REMOTE_USER.getTypeCode());
		} else {
			attributes.put("type", "user");
			attributes.put("typeid", SignerType.USER.getTypeCode());
		}

		return attributes;
	}

	@NotNull
	private static Map<String, Object> buildAddressBookAttributes(@NotNull ContactResultTO addressBookMatch) {
		Map<String, Object> attributes = new HashMap<>();

		// add user specific attributes
		StringBuilder name = new StringBuilder();
		if (addressBookMatch.getSecSignId() != null) {
			attributes.put("secsignid", addressBookMatch.getSecSignId());
		}
		if (addressBookMatch.getEmailAddress() != null) {
			attributes.put("emailaddress", addressBookMatch.getEmailAddress());
		}
		if (addressBookMatch.getTitle() != null) {
			attributes.put("title", addressBookMatch.getTitle());
		}
		if (addressBookMatch.getFirstName() != null) {
			name.append(addressBookMatch.getFirstName());
			attributes.put("firstname", addressBookMatch.getFirstName());
		}
		if (addressBookMatch.getLastName() != null) {
			if (name.length() > 0) {
				name.append(" ");
			}
			name.append(addressBookMatch.getLastName());
			attributes.put("lastname", addressBookMatch.getLastName());
		}
		if (addressBookMatch.getDepartment() != null) {
			attributes.put("department", addressBookMatch.getDepartment());
		}
		if (addressBookMatch.getCompany() != null) {
			attributes.put("companyName", addressBookMatch.getCompany());
			attributes.put("company", addressBookMatch.getCompany());
		}
		if (name.length() > 0) {
			attributes.put("cn", name);
		}
		if (addressBookMatch.getPhone() != null) {
			attributes.put("mobilephonenr", addressBookMatch.getPhone());
		}

		attributes.put("validident",
				addressBookMatch.getHidden());
		attributes.put("contactrequeststatus",
				addressBookMatch.getOrgId());

		// add type specific attributes
		attributes.put("type", "user");
		attributes.put("typeid", SignerType.USER.getTypeCode());

		// add origin
		attributes.put("origin", BaseTransferObject.toMap(new AddressBookTO(addressBookMatch)));

		return attributes;
	}

	/**
	 * The name key is what sortResults uses as the result key and what ResultComparator compares
	 * for groups; the external flag selects between the external group and local group type codes.
	 */
	private static Map<String, Object> buildGroupAttributes(boolean external, String name) {
		Map<String, Object> attributes = new HashMap<>();

		// add user specific attributes
		attributes.put("name", name);

		// add type specific attributes
		if (external) {
			attributes.put("type", "extgroup");
			attributes.put("typeid", SignerType.LDAP_REMOTE_USER_GROUP.getTypeCode());
		} else {
			attributes.put("type", "group");
			attributes.put("typeid", SignerType.GROUP.getTypeCode());
		}

		return attributes;
	}

	/**
	 * This method creates a map with following entries:
	 * <ul>
	 *     <li>name: Will be the name of the group followed by 4 underscores followed by the groups id.</li>
	 *     <li>nameWithoutSuffix: will be the name of the group without the appended id.</li>
	 *     <li>type: will be "contactdirgroup".</li>
	 *     <li>typeid: will be the type code of a contact directory group.</li>
	 *     <li>contactdirgroupid: will be the id of the contact directory group.</li>
	 *     <li>allmustsign: will be the information, whether the group has the "allMustSign" indicator or not.</li>
	 *     <li>origin: will be a map containing the information, that the "type" of the group is "addressbook" and
	 *     the name will be the description of the group.</li> </ul>
	 */
	private final Map<String, Object> buildContactGroupAttributes(ContactGroupTO contactGroup) {
		Map<String, Object> attributes = new HashMap<>();

		// add contact directory group specific attributes
		attributes.put("name", contactGroup.getName() + "____" + contactGroup.getId());
		attributes.put("nameWithoutSuffix", contactGroup.getName());

		// add type specific attributes
		attributes.put("type", "contactdirgroup");
		attributes.put("typeid", SignerType.CONTACT_DIRECTORY_GROUP.getTypeCode());
		attributes.put("contactdirgroupid", contactGroup.getId());
		attributes.put("allmustsign", contactGroup.getActive());

		// add origin
		Map<String, Object> origin = new HashMap<>();
		origin.put("type", "addressbook");
		origin.put("name", contactGroup.getDescription());
		attributes.put("origin", origin);

		return attributes;
	}

	/**
	 * Runs the sources named in scopes, matched case-insensitively, and merges them with putAll,
	 * so a later source replaces an earlier entry with the same key. With user contingents enabled
	 * only the SecSignId and chatbot sources run.
	 */
	public Map<String, Object> searchParticipants(String[] scopes, String query, String order, Set<SearchScope> scope)
			throws ServiceException, SQLException {
		Map<String, Map<String, Object>> results = new LinkedHashMap<>();
		// Relevance sorting applies only when no order is given; with an order, each source's own
		// ordering and the insertion order are kept.
		boolean sort = StringUtil.isNullOrEmpty(order);
		// user contingents are activated: only users are searched, no groups or external entities.
		boolean userContingentsAreActivated = contingentService.isUserContingentsEnabled(currentOrgId());
		if(userContingentsAreActivated) {
			Logger.logSevere("User contingents are enabled. Workflow participant search will only return users of the" +
					" same user contingent");
		}

		if (containsScope(scopes, "SecSignId")){
			results.putAll(searchSecSignIds(query, order, scope));
		}
		if (!userContingentsAreActivated && containsScope(scopes, "UserGroup")) {
			results.putAll(searchGroups(query, order, scope));
		}
		if (!userContingentsAreActivated && containsScope(scopes, "ExternUserGroup")) {
			results.putAll(searchExternalGroups(query, order));
		}
		if (!userContingentsAreActivated && containsScope(scopes, "Extern")) {
			results.putAll(searchExternalUsers(query, order));
		}
		if (!userContingentsAreActivated && containsScope(scopes, "ExternMailAddress")) {
			results.putAll(searchExternalSigners(query, order, scope));
		}
		// Chatbots are keyed by name and need both the scope and the named right.
		if(containsScope(scopes, "chatbot") && featureToggles.hasRight("welroren.secsignid.rest.ai.v1.Chatbot" +
				".getChatbots")) {
			chatbotService.lookupChatbots(currentOrgId(), currentUserId(), query)
					.forEach(c -> results.put(c.getName(), BaseTransferObject.toMap(c)));
		}

		// The unsorted branch returns a copy, so the caller never holds the working map.
		return sort ? sortResults(query, results) : new LinkedHashMap<>(results);
	}

	/**
	 * Returns whether the given scopes contain the scope, ignoring case.
	 */
	public static boolean containsScope (String[] scopes, String scope) {
		if (scopes == null) return false;
		// A null array gives false and null entries are skipped, so {"secsignid", null} still
		// matches "SecSignId".
		for (String currentScope: scopes) {
			if (currentScope != null) {
				if (currentScope.equalsIgnoreCase(scope)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Orders results by the position at which the query matches their attributes.
	 */
	private static class ResultComparator implements Comparator<Map<String, Object>> {

		private Pattern pattern;

		@NotNull
		private static final Integer BEFORE = -1;
		@NotNull
		private static final Integer AFTER = 1;

		@NotNull
		private static final String[] SORT_FIELDS =
				{"username", "emailaddress", "lastname", "firstname"};

		/**
		 * Quoting makes the query literal, so "a.b" matches only "a.b" and not "axb"; matching
		 * ignores case.
		 */
		public ResultComparator(String query) {
			pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
		}

		@Override
		public int compare(Map<String, Object> m1, Map<String, Object> m2) {
			// Maps without a typeid on either side compare as equal, so they keep their relative
			// order in the stable list sort.
			Integer typeid1 = (Integer) m1.get("typeid");
			Integer typeid2 = (Integer) m2.get("typeid");
			if (typeid1 != null && typeid2 != null) {
				// Entries of different types are ranked by where the query appears: groups by
				// name, all others by username. With query "sales", group "Sales Team" (position
				// 0) sorts before user "presales" (position 3).
				if (typeid1.intValue() != typeid2.intValue()) {
					String requestedAttribute1 = typeid1.intValue() == SignerType.GROUP.getTypeCode() ? "name" : "username";
					String requestedAttribute2 = typeid2.intValue() == SignerType.GROUP.getTypeCode() ? "name" : "username";
					return comparePatternPositions((String) m1.get(requestedAttribute1), (String) m2.get(requestedAttribute2));
				}
				if (typeid1.intValue() == SignerType.USER.getTypeCode() || typeid1.intValue() == SignerType.LDAP_REMOTE_USER.getTypeCode()) {
					// The first sort field present in either map decides alone; later fields are
					// never consulted, even when that comparison ties.
					for (String sortField : SORT_FIELDS) {
						if (MapUtils.isPresent(m1, sortField) || MapUtils.isPresent(m2, sortField)) {
							return comparePatternPositions((String) m1.get(sortField), (String) m2.get(sortField));
						}
					}
				} else if (typeid1.intValue() == SignerType.GROUP.getTypeCode()) {
					return comparePatternPositions((String) m1.get("name"), (String) m2.get("name"));
				} else {
					// Other types with equal typeid, such as contact directory groups, are left in
					// place.
					return 0;
				}
			}
			return 0;
		}

		@NotNull
		private final Integer comparePatternPositions(String v1, String v2) {
			if (v1 == v2) {
				return 0;
			}
			if (v1 == null && v2 != null) {
				return AFTER;
			} else if (v1 != null && v2 == null) {
				return BEFORE;
			}
			Matcher m1 = pattern.matcher(v1);
			Matcher m2 = pattern.matcher(v2);
			boolean f1 = m1.find();
			boolean f2 = m2.find();
			if (f1 && f2) {
				try {
					return Integer.compare(m1.start(), m2.start());
				} catch (Exception e) {
					Logger.logStackTrace(e);
					return 0;
				}
			} else {
				if (f1 == f2) {// both or none matched, same order.
					return 0;
				}
				return f1 ? BEFORE : AFTER;
			}
		}
	}
}
