package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserId;
import welroren.user.bo.UserIdLgnType;
import welroren.user.bo.UserIdTrustedId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Data access for SecSignID records, covering lookups by name, person, user and external data,
 * password hashing and checks, and deletion or locking together with dependent data.
 */
public class PasswordService extends BaseDao<SecSignID>
{
	public PasswordService(final RequestContext requestContext, final DaoConfig daoConfig)
	{
		super(requestContext, daoConfig);
	}

	@Override
	protected SecSignID newEntity()
	{
		return new SecSignID();
	}

	@Override
	public void insert(@NotNull final SecSignID secSignIDToSave, final Connection conn, final boolean versioning)
			throws DatabaseException, ServiceException, SQLException
	{
		// Every insert, also through save, passes here; update is refused below. The username
		// must be non-null, and toLowerCase() uses the JVM default locale, the same as the
		// lookups that lower-case before querying.
		// username should always be saved in lower case
		secSignIDToSave.setUserName(secSignIDToSave.getUserName().toLowerCase());

		super.insert(secSignIDToSave, conn, versioning);
	}

	/**
	 * Updating a SecSignID without indicating the OrgId in the method call is not allowed. Therefore this method is not allowed to use.
	 *
	 * @use updateObject(boObjSET, boObjWHERE, Connection)
	 */
	@Override
	public long update(@NotNull final SecSignID boObj, final Connection conn)
	{
		// This always throws, so every update has to go through updateObjectWhere, which refuses
		// to change the org.
		throw new IllegalArgumentException("SecSignIDBL.updateObject("
		                                   + "BO boObj, " + "Connection conn) is not allowed because it could change " + "the orgid. Use "
		                                   + "updateObject(BO boObjSET, " + "BO boObjWHERE, Connection conn) instead.");
	}

	/**
	 * Updating attributes of SecSignID is allowed if OrgId is defined. In this case only attributes with OrgIds == requested OrgId will be updated.
	 */
	@Override
	public long updateMatching(@NotNull final SecSignID boObjSET, @NotNull final SecSignID boObjWHERE, final Connection p_conn)
			throws DatabaseException, ServiceException, SQLException, MaxLengthException
	{
		// OrgID is not allowed to change!
		if (boObjSET.getOrgId() != null)
		{
			throw new IllegalArgumentException("OrgID is set in boObjSET. Changing the OrgId is not allowed.");
		}

		// OrgID must be set for update a SecSignID - except using id
		if (boObjWHERE.getId() == null && boObjWHERE.getUserIdId() == null && boObjWHERE.getOrgId() == null)
		{
			throw new IllegalArgumentException(
					"OrgID is not set in boObjWHERE. Updating a SecSignID without specifying the OrgId is not allowed (except using the id)."
			);
		}

		// Matching by id or by userIdId alone is accepted, which is how the password, login type
		// and grace period updates below address a single row.
		return super.updateMatching(boObjSET, boObjWHERE, p_conn);
	}

	public SecSignID findById(@NotNull final Long id, final Connection p_conn) throws SQLException
	{
		try
		{
			// The DAO call takes no connection, so p_conn is registered with the ServiceLocator
			// first. DaoException surfaces as SQLException, and RestException as an unchecked
			// RuntimeException.
			ServiceLocator.getInstance().register(Connection.class, p_conn);
			return ServiceLocator.getInstance().getService(SecSignIdDao.class).findByUserId(id);
		}
		catch (RestException e)
		{
			throw new RuntimeException(e);
		}
		catch (DaoException e)
		{
			throw new SQLException(e);
		}
	}

	/**
	 * Gets the SecSignID with the given SecSignID id (not user id), or null.
	 */
	public SecSignID findSecSignIdById(final Long secSignIdId, final Connection p_conn) throws SQLException
	{
		final SecSignID filter = new SecSignID();
		filter.setId(secSignIdId);
		return findFirstMatching(filter, p_conn);
	}

	/**
	 * The SecSignID of the user ID, or null when it has none.
	 */
	public SecSignID findByUserId(final Long userIdId, final Connection p_conn) throws SQLException
	{
		if (userIdId == null) return null;
		final SecSignID pattern = new SecSignID();
		pattern.setUserIdId(userIdId);
		return findFirstMatching(pattern, p_conn);
	}

	/**
	 * Gets all loaded SecSignIds belonging to the specified {@code userIdIds}.
	 *
	 * @return List of SecSignIds belonging to the specified userIdIds. Or an empty list.
	 */
	public List<SecSignID> findByUserIds(final Collection<Long> userIdIds, final boolean checkHaningTestAccount, final Connection p_conn) throws SQLException, ServiceException
	{
		if (CollectionUtils.isNullOrEmpty(userIdIds)) return Collections.emptyList();

		// The ids are queried in chunks, and the results are appended in chunk order. An id
		// present in several chunks may therefore appear more than once.
		final List<Set<Long>> userIdIdsArray = CollectionUtils.partition(userIdIds, 1000);

		// The capacity is only a hint, since one userIdId may have none or several SecSignIDs.
		final List<SecSignID> result = new ArrayList<>(userIdIds.size());

		for (final Collection<Long> userIdIdsToCheck : userIdIdsArray)
		{
			final SecSignID pattern = new SecSignID();

			pattern.addSelectAttribute("SecSignID");

			if (checkHaningTestAccount)
			{
				final SecSignID subquery = new SecSignID();
				subquery.setId(0L);
				subquery.setUserIdId(0L);
				subquery.setUserName("");

				pattern.addSubquery(subquery);
			}

			try
			{
				pattern.addCondition("useridid", 12, userIdIdsToCheck);

			}
			catch (DatabaseException e)
			{
				throw new ServiceException("Could not set QBE pattern condition for collection of useridids.", e);
			}

			result.addAll(findMatching(pattern, p_conn));
		}
		return result;
	}

	/**
	 * Gets all loaded SecSignIds matching 1 of the given secsignIds and orgId and returns the list. If none of them matches, an empty list will be returned.
	 *
	 * @return A non-null (but possibly empty) List of SecSignIds belonging to the specified secSignIds and orgId.
	 */
	@NotNull
	public List<SecSignID> findByUsernames(final List<String> secSignIdsToCheck, @NotNull final Long orgId, final Connection conn) throws SQLException, DatabaseException
	{
		// orgId is checked before the empty-list shortcut, so a null orgId throws even when the
		// list is empty.
		Objects.requireNonNull(orgId, "orgId is null. Please provide a valid organisation ID");

		if (CollectionUtils.isNullOrEmpty(secSignIdsToCheck)) return Collections.emptyList();

		final List<String> userNamesToCheckThatAreNotNullOrEmpty = secSignIdsToCheck.stream().filter(secSignId -> !StringUtil.isNullOrEmpty(secSignId))
		                                                                            .collect(Collectors.toList());

		if (userNamesToCheckThatAreNotNullOrEmpty.isEmpty()) return Collections.emptyList();

		final SecSignID pattern = new SecSignID();

		pattern.addSelectAttribute("SecSignID");

		pattern.setOrgId(orgId);

		// The names are matched exactly as given. Unlike findByUsername, they are neither
		// lower-cased nor trimmed here.
		pattern.addCondition("username", 12, userNamesToCheckThatAreNotNullOrEmpty);

		return findMatching(pattern, conn);
	}

	public long getUserIdIdByName(String secSignIdUsername, Long orgId, Connection p_conn) throws SQLException, ServiceException
	{
		SecSignID secSignID = findByUsername(secSignIdUsername, orgId, true, p_conn);
		// The account must be assigned to a UserId. Otherwise this throws ServiceException code
		// 115, and a missing account already threw code 2.
		if (secSignID.getUserIdId() == null)
		{
			throw new ServiceException(115,
			                           "Found SecSign ID '" + secSignIdUsername + "' which is not assigned to a secpki user.");
		}

		return secSignID.getUserIdId();
	}

	/**
	 * Gets the SecSignID object for the user name and the organization id.
	 *
	 * @return SecSignID instance or null, if no SecSignID exists for the given orgId and secSignIdUsername
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public SecSignID findByUsername(@NotNull final String secSignIdUsername, @NotNull final Long orgId, final boolean failIfNotExists, final Connection p_conn) throws SQLException, ServiceException
	{
		Objects.requireNonNull(secSignIdUsername, "SecSign ID username is null");
		Objects.requireNonNull(orgId, "SecSign ID orgId is null");

		// get account
		final SecSignID secSignIDQueryObj = new SecSignID();
		secSignIDQueryObj.setUserName(secSignIdUsername.toLowerCase().trim()); // User name needs to be in lower case
		secSignIDQueryObj.setOrgId(orgId);
		// The query matches on the org given, and nothing else decides which org is used.
		List<SecSignID> secSignIDAccountIds = findMatching(secSignIDQueryObj, p_conn);
		// Zero matches give null or ServiceException code 2, depending on failIfNotExists. Two or
		// more matches always throw ServiceException code 115.
		if (secSignIDAccountIds.isEmpty())
		{
			if (failIfNotExists)
			{
				throw new ServiceException(2, "No SecSign ID '" + secSignIdUsername + "' found for OrgId " + orgId);
			}
			else
			{
				return null;
			}
		}
		else if (secSignIDAccountIds.size() == 1)
		{
			return secSignIDAccountIds.get(0);
		}
		else
		{
			throw new ServiceException(115,
					"Found more than 1 instance of SecSign ID '" + secSignIdUsername + "' for OrgId " + orgId);
		}
	}

	/**
	 * Gets the SecSignID object with the given user name that is used to log in to the given org.
	 *
	 * @return the loaded SecSignID object.
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public welroren.mobile.bo.SecSignID findForLogin(@NotNull final String secSignIdUsername, @NotNull final Long orgId, final boolean failIfNotExists, final Connection p_conn) throws SQLException, ServiceException
	{
		Objects.requireNonNull(secSignIdUsername, "Cannot get SecSign ID for org. SecSign ID username is null.");
		Objects.requireNonNull(orgId, "Cannot get SecSign ID for org. OrgId is null.");

		// When the login org is a tenant, only that org is searched. Otherwise the username is
		// searched across all orgs and filtered below.
		if (OrgDao.isTenant(orgId, p_conn))
		{
			return findByUsername(secSignIdUsername, orgId, failIfNotExists, p_conn);
		}

		// get account
		final SecSignID secSignIDQueryObj = new SecSignID();
		secSignIDQueryObj.setUserName(secSignIdUsername.toLowerCase().trim()); // User name needs to be in lower case
		List<SecSignID> secSignIdList = findMatching(secSignIDQueryObj, p_conn);
		if (secSignIdList.isEmpty())
		{
			if (failIfNotExists)
			{
				throw new ServiceException(2, "No SecSign ID '" + secSignIdUsername + "' found.");
			}
			else
			{
				return null;
			}
		}
		else
		{
			// sort with the lowest orgId as first.
			List<SecSignID> secSignIdListSorted = new ArrayList<>(secSignIdList);
			// The first matching account wins, so the one with the lowest orgId is chosen when
			// several qualify. A null orgId makes the comparator throw NullPointerException.
			secSignIdListSorted.sort(Comparator.comparing(SecSignID::getOrgId));

			final UserStatusService userStatusDao =  DaoFactory.getDao(UserStatusService.class);
			for (SecSignID secSignID : secSignIdListSorted)
			{
				// if the secsignid has the status migrated, we should not allow to login with this SSID
				final UserStatus userStatus = userStatusDao.getUserStatus(p_conn, secSignID.getUserIdId());
				if (userStatus != null && userStatus.getUserStatusTypeId() == UserStatus.MIGRATED)
				{
					Logger.logInfo("SecSign ID " + secSignID.getUserName() + " on Org " + secSignID.getOrgId() + " has status migrated -> Skip it during login as we want to login to the tenant");
					continue;
				}

				final Long secSignIdOrgId = secSignID.getOrgId();

				// for SSID on the direct login org, we just return the object for further checks (password, etc.)
				if (orgId.equals(secSignIdOrgId))
				{
					return secSignID;
				}

				// for SSID on a tenant org, we should check if the SSID is on the direct sub-tenant tree of the login org
				if (OrgDao.isTenantOf(secSignIdOrgId, orgId, p_conn))
				{
					return secSignID;
				}
			}
		}

		// Also reached when accounts exist but none is migrated-free and on the login org or one
		// of its tenants. Null is returned here even when failIfNotExists is true.
		return null;
	}

	public SecSignID findByUsernameOrPriorityCode(String secSignIdUsernameOrPriorityCode, Long orgId, boolean failIfNotExists, Connection conn) throws SecSignIdException
	{
		// Null arguments throw SecSignIdException code 14 instead of NullPointerException.
		if (secSignIdUsernameOrPriorityCode == null) throw new SecSignIdException("secSignIdUsernameOrPriorityCode is null",
		                                                                         14);
		if (orgId == null) throw new SecSignIdException("orgId is null", 14);

		final SecSignID pattern0 = new SecSignID();
		// Only the username is lower-cased. The priority code is matched exactly as given.
		pattern0.setUserName(secSignIdUsernameOrPriorityCode.toLowerCase());
		pattern0.setOrgId(orgId);
		pattern0.addSelectAttribute("SecSignID");
		pattern0.clearConditions();

		final SecSignID pattern1 = new SecSignID();
		pattern1.setPriorityCode(secSignIdUsernameOrPriorityCode);
		pattern1.setOrgId(orgId);
		pattern1.addSelectAttribute("SecSignID");
		pattern1.clearConditions();

		List<SecSignID> sl;
		try
		{
			final SecSignID pattern = new SecSignID();
			pattern.addOrPattern(pattern0);
			pattern.addOrPattern(pattern1);

			// Both patterns go into one query, so a single row may match either the username or
			// the priority code.
			sl = findMatching(pattern, conn);
		}
		catch (final Exception e)
		{
			throw new SecSignIdException("database error when looking for the SecSign ID with the user name or priority code '"
			                            + secSignIdUsernameOrPriorityCode + "': ", 10, e);
		}

		// Exactly one match is returned. Zero gives null or code 2, depending on failIfNotExists.
		// More than one throws code 10, for example when one account's name equals another
		// account's priority code.
		int size = sl.size();
		if (size == 0)
		{
			if (failIfNotExists)
				throw new SecSignIdException("An account with the SecSign ID user name or priority code '" + secSignIdUsernameOrPriorityCode
				                            + "' does not exist for the orgId " + orgId, 2);
			else
			{
				Logger.logInfo("There are 0 SecSign IDs with the user name or priority code '" + secSignIdUsernameOrPriorityCode + "'.");
				return null;
			}
		}
		else if (size > 1)
		{
			throw new SecSignIdException("There are " + size + " SecSign IDs with the username/prioritycode '"
			                            + secSignIdUsernameOrPriorityCode + "' for orgid " + orgId, 10);
		}
		else
			return sl.get(0);
	}

	/**
	 * Gets the SecSignID object for the person id. If no SecSignID is associated, null is returned.
	 *
	 * @param personId
	 *             ID of the person
	 * @return SecSignID object with the loaded parameters. Or null, if no SecSignID is associated with person id.
	 * @throws ServiceException
	 */
	public SecSignID findByPersonId(final Long personId, final Connection p_conn) throws ServiceException
	{
		// A null personId gives null without any database access.
		if (personId == null)
		{
			return null;
		}

		List<SecSignID> secSignIDList = null;
		try
		{
			final UserId userIdObj = new UserId();
			userIdObj.setPersonId(personId);
			final List<UserId> userIds = new UserIdManager(requestContext, daoConfig).findMatching(userIdObj, p_conn);
			if (!userIds.isEmpty())
			{
				// More than one UserId for the person throws. No UserId at all leaves the list
				// null, so null is returned.
				if (userIds.size() != 1)
				{
					Logger.logError("Found " + userIds.size() + " users (" + userIds + ") in database with the same person id '" + personId + "'.");
					throw new ServiceException("Found " + userIds.size() + " users in database with the same person id.");
				}

				final UserId userId = userIds.get(0);

				// get SecSignID instance by user id
				final SecSignID secSignIdObj = new SecSignID();
				secSignIdObj.setUserIdId(userId.getId());
				secSignIDList = findMatching(secSignIdObj, p_conn);
			}
		}
		catch (final SQLException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}

		if (secSignIDList == null || secSignIDList.isEmpty())
		{
			return null;
		}
		// More than one SecSignID for the single UserId throws.
		if (secSignIDList.size() == 1)
		{
			return secSignIDList.get(0);
		}
		else
		{
			throw new ServiceException("Found " + secSignIDList.size() + " instances of SecSign ID assigned to person id '" + personId + "'");
		}
	}

	/**
	 * Gets the SecSignID object for the external GUID of the person.
	 *
	 * @param extGUID
	 *            Value of the external GUID of a person
	 * @return SecSignID object with the loaded parameters. Or null, if no SecSignID found.
	 * @throws ServiceException
	 */
	public SecSignID[] findByExtGuid(@NotNull final String extGUID, final Long orgId, final Connection p_conn) throws ServiceException
	{
		Objects.requireNonNull(extGUID, "extGUID is null in getSecSignIdForExtGUID");
		// The type id passed here selects which kind of external person data is matched.
		return findByExtPersonData(extGUID, 11, orgId, p_conn);
	}

	/**
	 * Gets the SecSignID object for the external extEPPNShibboleth of the person.
	 *
	 * @param extEppnShib
	 *            Value of the external extEPPNShibboleth of a person
	 * @return SecSignID object with the loaded parameters. Or null, if no SecSignID found.
	 * @throws ServiceException
	 */
	public SecSignID[] findByExtEppnShibboleth(@NotNull final String extEppnShib, final Long orgId, final Connection p_conn) throws ServiceException
	{
		Objects.requireNonNull(extEppnShib, "exteppnshibboleth is null in getSecSignIdForExtEPPNShibboleth");
		return findByExtPersonData(extEppnShib, 16, orgId, p_conn);
	}

	/**
	 * Gets the SecSignID object for the external user name of the person.
	 *
	 * @param extLoginName
	 *            Value of the external user name of a person
	 * @return SecSignID object with the loaded parameters. Or null, if no SecSignID found.
	 * @throws ServiceException
	 */
	public SecSignID[] findByExtUserName(@NotNull final String extLoginName, final Long orgId, final Connection p_conn) throws ServiceException
	{
		Objects.requireNonNull(extLoginName, "extLoginName is null in getSecSignIdForExtUserName");
		return findByExtPersonData(extLoginName, 12, orgId, p_conn);
	}

	/**
	 * Gets the SecSignID object for the external SAML user name of the person.
	 * @param extLoginName
	 *           Value of the external user name of a person
	 * @return SecSignID object with the loaded parameters. Or null, if no SecSignID found.
	 * @throws ServiceException
	 */
	public SecSignID[] findByExtSamlUserName(@NotNull final String extLoginName, final Long orgId, final Connection p_conn) throws ServiceException
	{
		Objects.requireNonNull(extLoginName, "extLoginName is null in getSecSignIdForExtSamlUserName");
		return findByExtPersonData(extLoginName, 21, orgId, p_conn);
	}

	/**
	 * Gets the SecSignID object for the external personID of the person.
	 * 
	 * @param extPersonId
	 *           Value of the external personID of a person
	 * @return SecSignID object with the loaded parameters. Or null, if no SecSignID found.
	 * @throws ServiceException
	 */
	public SecSignID[] findByExtPersonId(@NotNull final String extPersonId, final Long orgId, final Connection p_conn) throws ServiceException
	{
		Objects.requireNonNull(extPersonId, "extPersonId is null in getSecSignIdForExtPersonId");
		return findByExtPersonData(extPersonId, 14, orgId, p_conn);
	}

	/**
	 * Gets the SecSignIDs of the users that have ext person data of the given type with the given content.
	 *
	 * @return The found SecSignIDs or null if none was found.
	 * @throws ServiceException
	 */
	public SecSignID[] findByExtPersonData(final String objectGUID, final int objectType, final Long orgId, final Connection p_conn) throws ServiceException
	{
		final UserIdManager userBl = new UserIdManager(requestContext, daoConfig);

		// get UserIdId
		final List<UserId> users = userBl.getUserIdsForExtPersonData(objectGUID, objectType, orgId, p_conn);

		List<SecSignID> result = null;
		try
		{
			if (!users.isEmpty())
			{
				final SecSignID secSignID = new SecSignID();
				// With several matching users, the SecSignIDs of all of them are returned. With
				// one user, only that user's are returned.
				if (users.size() != 1)
				{
					Logger.logWarning("Found " + users.size() + " users in database with the same extpersondata type and the same ext person data content.");
					secSignID.addCondition("UserIdId", 12, collectIds(users));
				}
				else
				{
					UserId user = users.get(0);
					Logger.logSevere("Found user '" + user + "' for ExtPersonData of type " + objectType + " and specified content.");

					secSignID.setUserIdId(user.getId());
				}

				result = findMatching(secSignID, p_conn);
			}
			else
			{
				Logger.logSevere("Did not find any user for ExtPersonData of type " + objectType + " and specified content.");
			}
		}
		catch (DatabaseException | SQLException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}

		// When nothing is found, null is returned, not an empty array. Callers must check for
		// null.
		if (result == null || result.isEmpty()) return null;

		return result.toArray(new SecSignID[0]);
	}

	/**
	 * Gets the ExtPersonData object.
	 *
	 * @param secSignIdUserName
	 *            secSignID user name
	 * @param orgId
	 *            the orgId
	 * @param personDataTypeId
	 *            ID of an external person data type
	 * @return ExtPersonData object or null if no object exists for the person
	 *         data type.
	 * @throws SQLException
	 */
	public ExtPersonData getExtPersonDataForSecSignId(@NotNull final String secSignIdUserName, @NotNull final Long orgId, final long personDataTypeId, final Connection p_conn)
			throws DatabaseException, SQLException, ConfigParseException, ContactDirectoryEntryException
	{
		Logger.logSevere("Get ExtPersondata for '" + secSignIdUserName + "' with type '" + personDataTypeId + "'.");
		Objects.requireNonNull(secSignIdUserName,"secSignIDStr is null in getExtPersonDataForSecSignID for type " + personDataTypeId);
		Objects.requireNonNull(orgId,"orgId is null in getExtPersonDataForSecSignID for type " + personDataTypeId);

		// Find user ID based on SecSignId and orgId
		SecSignID pattern0 = new SecSignID();
		// The username is used as passed, not lower-cased.
		pattern0.setUserName(secSignIdUserName);
		pattern0.setOrgId(orgId);
		final SecSignID pattern1 = new SecSignID();
		pattern1.setUserIdId(-1L);
		// The lookup is nested: the SecSignID for name and org gives a userIdId, the UserId gives
		// a personId, and ExtPersonData of the given type is read for that person.
		pattern0.addSubquery(pattern1);

		pattern0.addSelectAttribute("SecSignID");
		UserId userIdObj = new UserId();
		userIdObj.addCondition("UserIdId", 12, pattern0);
		// Only the personID is selected.
		final UserId selectListPattern = new UserId();
		selectListPattern.setPersonId(-1L);
		userIdObj.setSelectPattern(selectListPattern);
		userIdObj.setTableName("UserId");
		ExtPersonData epdObj = new ExtPersonData();
		epdObj.addCondition("personId", 12, userIdObj);
		epdObj.setPersonDataTypeId(personDataTypeId);
    	
		List<ExtPersonData> ePDList = new ExtPersonDataDao(requestContext, daoConfig).findMatching(epdObj, p_conn);

		if (ePDList.isEmpty()) return null;
		// With several entries, only a warning is logged and the first one is returned. Which
		// entry comes first is up to the query's order.
		if (ePDList.size() != 1)
		{
			Logger.logWarning("Found " + ePDList.size() + " instances of ExtPersonData of type '" + personDataTypeId + "' assigned to SecSign ID '"
			                  + secSignIdUserName + "'");
		}
		
		return ePDList.get(0);
	}

	/**
	 * Gets the ExtPersonData object for the UserIdId.
	 *
	 * @param userIdId
	 *            the userIdId
	 * @param personDataTypeId
	 *            Id of the ext person data type
	 * @return ExtPersonData object or null if no object exists for the person
	 *         data type.
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public ExtPersonData getExtPersonDataForUserIdId(final Long userIdId, final int personDataTypeId, final Connection p_conn) throws ServiceException, SQLException
	{
		Logger.logSevere("Get ExtPersondata for UserIdId '" + userIdId + "' with type '" + personDataTypeId + "'.");

		// Find person ID based on UserID
		final UserId queryObjUserID = new UserId();
		queryObjUserID.setId(userIdId);
		// Only the personID is selected.
		final UserId selectListPattern = new UserId();
		selectListPattern.setPersonId(-1L);
		// Only the personId column of UserId is selected, so it can serve as the nested value for
		// the personId condition.
		queryObjUserID.setSelectPattern(selectListPattern);
		queryObjUserID.setTableName("UserId");

		final ExtPersonData ePdQueryObj = new ExtPersonData();
		try
		{
			ePdQueryObj.addCondition("personId", 12, queryObjUserID);
		}
		catch (final DatabaseException e)
		{
			throw new ServiceException(e.getMessage(), e);
		}

		// Specify the person data type
		ePdQueryObj.setPersonDataTypeId((long) personDataTypeId);

		// Query result
		final ExtPersonDataDao ePDBLObj = new ExtPersonDataDao(requestContext, daoConfig);
		final List<ExtPersonData> ePDList = ePDBLObj.findMatching(ePdQueryObj, p_conn);

		if (ePDList.isEmpty()) return null;
		// Duplicates are tolerated here too: a warning is logged and the first entry is returned.
		if (ePDList.size() != 1)
		{
			Logger.logWarning("Found " + ePDList.size() + " instances of ExtPersonData of type '" + personDataTypeId + "' assigned to UserIdId '"
			                  + userIdId + "'");
		}

		return ePDList.get(0);
	}

	/**
	 * Sets the ext person data value for the person and type.
	 *
	 * @param secSignIdUserName The secsign id username
	 * @param extPersonDataTypeId Id of the ext person data type
	 * @param extPersonDataValues Array of new values as content
	 * @param p_conn SQL connection to use
	 * @throws SQLException
	 * @throws DatabaseException
	 * @throws ServiceException in specific if the value for given extPersonDataType is not allowed. 
	 */
	public void setExtPersonDataValues(String secSignIdUserName, Long orgId, int extPersonDataTypeId,
			String[] extPersonDataValues, Connection p_conn) throws DatabaseException, ServiceException, SQLException
	{
		// check if extpersondata value is valid
		for (String p_extPersonDataValue : extPersonDataValues)
		{
			// All values are validated before anything is written, so one invalid value leaves the
			// stored data unchanged. A null array throws NullPointerException.
			if (!isValidExtPersonDataValue(Long.valueOf(extPersonDataTypeId), p_extPersonDataValue, p_conn))
			{
				throw new ServiceException("Cannot set extPersonData because the value is not allowed.");
			}
		}
		
		// This throws if the SecSignID does not exist in the org or has no UserId.
		long userIdId = getUserIdIdByName(secSignIdUserName, orgId, p_conn);
		final ExtPersonDataDao epd = new ExtPersonDataDao(requestContext, daoConfig);
		
		epd.setExtPersonDataValues(Long.valueOf(userIdId), Long.valueOf(extPersonDataTypeId), extPersonDataValues, p_conn);
	}

	/**
	 * Deletes all ext person data entries of the given type for the person of the SecSign ID.
	 *
	 * @param secSignIdUserName The secsign id username
	 * @param extPersonDataTypeId Id of the ext person data type
	 * @param p_conn SQL connection to use
	 * @throws SQLException
	 * @throws ServiceException 
	 */
	public void deleteExtPersonData(String secSignIdUserName, Long orgId, int extPersonDataTypeId, Connection p_conn) throws ServiceException, SQLException
	{
		long userIdId = getUserIdIdByName(secSignIdUserName, orgId, p_conn);
		final UserIdManager userBl = new UserIdManager(requestContext, daoConfig);
		UserId userID = userBl.getUserIdWithDetails(userIdId, p_conn);
		
		final ExtPersonDataDao epd = new ExtPersonDataDao(requestContext, daoConfig);
		// Only entries of the given type and org for the person are removed, and the count is only
		// logged.
		long deleted = epd.deleteByPersonAndType(userID.getPersonId(), Long.valueOf(extPersonDataTypeId), orgId, p_conn);
		Logger.logSevere("Deleted " + deleted + " entries in ExtPersondata.");
	}
	
	/**
	 * Checks if the {@code extPersonDataValue} is valid for the {@code personDataTypeId}.
	 *
	 * @param personDataTypeId The ID of the PersonDataType.
	 * @param extPersonDataValue The ExtPersonDataValue.
	 * @param conn Connection for database access
	 * @return True if it is valid; otherwise false.
	 */
	public boolean isValidExtPersonDataValue(Long personDataTypeId, String extPersonDataValue, Connection conn)
			throws SQLException, ServiceException
	{
		Objects.requireNonNull(personDataTypeId,
				"Cannot check for valid extPersonData entries. The provided " + "personDataTypeId is null!");

		boolean isValid = true;
		final PersonDataTypeDao persDataTypeDao = DaoFactory.getDaoWithContext(PersonDataTypeDao.class, daoConfig);
		PersonDataType persDataType = persDataTypeDao.getById(personDataTypeId, conn);

		// Only choice types are restricted. Values of every other data type are accepted.
		if (PersonDataTypeConstants.CHOICE_TYPE.equals(persDataType.getDataTypeId()))
		{
			final PersonDataChoiceDao persDataChoiceDao = DaoFactory.getDao(PersonDataChoiceDao.class);
			Set<String> choices = persDataChoiceDao.getChoices(personDataTypeId, conn);

			// A choice type with no configured choices accepts any value.
			if (choices != null && !choices.isEmpty())
			{
				isValid = choices.contains(extPersonDataValue);
			}
		}

		return isValid;
	}

	/**
	 *  Deletes the SecSign ID with the given user name in the given org together with its user id and dependent objects.
	 * @param secSignIdUserName the SecSignID to delete
	 * @param orgId the ID of the org this SecSign ID belongs to.
	 * @param t_conn SQL connection to use
	 *
	 * @throws DatabaseException
	 *  @throws ServiceException
	 */
	public void deleteSecSignId(@NotNull final String secSignIdUserName, @NotNull final Long orgId, final boolean applyDeletionBehaviour, final String ignoredBlockUserReasonFromBilling, final Connection t_conn)
			throws DatabaseException, ServiceException, SQLException
	{
		Objects.requireNonNull(secSignIdUserName, "Cannot delete SecSignID. Given SecSignID string must not be null.");
		Objects.requireNonNull(orgId, "Cannot delete SecSignID. Given orgID must not be null.");

		// Blank or whitespace-only names are rejected before any lookup.
		if (secSignIdUserName.trim().isEmpty())
		{
			throw new ServiceException("Cannot delete SecSignID. Given SecSignID string must not be empty.");
		}

		SecSignID secSignID = findByUsername(secSignIdUserName, orgId, true, t_conn);

		if (secSignID == null)
		{
			throw new ServiceException("Cannot delete SecSignID. No SecSignID found for given SecSignID string '"
					+ secSignIdUserName + "' and orgID " + orgId);
		}

		deleteSecSignIdAndRelated(secSignID, orgId, applyDeletionBehaviour, ignoredBlockUserReasonFromBilling, t_conn);
	}

	public long deleteSecSignIdAndRelated(@NotNull final SecSignID secSignID, @NotNull final Long orgId, final boolean applyDeletionBehaviour, final String ignoredBlockUserReasonFromBilling, final Connection t_conn) throws DatabaseException, ServiceException, SQLException
	{
		Objects.requireNonNull(secSignID, "Cannot delete SecSignID. Given SecSignID must not be null.");
		Objects.requireNonNull(orgId, "Cannot delete SecSignID. Given orgID must not be null.");

		// The org check only applies when the record carries an orgId. A record with a null orgId
		// passes with any orgId.
		if (secSignID.getOrgId() != null)
		{
			if (!secSignID.getOrgId().equals(orgId))
			{
				throw new ServiceException("Cannot delete SecSignID. SecSignID to be deleted belongs to a different org.");
			}
		}

		try
		{
			if (applyDeletionBehaviour)
			{
				// False from the deletion behaviour means the record stays, either locked or
				// untouched, and 0 is returned. That is the same value the caller gets when no row
				// was found.
				if (!applyDeletionBehavior(secSignID, ignoredBlockUserReasonFromBilling, t_conn))
				{
					return 0L;
				}
			}
		}
		catch (RestException | DatabaseException | ServiceException | SQLException e)
		{
			throw new ServiceException("Cannot delete SecSignID. Error processing pre-deletion of SecSignID '"
					+ secSignID.getUserName() + "': " + e.getMessage(), e);
		}

		// Dependent rows are removed first, while the SecSignID's id and userIdId still refer to
		// an existing row.
		deleteLicenceData(secSignID, t_conn);
		deleteCredentialData(secSignID, t_conn);
		// Contact and chatbot data are removed through services that are not given t_conn.
		deleteContactData(secSignID);
		// Delete the highest objects last, so the lower objects remain if an exception is thrown before.
		deleteChatbotEntries(secSignID);
		long deletedSecSignId = deleteSecSignIdRow(secSignID, t_conn);
		// If no SecSignID row matched, the UserId is left in place and 0 is returned.
		if (deletedSecSignId == 0)
		{
			Logger.logSevere("No SecSign ID '" + secSignID.getUserName() + "' found to delete.");
			return 0L;
		}
		// The UserId is removed only after the SecSignID row, which holds its id.
		deleteUserIdForSecSignId(secSignID, t_conn);

		Logger.logSevere("Successfully removed SecSignID '" + secSignID.getUserName() + "' and all directly related objects.");
		return deletedSecSignId;
	}

	private static void deleteUserIdForSecSignId(@NotNull final SecSignID secSignID, final Connection t_conn) throws SQLException, ServiceException
	{
		Objects.requireNonNull(secSignID, "Cannot delete UserID for given SecSignID. Given SecSignID must not be null.");

		final UserIdManager uIdManager = DaoFactory.getDao(UserIdManager.class);
		final UserId userIdToDelete = uIdManager.findById( secSignID.getUserIdId(), t_conn);

		Logger.logSevere("Removing UserID " + secSignID.getUserIdId() + " related to SecSignID '" + secSignID.getUserName() + "'.");

		if (userIdToDelete == null)
		{
			Logger.logSevere("No UserID with ID " + secSignID.getUserIdId() + " found to delete for SecSignID '" + secSignID.getUserName() + "'.");
			return;
		}

		UserIdDeleteParams p_userIdDeleteParams = new UserIdDeleteParams();
		// UserIdDeleteParams takes an int, so a userIdId above Integer.MAX_VALUE would not survive
		// this conversion intact.
		p_userIdDeleteParams.setUserIdId(secSignID.getUserIdId().intValue());

		try
		{
			// Delete userID
			uIdManager.deleteUserId(p_userIdDeleteParams, t_conn);
		}
		catch (SQLException | ServiceException | DatabaseException e)
		{
			throw new ServiceException("Could not delete UserID " + secSignID.getUserIdId() + " related to SecSignID '" + secSignID.getUserName() + "'.", e);
		}
	}

	private final long deleteSecSignIdRow(@NotNull final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		Objects.requireNonNull(secSignID, "Cannot delete SecSignID instance. Given SecSignID must not be null.");

		// Delete SecSignIDShadow entries referring to secSignID.
		final SecSignIdShadowDao secSignIdShadowBl = DaoFactory.getDao(SecSignIdShadowDao.class);
		// SecSignIDShadow rows that refer to this SecSignID are removed before the SecSignID row
		// itself.
		final long secSignIdShadowDeletedCount = secSignIdShadowBl.deleteBySecSignId(secSignID.getId(), secSignID.getOrgId(), t_conn);

		Logger.logSevere("Removed " + secSignIdShadowDeletedCount + " entries from SecSignIDShadow table in order to delete SecSignID '" +
									 secSignID.getUserName() + '\'');

		// Delete SecSignID for the SecSignIDId
		final SecSignID secSignIDToDelete = new SecSignID();
		secSignIDToDelete.setId(secSignID.getId());

		Logger.logSevere("Deleting SecSignID '" + secSignID.getUserName() + "' from SecSignID table.");

		// The row is matched by id alone, and the number of deleted rows is returned to the
		// caller.
		return deleteMatching(secSignIDToDelete, t_conn);
	}

	private final void deleteContactData(@NotNull final SecSignID secSignID) throws ServiceException
	{
		Objects.requireNonNull(secSignID, "Cannot delete contact related data. Given SecSignID must not be null.");

		deleteAddressBookEntries(secSignID);
		convertContactDirectoryEntries(secSignID);
		deleteIdentifiedUsers(secSignID);
		final long deletedContactRequestCount = deleteAddressBookRecords(secSignID);
		Logger.logSevere("Removed " + deletedContactRequestCount + " entries from ContactRequest table for SecSign ID '" + secSignID.getUserName() + '\'');
	}

	private final void deleteCredentialData(@NotNull final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		Objects.requireNonNull(secSignID, "Cannot delete credential related data. Given SecSignID must not be null.");

		deleteFidoCredentialData(secSignID, t_conn);
		deletePluginRegData(secSignID, t_conn);
		deleteUserIdLgnTypeData(secSignID, t_conn);
		deleteUserIdOtpData(secSignID, t_conn);
		deleteTrustedIdData(secSignID, t_conn);
		deleteSignUpInviteData(secSignID, t_conn);

		// Delete SSO access tokens
		final AccessTokenDao tknBl = new AccessTokenDao(requestContext, daoConfig);
		final AccessToken at_qbo = new AccessToken();
		at_qbo.setSecSignIdId(secSignID.getId());
		final long deletedCount = tknBl.deleteMatching(at_qbo, t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from AccessToken table for SecSign ID '" +
		                 secSignID.getUserName() + '\'');
	}

	private final void deleteLicenceData(@NotNull final SecSignID secSignIDToDelete, final Connection t_conn)
			throws ServiceException, SQLException, DatabaseException
	{
		Objects.requireNonNull(secSignIDToDelete, "Cannot delete licence and contingent related data. Given SecSignID must not be null.");

		// delete licence data
		if (!secSignIDToDelete.getIsTestAccount())
		{
			// The licence is only deleted for accounts that are not test accounts. The steps below
			// run for both.
			final SecSignIdLicenceDao secSignIDLicBl = new SecSignIdLicenceDao(requestContext, daoConfig);
			secSignIDLicBl.deleteLicence(secSignIDToDelete, t_conn);
		}

		// delete PaymentUserInfo if exists
		try
		{
			// PaymentUserInfo is removed through a service without t_conn. If this fails, the
			// contingent, device and use data are not touched.
			ServiceLocator.getInstance().getService(PaymentUserInfoDao.class).deleteByUserId(secSignIDToDelete.getUserIdId());
		}
		catch (RestException e)
		{
			throw new ServiceException("Can't delete SecSign ID, because the PaymentUserInfo can't be deleted", e);
		}

		// delete user contingents as well as contingent assignment data
		deleteUserContingentData(secSignIDToDelete, t_conn);
		deleteContingentAssignData(secSignIDToDelete, t_conn);
		deleteMobileDeviceData(secSignIDToDelete, t_conn);
		deleteSecSignIdUseData(secSignIDToDelete, t_conn);
	}

	private final boolean applyDeletionBehavior(@NotNull SecSignID secSignID, final String blockUserReasonFromBilling, final Connection t_conn) throws DatabaseException, ServiceException, SQLException, RestException
	{
		Objects.requireNonNull(secSignID, "Cannot process pre-deletion of SecSignID. Given SecSignID must not be null.");

		if (secSignID.getUserIdId() == null)
		{
			throw new ServiceException("Cannot process pre-deletion of SecSignID. UserIDID of given SecSignID must not be null.");
		}

		if (secSignID.getOrgId() == null)
		{
			throw new ServiceException("Cannot process pre-deletion of SecSignID. OrgID of given SecSignID must not be null.");
		}

		final UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);
		UserId originalUserId = userIdManager.findById(secSignID.getUserIdId(), t_conn);
		// The config comes from the org stored on the UserId, not from the SecSignID's org or the
		// orgId passed to the delete call.
		UserConfig userConfig = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(originalUserId.getOrgId());

		// Deletion types as handled here: 2 deletes only; 1 blocks the username, then deletes; 5
		// keeps the record; 3 and 4 lock without deleting, with 4 logged as irreversible; any
		// other value keeps the record. Returning true lets the caller go on with the deletion,
		// and false stops it.
		final int deletionType = userConfig.getSecSignIdDelTypeId().intValue();
		if (deletionType == 2)
		{
			Logger.logSevere("Deletion type for SecSignID '" + secSignID.getUserName() + "': only delete SecSignID.");
			return true;
		}
		else if (deletionType == 1)
		{
			Logger.logSevere("Deletion type for SecSignID '" +  secSignID.getUserName() + "': block username and delete SecSignID.");
			final UsernameBlockDao usernameBlockDao = DaoFactory.getDao(UsernameBlockDao.class);
			usernameBlockDao.blockUsername(secSignID.getUserName(), secSignID.getOrgId(), blockUserReasonFromBilling, t_conn);
			return true;
		}
		else if (deletionType == 5)
		{
			Logger.logSevere("Deletion type for SecSignID '" + secSignID.getUserName() + "': deletion not allowed. No action taken.");
			return false;
		}
		else if (deletionType == 3 || deletionType == 4)
		{
			Logger.logSevere("Deletion type for SecSignID '" + secSignID.getUserName() + "': "
			                 + (deletionType == 4 ? "irreversibly " : "")
			                 + "lock SecSignID and do not delete.");

			final SecSignIdLockRequest lockRequest = new SecSignIdLockRequest();

			lockRequest.setUserIdId(originalUserId.getId());
			// Deletion type 3 becomes lock type 2, and deletion type 4 becomes lock type 3.
			lockRequest.setStatusTypeId(deletionType == 3 ? 2 : 3);
			lockRequest.setReason("Locked by SecPKI, because of configured deletion behavior '" + blockUserReasonFromBilling + "'.");

			final UserStatusService userStatusService = DaoFactory.getDao(UserStatusService.class);
			final LockResult result = userStatusService.changeStatus(lockRequest, t_conn);

			// A failed lock is only logged. The configured cleanup in lockSecSignId still runs,
			// and the record is kept either way because false is returned.
			if (result.getStatusCode() != 0)
			{
				Logger.logWarning("Cannot lock SecSignID '" + secSignID.getUserName() + "': " + result.getStatusMsg());
			}

			lockSecSignId(secSignID, originalUserId, userConfig, t_conn);

			return false;
		}
		else
		{
			Logger.logWarning("Deletion type for SecSignID '" + secSignID.getUserName() + "': unknown (value: " + deletionType + "). No action taken.");
			return false;
		}
	}

	private final void deleteSecSignIdUseData(final SecSignID secSignIDToDelete, final Connection t_conn) throws ServiceException, SQLException
	{
		// Delete SecSignIdUse entries for the SecSignIdId.
		final SecSignIDUse su_qbo = new SecSignIDUse();
		su_qbo.setSecSignIdId(secSignIDToDelete.getId());
		final SecSignIdUseDao secSignIdUseBl = new SecSignIdUseDao(requestContext, daoConfig);
		final long deletedSecSignIdUseRows = secSignIdUseBl.deleteMatching(su_qbo, t_conn);
		Logger.logSevere("Removed " + deletedSecSignIdUseRows + " entries from SecSignIdUse table for SecSign ID '" + secSignIDToDelete.getUserName() + "'");
	}

	private final void deletePluginRegData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		final PluginRegDao prBL = new PluginRegDao(requestContext, daoConfig);
		final PluginReg pr_qbo = new PluginReg();
		pr_qbo.setSecSignIdId(secSignID.getId());
		final long deletedCount = prBL.deleteMatching(pr_qbo, t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from PluginReg table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteUserIdLgnTypeData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		final UserIdLgnTypeDao uid4lgnTypeBL = new UserIdLgnTypeDao(requestContext, daoConfig);
		final welroren.user.bo.UserIdLgnType uid4lgnTyp_qbo = new UserIdLgnType();
		uid4lgnTyp_qbo.setUserIdId(secSignID.getUserIdId());
		final long deletedCount = uid4lgnTypeBL.deleteMatching(uid4lgnTyp_qbo, t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from UserIdLgnType table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteTrustedIdData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		final UserIdTrustedIdDao uidTrustedIdBl = new UserIdTrustedIdDao(requestContext, daoConfig);
		final welroren.user.bo.UserIdTrustedId uidTrustedId_qbo = new UserIdTrustedId();
		uidTrustedId_qbo.setUserIdId(secSignID.getUserIdId());
		final long deletedCount = uidTrustedIdBl.deleteMatching(uidTrustedId_qbo, t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from UserIdTrustedId table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteSignUpInviteData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		final SignUpInviteDao siBl = new SignUpInviteDao(requestContext, daoConfig);
		final welroren.mobile.bo.SignUpInvite si_qbo = new SignUpInvite();
		si_qbo.setUserIdId(secSignID.getUserIdId());
		final long deletedCount = siBl.deleteMatching(si_qbo, t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from SignUpInviteBL table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteAddressBookEntries(final SecSignID secSignID) throws ServiceException
	{
		try
		{
			SignaturePortalContactDirectoryService signaturePortalContactDirectoryService = ServiceLocator.getInstance().getService(SignaturePortalContactDirectoryService.class);
			signaturePortalContactDirectoryService.deleteAllContactDirectories(secSignID.getOrgId(), secSignID.getUserIdId());
		}
		catch (DaoException | RestException e)
		{
			throw new ServiceException("Could not delete addressbook entries for userIdId " + secSignID.getUserIdId(), e);
		}
	}

	private final void convertContactDirectoryEntries(final SecSignID secSignID) throws ServiceException
	{
		try
		{
			ServiceLocator.getInstance().getService(ContactDirectoryService.class).convertEntriesToExternal(secSignID.getUserIdId(), secSignID.getUserName());
		}
		catch (RestException e)
		{
			throw new ServiceException("Could not convert contact directory entries to external contacts for userIdId " + secSignID.getUserIdId() + " or secsignid " + secSignID.getUserName(), e);
		}
	}

	private final long deleteAddressBookRecords(final SecSignID secSignID) throws ServiceException
	{
		try
		{
			return ServiceLocator.getInstance().getService(ContactRequestService.class).deleteAllContactRequestsOfUser(secSignID.getUserIdId());
		}
		catch (RestException e)
		{
			throw new ServiceException("Could not delete addressbook entries for userIdId " + secSignID.getUserIdId(), e);
		}
	}

	private final void deleteIdentifiedUsers(@NotNull final SecSignID secSignID) throws ServiceException
	{
		Objects.requireNonNull(secSignID, "deleteIdentifiedUser: secSignID must not be null");
		try
		{
			ServiceLocator.getInstance().getService(IdentifiedUserService.class).deleteUserDataByUserIds(secSignID.getOrgId(), Collections.singleton(secSignID.getUserIdId()));
		}
		catch (RestException e)
		{
			throw new ServiceException("Could not delete IdentifiedUser entries for userIdId " + secSignID.getUserIdId(), e);
		}
	}

	private final void deleteChatbotEntries(SecSignID secSignID) throws ServiceException
	{
		try
		{
			ServiceLocator.getInstance().getService(ChatbotService.class).deleteChatbotsOfOwner(secSignID.getOrgId(), secSignID.getUserIdId());
		}
		catch (RestException e)
		{
			throw new ServiceException("Could not delete Chatbot entries for userIdId " + secSignID.getUserIdId(), e);
		}
	}

	private final void deleteContingentAssignData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		// Delete UsrCntngntAssign entries for the UserIdId.
		final UsrCntngntAssignDao usrCntngntAssignBl = new UsrCntngntAssignDao(requestContext, daoConfig);
		final welroren.user.bo.UsrCntngntAssign usrCntAss_qbo = new UsrCntngntAssign();
		usrCntAss_qbo.setUserIdID(secSignID.getUserIdId());
		final long deletedUsrCntngntAssignRows = usrCntngntAssignBl.deleteMatching(usrCntAss_qbo, t_conn);
		Logger.logSevere("Removed " + deletedUsrCntngntAssignRows + " entries from UsrCntngntAssign table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteUserContingentData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		// Delete UserCntngnt entries for the UserIdId.
		final UserContingentDao userCntngntBl = DaoFactory.getDao(UserContingentDao.class);
		final long deletedUsrCntngntRows = userCntngntBl.deleteByUserIdId(secSignID.getUserIdId(), t_conn);
		Logger.logSevere("Removed " + deletedUsrCntngntRows + " entries from UserContingent table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteUserIdOtpData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		final UserIdOtpDao uidOtpBl = new UserIdOtpDao(requestContext, daoConfig);
		final long deletedCount = uidOtpBl.deleteOtpsByUserId(secSignID.getUserIdId(), t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from UserIdOtp table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteFidoCredentialData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		// Delete FidoCredential entries for the SecSignIDId
		final FidoCredential fidocred_qbo = new FidoCredential();
		fidocred_qbo.setSecSignIdId(secSignID.getId());
		final FidoCredentialDao fidoCredentialBl = new FidoCredentialDao(requestContext, daoConfig);
		final long deletedCount = fidoCredentialBl.deleteMatching(fidocred_qbo, t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from FidoCredential table for SecSign ID '" + secSignID.getUserName() + "'");
	}

	private final void deleteSmartcardData(final Long userId, final Connection t_conn) throws ServiceException, SQLException
	{
		final Smartcard smartcardQBO = new Smartcard();
		smartcardQBO.setUserIdId(userId);
		final SmartcardDao smartcardBL = new SmartcardDao(requestContext, daoConfig);
		final long deletedCount = smartcardBL.deleteMatching(smartcardQBO, t_conn);
		Logger.logSevere("Removed " + deletedCount + " entries from Smartcard table for userID " + userId + "'");
	}

	private final void deleteMobileDeviceData(final SecSignID secSignID, final Connection t_conn) throws ServiceException, SQLException
	{
		final MobileDeviceDao mobileDeviceBl = new MobileDeviceDao(requestContext, daoConfig);
		mobileDeviceBl.deleteBySecSignIdId(secSignID.getId(), t_conn);
	}

	private final void lockSecSignId(@NotNull final SecSignID secSignID, UserId originalUserId, UserConfig userConfig, Connection conn) throws DatabaseException, ServiceException, SQLException, RestException
	{
		Objects.requireNonNull(secSignID, "Cannot lock SecSignID. Given SecSignID must not be null.");

		final UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);

		// The lock path passes both values in. They are only loaded here when a caller passes
		// null.
		if (originalUserId == null)
		{
			originalUserId = userIdManager.findById(secSignID.getUserIdId(), conn);
		}

		if (userConfig == null)
		{
			userConfig = ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(originalUserId.getOrgId());
		}

		// If restoration should be disabled, do so.
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSDisRest()))
		{
			Logger.logSevere("SecSign ID was locked. Also disabling Restoration");

			try
			{
				// A failure here is logged and swallowed, so the remaining configured steps still
				// run.
				requestContext.getAuthService()
						.createRestoreCode(secSignID.getUserName(), originalUserId.getOrgId(), false, false, true, null, null, conn);
			}
			catch (Exception e)
			{
				Logger.logStackTraceWithMessage(e, "Can't disable Restoration for SecSign ID " + secSignID.getUserName());
			}
		}

		//set password null
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSDelPass()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the Password");
			SecSignID query0 = new SecSignID();
			query0.setId(secSignID.getId());

			SecSignID set0 = new SecSignID();
			set0.setSelectedAttributes(new String[]{"password"});

			// update
			long updates = updateMatching(set0, query0, conn);
			Logger.logSevere("Deleted Password for " + updates + " SecSign IDs");
		}

		// resetTOTP
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSResTOTP()))
		{
			Logger.logSevere("SecSign ID was locked. Also resetting the TOTP secret");
			SecSignID query0 = new SecSignID();
			query0.setId(secSignID.getId());

			SecSignID set0 = new SecSignID();
			set0.setSelectedAttributes(new String[]{"totpSecret"});

			// update
			long updates = updateMatching(set0, query0, conn);
			Logger.logSevere("Resetted TOTP secret for " + updates + " SecSign IDs");
		}

		//delete MobileDevices, all devices
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSMobDevs()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the Mobile Devices");
			deleteMobileDeviceData(secSignID, conn);
		}

		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSFidoCrd()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the FIDO Credentials");
			deleteFidoCredentialData(secSignID, conn);
		}

		// Smartcard
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSSmartCd()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the assigned smartcards.");
			deleteSmartcardData(originalUserId.getId(), conn);
		}

		// IdProfile
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSProfile()))
		{
			Logger.logSevere("SecSign ID was locked. Also resetting the ID Profile and Person values");

			// delete IdProfile
			userIdManager.resetIdProfile(originalUserId.getId(), conn);

			// reset person values
			Long personId = originalUserId.getPersonId();
			// Without a personId, external person data and person fields are left as they are, but
			// the ID profile above has already been reset.
			if (personId != null)
			{
				// delete externalPersonData
				userIdManager.deleteExtPersonData(personId, originalUserId.getOrgId(), conn);

				// reset person
				PersonMapper personDao = new PersonMapper(requestContext, daoConfig);
				Person set = new Person();
				set.setEmailAddressVerifd(false);
				// These attributes are listed to be written as null for the person, and the email
				// is also marked as not verified.
				set.setUpdateNullAttributes(new String[]{"lastName", "firstName", "birthFamilyName", "genderTypeId",
				                            "nationality", "birthDate", "birthPlace", "email", "organizationName",
				                            "organizationUnit", "middleName", "title"});
				Person where = new Person();
				where.setId(personId);

				long persons = personDao.updateMatching(set, where, conn);
				Logger.logSevere("Resetting values for " + persons + " person objects");
			}
		}

		// History
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSHistory()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the History");

			// delete SecSignIdUse data
			deleteSecSignIdUseData(secSignID, conn);

			// delete BBS export history
			userIdManager.deleteBbsExportHistory(originalUserId.getId(), conn);

			// delete remote signatures
			userIdManager.deleteRemoteSigHistory(originalUserId.getId(), false, conn);

			// delete SMS history
			userIdManager.deleteSmsHistory(originalUserId.getId(), false, conn);

			// delete IdentVerifyHistory history
			userIdManager.deleteIdentVerifyHistory(originalUserId.getId(), false, conn);

			// delete UserStatusHistory history
			userIdManager.deleteUserStatusHistory(originalUserId.getId(), conn);
		}

		// RemSigProvAccnt
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSRemSigA()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the RemSigProvAccnt");
			userIdManager.deleteRemSigProvAccnt(originalUserId.getId(), conn);
		}

		// delete Workflows
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSWrkflow()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the Workflow related data");
			userIdManager.deleteUserWorkflowData(originalUserId.getId(), conn);
		}

		// SoftKeys
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSSoftkey()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the SoftKeys and SoftSignUnits");
			userIdManager.deleteSoftKeyData(originalUserId.getId(), conn);
		}

		//Certificates
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSCerts()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the Certificates");
			userIdManager.deleteUserCertificates(originalUserId.getId(), conn);
		}

		// delete PlugInRegistrations
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSPlugReg()))
		{
			Logger.logSevere("SecSign ID was locked. Also deleting the Plugin Registrations");
			deletePluginRegData(secSignID, conn);
		}

		// remove user from all user groups
		if (ObjectUtils.isTrue(userConfig.getDelBlckSecSRemUsGr()))
		{
			Logger.logSevere("SecSign ID was locked. Also removing user from user groups");
			UserRoleDao userRoleDao = new UserRoleDao(requestContext, daoConfig);
			UserRole where = new UserRole();
			where.setUserIdId(originalUserId.getId());
			long userRoleUpdates = userRoleDao.deleteMatching(where, conn);
			Logger.logSevere("Removed SecSign ID from " + userRoleUpdates + " user groups.");
		}
	}

	public final boolean checkPassword(final SecSignID secSignID, final String aPassword, final boolean allowEmpty, final Connection conn) throws SecSignIdException
	{
		if(secSignID == null)
		{
			return false;
		}

		// A failure while reading the status is not turned into false. It is rethrown as
		// SecSignIdException with code 10.
		try
		{
			// get user status
			UserStatusService userStatusService = new UserStatusService(requestContext, daoConfig);
			final UserStatus userStatus = userStatusService.getUserStatus(conn, secSignID.getUserIdId());
			// Only user status type 1 may pass. A missing status row or any other type answers
			// false, exactly like a wrong password, so callers cannot tell a locked account from a
			// bad password.
			if (userStatus == null || userStatus.getUserStatusTypeId() != UserStatus.ACTIVE)
			{
				Logger.logWarning("UserID " + secSignID.getUserIdId() +
				                  " with SecSign ID '" + secSignID.getUserName() + "' has userstatus '" +
				                  UserStatus.getUserStatusAsString(userStatus) + "' and is not active. " +
				                  "Will alert that password is not correct.");
				return false;
			}
		}
		catch (Exception pe)
		{
			throw new SecSignIdException("Database error when checking the state of the SecSign ID with the name '"
						+ secSignID.getUserName() + "': " + pe.getMessage(),
					10, pe);
		}

		// Check password
		byte[] passwordFromDB = Base64Util.decode(secSignID.getPassword());
		byte[] saltFromDB = Base64Util.decode(secSignID.getSalt());

		// allowEmpty only accepts the case where the decoded stored password is null and no
		// password is given. A stored password with a null input, or a null stored password with a
		// non-null input, still falls through to the checks below.
		if (allowEmpty)
		{
			if (passwordFromDB == null && aPassword == null)
			{
				return true;
			}
		}

		// If any of stored hash, stored salt or input is missing, the answer is false and only a
		// warning is logged. The log shows whether each value is present, never the values
		// themselves.
		if (passwordFromDB == null || saltFromDB == null || aPassword == null)
		{
			Logger.logWarning("Password of SecSign ID '" + secSignID.getUserName() + "' cannot be checked because not all required values are in database "
					+ "(passwordFromDB=" + (passwordFromDB != null ? "[byte]" : "null") + ", "
					+ "saltFromDB=" + (saltFromDB != null ? "[byte]" : "null") + ", "
					+ "password=" + (aPassword != null ? "[string]" : "null") + ")."
					+ " Will alert that password is not correct."
			);

			return false;
		}

		// The supplied password is hashed with the stored salt and compared byte for byte with the
		// stored hash. Salt and hash must be the Base64 pair written together by
		// createPasswordRecord or updatePasswordAndSalt, or this can never match.
		return java.security.MessageDigest.isEqual(hashPassword(aPassword.getBytes(StandardCharsets.UTF_8), saltFromDB), passwordFromDB);
	}

	/**
	 * Hashes the given password with the given salt.
	 *
	 * @param  password
	 *     The password.
	 * @param  salt
	 *     The salt.
	 *
	 * @return  The hashed password.
	 */
	private static byte[] hashPassword(final byte[] password, final byte[] salt)
	{
		// PBKDF2 with HMAC-SHA256, 2048 iterations and a 32-byte output. Every stored hash was
		// derived with exactly these values and with the password as UTF-8 bytes. Changing any of
		// them makes checkPassword reject all existing passwords until they are set again.
		return Pbkdf2Utils.deriveKey(new HmacSha256(new HashUtils()), password, salt, 2048, 32);
	}

	/** Updates the password for a secsign id.
	 *
	 * @param secSignID The secsign id.
	 * @param password new password
	 * @param resetPassword reset password flag
	 * @param p_conn     An open connection to a database.
	 *
	 * @throws SecSignIdException
	 */
	public void updatePassword(final SecSignID secSignID, final String password, final boolean resetPassword, final Connection p_conn)
	throws SecSignIdException, ServiceException, SQLException
	{
		Logger.logSevere("Updates password of " + secSignID.getUserName() + ".");
		// A SecSignID without an id is rejected before anything is written.
		if (secSignID.getId() == null)
		{
			throw new SecSignIdException("The password cannot be updated for '" + secSignID + "' because the id is null",
					10);
		}

		// update
		SecSignID boObjSET = createPasswordRecord(password);
		boObjSET.setResetPassword(resetPassword);
		boObjSET.setPwdDateChanged(new Date());

		SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignID.getId());

		try
		{
			long updates = updateMatching(boObjSET, boObjWHERE, p_conn);
			// The check runs after the update has been executed on p_conn, so undoing it is up to
			// the caller's connection handling. Zero affected rows is not reported.
			if (updates > 1)
			{
				throw new SecSignIdException(
						"The password cannot be updated for '" + secSignID + "' because more than 1 row is affected. "
								+ updates + " rows affected.",
						10);
			}
		}
		catch (DatabaseException pe)
		{
			throw new SecSignIdException("The password cannot be updated for '" + secSignID + "': " + pe.getMessage(),
                                        pe);
		}
	}

	/** Updates the salt and password for a secsign id.
	 *
	 * @param secSignID The secsign id.
	 * @param salt new salt
	 * @param password new password
	 * @param p_conn     An open connection to a database.
	 *
	 * @throws SecSignIdException
	 */
	public void updatePasswordAndSalt(final SecSignID secSignID, final String password, final String salt, final Connection p_conn)
			throws SecSignIdException, ServiceException, SQLException
	{
		Logger.logSevere("Updates password of " + secSignID.getUserName() + ".");
		if (secSignID.getId() == null)
		{
			throw new SecSignIdException("The password cannot be updated for '" + secSignID + "' because the id is null",
										10);
		}

		SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignID.getId());

		SecSignID boObjSET = new SecSignID();
		// The values are stored as given, with no hashing. They must already be the Base64 salt
		// and PBKDF2 hash that checkPassword expects.
		boObjSET.setSalt(salt);
		boObjSET.setPassword(password);
		boObjSET.setPwdDateChanged(new Date());

		try
		{
			// As in updatePassword, more than one affected row throws after the update has already
			// run, and zero rows pass silently.
			long updates = updateMatching(boObjSET, boObjWHERE, p_conn);
			if (updates > 1)
			{
				throw new SecSignIdException(
						"The password cannot be updated for '" + secSignID + "' because more than 1 row is affected. "
						+ updates + " rows affected.",
						10);
			}
		}
		catch (DatabaseException pe)
		{
			throw new SecSignIdException("The password cannot be updated for '" + secSignID + "': " + pe.getMessage(),
										pe);
		}
	}

	/**
	 * Updates the login type for a secsign id.
	 *
	 * @param secSignID the secsign id
	 * @param loginTypeId new login type id
	 * @param p_conn the connection
	 * @throws SecSignIdException
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void updateLoginType(final SecSignID secSignID, final Integer loginTypeId, final Connection p_conn)
			throws SecSignIdException, ServiceException, SQLException
	{
		Logger.logSevere("Updates login type of " + secSignID.getUserName() + ".");
		if (secSignID.getId() == null)
		{
			throw new SecSignIdException("The login type cannot be updated for '" + secSignID + "' because the id is null",
										10);
		}

		SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignID.getId());

		SecSignID boObjSET = new SecSignID();
		boObjSET.setLoginTypeId(loginTypeId);

		try
		{
			// Only the login type is written, and a null loginTypeId is stored as passed.
			long updates = updateMatching(boObjSET, boObjWHERE, p_conn);
			if (updates > 1)
			{
				throw new SecSignIdException(
						"The login type cannot be updated for '" + secSignID + "' because more than 1 row is affected. "
						+ updates + " rows affected.",
						10);
			}
		}
		catch (DatabaseException pe)
		{
			throw new SecSignIdException("The login type cannot be updated for '" + secSignID + "': " + pe.getMessage(),
										pe);
		}
	}

	/**
	 * Sets the user status of the secsign id's user id (see UserStatus: 1 active, 2 locked).
	 *
	 * @param secSignID the secsign id
	 * @param statusTypeId the new user status type
	 * @param p_conn the connection
	 * @throws SecSignIdException if the status cannot be changed
	 */
	public void setStatus(final SecSignID secSignID, final Integer statusTypeId, final Connection p_conn)
			throws DatabaseException, ServiceException, SQLException
	{
		final SecSignIdLockRequest request = new SecSignIdLockRequest();
		request.setUserIdId(secSignID.getUserIdId());
		request.setStatusTypeId(statusTypeId.intValue());
		request.setOrgId(secSignID.getOrgId());

		final LockResult result = DaoFactory.getDao(UserStatusService.class).changeStatus(request, p_conn);
		if (result.getStatusCode() != 0)
		{
			throw new SecSignIdException("The status cannot be set to " + UserStatus.getUserStatusAsString(statusTypeId.intValue())
					+ " for '" + secSignID + "': " + result.getStatusMsg(), result.getStatusCode());
		}
	}

	/**
	 * Sets initial password for a secsign id.
	 *
	 * @param secSignID The secsign id.
	 * @param password new password
	 * @param p_conn     An open connection to a database.
	 *
	 * @throws SecSignIdException
	 * @throws SQLException 
	 */
	public void setInitialPassword(final SecSignID secSignID, final String password, final Connection p_conn) throws SecSignIdException, ServiceException, SQLException
	{
		Logger.logSevere("Set inital password for " + secSignID.getUserName() + ".");
		if (secSignID.getId() == null)
		{
			throw new SecSignIdException("The password cannot be updated for '" + secSignID + "' because the id is null",
																												  10);
		}

		// update
		SecSignID boObjSET = createPasswordRecord(password);
		// The reset flag is always set, unlike updatePassword, where the caller decides.
		boObjSET.setResetPassword(true);
		boObjSET.setPwdDateChanged(new Date());

		SecSignID boObjWHERE = new SecSignID();
		boObjWHERE.setId(secSignID.getId());

		try
		{
			long updates = updateMatching(boObjSET, boObjWHERE, p_conn);
			if (updates > 1)
			{
				throw new SecSignIdException(
						"The password cannot be updated for '" + secSignID + "' because more than 1 row is affected. "
								+ updates + " rows affected.",
																										   10);
			}
		}
		catch (DatabaseException pe)
		{
			throw new SecSignIdException("The password cannot be updated for '" + secSignID + "': " + pe.getMessage(),
																					  pe);
		}
	}

	/**
	 * Builds a SecSignID that carries only salt and hash. It has no id or org and is meant as the
	 * SET object of an update.
	 */
	protected static SecSignID createPasswordRecord(final String password)
	{
		// A fresh 16-byte salt is drawn for every call, so the same password gives a different
		// stored hash each time. A null password throws NullPointerException at getBytes.
		final Random rnd = RequestContext.getSecureRandom();
		final byte[] salt = new byte[16];
		rnd.nextBytes(salt);
		final byte[] passwordHashe = hashPassword(password.getBytes(StandardCharsets.UTF_8), salt);

		final SecSignID secSignIDObj = new SecSignID();

		secSignIDObj.setSalt(new String(Base64Util.encode(salt,false, false), StandardCharsets.UTF_8));
		secSignIDObj.setPassword(new String(Base64Util.encode(passwordHashe,false, false), StandardCharsets.UTF_8));

		return secSignIDObj;
	}

	/**
	 * Sets the reset flag for passwords which are older than x hours/days/weeks/months.
	 *
	 * @param expirationTimeInMin
	 *            Time in minutes when passwords expire
	 * @param orgId
	 *            OrgId of the secsignIDs which have to be updated
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public long flagExpiredPasswords(final Long expirationTimeInMin, final Long orgId, Connection conn)
			throws SQLException, ServiceException
	{
		Objects.requireNonNull(orgId,
				"Cannot set resetPassword flag for user with expired passwords. OrgId is null.");
		Objects.requireNonNull(expirationTimeInMin,
				"Cannot set resetPassword flag for user with expired passwords. " + "expirationTimeInMin is null.");

		// Count milliseconds
		long expirationTimeInMS = expirationTimeInMin * 60_000L;

		// Calculate the latest date
		Date currentDateMinusExpirationTime = new Date(System.currentTimeMillis() - expirationTimeInMS);

		// Query obj
		SecSignID queryObj = new SecSignID();
		queryObj.setOrgId(orgId);
		// Rows that are already flagged are left out, so the returned count only covers newly
		// flagged passwords.
		queryObj.setResetPassword(Boolean.FALSE);
		queryObj.setSelectAttributes(new String[]{"password"});
		try
		{
			queryObj.addCondition("PwdDateChanged", 9,
					currentDateMinusExpirationTime);
		}
		catch (DatabaseException e)
		{
			throw new ServiceException("Cannot flag passwords as expired. Failed to set pattern Condition!", e);
		}

		// Set obj
		SecSignID setObj = new SecSignID();
		setObj.setResetPassword(true);
		try
		{
			return updateMatching(setObj, queryObj, conn);
		}
		catch (DatabaseException e)
		{
			// This message does not carry the DatabaseException as its cause.
			throw new ServiceException("Cannot set the resetPassword flag to true.");
		}
	}

	/**
	 * Sets the reset password flag for all users of an entity.
	 *
	 * @param orgId
	 *            OrgId of the secsignIDs which have to be updated
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void resetPasswordFlagForOrg(final Long orgId, Connection conn) throws ServiceException, SQLException
	{
		Objects.requireNonNull(orgId, "Cannot set reset password flag for users in org. OrgId is null.");

		SecSignID queryObj = new SecSignID();
		queryObj.setOrgId(orgId);
		queryObj.setSelectAttributes(new String[]{"password"});

		SecSignID setObj = new SecSignID();
		setObj.setResetPassword(true);
		try
		{
			// Every SecSignID of the org is flagged, whether already flagged or not, and the row
			// count is discarded.
			updateMatching(setObj, queryObj, conn);
		}
		catch (DatabaseException pe)
		{
			throw new ServiceException(
					"The reset password flag cannot be updated for the org '" + orgId + "': " + pe.getMessage(), pe);
		}
	}

	/**
	 * Gets the email address of the person of the SecSignID, or the one of its ID profile if the person has none.
	 *
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public String getEmailAddress(SecSignID secSignID, Connection p_conn) throws SQLException, ServiceException
	{
		Long userIdId = secSignID.getUserIdId();

		final UserIdManager uidBL = new UserIdManager(requestContext, daoConfig);
		UserId userId = uidBL.getUserIdWithDetails(userIdId, p_conn);

		PersonMapper personDao = new PersonMapper(requestContext, daoConfig);
		Person person = personDao.getPersonWithDetails(p_conn, userId.getPersonId(), false);
		// The person's email is used if it has text. Otherwise the ID profile's address is used,
		// which may be null.
		if (StringUtil.hasText(person.getEmail()))
		{
			return person.getEmail();
		}

		final IdProfileDao idProfileBL = new IdProfileDao(requestContext, daoConfig);
		return idProfileBL.getIdProfile(secSignID, p_conn).getEmailAddress();
	}

	/**
	 * Updates the email address of the secSignID person.
	 *
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public long updateEmailAddress(SecSignID secSignID, String emailAddress, Connection p_conn)
			throws ServiceException, SQLException, DatabaseException
	{
		Long userIdId = secSignID.getUserIdId();

		final UserIdManager uidBL = new UserIdManager(requestContext, daoConfig);
		UserId userId = uidBL.getUserIdWithDetails(userIdId, p_conn);

		PersonMapper personDao = new PersonMapper(requestContext, daoConfig);
		Person person = personDao.getPersonWithDetails(p_conn, userId.getPersonId(), false);
		Person personWHERE = new Person();
		personWHERE.setId(person.getId());
		person.setEmail(emailAddress);
		// The whole loaded person is written back with only the email changed, matched by the
		// person's id, and the row count is returned.
		return personDao.updateMatching(person, personWHERE, p_conn);
	}

	public void deleteDeletionGracePeriods(final OrgSchedule orgSchedule, final Connection t_conn)
			throws SQLException, DatabaseException, ServiceException, RestException
	{
		final Long p_orgId0 = orgSchedule.getOrgId();
		// Find secSignIDAccounts with grace period
		final SecSignID secSignIdPatternFindEntriesWithGracePeriod = new SecSignID();
		secSignIdPatternFindEntriesWithGracePeriod.setOrgId(p_orgId0);
		secSignIdPatternFindEntriesWithGracePeriod.addNullCondition("dltGracePeriodDate",
				2);
		secSignIdPatternFindEntriesWithGracePeriod.addNullCondition("dltGracePeriodDura",
				2);

		final List<SecSignID> secSignIdsWithGracePeriod = findMatching(secSignIdPatternFindEntriesWithGracePeriod,
				t_conn);
		if (secSignIdsWithGracePeriod.isEmpty())
		{
			Logger.logNotice("Found no SecSign IDs with a grace period for OrgId " + p_orgId0 +
							 ". So none will be deleted.");
		}
		else
		{
			Logger.logSevere("Found " + secSignIdsWithGracePeriod.size() +
							 " SecSign IDs with a grace period for OrgId " + p_orgId0 +
							 ". Will check which ones have exceeded it and should be deleted.");

			long sumWhichExceededGracePeriod = 0;

			final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			final Date now = new Date();

			for (SecSignID secSignIdGracePeriod : secSignIdsWithGracePeriod)
			{
				// The grace period ends the given number of days after its start. For example, a
				// start at day D with a duration of 30 ends on day D+30 at the same time of day.
				// Both fields are dereferenced, so a returned row with either field null throws.
				Date gracePeriodEnded = DateUtils.addDays(secSignIdGracePeriod.getDltGracePeriodDate(),
						secSignIdGracePeriod.getDltGracePeriodDura().intValue());
				// A period whose end equals now exactly is not yet exceeded.
				if (now.after(gracePeriodEnded))
				{
					Logger.logSevere("Deleting SecSign ID '" + secSignIdGracePeriod.getUserName() +
									 "' because its grace period of " + secSignIdGracePeriod.getDltGracePeriodDura()
									 + " days started " + formatter.format(secSignIdGracePeriod.getDltGracePeriodDate())
									 + " and ends " + formatter.format(gracePeriodEnded));

					// Deletion behaviour is not applied here, so the org's deletion type cannot
					// keep or lock these accounts.
					final long deleted =
							deleteSecSignIdAndRelated(secSignIdGracePeriod, p_orgId0, false, null, t_conn);
					// Anything other than exactly one deleted row, including zero, aborts the
					// loop. Accounts deleted earlier in this run were already removed on t_conn.
					if (deleted != 1)
					{
						throw new RestException("Can't delete SecSign ID with ID " + secSignIdGracePeriod.getId() +
												" because that would delete not just one but " + deleted);
					}
					sumWhichExceededGracePeriod++;
				}
			}
			Logger.logNotice("Deleted " + sumWhichExceededGracePeriod + " SecSignIDs of org '" + p_orgId0
							 + "' because they exceeded their grace period.");

			// A schedule log entry is only written when at least one account was deleted.
			if (sumWhichExceededGracePeriod > 0)
			{
				// Log the deletion of all SecSignIDs for the orgId.
				ScheduleLogDao schLogBl = new ScheduleLogDao(requestContext, daoConfig);
				schLogBl.addScheduleLog(3,
						sumWhichExceededGracePeriod, "Schedule SecSignIDBL.deleteSecSignIdsExceedingGracePeriod",
						p_orgId0, t_conn);
			}
		}
	}

	/**
	 * Updates the deletion grace period date and duration for the specified SecSign ID
	 * @param secSignIdId The secSignId
	 * @throws MaxLengthException
	 * @throws DatabaseException
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public void setDeletionGracePeriod(@NotNull final Long secSignIdId, final Date dltGracePeriodDate,
			final Long dltGracePeriodDuration, final Connection conn)
			throws MaxLengthException, DatabaseException, ServiceException, SQLException
	{
		Objects.requireNonNull(secSignIdId, "Can't update grace period of SecSign ID because secSignIdId is null");

		final SecSignID secSignId = new SecSignID();
		// A null date clears both date and duration. Otherwise both are set, and a null duration
		// is stored as passed.
		if (dltGracePeriodDate == null)
		{
			secSignId.setSelectedAttributes("dltGracePeriodDate", "dltGracePeriodDura");
		}
		else
		{
			secSignId.setDltGracePeriodDate(dltGracePeriodDate);
			secSignId.setDltGracePeriodDura(dltGracePeriodDuration);
		}
		
		final SecSignID where = new SecSignID();
		where.setId(secSignIdId);
		
		final long updateCount = updateMatching(secSignId, where, conn);
		// Exactly one row must change. Otherwise ServiceException is thrown after the update has
		// run.
		if (updateCount != 1)
		{
			throw new ServiceException("Updating the deletion grace period of SecSignIdId " + secSignIdId + " resulted in " + updateCount + " changed rows instead of just 1.");
		}
	}

	/**
	 * Sets the TOS version string and the confirmation date for the SecSignId.
	 *
	 * @throws RestException
	 */
	public void confirmTos(@NotNull final Long secSignIdId, @NotNull final String tosVersion, final Connection conn) throws RestException
	{
		Objects.requireNonNull(secSignIdId, "Can't confirm TOS of SecSign ID because secSignIdId is null");

		final SecSignID set = new SecSignID();
		set.setTosVersion(Long.valueOf(tosVersion));
		set.setTosAcceptedDate(new Date());

		final SecSignID where = new SecSignID();
		where.setId(secSignIdId);

		try
		{
			final long updateCount = updateMatching(set, where, conn);
			// Exactly one row must change. Otherwise RestException is thrown, and database errors
			// are wrapped into RestException as well.
			if (updateCount != 1) throw new RestException("can't update tos version for secsign id because update count is " + updateCount);
		}
		catch (DatabaseException | ServiceException | SQLException e)
		{
			throw new RestException("can't update tos version for secsign id", e);
		}
	}

	public boolean isUsernameUsedInOrg(@NotNull final String username, @NotNull final List<Long> orgIds, final Connection conn) throws DatabaseException, SQLException, ServiceException
	{
		Objects.requireNonNull(username, "Can't check if the username is used in an org because the username is null");
		Objects.requireNonNull(orgIds, "Can't check if the username is used in an org because the orgIds is null");

		// An empty org list is rejected instead of answering false.
		if(orgIds.isEmpty())
		{
			throw new ServiceException("Can't check if the username is used in an org because OrgId list empty");
		}

		final SecSignID query = new SecSignID();
		// The username is matched as passed. insert stores names lower-cased, so callers
		// should pass the lower-cased form.
		query.setUserName(username);
		query.addCondition("orgId", 12, orgIds);
		long count = countMatching(query, conn);
		return count > 0;
	}

	/**
	 * Checks a SecSign ID name for the org: whether an account with the name exists there.
	 *
	 * @return whether a SecSign ID with the (lower-cased) name exists in the org
	 * @throws DatabaseException code 14 if the name is empty, code 44 if the name is on the org's block list of
	 *             deleted SecSign IDs, and with the cause if the lookup fails
	 */
	public boolean checkSecSignIdExists(final String secSignIdUsername, @NotNull final Long orgId, final Connection conn) throws DatabaseException
	{
		if (StringUtil.isEmpty(secSignIdUsername) || secSignIdUsername.trim().isEmpty())
		{
			throw new DatabaseException("The SecSign ID name is empty.", 14, null);
		}
		try
		{
			if (DaoFactory.getDao(UsernameBlockDao.class).isBlocked(secSignIdUsername, orgId, conn))
			{
				throw new DatabaseException("The SecSign ID name '" + secSignIdUsername + "' is blocked in org " + orgId + ".", 44, null);
			}
			return findByUsername(secSignIdUsername, orgId, false, conn) != null;
		}
		catch (SQLException | ServiceException e)
		{
			throw new DatabaseException("Cannot check the SecSign ID '" + secSignIdUsername + "': " + e.getMessage(), e);
		}
	}
}
