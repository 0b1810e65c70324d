/*
 * Provides database access to organisation (Org) rows through BaseDao, together with two static
 * caches that map org ids to short names and to parent ids. The static lookups read a cache first.
 * On a miss they reload every org from the DB through refreshCache and then look again. Creating,
 * updating and deleting an org each end with the same reload, so the caches follow the table.
 * createOrgWithAdmin checks the licence limit, inserts the org and seeds its SysAdmin group, admin
 * user, process access and personal-data settings. deleteOrg clears the org's dependent rows table
 * by table and removes the Org row last.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgRestriction;
import welroren.bo.OrgSchedule;
import welroren.bo.Schedule;
import welroren.bo.SecSignature;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.forms.bo.Field;
import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.log.bo.LogMessageAlert;
import welroren.mobile.bo.DeletedSecSignId;
import welroren.mobile.bo.ExtAppUser;
import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.ExtUserTGroup;
import welroren.mobile.bo.FidoAllowAaguid;
import welroren.mobile.bo.FidoSettings;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GlobLoginSetting;
import welroren.mobile.bo.GrpLoginGroup;
import welroren.mobile.bo.LicenceOldIds;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcAutoType;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SAMLSettings;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.TransRelHstry;
import welroren.notifications.bo.Notification;
import welroren.notifications.bo.NotificationConf;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.IncrHashTree;
import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigRelatedHash;
import welroren.secpki.bo.SignedDocHash;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TLSSession;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.FourEyesPrncplConf;
import welroren.user.bo.IdProfile;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserCertExpWrn;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.WorksFor;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WRejHistEntries;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflDocHistory;
import welroren.workflow.bo.WorkflDocMetadata;
import welroren.workflow.bo.WorkflNotesHistory;
import welroren.workflow.bo.WorkflowHistory;

/**
 * The instance methods build on BaseDao's findById, findMatching, countMatching, insert,
 * updateMatching and delete, using an Org with only some attributes set as the filter. The static
 * methods have no instance and get one from DaoFactory when they must read the table. The caches
 * are static and shared by every instance and thread.
 */
public class OrgDao extends BaseDao<Org> {

	/**
	 * Holds id-to-short-name pairs and is read in both directions: getByKey takes an id, and idOf
	 * takes a short name. The field is volatile, so every thread sees the new instance that
	 * fillCache swaps in. A new instance is fully built before it is assigned, so readers never
	 * see one that is only half filled.
	 */
	private static volatile ReverseObjectCache<String> orgIdsByShortName = new ReverseObjectCache<>();

	/**
	 * Key are org ids, values are parent ids
	 */
	private static volatile OrgObjectCache<Long> parentIdsByOrgId = new OrgObjectCache<>();

	/**
	 * The licence that sets how many orgs may exist ({@link #checkLicenceLimit}).
	 */
	private final LicenceManager properties = LicenceManager.getInstance();

	/**
	 * Lists every org in ascending id order and, as a side effect, rebuilds both caches from that
	 * list. Unlike refreshCache, it lets an SQLException reach the caller instead of logging it.
	 */
	@NotNull
	public static List<Org> getAllOrgs(RequestContext context, Connection connection) throws SQLException {
		List<Org> allOrgs = DaoFactory.getDao(OrgDao.class).findAllOrderById(connection);
		fillCache(allOrgs);
		return allOrgs;
	}

	/**
	 * Reloads both caches from the DB. Any exception is logged and swallowed, and the previous
	 * caches stay in place. Callers then repeat their lookup against the old data, so they get
	 * null or false rather than an error when the DB cannot be read.
	 */
	private static void refreshCache(Connection connection) {
		try {
			List<Org> allOrgs = DaoFactory.getDao(OrgDao.class).findAllOrderById(connection);
			fillCache(allOrgs);
		} catch (Exception e) {
			Logger.logWarning("Failed to read the organizations from the DB: " + e);
			Logger.logStackTrace(e);
			// ignore it for now, try again later
		}
	}

	private static void fillCache(List<Org> allOrgs) {
		// Both caches are rebuilt from scratch and then swapped in, so orgs that were deleted in the DB drop out.
		// On a null or empty list both end up empty, and every later lookup reads the DB again.
		ReverseObjectCache<String> shortNames = new ReverseObjectCache<>();
		OrgObjectCache<Long> parentIds = new OrgObjectCache<>();
		if (!CollectionUtils.isEmpty(allOrgs)) {
			for (Org org : allOrgs) {
				shortNames.put(org.getId(), org.getShortName());
				parentIds.put(org.getId(), org.getParentId());
			}
		}
		// The short-name cache is assigned before the parent cache. For the moment between the two
		// assignments, a reader can see new short names alongside the old parent ids.
		orgIdsByShortName = shortNames;
		parentIdsByOrgId = parentIds;
	}

	/**
	 * Reads the cache first. On a miss, which includes a short name that exists nowhere, it
	 * reloads all orgs and asks again. Every lookup of an unknown name therefore reads the whole
	 * org table once. The result is null when the name is still missing or when the reload failed.
	 */
	public static Long getOrgIdByShortName(String orgShortName, Connection connection) {
		Long orgId = orgIdsByShortName.idOf(orgShortName);
		if (orgId != null) {
			return orgId;
		}
		refreshCache(connection);
		return orgIdsByShortName.idOf(orgShortName);
	}

	/**
	 * Id-to-short-name counterpart of getOrgIdByShortName, with the same reload-on-miss rule and a
	 * null result for ids that are still unknown.
	 */
	public static String getShortNameByOrgId(Long orgId, Connection connection) {
		String shortName = orgIdsByShortName.getByKey(orgId);
		if (shortName != null) {
			return shortName;
		}
		refreshCache(connection);
		return orgIdsByShortName.getByKey(orgId);
	}

	/**
	 * Takes the master org id from the short-name cache's getMinOrgId. When that yields null it
	 * reloads once and asks again. If the reload fails, the second answer comes from the same
	 * cache as the first.
	 */
	public static Long getMasterOrgId(RequestContext context, Connection connection) {
		Long masterId = orgIdsByShortName.getMinOrgId();

		if (masterId != null) {
			return masterId;
		}

		refreshCache(connection);
		return orgIdsByShortName.getMinOrgId();
	}

	/**
	 * Goes through getMasterOrgId, so it may read the DB when the cache has no master id yet. The
	 * context is only passed along to that call.
	 */
	public static boolean isMasterOrg(Long orgId, RequestContext context, Connection connection) {
		// Don't use context.getOrgId().equals(getMasterOrgId(context, connection))
		// There may be no context!
		return ObjectUtils.equal(getMasterOrgId(context, connection), orgId);
	}

	/**
	 * Returns the master org id from the cache only, without reading the DB.
	 */
	public static Long getMasterOrgId() {
		return orgIdsByShortName.getMinOrgId();
	}

	/**
	 * Has three outcomes. A cached non-null parent is returned without touching the DB. A cached
	 * null parent means the org is not a tenant, and that throws ServiceException. An org missing
	 * from the cache causes one reload, after which a still-missing org and a null parent both
	 * throw. Throwing instead of returning null is what keeps the NotNull promise.
	 */
	@NotNull
	public static Long getParentOrgId(@NotNull Long orgId, Connection connection) throws ServiceException {
		Objects.requireNonNull(orgId, "Cannot get parent org as the org id is null");
		if (parentIdsByOrgId.containsKey(orgId)) {
			if (parentIdsByOrgId.get(orgId) == null) {
				throw new ServiceException("Can't get the parent orgid for orgid " + orgId + " because it's not a tenant");
			}
			return parentIdsByOrgId.get(orgId);
		}
		refreshCache(connection);
		if (parentIdsByOrgId.get(orgId) == null) {
			throw new ServiceException("Can't get the parent orgid for orgid " + orgId + " because it's not a tenant");
		}
		return parentIdsByOrgId.get(orgId);
	}

	/**
	 * Follows the same cache rules as getParentOrgId but answers false instead of throwing. An org
	 * that is still unknown after a reload counts as not a tenant.
	 */
	public static boolean isTenant(@NotNull Long orgId, Connection connection) {
		Objects.requireNonNull(orgId, "Cannot check if org is tenant as the org id is null");
		if (parentIdsByOrgId.containsKey(orgId)) {
			return parentIdsByOrgId.get(orgId) != null;
		}
		refreshCache(connection);
		return parentIdsByOrgId.get(orgId) != null;
	}

	/**
	 * Checks the cache only, without reading the DB.
	 */
	public static boolean hasParentOrg(Long orgId) {
		return parentIdsByOrgId.get(orgId) != null;
	}

	/**
	 * Scans every cached entry for a parent equal to parentId, reading only the cache. Children
	 * created since the last reload are missed until something refreshes it. The order follows the
	 * cache's entries(). findChildOrgs answers the same question from the DB.
	 */
	@NotNull
	public static List<Long> getChildOrgIds(@NotNull Long parentId) {
		return parentIdsByOrgId.entries().stream()
				.filter(entry -> ObjectUtils.equal(entry.getValue(), parentId))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}

	/**
	 * Returns the org id of the given config or, without a config, the first org id
	 * in the DB.
	 */
	public static Long resolveOrgId(RequestContext context, DaoConfig config, Connection connection)
			throws SQLException, ServiceException {
		if (config != null) {
			return config.getOriginHost();
		}
		// With no config there is no origin host to use. A DAO without config is created just to
		// read the lowest org id, and getFirstOrgId throws ServiceException when the table is
		// empty.
		return new OrgDao(context, null).getFirstOrgId(connection);
	}

	public OrgDao(RequestContext requestContext, DaoConfig metadata) {
		super(requestContext, metadata);
	}

	@Override
	protected Org newEntity() {
		return new Org();
	}

	/**
	 * Rejects a null id with a NullPointerException before any DB access, then returns whatever
	 * findById yields for that id.
	 */
	@NotNull
	public Org getOrg(@NotNull Long orgId, Connection connection) throws SQLException, ServiceException {
		Objects.requireNonNull(orgId, "Cannot get org. OrgId is null.");
		return findById(orgId, connection);
	}

	/**
	 * Resolves a person's orgs through WorksFor links. It loads all links for the person and then
	 * runs one findById per link, in link order. Links whose org row no longer exists are skipped.
	 * Two links to the same org yield that org twice, because nothing removes duplicates.
	 */
	public List<Org> findByPersonId(Long personId, Connection connection) throws SQLException {
		final WorksFor worksFor = new WorksFor();
		worksFor.setPersonId(personId);
		final List<Org> orgs = new ArrayList<>();
		for (WorksFor link : new WorksForDao(requestContext, daoConfig).findMatching(worksFor, connection)) {
			final Org org = findById(link.getOrgId(), connection);
			if (org != null) {
				orgs.add(org);
			}
		}
		return orgs;
	}

	/**
	 * Uses the user of the DAO config as the admin template. Without a config the template is
	 * null, so no admin user or role is set up, but the group, the process access and the
	 * personal-data defaults are still created.
	 */
	public void createOrg(@NotNull Org orgToCreate, Connection connection) throws SQLException, ServiceException, DatabaseException, MaxLengthException {
		createOrgWithAdmin(orgToCreate, daoConfig != null ? daoConfig.getUserId() : null, connection);
	}

	/**
	 * Runs in a fixed order on one connection: licence check, org insert, SysAdmin group, admin
	 * user and role, process access, personal-data settings, the first-org master row, then a
	 * cache reload. Every later row uses org.getId(), so the insert must come first. Nothing here
	 * commits or rolls back, so whatever was written before a failure stays for the caller to
	 * handle.
	 */
	public UserGroup createOrgWithAdmin(Org org, UserId sysAdminTemplateUserId, Connection connection)
			throws SQLException, ServiceException, DatabaseException, MaxLengthException {

		// Checked before anything is written, so a request over the limit leaves the DB unchanged.
		checkLicenceLimit(connection);

		try {
			insert(org, connection);
		} catch (DatabaseException e) {
			// The DatabaseException is wrapped in a ServiceException whose message carries the
			// short name of the org that failed, and the original exception is kept as the cause.
			throw new ServiceException("Cannot create org '" + org.getShortName() + "': " + e.getMessage(), e);
		}

		UserIdManager userIdManager = new UserIdManager(requestContext, daoConfig);
		// retrieves and creates the system admin-roles
		UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
		// The process access rows and the admin role below all hang off this group's id.
		UserGroup sysAdminGroup = userGroupDao.getUserGroup("SysAdmin", org.getId(), connection, true);
		// creates new sysadmin UserIds
		if (null != sysAdminTemplateUserId) {
			UserId userId;
			// A template without an org id is itself moved into the new org and becomes its admin.
			// A template that already has an org id is left alone, and a new UserId is built from
			// it for the new org.
			if (sysAdminTemplateUserId.getOrgId() == null) {
				userId = sysAdminTemplateUserId;
				userId.setUserIdTypeId(sysAdminTemplateUserId.getUserIdTypeId());
				userId.setOrgId(org.getId());
				userId.setPersonId(sysAdminTemplateUserId.getPersonId());
				userIdManager.isSysAdminUser(userId, connection);
				UserCertificateBL crtBl = new UserCertificateBL(requestContext, daoConfig);
				// Each certificate object already attached to the template is pointed at the user
				// id and inserted as a certificate of that user.
				for (UserCertificate crt : userId.getUserCertificates()) {
					crt.setUserIdId(userId.getId());
					crtBl.insertCertificate(crt, false, connection);
				}
				UserStatusService userStatusDao = new UserStatusService(requestContext, daoConfig);
				// Writes an initial status row with status id 1 and the given note for the user
				// id.
				userStatusDao.insertStatus(userId.getId(), 1L, "Neuanlage UserId und -status bei Anlage der erste Mandant", null, connection);
			} else {
				// The new UserId takes its type and person from the template, so the same person
				// gets a user id in the new org.
				userId = new UserId();
				userId.setUserIdTypeId(sysAdminTemplateUserId.getUserIdTypeId());
				userId.setOrgId(org.getId());
				userId.setPersonId(sysAdminTemplateUserId.getPersonId());
				userIdManager.isSysAdminUser(userId, connection);
				// copy the certs belonging to this sysAdmin for the new org
				UserCrtBelongsToDao beTo = new UserCrtBelongsToDao(requestContext, daoConfig);
				List<UserCrtBelongsTo> ucbtSched;
				// Finds the certificate links that the template user has in its own org. Each
				// found object is pointed at the new user id and org, has informCount reset to 0,
				// and is inserted. An empty result simply copies nothing.
				UserCrtBelongsTo ucbtSearch = new UserCrtBelongsTo();
				ucbtSearch.setUserIdId(sysAdminTemplateUserId.getId());
				ucbtSearch.setOrgId(sysAdminTemplateUserId.getOrgId());
				ucbtSched = beTo.findMatching(ucbtSearch, connection);
				for (UserCrtBelongsTo ucbt : ucbtSched) {
					ucbt.setUserIdId(userId.getId());
					ucbt.setOrgId(userId.getOrgId());
					ucbt.setInformCount(0L);
					beTo.insert(ucbt, connection);
				}
				UserStatusService userStatusDao = new UserStatusService(requestContext, daoConfig);
				userStatusDao.insertStatus(userId.getId(), 1L, "Neuanlage UserId und -status bei Anlage eines neuen Mandanten", null, connection);
				// From here on, the template variable refers to the new user. The role below is
				// therefore given to the new user, not to the template.
				sysAdminTemplateUserId = userId;
			}
			// Gives the SysAdmin group to whichever user id was set up: in the first branch that
			// is the template object itself, in the second the copy.
			UserRoleDao userRoleDao = new UserRoleDao(requestContext, daoConfig);
			UserRole userRole = new UserRole();
			userRole.setUserIdId(sysAdminTemplateUserId.getId());
			userRole.setUserGroupId(sysAdminGroup.getId());
			userRoleDao.createUserRole(userRole, connection, false);
		}

		// default allocation of process "Pki-Admin"
		DataProcessBl dataProcessBl = new DataProcessBl(requestContext, daoConfig);
		// If the PKIAdmin process is missing, the method stops with a SecurityException. The org
		// row and the admin rows already written stay in place unless the caller rolls back the
		// connection.
		DataProcess process = dataProcessBl.findPkiAdminProcess(connection);
		if (process == null) {
			throw new SecurityException("PKIAdmin DataProcess not found");
		}
		ProcessAccessDao access = new ProcessAccessDao(requestContext, daoConfig);
		ProcessAccess createAccess = new ProcessAccess();
		createAccess.setDataProcessId(process.getId());
		createAccess.setUserGroupId(sysAdminGroup.getId());
		createAccess.setActive(true);
		access.insert(createAccess, connection, false);

		// default allocation of process "welroren"
		DataProcess dpSign = dataProcessBl.findDataProcess("welroren", connection);
		createAccess = new ProcessAccess();
		createAccess.setDataProcess(dpSign);
		createAccess.setUserGroup(sysAdminGroup);
		createAccess.setActive(true);
		access.insert(createAccess, connection, false);

		// default settings for personal data fields
		PersonDataTypeDao pti = new PersonDataTypeDao(requestContext, daoConfig);
		// Creates one OrgPersonData row for each PersonDataType, in the order that findAll returns
		// the types, and links each row to the new org.
		PersonDataType[] types = pti.findAll(connection).toArray(new PersonDataType[0]);
		List<OrgPersonData> opdAll = new ArrayList<>();
		if (types != null) {
			for (int ii = 0; ii < types.length; ii++) {
				OrgPersonData opdi = new OrgPersonData();
				opdi.setOrgId(org.getId());
				opdi.setPersonDataTypeId(types[ii].getId());
				// Moves index 9 to the front with sort 0. Indexes 0 to 8 shift up to sorts 1 to 9,
				// and index 10 and above keep their index. With 12 types, indexes 0 to 11 get the
				// sorts 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 10 and 11.
				opdi.setSort(ii == 9 ? 0L : ii < 9 ? ii + 1L : ii);
				opdi.setPersonDataStatusId(2L);
				opdAll.add(opdi);
			}
		}	// end if types
		OrgPersonDataDao opdDao = new OrgPersonDataDao(requestContext, daoConfig);
		try {
			// All rows are saved in one call after the loop. When there are no types, an empty
			// list is still passed to saveAll.
			opdDao.saveAll(opdAll, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot create the personal data fields of org " + org.getId() + ": " + e.getMessage(), e);
		}
		Logger.logSevere("create org personal data fields for org " + org.getId() + " : " + opdAll.size() + " fields");

		// Counted after the insert, so a count of 1 means the org just created is the only one in
		// the table.
		long orgCount = countOrgs(connection);
		if (1L == orgCount) {
			// Bei Anlage des ersten Mandanten
			// wird der Master-Datensatz in SigDocOverHash angelegt.
			SigDocOverHashDao sdoh = new SigDocOverHashDao(requestContext, daoConfig);
			SigDocOverHash sdohRec = new SigDocOverHash();
			// The master row uses the fixed id SigDocOverHash.ID instead of a generated one.
			sdohRec.setId(SigDocOverHash.ID);
			sdohRec.setDocHash(new CertFingerprint(new byte[5]));
			sdohRec.setStatus(0);
			sdohRec.setType(0);
			sdohRec.setOrgId(org.getId());
			String tNm = sdoh.getTableName();
			String[] colDefAttr = sdohRec.defAttributes();
			// Builds the column list as the id column followed by every default attribute. For
			// example, default attributes [a, b, c] give [idName, a, b, c]. The list is passed
			// twice to the low-level insert so that the fixed id is written explicitly.
			String[] insAttr = new String[1 + colDefAttr.length];
			insAttr[0] = sdohRec.getIdName();
			int ii = 1;
			for (String att : colDefAttr) {
				insAttr[ii++] = att;
			}
			sdoh.getDatabaseOperations().insert(sdohRec, tNm, insAttr, insAttr, false, connection);
			// Dummy-Eintrag schon da ?
			long x = sdoh.count(new SigDocOverHash(), connection);
			if (0L != x) {
				throw new SQLException("Count SigDocOverHash after \"dummy\" insert: " + x);
			}

			Logger.logSevere("Test Count SigDocOverHash after \"dummy\" insert: 0");
			List<SigDocOverHash> sdolAll = sdoh.findAll(connection);
			if (!sdolAll.isEmpty()) {
				throw new SQLException("Size of getAll(SigDocOverHash): " + sdolAll.size());
			}
			Logger.logSevere("Test Table SigDocOverHash after \"dummy\" insert is still empty (getAll returns null).");
		}	// erster Mandant

		// Reloads the caches so the new short name and parent resolve at once through the static
		// lookups. If the reload fails it is only logged, and the creation still stands.
		refreshCache(connection);

		// Returns the group that received the admin role and both process access rows above.
		return sysAdminGroup;
	}

	/**
	 * Writes the set attributes of org to the org row matching the filter (its org id) and reloads
	 * the org cache, so a changed short name or parent resolves at once.
	 *
	 * @throws ConcurrencyException if no org row matches the filter (deleted meanwhile).
	 */
	public void updateOrg(@NotNull Org org, @NotNull Org filter, Connection connection)
			throws SQLException, ServiceException, ConcurrencyException {
		try {
			if (updateMatching(org, filter, connection) == 0) {
				throw new ConcurrencyException("Org with ID " + filter.getId() + " no longer exists.");
			}
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot update org " + filter.getId() + ": " + e.getMessage(), e);
		}
		// Not reached when the update throws, so in that case the caches keep their old entries.
		refreshCache(connection);
	}

	public long countOrgs(Connection connection) throws SQLException {
		// An Org with no attributes set is the filter, so every org row is counted.
		Org o = new Org();
		return countMatching(o, connection);
	}

	/**
	 * The number of orgs that count toward the licence's organisation limit: every org, as
	 * {@link #checkLicenceLimit} counts them.
	 */
	public long countLicensedOrgs(Connection connection) throws SQLException {
		return countOrgs(connection);
	}

	/**
	 * A limit of 0 or below means there is no limit. Otherwise creation is refused once the count
	 * reaches the limit. With a limit of 5 and 5 orgs present, a sixth is refused; with 4 present,
	 * the new org is allowed.
	 */
	public void checkLicenceLimit(Connection connection) throws ServiceException, SQLException {
		long orgCount = countOrgs(connection);
		long maxOrgs = properties.getInstance().getMaxOrgNumber();
		if (maxOrgs > 0 && orgCount >= maxOrgs) {
			throw new ServiceException("Cannot create another organisation, because there are already " + orgCount
					+ " organisations in SecPKI. The licence file permits " + maxOrgs
					+ ". Please ask ExampleVendor for a new licence file.");
		}
	}

	/**
	 * Counts matching rows instead of loading them, and returns true for one or more matches.
	 */
	public boolean existsByShortName(String shortname, Connection connection) throws SQLException {
		Org org = new Org();
		org.setShortName(shortname);
		return countMatching(org, connection) > 0;
	}

	/**
	 * Reads the DB every time, unlike the cached static getOrgIdByShortName. It throws instead of
	 * returning null when the name does not match exactly one row.
	 */
	public Long getIdByShortName(Connection connection, @NotNull String shortName) throws SQLException, ServiceException {
		return getByShortName(connection, shortName).getId();
	}

	@NotNull
	public Org getByShortName(Connection connection, @NotNull String shortName) throws SQLException, ServiceException {
		Objects.requireNonNull(shortName, "Cannot get org by org short name. OrgShortName is null.");
		Org org = new Org();
		org.setShortName(shortName);
		List<Org> orgs = findMatching(org, connection);
		// Zero matches and more than one match both throw. A short name shared by several rows is
		// therefore reported as not found.
		if (1 != orgs.size()) {
			throw new ServiceException("Could not find org with short name '" + shortName + "'");
		}
		return orgs.get(0);
	}

	@Nullable
	public Org findByShortName(@NotNull String shortName, Connection connection) throws SQLException {
		Objects.requireNonNull(shortName, "Cannot get org by org short name OrgShortName is null.");
		Org org = new Org();
		org.setShortName(shortName);
		return CollectionUtils.firstOrNull(findMatching(org, connection));
	}

	/**
	 * Uncached counterpart of getShortNameByOrgId: it reads the org by id straight from the DB.
	 */
	public String getShortName(Connection connection, @NotNull Long id) throws SQLException, ServiceException {
		Objects.requireNonNull(id, "Cannot get short name from org. OrgId is null.");
		return findById(id, connection).getShortName();
	}

	@NotNull
	public List<Org> findAllOrderById(Connection connection) throws SQLException {
		Org org = new Org();
		org.setOrderBy("orgId ASC");
		return findMatching(org, connection);
	}

	/**
	 * Returns null, not an empty array, when there are no orgs. A single org gives a one-element
	 * array directly. Otherwise the ids are de-duplicated and sorted again; for example, rows with
	 * ids 7, 3 and 7 give [3, 7].
	 */
	public Long[] getAllOrgIds(Connection connection) throws SQLException {
		List<Org> orgs = findAllOrderById(connection);
		if (orgs.isEmpty()) {
			return null;
		}
		if (orgs.size() == 1) {
			return new Long[] { orgs.get(0).getId() };
		}
		return orgs.stream()
				.map(org -> org.getId())
				.distinct()
				.sorted()
				.toArray(x -> new Long[x]);
	}

	/**
	 * Keys the map by org id and keeps short-name order for iteration, because LinkedHashMap keeps
	 * insertion order. If two rows share an id, the first one is kept. An empty table gives
	 * Collections.emptyMap(), which cannot be modified, while a non-empty result is a
	 * LinkedHashMap that can be.
	 */
	public Map<Long, Org> getOrgMap(Connection connection) throws SQLException {
		Org org = new Org();
		org.setOrderBy("shortName ASC");
		List<Org> orgs = findMatching(org, connection);
		if (orgs.isEmpty()) {
			return Collections.emptyMap();
		}
		return orgs.stream()
				.collect(Collectors.toMap(Org::getId, Function.identity(), (first, second) -> first, LinkedHashMap::new));
	}

	/**
	 * Returns the lowest org id, relying on the id ordering. An empty table throws
	 * ServiceException instead of returning null.
	 */
	public Long getFirstOrgId(Connection connection) throws SQLException, ServiceException {
		List<Org> orgs = findAllOrderById(connection);
		if (!orgs.isEmpty()) {
			return orgs.get(0).getId();
		}
		throw new ServiceException("There is no organziation in the database.");
	}

	/**
	 * Deletes records for given org ID from DB.
	 */
	public void deleteOrg(@NotNull Long orgId, Connection connection) throws DatabaseException, ServiceException, SQLException, RestException {
		// All deletes that take a connection run on the one passed in, and nothing here commits.
		// The calls made through ServiceLocator get only the org id, so they are not handed this
		// connection. Tables are cleared before the rows they point to, and the Org row goes last.
		Objects.requireNonNull(orgId, "Cannot delete org. Given orgID is null.");

		Logger.logInfo("Deleting Org with orgID " + orgId);
		UserIdManager userIdBl = new UserIdManager(requestContext, null);

		UserId userId = new UserId();
		userId.setOrgId(orgId);
		// The org's user ids are loaded first because several deletes below are keyed by user id
		// rather than org id. Those deletes must run before the UserId rows themselves are removed
		// further down.
		List<UserId> userIds = userIdBl.findMatching(userId, connection);
		List<Long> ids = BaseDao.collectIds(userIds);
		long count = DaoFactory.getDao(ContactDirShareDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " ContactDirShare objects from DB");
		PasswordService secSignIdBl = new PasswordService(requestContext, null);
		// Looks up the IDs linked to the collected user ids and deletes each one together with its
		// related rows, passing the org id along.
		List<SecSignID> secSignIdsForUserIds = secSignIdBl.findByUserIds(ids, false, connection);
		Logger.logInfo("Deleting " + secSignIdsForUserIds.size() + " SecSign IDs");
		for (SecSignID s : secSignIdsForUserIds) {
			secSignIdBl.deleteSecSignIdAndRelated(s, orgId, false, null, connection);
		}
		Logger.logInfo("Deleting UserRole and UserStatus");
		UserRoleDao userRoleService = new UserRoleDao(requestContext, null);
		UserStatusService userStatusService = new UserStatusService(requestContext, null);
		// Removes roles and statuses for each user id, using a filter that sets only the user id.
		for (UserId userI : userIds) {
			UserRole userRole = new UserRole();
			userRole.setUserIdId(userI.getId());
			userRoleService.deleteRole(userRole, connection);

			UserStatus userStatus = new UserStatus();
			userStatus.setUserIdId(userI.getId());
			userStatusService.deleteStatus(userStatus, connection);

		}
		count = DaoFactory.getDao(UserContingentDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " UserContingent objects from DB for Tenant");
		count = ServiceLocator.getInstance().getService(StripeConfigDao.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " StripeConfig objects from DB");
		count = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " PaymentUserInfo objects from DB");
		List<StripeSub> stripeSubs;
		// StripeSubUsrType rows are removed one StripeSub at a time before the StripeSub rows
		// themselves. A DaoException raised here is rethrown as a ServiceException.
		try {
			stripeSubs = ServiceLocator.getInstance().getService(StripeSubServiceInterface.class).getStripeSubsByOrgId(orgId);
			for (StripeSub stripeSub : stripeSubs) {
				ServiceLocator.getInstance().getService(StripeSubUsrTypeServiceInterface.class).deleteUserTypes(stripeSub.getId());
			}
			Logger.logInfo("Deleted StripeSubUsrType objects from DB for " + stripeSubs.size() + " StripeSubs");
		} catch (DaoException e) {
			throw new ServiceException("Can't delete StripeSubUsrType", e);
		}
		count = ServiceLocator.getInstance().getService(StripeSubServiceInterface.class).deleteStripeSubsByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " StripeSub objects from DB");
		count = ServiceLocator.getInstance().getService(StripeTaContingentServiceInterface.class).deleteContingentsByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " StripeTACntngnt objects from DB");
		count = ServiceLocator.getInstance().getService(StripeTaDao.class).countByOrg(orgId);
		Logger.logInfo("Deleted " + count + " StripeTA objects from DB");
		count = ServiceLocator.getInstance().getService(CntngntTemplateService.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " CntngntTemplate objects from DB");
		count = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " TenantUserRestri objects from DB");
		count = DaoFactory.getDao(CntngntUserTypeDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " CntngntUserType objects from DB");
		count = DaoFactory.getDao(EmailEncrConHistDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " EmailEncrConHist objects from DB");
		count = DaoFactory.getDao(EmailSignConHistDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " EmailSignConHist objects from DB");
		count = DaoFactory.getDao(EmailEncrConDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " EmailEncrCon objects from DB");
		count = DaoFactory.getDao(EmailSignConDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " EmailSignCon objects from DB");
		count = DaoFactory.getDao(EmailDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " Email objects from DB");
		count = DaoFactory.getDao(EMailGroupDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " EMailGroup objects from DB");
		// Many tables from here on follow one pattern: an entity with only orgId set serves as the
		// delete filter, and the count of removed rows is logged.
		RemSigProvAccnt rsPrAc = new RemSigProvAccnt();
		rsPrAc.setOrgId(orgId);
		count = new RemSigProvAccntDao(requestContext, null).delete(rsPrAc, connection);
		Logger.logInfo("Deleted " + count + " RemSigProvAccnt objects from DB");
		count = DaoFactory.getDao(RemoteSigProvDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " RemoteSigProv objects from DB");
		ExternalUser externalUser = new ExternalUser();
		externalUser.setOrgId(orgId);
		count = new ExternalUserDao2(requestContext, null).delete(externalUser, connection);
		Logger.logInfo("Deleted " + count + " ExternalUser objects from DB");
		UserCertExpWrn userCertExpWrn = new UserCertExpWrn();
		userCertExpWrn.setOrgId(orgId);
		count = new UserCertExpWrnDao(requestContext, null).delete(userCertExpWrn, connection);
		Logger.logInfo("Deleted " + count + " UserCertExpWrn objects from DB");
		Pin pin = new Pin();
		pin.setOrgId(orgId);
		count = new PinDao(requestContext, null).delete(pin, connection);
		Logger.logInfo("Deleted " + count + " Pin objects from DB");
		FourEyesPrncplConf fourEyes = new FourEyesPrncplConf();
		fourEyes.setOrgId(orgId);
		count = new FourEyesPrincipleDao(requestContext, null).delete(fourEyes, connection);
		Logger.logInfo("Deleted " + count + " FourEyesPrncplConf objects from DB");
		DuplCheckConf duplCheckConf = new DuplCheckConf();
		duplCheckConf.setOrgId(orgId);
		count = new DuplCheckConfDao(requestContext, null).delete(duplCheckConf, connection);
		Logger.logInfo("Deleted " + count + " DuplCheckConf objects from DB");
		count = DaoFactory.getDao(SignUpInviteDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " SignUpInvite objects from DB");
		count = ServiceLocator.getInstance().getService(SignUpConfDao.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " SignUpConf objects from DB");
		count = DaoFactory.getDao(UserConfigDefaults.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " UserConfig objects from DB");
		count = new OrgInheritConfigManager(requestContext, null).deleteByOrg(orgId, connection);
		Logger.logInfo("Deleted " + count + " OrgInheritConfig objects from DB");
		IncrHashTree incrHashTree = new IncrHashTree();
		incrHashTree.setOrgId(orgId);
		count = new IncrHashTreeDao(requestContext, null).delete(incrHashTree, connection);
		Logger.logInfo("Deleted " + count + " IncrHashTree objects from DB");
		LogMessageAlert logMessageAlert = new LogMessageAlert();
		logMessageAlert.setOrgId(orgId);
		count = new LogMessageAlertLogger(requestContext, null).delete(logMessageAlert, connection);
		Logger.logInfo("Deleted " + count + " LogMessageAlert objects from DB");
		SecSignature secSignature = new SecSignature();
		secSignature.setOrgId(orgId);
		count = new SecPkiSigningClient(requestContext, null).delete(secSignature, connection);
		Logger.logInfo("Deleted " + count + " SecSignature objects from DB");
		SigRelatedHash sigRelatedHash = new SigRelatedHash();
        SignedDocHash signedDocHashTmp = new SignedDocHash();
        signedDocHashTmp.setOrgId(orgId);
		SignedDocHash signedDocHash1 = new SignedDocHash();
        signedDocHash1.setId(1L);
        signedDocHashTmp.setParent(signedDocHash1);
        signedDocHashTmp.setTableName("SignedDocHash");
		// SigRelatedHash rows are selected through a condition on SignedDocHashId. The condition
		// refers to this org's SignedDocHash rows, described by signedDocHashTmp with its table
		// name and parent set. These rows must be deleted before the SignedDocHash delete below,
		// because the condition finds them through those rows.
		sigRelatedHash.addCondition("SignedDocHashId", 12, signedDocHashTmp);
		count = new SigRelatedHashDao(requestContext, null).delete(sigRelatedHash, connection);
		Logger.logInfo("Deleted " + count + " SigRelatedHash objects from DB");
		SignedDocHash signedDocHash = new SignedDocHash();
		signedDocHash.setOrgId(orgId);
		count = new SignedDocHashDao(requestContext, null).delete(signedDocHash, connection);
		Logger.logInfo("Deleted " + count + " SignedDocHash objects from DB");
		SigDocOverHash sigDocOverHash = new SigDocOverHash();
		sigDocOverHash.setOrgId(orgId);
		count = new SigDocOverHashDao(requestContext, null).delete(sigDocOverHash, connection);
		Logger.logInfo("Deleted " + count + " SigDocOverHash objects from DB");
		CertServiceMgr certServiceMgr = new CertServiceMgr();
		certServiceMgr.setOrgId(orgId);
		count = new CertServiceMgrDao(requestContext, null).delete(certServiceMgr, connection);
		Logger.logInfo("Deleted " + count + " CertServiceMgr objects from DB");
		ActiveSoftSign activeSoftSign = new ActiveSoftSign();
		activeSoftSign.setOrgId(orgId);
		count = new ActiveSoftSignDao(requestContext, null).delete(activeSoftSign, connection);
		Logger.logInfo("Deleted " + count + " ActiveSoftSign objects from DB");
		count = new SigHistSettingsDao(requestContext, null).countByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " SigHistSettings objects from DB");
		SoftSignUnit softSignUnit = new SoftSignUnit();
		softSignUnit.setOrgId(orgId);
		count = new SoftSignUnitDao(requestContext, null).delete(softSignUnit, connection);
		Logger.logInfo("Deleted " + count + " SoftSignUnit objects from DB");
		CertProfile certProfile = new CertProfile();
		certProfile.setOrgId(orgId);
		count = new CertProfileDao(requestContext, null).delete(certProfile, connection);
		Logger.logInfo("Deleted " + count + " CertProfile objects from DB");
		TransRelHstry transRelHstry = new TransRelHstry();
		transRelHstry.setOrgId(orgId);
		count = new TransRelHstryDao(requestContext, null).delete(transRelHstry, connection);
		Logger.logInfo("Deleted " + count + " TransRelHstry objects from DB");
		// The shadow tables are cleared by org id through their own deleteByOrgId methods, not
		// through an entity filter.
		count = new PersonShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " PersonShadow objects from DB");
		count = new ContactShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " ContactShadow objects from DB");
		count = new ExtPersonDataShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " ExtPersDatShadow objects from DB");
		count = new MobileDeviceShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " MobDeviceShadow objects from DB");
		count = new UserStatusShadowDao(requestContext, null).deleteShadowsByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " UserStatusShadow objects from DB");
		count = new SecSignIdShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " SecSignIDShadow objects from DB");
		Contact contact = new Contact();
		contact.setOrgId(orgId);
		count = new ContactDao(requestContext, null).delete(contact, connection);
		Logger.logInfo("Deleted " + count + " Contact objects from DB");
		TLSSession tlsSession = new TLSSession();
		tlsSession.setOrgId(orgId);
		count = new TlsSessionDao(requestContext, null).delete(tlsSession, connection);
		Logger.logInfo("Deleted " + count + " TLSSession objects from DB");
		count = DaoFactory.getDao(IdProfileConfDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " IdProfileConf objects from DB");
		// UserId rows are removed only now, after every delete above that was keyed by the
		// collected user ids.
		UserId userIdToDelete = new UserId();
		userIdToDelete.setOrgId(orgId);
		count = userIdBl.delete(userIdToDelete, connection);
		Logger.logInfo("Deleted " + count + " UserId objects from DB");
		WorksFor worksFor = new WorksFor();
		worksFor.setOrgId(orgId);
		count = new WorksForDao(requestContext, null).delete(worksFor, connection);
		Logger.logInfo("Deleted " + count + " worksFor objects from DB");
		DataItem dataItem = new DataItem();
		dataItem.setOrgId(orgId);
		count = new DataItemDao(requestContext, null).delete(dataItem, connection);
		Logger.logInfo("Deleted " + count + " DataItem objects from DB");
		OrgCACheckConf orgCACheckConf = new OrgCACheckConf();
		orgCACheckConf.setOrgId(orgId);
		count = new OrgCACheckConfDao(requestContext, null).delete(orgCACheckConf, connection);
		Logger.logInfo("Deleted " + count + " OrgCACheckConf objects from DB");
		SecPKIAdmin secPKIAdmin = new SecPKIAdmin();
		secPKIAdmin.setOrgId(orgId);
		count = new SecPKIAdminDao(requestContext, null).delete(secPKIAdmin, connection);
		Logger.logInfo("Deleted " + count + " SecPKIAdmin objects from DB");
		Logger.logInfo("Deleting GenericUserGroups");
		GrpLoginGroupDao grpLoginGroupDao = new GrpLoginGroupDao(requestContext, null);
		GenericUserGroupDao genericUserGroupService = new GenericUserGroupDao(requestContext, null);
		GenericUserGroup genericUserGroupSearch = new GenericUserGroup();
		genericUserGroupSearch.setOrgId(orgId);
		// Each generic user group of the org is handled one at a time. Every table that refers to
		// the group id is cleared first, and then the group row itself is deleted by its id.
		List<GenericUserGroup> genericUserGroups = genericUserGroupService.findMatching(genericUserGroupSearch, connection);
		for (GenericUserGroup genericUserGroup : genericUserGroups) {
			Long genUserGrID = genericUserGroup.getId();
			GrpLoginGroup grpLoginGroup = new GrpLoginGroup();
			grpLoginGroup.setGenericUserGroupId(genUserGrID);
			grpLoginGroupDao.delete(grpLoginGroup, connection);
			// The helpers inside this loop are built with daoConfig, while most of the other DAOs
			// in this method get a null config.
			ProcureGrpMapper procureGrpMapper = new ProcureGrpMapper(requestContext, daoConfig);
			procureGrpMapper.deleteByGenericGroupId(genUserGrID, connection);
			WflContextGrpsDao wflContextGrpsDao = new WflContextGrpsDao(requestContext, daoConfig);
			wflContextGrpsDao.deleteByGenericGroupId(genUserGrID, connection);
			DaoFactory.getDao(EMailGroupUserGrpsDao.class).deleteByGroupId(genUserGrID, connection);
			PresetGroupDao pgd = new PresetGroupDao(requestContext, daoConfig);
			pgd.deleteMappingsByGroup(genUserGrID, connection);
			WorkflAccessDao workflAccessDao = new WorkflAccessDao(requestContext, daoConfig);
			WorkflAccess workflAccess = new WorkflAccess();
			workflAccess.setGenericUserGroupId(genUserGrID);
			workflAccessDao.delete(workflAccess, connection);
			WorkflAdminDao workflAdminDao = new WorkflAdminDao(requestContext, daoConfig);
			WorkflAdmin workflAdmin = new WorkflAdmin();
			workflAdmin.setOrgId(genUserGrID);
			workflAdminDao.delete(workflAdmin, connection);
			NotificationDao2 notificationDao2 = new NotificationDao2(requestContext, daoConfig);
			Notification notification = new Notification();
			notification.setGenericUserGroupId(genUserGrID);
			notificationDao2.delete(notification, connection);
			GenericGroupCleanupDao ggCleanupDao = new GenericGroupCleanupDao(requestContext, daoConfig);
			ggCleanupDao.deleteByGenericUserGroupId(genUserGrID, connection);

			GenericUserGroup genericUserGrpDelete = new GenericUserGroup();
			genericUserGrpDelete.setId(genUserGrID);
			genericUserGroupService.delete(genericUserGrpDelete, connection);
		}
		ExtUserGroup extUserGroup = new ExtUserGroup();
		extUserGroup.setOrgId(orgId);
		count = new ExtUserGroupMapper(requestContext, null).delete(extUserGroup, connection);
		Logger.logInfo("Deleted " + count + " ExtUserGroup objects from DB");

		ExtUserTGroup extUserTypeGroup = new ExtUserTGroup();
		extUserTypeGroup.setOrgId(orgId);
		count = new ExternalUserGroupDao(requestContext, null).delete(extUserTypeGroup, connection);
		Logger.logInfo("Deleted " + count + " ExtUserTypeGroup objects from DB");
		UserGroup userGroup = new UserGroup();
		userGroup.setOrgId(orgId);
		UserGroupDao userGroupDao = new UserGroupDao(requestContext, null);
		Logger.logInfo("Deleting ProcessAccess + UserGroupAttribute objects from DB");
		ProcessAccessDao processAccessService = new ProcessAccessDao(requestContext, daoConfig);
		UserGroupAttributeDao userGroupAttributeService = new UserGroupAttributeDao(requestContext, daoConfig);
		// For each user group, the rows keyed by the group id are removed first: process access,
		// attributes, SAML and OIDC group links. The groups themselves are deleted by org id after
		// the loop.
		for (UserGroup usrGrp : userGroupDao.findMatching(userGroup, connection)) {
			ProcessAccess processAccess = new ProcessAccess();
			processAccess.setUserGroupId(usrGrp.getId());
			// Setting active to null leaves it out of the filter, so access rows match whatever
			// their active flag is.
			processAccess.setActive(null);
			long countDeleted = processAccessService.delete(processAccess, connection);
			// Logs only when at least one row was removed.
			if (countDeleted > 0) {
				Logger.logInfo("Deleted " + countDeleted + " ProcessAccess objects for UserGroupId " + usrGrp.getId());
			}
			UserGroupAttribute userGroupAttribute = new UserGroupAttribute();
			userGroupAttribute.setUserGroupID(usrGrp.getId());
			userGroupAttributeService.delete(userGroupAttribute, connection);

			SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
			samlSPUserGroup.setUserGroupId(usrGrp.getId());
			count = new SamlSPUserGroupDao(requestContext, null).delete(samlSPUserGroup, connection);
			Logger.logInfo("Deleted " + count + " SamlSPUserGroup objects from DB");

			OidcClientUsrGroup oidcClientUsrGroup = new OidcClientUsrGroup();
			oidcClientUsrGroup.setUserGroupId(usrGrp.getId());
			count = new OidcClientAuthorizer(requestContext, null).delete(oidcClientUsrGroup, connection);
			Logger.logInfo("Deleted " + count + " OidcClientUsrGroup objects from DB");
		}
		count = userGroupDao.delete(userGroup, connection);
		Logger.logInfo("Deleted " + count + " UserGroup objects from DB");

		TrustedCAAccess trustedCAAccess = new TrustedCAAccess();
		trustedCAAccess.setOrgId(orgId);
		count = new TrustedCAAccessDao(requestContext, null).delete(trustedCAAccess, connection);
		Logger.logInfo("Deleted " + count + " TrustedCAAccess objects from DB");

		OrgPersonData orgPersonData = new OrgPersonData();
		orgPersonData.setOrgId(orgId);
		count = new OrgPersonDataDao(requestContext, null).delete(orgPersonData, connection);
		Logger.logInfo("Deleted " + count + " OrgPersonData objects from DB");

		OrgSchedule orgSchedule = new OrgSchedule();
		orgSchedule.setOrgId(orgId);
		count = new OrgScheduleDao(requestContext, null).delete(orgSchedule, connection);
		Logger.logInfo("Deleted " + count + " OrgSchedule objects from DB");

		Schedule schedule = new Schedule();
		schedule.setOrgId(orgId);
		count = new ScheduleDao(requestContext, null).delete(schedule, connection);
		Logger.logInfo("Deleted " + count + " Schedule objects from DB");

		AlertAdmin alertAdmin = new AlertAdmin();
		alertAdmin.setOrgId(orgId);
		count = new AlertAdminDao(requestContext, null).delete(alertAdmin, connection);
		Logger.logInfo("Deleted " + count + " AlertAdmin objects from DB");

		OrgConfig orgConfig = new OrgConfig();
		orgConfig.setOrgId(orgId);
		count = DaoFactory.getDao(AppUrls.class).delete(orgConfig, connection);
		Logger.logInfo("Deleted " + count + " OrgConfig objects from DB");

		OrgRestriction orgRestriction = new OrgRestriction();
		orgRestriction.setOrgId(orgId);
		count = DaoFactory.getDao(MaxUserNumberDao.class).delete(orgRestriction, connection);
		Logger.logInfo("Deleted " + count + " OrgRestriction objects from DB");
		DaoFactory.getDao(MaxUserNumberDao.class).deleteByOrgId(orgId, connection);

		GlobLoginSetting globalLoginSetting = new GlobLoginSetting();
		globalLoginSetting.setOrgId(orgId);
		count = new GlobLoginSettingDao(requestContext, null).delete(globalLoginSetting, connection);
		Logger.logInfo("Deleted " + count + " GlobLoginSetting objects from DB");

		SAMLSettings samlSettings = new SAMLSettings();
		samlSettings.setOrgId(orgId);
		count = new SamlSettingsDao(requestContext, null).delete(samlSettings, connection);
		Logger.logInfo("Deleted " + count + " SAMLSettings objects from DB");

		SamlAutoGroup samlAutoGroup = new SamlAutoGroup();
		samlAutoGroup.setOrgId(orgId);
		count = new SamlAutoGroupDao(requestContext, null).delete(samlAutoGroup, connection);
		Logger.logInfo("Deleted " + count + " SamlAutoGroup objects from DB");

		SamlIdentityProv samlIdentityProv = new SamlIdentityProv();
		samlIdentityProv.setOrgId(orgId);
		count = new SamlIdentityProvDao(requestContext, null).delete(samlIdentityProv, connection);
		Logger.logInfo("Deleted " + count + " SamlIdentityProv objects from DB");

		count = ServiceLocator.getInstance().getService(SamlServiceProvDao.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " SamlServiceProv objects from DB");

		count = ServiceLocator.getInstance().getService(WorkflowPresetDao.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " WorkflowPreset objects from DB");

		count = ServiceLocator.getInstance().getService(WorkflowConfDao.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " WorkflowConf objects from DB");

		count = ServiceLocator.getInstance().getService(WorkflowConfDao.class).deleteByOrgId(orgId);
		Logger.logInfo("Deleted " + count + " WorkflowConf objects from DB");

		PortfolioMapper portfolioMapper = DaoFactory.getDao(PortfolioMapper.class);
		count = portfolioMapper.deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " WorkflPortfolio objects from DB");

		WorkflowTemplateMapper daoWFT = DaoFactory.getDao(WorkflowTemplateMapper.class);
		count = daoWFT.deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " WorkflowTemplate objects from DB");

		count = DaoFactory.getDao(SigAnnotationDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " SigAnnotation objects from DB");

		LicenceOldIds licenceOldIds = new LicenceOldIds();
		licenceOldIds.setOrgId(orgId);
		count = new SecSignIdLicenceDao(requestContext, null).delete(licenceOldIds, connection);
		Logger.logInfo("Deleted " + count + " LicenceOldIds objects from DB");

		count = DaoFactory.getDao(SmsProvConfigDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " SmsProvConfig objects from DB");

		DeletedSecSignId deletedSecSignId = new DeletedSecSignId();
		deletedSecSignId.setOrgId(orgId);
		count = new UsernameBlockDao(requestContext, null).delete(deletedSecSignId, connection);
		Logger.logInfo("Deleted " + count + " DeletedSecSignId objects from DB");

		PushNotiSettings pushNotiSettings = new PushNotiSettings();
		pushNotiSettings.setOrgId(orgId);
		count = new PushNotiSettingsDao(requestContext, null).delete(pushNotiSettings, connection);
		Logger.logInfo("Deleted " + count + " PushNotiSettings objects from DB");

		FidoSettings fidoSettings = new FidoSettings();
		fidoSettings.setOrgId(orgId);
		count = new FidoSettingsDao(requestContext, null).delete(fidoSettings, connection);
		Logger.logInfo("Deleted " + count + " FidoSettings objects from DB");

		FidoAllowAaguid fidoAllowAaguid = new FidoAllowAaguid();
		fidoAllowAaguid.setOrgId(orgId);
		count = new FidoAllowAaguidDao(requestContext, null).delete(fidoAllowAaguid, connection);
		Logger.logInfo("Deleted " + count + " FidoAllowAaguid objects from DB");

		OidcAutoGroup oidcAutoGroup = new OidcAutoGroup();
		oidcAutoGroup.setOrgId(orgId);
		count = new OidcAutoGroupDao(requestContext, null).delete(oidcAutoGroup, connection);
		Logger.logInfo("Deleted " + count + " OidcAutoGroup objects from DB");

		OidcAutoType oidcAutoType = new OidcAutoType();
		oidcAutoType.setOrgId(orgId);
		count = new OidcAutoTypeDao(requestContext, null).delete(oidcAutoType, connection);
		Logger.logInfo("Deleted " + count + " OidcAutoType objects from DB");

		count = DaoFactory.getDao(OidcClientDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " OidcClient objects from DB");

		count = DaoFactory.getDao(OidcIdentityProvDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " OidcIdentityProv objects from DB");

		ExtLdapAutoGroup extLdapAutoGroup = new ExtLdapAutoGroup();
		extLdapAutoGroup.setOrgID(orgId);
		count = new ExtLdapAutoGroupDao(requestContext, null).delete(extLdapAutoGroup, connection);
		Logger.logInfo("Deleted " + count + " ExtLdapAutoGroup objects from DB");

		ExtLdapDir extLdapDir = new ExtLdapDir();
		extLdapDir.setOrgId(orgId);
		// The LDAP directories are loaded first so that rows keyed by each directory's id can be
		// cleared. The directories themselves are deleted after the loop, with the same orgId
		// filter that found them.
		List<ExtLdapDir> extLdaps = new ExtLdapDirMetadata(requestContext, null).findMatching(extLdapDir, connection);
		for (ExtLdapDir extLdap : extLdaps) {
			RegAuthExtLdapDr regAuthEDr = new RegAuthExtLdapDr();
			regAuthEDr.setExtLdapDirId(extLdap.getId());
			count = new RegAuthExtLdapDrDao(requestContext, null).delete(regAuthEDr, connection);
			Logger.logInfo("Deleted " + count + " RegAuthExtLdapDr objects from DB");
			IdProfile idProfile = new IdProfile();
			idProfile.setExtLdapDirId(extLdap.getId());
			count = new IdProfileDao(requestContext, null).delete(idProfile, connection);
			Logger.logInfo("Deleted " + count + " IdProfile objects from DB");
			ExtLdapUseCase extLdapUseCase = new ExtLdapUseCase();
			extLdapUseCase.setExtLdapDirId(extLdap.getId());
			count = new ExtLdapUseCaseMetadata(requestContext, null).delete(extLdapUseCase, connection);
			Logger.logInfo("Deleted " + count + " ExtLdapUseCase objects from DB");
			ExtAppUser extAppUser = new ExtAppUser();
			extAppUser.setExtLdapDirId(extLdap.getId());
			count = new ExtAppUserDao(requestContext, null).delete(extAppUser, connection);
			Logger.logInfo("Deleted " + count + " ExtAppUser objects from DB");
		}
		count = new ExtLdapDirMetadata(requestContext, null).delete(extLdapDir, connection);
		Logger.logInfo("Deleted " + count + " ExtLdapDir objects from DB");

		count = new ProfileShadowDao(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " IdProfileShadow objects from DB");

		count = new OrgLTAAccessDao(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " OrgLTAAccess objects from DB");

		NotificationDao2 notificationDao2 = DaoFactory.getDao(NotificationDao2.class);
		Notification notification = new Notification();
		notification.setOrgId(orgId);
		count = notificationDao2.delete(notification, connection);
		Logger.logInfo("Deleted " + count + " Notification objects from DB");

		NotificationConfDao notificationConfDao = DaoFactory.getDao(NotificationConfDao.class);
		NotificationConf notificationConf = new NotificationConf();
		notificationConf.setOrgId(orgId);
		count = notificationConfDao.delete(notificationConf, connection);
		Logger.logInfo("Deleted " + count + " NotificationConf objects from DB");

		PermalinkConfDao permalinkConfDao = DaoFactory.getDao(PermalinkConfDao.class);
		PermalinkConf permalinkConf = new PermalinkConf();
		permalinkConf.setOrgId(orgId);
		count = permalinkConfDao.delete(permalinkConf, connection);
		Logger.logInfo("Deleted " + count + " PermalinkConf objects from DB");

		FormFieldValueMetadata formFieldValueMetadata = DaoFactory.getDao(FormFieldValueMetadata.class);
		FormFieldValue formFieldValue = new FormFieldValue();
		Form formFieldValueForm = new Form();
		formFieldValueForm.setOrgId(orgId);
		Form formFieldValueForm2 = new Form();
		formFieldValueForm2.setId(1L);
		formFieldValueForm.setParent(formFieldValueForm2);
		formFieldValueForm.setTableName("Form");
		// FormFieldValue rows are matched through a condition on formid against this org's Form
		// rows, described by formFieldValueForm. The same condition is reused for FormInstance and
		// FormComponent. Form rows are deleted only after all three, because the condition reaches
		// them through the Form rows.
		formFieldValue.addCondition("formid", 12, formFieldValueForm);
		count = formFieldValueMetadata.delete(formFieldValue, connection);
		Logger.logInfo("Deleted " + count + " FormFieldValue objects from DB");

		FormInstanceService formInstanceService = DaoFactory.getDao(FormInstanceService.class);
		FormInstance formInstance = new FormInstance();
		formInstance.addCondition("formid", 12, formFieldValueForm);
		count = formInstanceService.delete(formInstance, connection);
		Logger.logInfo("Deleted " + count + " FormInstance objects from DB");

		FormComponentMetadata formComponentMetadata = DaoFactory.getDao(FormComponentMetadata.class);
		FormComponent formComponent = new FormComponent();
		formComponent.addCondition("formid", 12, formFieldValueForm);
		count = formComponentMetadata.delete(formComponent, connection);
		Logger.logInfo("Deleted " + count + " FormComponent objects from DB");

		FieldMetadata2 fieldMetadata2 = DaoFactory.getDao(FieldMetadata2.class);
		Field field = new Field();
		field.setOrgId(orgId);
		count = fieldMetadata2.delete(field, connection);
		Logger.logInfo("Deleted " + count + " Field objects from DB");

		FormMapper formMapper = DaoFactory.getDao(FormMapper.class);
		Form form = new Form();
		form.setOrgId(orgId);
		count = formMapper.delete(form, connection);
		Logger.logInfo("Deleted " + count + " Form objects from DB");

		RemoteSigHstryService remoteSigHstryServiceDao = DaoFactory.getDao(RemoteSigHstryService.class);
		RemoteSigHstry hstryService = new RemoteSigHstry();
		hstryService.setOrgId(orgId);
		count = remoteSigHstryServiceDao.delete(hstryService, connection);
		Logger.logInfo("Deleted " + count + " RemoteSigHstry objects from DB");

		IdentVerifyHstryService identVerifyHstryActionDao = DaoFactory.getDao(IdentVerifyHstryService.class);
		IdentVerifyHstry identVerifyHstry = new IdentVerifyHstry();
		identVerifyHstry.setOrgId(orgId);
		count = identVerifyHstryActionDao.delete(identVerifyHstry, connection);
		Logger.logInfo("Deleted " + count + " IdentVerifyHstry objects from DB");

		WorkflowDocMetadataDao workflowDocMetadataDao = DaoFactory.getDao(WorkflowDocMetadataDao.class);
		WorkflDocMetadata workflDocMetadata = new WorkflDocMetadata();
		workflDocMetadata.setOrgId(orgId);
		count = workflowDocMetadataDao.delete(workflDocMetadata, connection);
		Logger.logInfo("Deleted " + count + " WorkflDocMetadata objects from DB");

		// workflowHistory describes this org's WorkflowHistory rows. It serves as the condition
		// for the notes, document history, rejection entries and form history deletes, all of
		// which must run before the WorkflowHistory delete that ends this group.
		WorkflowHistory workflowHistory2 = new WorkflowHistory();
		workflowHistory2.setId(1L);
		WorkflowHistory workflowHistory = new WorkflowHistory();
		workflowHistory.setParent(workflowHistory2);
		workflowHistory.setTableName("WorkflowHistory");
		workflowHistory.setOrgId(orgId);

		WorkflNotesHistoryMapper workflNotesHistoryDao = DaoFactory.getDao(WorkflNotesHistoryMapper.class);
		WorkflNotesHistory workflNotesHistory = new WorkflNotesHistory();
		workflNotesHistory.addCondition("workflowHistoryId", 12, workflowHistory);
		count = workflNotesHistoryDao.delete(workflNotesHistory, connection);
		Logger.logInfo("Deleted " + count + " WorkflNotesHistory objects from DB");

		WorkflowDocHistoryDao workflowDocHistoryDao = DaoFactory.getDao(WorkflowDocHistoryDao.class);
		WorkflDocHistory workflDocHistory = new WorkflDocHistory();
		workflDocHistory.addCondition("workflowHistoryId", 12, workflowHistory);
		count = workflowDocHistoryDao.delete(workflDocHistory, connection);
		Logger.logInfo("Deleted " + count + " WorkflDocHistory objects from DB");

		HistoryEntryRemover historyEntryRemoverDao = DaoFactory.getDao(HistoryEntryRemover.class);
		WRejHistEntries entryRemover = new WRejHistEntries();
		entryRemover.addCondition("workflowHistoryId", 12, workflowHistory);
		count = historyEntryRemoverDao.delete(entryRemover, connection);
		Logger.logInfo("Deleted " + count + " WRejHistEntries objects from DB");

		FormHistoryMetadata formHistoryMetadata = DaoFactory.getDao(FormHistoryMetadata.class);
		FormHistory formHistory = new FormHistory();
		formHistory.addCondition("workflowHistoryId", 12, workflowHistory);
		count = formHistoryMetadata.delete(formHistory, connection);
		Logger.logInfo("Deleted " + count + " FormHistory objects from DB");

		WorkflowHistoryMapper workflowHistoryMapper = DaoFactory.getDao(WorkflowHistoryMapper.class);
		WorkflowHistory workflowHistory1 = new WorkflowHistory();
		workflowHistory1.setOrgId(orgId);
		count = workflowHistoryMapper.delete(workflowHistory1, connection);
		Logger.logInfo("Deleted " + count + " WorkflowHistory objects from DB");

		count = DaoFactory.getDao(ContactDirConfigRepository.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " ContactDirConfig objects from DB");

		count = DaoFactory.getDao(ContactDirShareDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " ContactDirShare objects from DB");

		// These services take only the org id and report the number of rows they removed.
		ToolService llmToolDao = ServiceLocator.getInstance().getService(ToolService.class);
		count = llmToolDao.deleteToolsForOrg(orgId);
		Logger.logInfo("Deleted " + count + " LlmTool objects from DB");

		count = DaoFactory.getDao(LlmProviderDao.class).deleteByOrgId(orgId, connection);
		Logger.logInfo("Deleted " + count + " LlmProvider objects from DB");

		ArchivedMailService archivedMailService = ServiceLocator.getInstance().getService(ArchivedMailService.class);
		count = archivedMailService.deleteAllForOrg(orgId);
		Logger.logInfo("Deleted " + count + " ArchivedMail objects from DB");

		ServiceLocator.getInstance().getService(PortalDao.class).deleteByOrgId(orgId);

		// The Org row is removed last, after every table above that refers to it.
		Org org = new Org();
		org.setId(orgId);
		count = delete(org, connection);
		Logger.logInfo("Deleted " + count + " Org object from DB");

		// Drops the deleted org from both caches. If the reload fails, the org stays cached until
		// a later refresh succeeds, and the cache-only lookups can still return it.
		refreshCache(connection);
	}

	@NotNull
	public List<Org> findChildOrgs(@NotNull Long parentOrgId, Connection connection) throws SQLException {
		Objects.requireNonNull(parentOrgId, "parentOrgId is null");
		Org org = new Org();
		org.setParentId(parentOrgId);
		return findMatching(org, connection);
	}

	/**
	 * Returns the parent org id for a tenant, otherwise the given org id.
	 */
	@NotNull
	public static Long resolveTenantParentId(@NotNull Long orgId, @NotNull Connection connection) throws ServiceException {
		// Both calls use the cache and may reload it. After isTenant has answered true,
		// getParentOrgId finds the non-null parent in the same way.
		if (OrgDao.isTenant(orgId, connection)) {
			return OrgDao.getParentOrgId(orgId, connection);
		} else {
			return orgId;
		}
	}

	/**
	 * The && skips getParentOrgId, which throws for non-tenants, whenever isTenant is false. Only
	 * the direct parent is compared, so a tenant of a tenant is not a tenant of the top org.
	 */
	public static boolean isTenantOf(@NotNull Long tenantOrgId, @NotNull Long candidateParentOrgId, Connection connection) throws ServiceException {
		Objects.requireNonNull(tenantOrgId, "Cannot check tenant. TenantId is null.");
		Objects.requireNonNull(candidateParentOrgId, "Cannot check tenant. OrgId is null.");
		return OrgDao.isTenant(tenantOrgId, connection) && OrgDao.getParentOrgId(tenantOrgId, connection).equals(candidateParentOrgId);
	}
}
