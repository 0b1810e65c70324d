/*
 * Keeps each organization's built-in user groups in the database in line with the definitions
 * returned by getAll. Each definition carries a group name, a sorted set of data process right
 * names and a fixed attribute map, and subclasses may add login types, application accounts or an
 * enabled switch. checkDefaultUserGroups runs over all orgs and checkOrgDefaultUserGroups over
 * one. Both first register any right names the data processes lack, then run checkDefaultUserGroup
 * per definition, which creates the group and rewrites its attributes, rights and login links only
 * where the stored state differs. Two static per-org caches, of groups by name and of process
 * access objects, are shared by these steps and cleared at the start of a run.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.secpki.bo.OrgLTAAccess;
import welroren.user.bo.Group;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.OrgProcessAccess;
import welroren.workflow.bo.ProcessAccess;

/**
 * Base for each built-in group definition. The instances are created once in
 * DefaultUserGroupRegistry, so the instance fields hold per-definition state shared by all orgs,
 * while per-org database state lives only in the static caches.
 */
public abstract class DefaultUserGroup {

	@NotNull
	protected final String groupName;
	/**
	 * A sorted set, so repeated names collapse and the check and replace loops walk the rights in
	 * natural order.
	 */
	protected final Set<String> dataProcessRights;
	/**
	 * Attribute name to expected value. A description may be null, which HashMap allows and which
	 * hasUserGroupAttributes compares with Objects.equals.
	 */
	protected final Map<String, String> attributes;

	/**
	 * Fails fast with NullPointerException when the name enum or its description is null; the
	 * rights are copied, not kept as the given array.
	 */
	protected DefaultUserGroup(@NotNull DefaultUserGroupName defaultGroup, @Nullable String shortDescription, @Nullable String description, String... dataProcessRights) {
		this.groupName = Objects.requireNonNull(
				Objects.requireNonNull(defaultGroup, "Cannot create default user group. Default user group name is null.").getDescription(),
				"Cannot create default user group. Name bvalue of default user group name is null.");
		this.attributes = new HashMap<>();
		// Each definition gets these three entries, so a stored default group has at least one
		// attribute once replaceUserGroupAttributes has run; renameDefaultUserGroups reports a
		// same-named group with no attributes at all.
		this.attributes.put("DefaultUserGroupReadOnly", Boolean.TRUE.toString());
		this.attributes.put("DefaultUserGroupDescription", description);
		this.attributes.put("DefaultUserGroupShortDescription", shortDescription);
		this.dataProcessRights = new TreeSet<>(Comparator.naturalOrder());
		this.dataProcessRights.addAll(Arrays.asList(dataProcessRights));
		// A size mismatch means some right was given twice. For example, rights "x", "y", "x" give
		// a set of size 2 against 3 arguments, and the stream below collects {"x"}, since
		// HashSet.add returns false only on a repeat.
		if (this.dataProcessRights.size() != dataProcessRights.length) {
			Logger.logWarning("Duplicate data process rights are given in default user group " + this.groupName);
			HashSet<String> duplicates = new HashSet<>();
			Set<String> duplicateRights = Arrays.stream(dataProcessRights).filter(right -> !duplicates.add(right)).collect(Collectors.toSet());
			Logger.logWarning("Duplicates: " + duplicateRights);
		}
	}

	/**
	 * Per org, group name to UserGroup as found by findUserGroup; the factory lambda supplies a
	 * new empty HashMap for an org id.
	 */
	private static AbsentFallbackCache<Map<String, UserGroup>> userGroupCache = new AbsentFallbackCache<Map<String, UserGroup>>(orgId -> {
		return new HashMap<String, UserGroup>();
	});
	/**
	 * Per org, process access objects filled by the preload in checkDefaultUserGroups and passed
	 * to the DataProcessBl and UserGroupDao lookups.
	 */
	private static AbsentFallbackCache<Map<String, BusinessObject>> processAccessCache = new AbsentFallbackCache<Map<String, BusinessObject>>(orgId -> {
		return new HashMap<String, BusinessObject>();
	});

	// default user group renames, old name to new name
	private static final List<Pair<String, String>> defaultRenames = Arrays.asList(
			Pair.of("SignaturePortal Workflow Starter", "SignaturePortal Workflow Reviewer"),
			Pair.of("SignaturePortal Workflow User", "SignaturePortal Workflow Starter"),
			Pair.of("SignaturePortal Template User", "SignaturePortal Template Manager"),
			Pair.of("SignaturePortalApi", "SignaturePortal API"),
			Pair.of("SignaturePortalApiSigVerification", "SignaturePortal API Signature Verification"),
			Pair.of("SignaturePortalApiPortfolioDownload", "SignaturePortal API Portfolio Download")
			);

	/**
	 * Order matters. The caches are cleared so no group ids from an earlier run are reused, rights
	 * are registered before any group is given them, and renames run before groups are looked up
	 * by their new names; otherwise a renamed group would be created again, empty. Any exception
	 * stops the whole run and is only logged.
	 */
	public static void checkDefaultUserGroups(RequestContext requestContext, Connection dbConn) {
		try {
			Logger.logInfo("Will check whether all default user groups have the configured assigned data process rights in the database.");
			// invalidate caches
			userGroupCache.clear();
			processAccessCache.clear();
			Long[] allOrgIds = DaoFactory.getDao(OrgDao.class).getAllOrgIds(dbConn);
			// A null array ends the run; an empty array just skips the per-org loop.
			if (null == allOrgIds) {
				Logger.logWarning("There is no organization in the database. Cannot check whether all default user groups have the configured assigned data process rights in the database.");
				return;
			}
			DataProcessBl dataProcessBl = new DataProcessBl(requestContext, null);
			dataProcessBl.initialize(dbConn);
			registerDataProcessRights(dataProcessBl, dbConn);
			if (!defaultRenames.isEmpty()) {
				renameDefaultUserGroups(allOrgIds, dbConn);
			}
			Collection<DefaultUserGroup> defaultUserGroups = DefaultUserGroup.getAll();
			// Compares the number of definitions with the number of names. The log shows the set
			// difference both ways: names without a definition, and definitions whose name is not
			// among the descriptions.
			if (defaultUserGroups.size() != DefaultUserGroupName.getDescriptions().size()) {
				Logger.logError("There are undefined default usergroups. "
						+ "Missing default usergroups: " + CollectionUtils.difference(DefaultUserGroupName.getDescriptions(), CollectionUtils.toStrings(defaultUserGroups)) + " or "
						+ "missing default usergroups names: " + CollectionUtils.difference(CollectionUtils.toStrings(defaultUserGroups), DefaultUserGroupName.getDescriptions()));
			}
			GenericUserGroupDao genericUserGroupDao = DaoFactory.getDao(GenericUserGroupDao.class);
			for (Long orgId : allOrgIds) {
				Logger.logInfo("Check generic user group names for org with ID '" + orgId + "' if the name is in sync with the local usergroup.");
				// Generic user groups hold their own copy of a group name. This loop copies the
				// referenced group's name onto each one that differs, and a failed rename is
				// logged without stopping the loop.
				for (GenericUserGroup genericGroup : genericUserGroupDao.findByOrgId(orgId, dbConn)) {
					// get group data of genericGroup
					Group group = null;
					// Any ServiceException here leaves group null, so this generic group is
					// skipped below.
					try {
						group = genericUserGroupDao.resolveGroup(genericGroup, dbConn);
					} catch (ServiceException e) {
						if (e.getErrorCode() == 2) {
							// Error is catched in next statement: "if group is null..."				
						}
					}

					if (group != null && !group.getName().equals(genericGroup.getName())) {
						Logger.logInfo("Rename generic usergroup '" + genericGroup.getName() + "' to name of referenced group '" + group.getName() + "'.");
						try {
							genericUserGroupDao.renameById(genericGroup.getId(), group.getName(), orgId, dbConn);
						} catch (Exception e) {
							Logger.logWarning("Could not rename generic usergroup '" + genericGroup.getName() + "': " + e.getMessage());
							Logger.logStackTrace(e);
						}
					}
				}
				long start = System.currentTimeMillis();
				Logger.logInfo("Check default user groups for org with ID '" + orgId + "'.");
				// preload all Process Access from DB, change these into a ProcessAccess and load cache
				List<OrgProcessAccess> orgProcessAccess = DaoFactory.getDao(OrgProcessAccessDao.class).findByOrgId(orgId, dbConn);
				// Loads the org's process access rows once into the cache map that
				// hasDataProcessRights and replaceDataProcessRights pass to the data process
				// lookups. Each key joins data process id and user group id, so one object per
				// pair is kept; for example, process 7 for group 3 is stored under
				// "procaccess-7-3".
				if (!orgProcessAccess.isEmpty()) {
					Map<String, BusinessObject> pAccess = getProcessAccessMap(orgId);
					for (OrgProcessAccess pAccess2 : orgProcessAccess) {
						ProcessAccess AccessObject = new ProcessAccess();
						AccessObject.setUserGroupId(pAccess2.getUserGroupId());
						AccessObject.setDataProcessId(pAccess2.getDataProcessId());
						AccessObject.setIncludeChildren(pAccess2.getIncludeChildren());
						pAccess.put("procaccess-" + pAccess2.getDataProcessId() + "-" + pAccess2.getUserGroupId(), AccessObject);
					}
				}
				for (DefaultUserGroup defaultGroup : defaultUserGroups) {
					checkDefaultUserGroup(defaultGroup, orgId, dataProcessBl, requestContext, dbConn);
				}
				long end = System.currentTimeMillis();
				Logger.logInfo("Default user groups check for org with ID '" + orgId + "' took " + (end - start) + "ms.");
			}
			Logger.logInfo("All default user groups have the configured assigned data process rights in the database.");
		} catch (Exception e) {
			Logger.logWarning("Error during default user group check");
			Logger.logStackTrace(e);
		}
	}

	/**
	 * Registers the rights the default groups are given, and those the requests check by the names
	 * of ApiMethodNames, that the data processes lack, so they exist before they are assigned.
	 */
	private static void registerDataProcessRights(DataProcessBl dataProcessBl, Connection dbConn) throws SQLException, DatabaseException, ServiceException {
		// A TreeSet, so each missing name is registered once and in sorted order, however many
		// groups or fields name it.
		Set<String> missingRights = new TreeSet<>();
		for (DefaultUserGroup defaultGroup : DefaultUserGroup.getAll()) {
			for (String dataProcessRight : defaultGroup.getDataProcessRights()) {
				if (dataProcessBl.findDataProcess(dataProcessRight, dbConn) == null) {
					missingRights.add(dataProcessRight);
				}
			}
		}
		// Every public field of ApiMethodNames is read statically and must hold a String or a
		// String[]; each name there becomes a right too.
		for (java.lang.reflect.Field field : ApiMethodNames.class.getFields()) {
			Object names;
			try {
				names = field.get(null);
			} catch (IllegalAccessException e) {
				throw new ServiceException("Cannot read the rights of ApiMethodNames." + field.getName(), e);
			}
			// A single String is wrapped in a one-element array, so both field shapes go through
			// the same loop.
			for (String dataProcessRight : names instanceof String[] ? (String[]) names : new String[] { (String) names }) {
				if (dataProcessBl.findDataProcess(dataProcessRight, dbConn) == null) {
					missingRights.add(dataProcessRight);
				}
			}
		}
		// initialize runs again only after new processes were registered, so the later
		// findDataProcess calls see them.
		if (!missingRights.isEmpty()) {
			dataProcessBl.registerProcesses(missingRights.toArray(new String[0]), dbConn);
			dataProcessBl.initialize(dbConn);
		}
	}

	/**
	 * Applies defaultRenames in every org, then to the contingent and LTA access rows. A pair is
	 * applied in an org only while no group holds the new name, so a second run renames nothing.
	 */
	private static void renameDefaultUserGroups(Long[] allOrgIds, Connection dbConn) throws ServiceException, SQLException, DatabaseException {
		// check renames
		LinkedHashSet<Pair<String, String>> doRenames = new LinkedHashSet<>();
		for (Long orgId : allOrgIds) {
			Logger.logNotice("Check default user groups for org with ID '" + orgId + "' if any shall be renamed.");
			// Pairs run in list order, and that order chains. In an org with both "SignaturePortal
			// Workflow Starter" and "SignaturePortal Workflow User", the first pair frees the
			// Starter name by renaming that group to Reviewer. The second pair can then rename
			// User to Starter; reversed, the Starter name would still be taken.
			for (Pair<String, String> rename : defaultRenames) {
				String oldName = rename.getFirst();
				String newName = rename.getSecond();
				if (DaoFactory.getDao(UserGroupDao.class).findByName(newName, orgId, dbConn) == null) {
					Logger.logInfo("Rename default usergroup '" + oldName + "' to '" + newName + "'.");
					DaoFactory.getDao(UserGroupDao.class).rename(oldName, newName, orgId, dbConn);
					doRenames.add(rename);
					DaoFactory.getDao(GenericUserGroupDao.class).renameByName(oldName, newName, orgId, dbConn);
				} else {
					UserGroup userGroupCandidate = DaoFactory.getDao(UserGroupDao.class).findByName(oldName, orgId, dbConn);
					// A group still under the old name with no attributes at all is reported
					// rather than renamed; one with attributes is passed over silently.
					if (userGroupCandidate != null && !UserGroupAttributeDao.hasAttributes(userGroupCandidate.getId(), dbConn)) {
						Logger.logError("Cannot rename default user group '" + oldName + "' to '" + newName + "' because a usergroup with that name already exists. "
								+ "The existing usergoup must be renamed in database first or the users must be assigned manually.");
					}
				}
			}
		}
		// Each update gets one object holding the new name and one holding the old name, and
		// neither carries an org id. The pairs are replayed in the same chained order as above, so
		// Starter is turned into Reviewer before User becomes Starter.
		for (Pair<String, String> rename : doRenames) {
			String oldName = rename.getFirst();
			String newName = rename.getSecond();

			CntngntUserGroup findCntngntGroup = new CntngntUserGroup();
			findCntngntGroup.setGroupName(oldName);
			CntngntUserGroup renameCntngntGroup = new CntngntUserGroup();
			renameCntngntGroup.setGroupName(newName);
			DaoFactory.getDao(CntngntUserGroupDao.class).updateMatching(renameCntngntGroup, findCntngntGroup, dbConn);

			OrgLTAAccess ltaGroup = new OrgLTAAccess();
			ltaGroup.setGroupName(oldName);
			OrgLTAAccess renameLTAgroup = new OrgLTAAccess();
			renameLTAgroup.setGroupName(newName);
			DaoFactory.getDao(OrgLTAAccessDao.class).updateMatching(renameLTAgroup, ltaGroup, dbConn);
		}
	}

	/**
	 * Checks one org only. Unlike checkDefaultUserGroups, it applies no renames, syncs no generic
	 * group names and does not preload process access. Each cache is cleared whole, for all orgs,
	 * but only when it holds this org.
	 */
	public static void checkOrgDefaultUserGroups(@NotNull Long orgId, RequestContext requestContext, Connection dbConn) {
		Objects.requireNonNull(orgId, "Cannot check all groups on database for an org. OrgId is null.");
		try {
			Logger.logSevere("Will check whether all default user groups have the configured assigned data process rights in the database  for org ID '" + orgId + "'.");
			// invalidate a cache if it holds this org Id
			if (userGroupCache.containsKey(orgId)) {
				userGroupCache.clear();
			}
			if (processAccessCache.containsKey(orgId)) {
				processAccessCache.clear();
			}
			DataProcessBl dataProcessBl = new DataProcessBl(requestContext, null);
			dataProcessBl.initialize(dbConn);
			registerDataProcessRights(dataProcessBl, dbConn);
			Collection<DefaultUserGroup> defaultUserGroups = DefaultUserGroup.getAll();
			for (DefaultUserGroup defaultGroup : defaultUserGroups) {
				checkDefaultUserGroup(defaultGroup, orgId, dataProcessBl, requestContext, dbConn);
			}
			Logger.logInfo("All default user groups have the configured assigned data process rights in the database.");
		} catch (Exception e) {
			Logger.logWarning("Error during default user group check");
			Logger.logStackTrace(e);
		}
	}

	/**
	 * Get list of existing default usergroups in the current org.
	 *
	 * @return List of existing default usergroup names
	 */
	public static List<String> getDefaultUserGroupNames(@NotNull Long orgId, Connection dbConn) {
		// Names in registry order, filtered by getExistingDefaultUserGroups; an error there yields
		// an empty list.
		return getExistingDefaultUserGroups(orgId, dbConn).stream().map(defaultUserGroup -> defaultUserGroup.getName())
				.collect(Collectors.toList());
	}

	/**
	 * Get existing default usergroups in the current org.
	 *
	 * @return List of existing default usergroups
	 */
	public static List<DefaultUserGroup> getExistingDefaultUserGroups(@NotNull Long orgId, Connection dbConn) {
		Objects.requireNonNull(orgId, "Cannot get list of existing default usergroups for org. OrgId is null.");
		try {
			Logger.logSevere("Will get all default user groups in the database for org ID '" + orgId + "'.");
			Collection<DefaultUserGroup> allDefaultUserGroups = DefaultUserGroup.getAll();
			List<DefaultUserGroup> existingDefaultUserGroups = new ArrayList<>();
			for (DefaultUserGroup defaultGroup : allDefaultUserGroups) {
				// existsInOrg goes through the group cache, so a group seen by an earlier call is
				// reported without a query until the cache is cleared.
				if (defaultGroup.existsInOrg(orgId, dbConn)) {
					Logger.logSevere("Found default group '" + defaultGroup.getName() + ".");
					existingDefaultUserGroups.add(defaultGroup);
				}
			}
			Logger.logSevere("Got all default groups in the database.");
			return existingDefaultUserGroups;
		} catch (Exception e) {
			Logger.logWarning("Error during get default user group");
			Logger.logStackTrace(e);
			// Any failure returns an empty list, so a caller cannot tell an error from an org with
			// no default groups.
			return Collections.emptyList();
		}
	}

	/**
	 * Brings one definition in line for one org. The group is created first because every later
	 * step looks up its id and returns early or reports false without it. Each repair runs only
	 * when its check fails, except createApplicationUsers, which runs every time.
	 */
	private static void checkDefaultUserGroup(@NotNull DefaultUserGroup defaultGroup, @NotNull Long orgId, @NotNull DataProcessBl dataProcessBl, RequestContext requestContext,
			Connection dbConn) throws SQLException, ServiceException, DatabaseException, MaxLengthException {

		Objects.requireNonNull(defaultGroup, "Cannot check usergroup on database. Default user group is null.");
		Objects.requireNonNull(orgId, "Cannot check usergroup on database. OrgId is null.");
		Objects.requireNonNull(dataProcessBl, "Cannot check usergroup on database. Initialised DataProcessBL is null.");

		Logger.logNotice("Check default user group '" + defaultGroup.getName() + "' for org with ID '" + orgId + "'.");
		// Definitions implementing TypeMarker are never written to the database.
		if (ObjectUtils.isInstanceOf(defaultGroup, TypeMarker.class)) {
			return;
		}
		if (!defaultGroup.shouldCheck(requestContext)) {
			return;
		}

		// create group
		if (!defaultGroup.existsInOrg(orgId, dbConn)) {
			defaultGroup.createUserGroup(orgId, dbConn);
		}

		// replace user group attributes, but only if group attributes don't exist
		if (!defaultGroup.hasUserGroupAttributes(orgId, dbConn)) {
			defaultGroup.replaceUserGroupAttributes(orgId, dbConn);
		}
		// replace process rights
		if (!defaultGroup.hasDataProcessRights(orgId, dataProcessBl, dbConn)) {
			defaultGroup.replaceDataProcessRights(orgId, dataProcessBl, dbConn);
		}
		if (!defaultGroup.isLinkedToLoginMethods(orgId, dbConn)) {
			defaultGroup.linkToLoginMethods(orgId, dbConn);
		}
		defaultGroup.createApplicationUsers(orgId, requestContext, dbConn);
	}

	/**
	 * Reports linked when no login types are required. Otherwise the group's DASHBOARD login
	 * method ids must include every required type, and extra links are allowed. For example,
	 * required [2] with linked [1, 2] gives true, while required [2, 5] with linked [2] gives
	 * false.
	 */
	protected boolean isLinkedToLoginMethods(@NotNull Long orgId, Connection dbConn) throws ServiceException {
		List<Long> loginTypes = getLoginTypes();
		if (loginTypes.isEmpty()) {
			return true;
		}
		try {
			Long userGroupId = getUserGroupId(orgId, dbConn);
			GrpLoginMethodDao grpLoginMethodDao = DaoFactory.getDao(GrpLoginMethodDao.class);
			List<GrpLoginMethod> loginMethods = grpLoginMethodDao.findLoginMethods("DASHBOARD", userGroupId, orgId, dbConn);
			if (loginMethods.isEmpty()) {
				return false; // The group is not linked at all
			}
			List<Long> linkedLoginMethodIds = loginMethods.stream().map(GrpLoginMethod::getLoginMethodId).collect(Collectors.toList());
			return new HashSet<>(linkedLoginMethodIds).containsAll(loginTypes);
		} catch (ServiceException | DatabaseException | SQLException e) {
			// Database errors are wrapped so callers only see ServiceException; toString puts the
			// group name into the message.
			throw new ServiceException("Error while checking if default user group " + this + " is already linked to group login methods " + loginTypes, e);
		}
	}

	/**
	 * Fetches or creates the generic user group for this group, then links it to all required
	 * login types in one call; with no login types nothing happens.
	 */
	protected void linkToLoginMethods(@NotNull Long orgId, Connection dbConn) throws ServiceException {
		Logger.logInfo("Replace login type links for usergroup '" + groupName + "' in org '" + orgId + "'.");
		//check if the group has an associated login method
		List<Long> loginTypes = getLoginTypes();
		if (loginTypes.isEmpty()) {
			return;
		}
		try {
			// get the user group id
			Long userGroupId = getUserGroupId(orgId, dbConn);
			UserGroupLoginUtils.linkGenericUserGroup(DaoFactory.getDao(GenericUserGroupDao.class).getOrCreate(1L, userGroupId, groupName, orgId, dbConn), loginTypes, "DASHBOARD", dbConn);
		} catch (ServiceException | DatabaseException | SQLException e) {
			throw new ServiceException("Error while linking default user group " + this + " to group login methods " + loginTypes, e);
		}
	}

	/**
	 * A subclass may override this to skip the check apart from isEnabled; by default the two
	 * agree.
	 */
	protected boolean shouldCheck(RequestContext requestContext) {
		return isEnabled(requestContext);
	}

	/**
	 * Whether the group is switched on for the request context; built-in groups are unless a
	 * subclass ties them to a feature.
	 */
	protected boolean isEnabled(RequestContext context) {
		return true;
	}

	/**
	 * Get list of application accounts (Pins) that this group requires.
	 */
	protected List<Pin> getRequiredPins(RequestContext requestContext) {
		// The default returns createPins unchanged; an empty list makes createApplicationUsers
		// return at once.
		return createPins(requestContext);
	}

	/**
	 * Application accounts the group creates; none unless a subclass names some.
	 */
	protected List<Pin> createPins(RequestContext context) {
		return Collections.emptyList();
	}

	/**
	 * The same registry list on every call; every loop over definitions in this class uses it.
	 */
	public static Collection<DefaultUserGroup> getAll() {
		return DefaultUserGroupRegistry.getDefaultUserGroups();
	}

	/**
	 * Goes through findUserGroup, so a group once found is cached for the org.
	 */
	private final boolean existsInOrg(@NotNull Long orgId, Connection dbConn) {
		return getUserGroupId(orgId, dbConn) != null;
	}

	@NotNull
	public String getName() {
		return this.groupName;
	}

	@NotNull
	public Set<String> getDataProcessRights() {
		return Collections.unmodifiableSet(this.dataProcessRights);
	}

	@Override
	public String toString() {
		// The name is what exception messages built from this show.
		return getName();
	}

	private static Map<String, BusinessObject> getProcessAccessMap(Long orgId) {
		return processAccessCache.get(orgId);
	}

	private static Map<String, UserGroup> getUserGroupMap(Long orgId) {
		return userGroupCache.get(orgId);
	}

	private final Long getUserGroupId(Long orgId, Connection dbConn) {
		return BaseDao.idOf(findUserGroup(orgId, dbConn));
	}

	/**
	 * Caches per org and name. HashMap.computeIfAbsent stores nothing when the lookup returns
	 * null, so a missing group is queried again on each call; this is what lets the lookups after
	 * createUserGroup find the new group. A found group stays cached until a clear, even if it is
	 * renamed or deleted meanwhile.
	 */
	private final UserGroup findUserGroup(Long orgId, Connection dbConn) {
		return getUserGroupMap(orgId).computeIfAbsent(groupName, grpName -> {
			try {
				return DaoFactory.getDao(UserGroupDao.class).findByName(groupName, orgId, dbConn);
			} catch (SQLException e) {
				// The lambda cannot throw the checked SQLException, so it is rethrown unchecked.
				throw new RuntimeException(e.getMessage(), e);
			}
		});
	}

	/**
	 * A nonzero status code from the insert is raised as a ServiceException carrying that code.
	 */
	private final void createUserGroup(@NotNull Long orgId, Connection dbConn) throws SQLException, ServiceException, DatabaseException {
		Logger.logInfo("Create usergroup '" + groupName + "' in org '" + orgId + "'.");
		InsertUserGroupRequest req = new InsertUserGroupRequest();
		req.setOrgId(orgId);
		req.setName(groupName);
		InsertUserGroupResponse res = DaoFactory.getDao(UserGroupDao.class).insert(dbConn, req);
		if (res.getStatusCode() != 0) {
			throw new ServiceException(res.getStatusCode(), "Could not create usergroup: " + res.getStatusMsg());
		}
	}

	/**
	 * For each required account: look it up by external account name in the org, create it with
	 * the given password if absent, then assign its user to this group. The assignment runs on
	 * every check, also for accounts that already existed. The first failure throws and stops the
	 * remaining accounts.
	 */
	private final void createApplicationUsers(@NotNull Long orgId, RequestContext requestContext, Connection dbConn) throws SQLException, ServiceException {
		List<Pin> requiredPins = getRequiredPins(requestContext);
		if (requiredPins.isEmpty()) {
			return;
		}
		Logger.logInfo("Check and create necessary application user for usergroup '" + groupName + "': " + requiredPins);
		for (Pin pinRequest : requiredPins) {
			Pin createdPin = DaoFactory.getDao(PinDao.class).findByAccountName(dbConn, orgId, pinRequest.getExtAccountName());
			if (createdPin == null) {
				ReqCreateAccount accountReq = new ReqCreateAccount();
				accountReq.setAccount(pinRequest.getExtAccountName());
				accountReq.setPIN(pinRequest.getPassword());
				accountReq.setOrgShortName(requestContext.getOrgShortName(orgId, dbConn));
				ResCreateAccount accountRes;
				try {
					accountRes = DaoFactory.getDao(UserIdManager.class).createAccount(dbConn, null, orgId, accountReq);
				} catch (ServiceException | SQLException e) {
					throw new ServiceException("Could not create pin account/application user '" + pinRequest.getExtAccountName() + "' in org '" + orgId + "'.", e);
				}
				if (accountRes.getStatusCode() != 0) {
					throw new ServiceException(accountRes.getStatusCode(), "Could not create pin account: " + accountRes.getStatusMsg());
				}
				createdPin = accountRes.getPin();
			}
			// Looked up after account creation; the group exists by now because
			// checkDefaultUserGroup created it first.
			Long usrGrpId = getUserGroupId(orgId, dbConn);
			if (usrGrpId == null) {
				throw new ServiceException("Did not find the uergroup id for usergroup with name '" + groupName + "' for creating the necessary application user");
			}

			// assign the application user to this usergroup
			UserRoleResponse assRes = DaoFactory.getDao(UserRoleDao.class).updateUserRole(createdPin.getUserIdId(), usrGrpId, orgId, dbConn);
			if (assRes.getStatusCode() != 0) {
				throw new ServiceException(assRes.getStatusCode(), "Could not update userrole: " + assRes.getStatusMsg());
			}
		}
	}

	/**
	 * True only when every expected name and value pair is stored; extra stored attributes do not
	 * matter. A null description matches a stored null. No group id or no rows at all gives false.
	 */
	private final boolean hasUserGroupAttributes(@NotNull Long orgId, Connection dbConn) throws SQLException {
		Logger.logInfo("Check if all user group attributes exists for usergroup '" + groupName + "' in org '" + orgId + "'.");
		Long userGroupId = getUserGroupId(orgId, dbConn);
		if (userGroupId == null) {
			Logger.logWarning("Did not find the usergroup id for usergroup with name '" + this.groupName + "' for checking if all necessary user group attribues are set");
			return false;
		}
		UserGroupAttribute filter = new UserGroupAttribute();
		filter.setUserGroupID(userGroupId);
		List<UserGroupAttribute> ugaList = DaoFactory.getDao(UserGroupAttributeDao.class).findMatching(filter, dbConn);
		if (ugaList.isEmpty()) {
			return false;
		}

		for (Map.Entry<String, String> uga : this.attributes.entrySet()) {
			String agName = uga.getKey();
			String agVal = uga.getValue();

			boolean hasAttribute = false;
			for (UserGroupAttribute usergroupAttribute : ugaList) {
				if (Objects.equals(agName, usergroupAttribute.getAttributeName()) && Objects.equals(agVal, usergroupAttribute.getAttributeValue())) {
					hasAttribute = true;
					break;
				}
			}
			if (!hasAttribute) {
				// if attribute isn't set then that's everything we need to know about this default group
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes every attribute of the group, extras included, then inserts the expected ones.
	 */
	private final void replaceUserGroupAttributes(@NotNull Long orgId, Connection dbConn) throws SQLException, ServiceException, DatabaseException {
		Logger.logInfo("Replace user group attributes for usergroup '" + groupName + "' in org '" + orgId + "'.");
		Long userGroupId = getUserGroupId(orgId, dbConn);
		if (userGroupId == null) {
			Logger.logWarning("Did not find the usergroup id for usergroup with name '" + this.groupName + "' for replacing all user group attributes");
			return;
		}
		UserGroupAttributeDao ugaDao = DaoFactory.getDao(UserGroupAttributeDao.class);
		UserGroupAttribute del = new UserGroupAttribute();
		del.setUserGroupID(userGroupId);
		ugaDao.delete(del, dbConn);
		for (Map.Entry<String, String> ent : attributes.entrySet()) {
			// a new row each time: an inserted object carries its generated id, which a second insert would reuse
			UserGroupAttribute uga = new UserGroupAttribute();
			uga.setUserGroupID(userGroupId);
			uga.setAttributeName(ent.getKey());
			uga.setAttributeValue(ent.getValue());
			ugaDao.insert(uga, dbConn);
		}
	}

	/**
	 * Two tests. Each right must resolve to a data process that the group holds, and the group's
	 * process access row count must equal the number of rights. The count catches extra rights the
	 * first test misses; for example, three rights expected but four rows stored gives false and a
	 * full replace. A right with no data process also gives false.
	 */
	private final boolean hasDataProcessRights(@NotNull Long orgId, @NotNull DataProcessBl dataProcessBl, Connection dbConn) throws SQLException, DatabaseException {
		Logger.logInfo("Check if all data process rights exists for usergroup '" + groupName + "' in org '" + orgId + "'.");
		UserGroupDao usrGrpDao = DaoFactory.getDao(UserGroupDao.class);
		UserGroup usergroup = findUserGroup(orgId, dbConn);
		if (usergroup == null) {
			Logger.logWarning("Did not find the usergroup for usergroup with name '" + this.groupName + "' for checking if all necessary data process rights are set");
			return false;
		}
		Map<String, BusinessObject> map = getProcessAccessMap(orgId);
		InetAddress ipAddr = null;
		for (String dataProcessRight : dataProcessRights) {
			DataProcess dataProcess = dataProcessBl.findDataProcess(dataProcessRight, map, dbConn);
			if (dataProcess == null) {
				Logger.logError("Dataprocess right '" + dataProcessRight + "' could not be found but is assigned to the usergroup '" + groupName + "'.");
				return false;
			}
			if (!usrGrpDao.hasDataProcessRight(usergroup, dataProcess, ipAddr, map, dbConn)) {
				Logger.logSevere("Usergroup '" + groupName + "' does not! have the dataprocess right '" + dataProcess.getFullName() + "' assigned.");
				return false;
			}
		}

		ProcessAccess processAccessfilter = new ProcessAccess();
		processAccessfilter.setUserGroupId(usergroup.getId());
		long numDataprocesses = DaoFactory.getDao(ProcessAccessDao.class).countMatching(processAccessfilter, dbConn);
		if (numDataprocesses != this.dataProcessRights.size()) {
			Logger.logSevere("UserGroup '" + usergroup.getName() + "' (" + usergroup.getId() + ") has " + numDataprocesses + " DataProcess rights but should have " + this.dataProcessRights.size() + ". Will reset the data process rights to the default values.");
			return false;
		}
		return true;
	}

	/**
	 * Deletes all process access rows of the group, then inserts one per right that resolves,
	 * never with children included. A right that does not resolve is left out, so
	 * hasDataProcessRights fails on the next check too.
	 */
	private final void replaceDataProcessRights(Long orgId, DataProcessBl dataProcessBl, Connection dbConn) throws SQLException, ServiceException, DatabaseException {
		Logger.logInfo("Replace data process rights for usergroup '" + groupName + "' in org '" + orgId + "'.");
		Long userGroupId = getUserGroupId(orgId, dbConn);
		if (userGroupId == null) {
			Logger.logWarning("Did not find the usergroup id for usergroup with name '" + this.groupName + "' for replacing all data process rights");
			return;
		}
		// checkDefaultUserGroup never passes null here, since it rejects a null DataProcessBl up
		// front.
		if (dataProcessBl == null) {
			dataProcessBl = DaoFactory.getDao(DataProcessBl.class);
		}
		ProcessAccessDao ownedDataProcessDao = DaoFactory.getDao(ProcessAccessDao.class);
		ProcessAccess del = new ProcessAccess();
		del.setUserGroupId(userGroupId);
		ownedDataProcessDao.deleteMatching(del, dbConn);
		Map<String, BusinessObject> map = getProcessAccessMap(orgId);
		for (String dataProcessRight : dataProcessRights) {
			DataProcess dataProcess = dataProcessBl.findDataProcess(dataProcessRight, map, dbConn);
			if (dataProcess == null) {
				// rights that cannot be found are skipped
				continue;
			}
			ProcessAccess ownedDataProcess = new ProcessAccess();
			ownedDataProcess.setUserGroupId(userGroupId);
			ownedDataProcess.setDataProcessId(dataProcess.getId());
			ownedDataProcess.setIncludeChildren(Boolean.FALSE);
			ownedDataProcessDao.insert(ownedDataProcess, dbConn);
		}
	}

	/**
	 * Login method ids the group must be linked to; the default empty list makes both login-link
	 * methods do nothing.
	 */
	protected List<Long> getLoginTypes() {
		return Collections.emptyList();
	}
}
