/*
 * Keeps sharing records (SharedAccess) and each user's one-time accept or deny decision on them
 * (SharedAccessState), reading and writing both through DAOs on the injected connection. Single
 * records looked up by id or by secret go through a thread cache. State rows go through a session
 * cache, which insertSharedAccessState and the folder and document deletes clear. Listing methods
 * fetch the user's records, widen them to the user's groups through patternUnion, then filter them
 * against the user's state rows. The static expiry sweep runs on a connection passed in by its
 * caller.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;

/**
 * Manages shared access to folders and documents in the portal.
 *
 */
@ServiceComponent(
		type = ApplicationType.PORTAL,
		scope = ServiceScope.REQUEST,
		async = false)
public class SharedAccessManager {

	/**
	 * Request-scoped connection used by every DAO call in the instance methods; the static expiry
	 * sweep takes its own connection instead.
	 */
	@Injected
	private Connection connection;

	/**
	 * Keys the session state cache and supplies the current user for the owner check in
	 * deleteSharedAccess.
	 */
	@Injected
	private SessionContext userContext;

	/**
	 * Consulted only in getSharedAccessesForUser, where it ORs group-based patterns into the
	 * user's query.
	 */
	@Injected
	private PatternUnion patternUnion;

	/**
	 * The DAO is fetched from DaoFactory on every call rather than held in a field, which is why
	 * static methods can use it too.
	 */
	private static SharedAccessDao getSharedAccessDao() {
		return DaoFactory.getDao(SharedAccessDao.class);
	}

	private static SharedAccessStateDao getSharedAccessStateDao() {
		return DaoFactory.getDao(SharedAccessStateDao.class);
	}

	/**
	 * Session-scoped cache bound to userContext, so cached states outlive this request-scoped
	 * instance; keys take the form userId@sharedAccessId.
	 */
	private final Cache<String, SharedAccessState> getStateCache() {
		return CacheManager.getInstance().getOrCreateSessionCacheFor( //
				SharedAccessManager.class, //
				this.userContext, //
				String.class, //
				SharedAccessState.class //
		);
	}

	/**
	 * The owner is the user stored as refId, the same field getCreatedSharedAccess queries by. It
	 * is not the userId field that the has...ForUser checks match on.
	 */
	public static boolean isOwner(
			@NotNull
			SharedAccess sharedAccess, //
			@NotNull
			Long userId
	) {
		return ObjectUtils.isEqual(sharedAccess.getRefId(), userId);
	}

	/**
	 * Thread-scoped cache shared by both lookup paths: id lookups use keys such as 42@7 (id 42,
	 * org 7) and secret lookups use secret@7, in the same key space.
	 */
	private final Cache<String, SharedAccess> getAccessCache() {
		return CacheManager.getInstance().getOrCreateThreadCache( //
				this.getClass(), //
				String.class, //
				SharedAccess.class //
		);
	}

	@NotNull
	private final SharedAccess getCachedSharedAccessById(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long orgId) {
		// Both values go into the cache key, and a null would become the literal text null there,
		// so both are rejected first.
		Objects.requireNonNull(sharedAccessId, "Cannot get shared access object. sharedAccessId is null.");
		Objects.requireNonNull(orgId, "Cannot get shared access object. orgId is null.");
		// On a cache miss the lambda loads by id alone, with the secret left null; a failed load
		// surfaces as a SharedAccessException from loadSharedAccess.
		return getAccessCache().getOrCompute(
				sharedAccessId + "@" + orgId, //
				() -> this.loadSharedAccess( //
						sharedAccessId, //
						null, //
						orgId) //
		);
	}

	@NotNull
	private final SharedAccess getCachedSharedAccessBySecret(
			@NotNull
			String secret, //
			@NotNull
			Long orgId) {
		Objects.requireNonNull(secret, "Cannot get shared acccess object. SharedAccess secret is null.");
		Objects.requireNonNull(orgId, "Cannot get shared acccess object. Org ID is null.");
		// Uses the same cache as the id path, but the lambda passes only the secret and leaves the
		// id null.
		return getAccessCache().getOrCompute(
				secret + "@" + orgId, //
				() -> this.loadSharedAccess( //
						null, //
						secret, //
						orgId //
				) //
		);
	}

	/**
	 * Builds a query pattern from the org plus exactly one of the id or the secret, and expects a
	 * single match. Checked RestException and SQLException come back wrapped in the unchecked
	 * SharedAccessException, keeping the original message.
	 */
	@NotNull
	private final SharedAccess loadSharedAccess(
			Long sharedAccessId,
			String secret,
			@NotNull
			Long orgId //
	) {

		// With neither key the pattern would hold only the org, so this case is refused.
		if (sharedAccessId == null && secret == null) {
			throw new SharedAccessException("Cannot load shared access object. Neither the shared access id nor the shared access secret have been given.");
		}
		// Giving both keys is refused as well, so every lookup uses exactly one identifier.
		if (sharedAccessId != null && secret != null) {
			throw new SharedAccessException("Cannot load shared access object. Both the shared access id and the shared access secret have been given.");
		}

		try {
			final SharedAccess pattern = new SharedAccess();
			pattern.setOrgId(orgId);
			pattern.setId(sharedAccessId);
			pattern.setSecret(secret);

			final List<SharedAccess> result = getSharedAccessDao().findMatching(pattern, this.connection);
			// Whichever key was given is passed to getSingleResult as the identifier.
			final SharedAccess sharedAccess = BaseDao.getSingleResult( //
					result, //
					"SharedAccess", //
					sharedAccessId != null //
							? sharedAccessId
							: secret, //
					false //
			);

			return sharedAccess;

		} catch (RestException | SQLException ex) {
			throw new SharedAccessException(ex.getMessage(), ex);
		}
	}

	/**
	 * Records a one-time acceptance. It returns true after inserting a new accepted state, false
	 * when the user had already accepted, and throws SharedAccessException when the user had
	 * already denied. A stored decision is never changed here.
	 */
	public boolean acceptSharedAccess(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long userId) throws ServiceException, SQLException {
		Objects.requireNonNull(sharedAccessId, "Cannot accept shared access. SharedAccessId is null.");
		Objects.requireNonNull(userId, "Cannot accept shared access. UserIdId is null.");

		// Is accepted the user already.
		final SharedAccessState sharedAccessState = getSharedAccessState(sharedAccessId, userId);
		// Any existing row settles the outcome, so no second row is ever inserted for the same
		// user and share.
		if (sharedAccessState != null) {
			if (!sharedAccessState.getAccepted()) {
				throw new SharedAccessException("Cannot accept the shared access. It was already denied.");
			}
			return false;
		}

		// Create it.
		insertSharedAccessState(sharedAccessId, userId, Boolean.TRUE);
		return true;
	}

	/**
	 * Mirror of acceptSharedAccess: true after inserting a denied state, false if already denied,
	 * and SharedAccessException if already accepted.
	 */
	public boolean denySharedAccess(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long userId) throws ServiceException, SQLException {
		Objects.requireNonNull(sharedAccessId, "Cannot deny shared access. SharedAccessId is null.");
		Objects.requireNonNull(userId, "Cannot deny shared access. UserIdId is null.");

		// Is accepted the user already.
		final SharedAccessState sharedAccessState = getSharedAccessState(sharedAccessId, userId);
		if (sharedAccessState != null) {
			if (sharedAccessState.getAccepted()) {
				throw new SharedAccessException("Cannot deny the shared access. It was already accepted.");
			}
			return false;
		}

		// Create it.
		insertSharedAccessState(sharedAccessId, userId, Boolean.FALSE);
		return true;
	}

	/**
	 * The order of checks matters because a stored state wins. An owner who accepted or denied
	 * therefore reports ACCEPTED or DENIED rather than CREATOR; without a state the owner gets
	 * CREATOR and anyone else gets PENDING.
	 */
	@NotNull
	public SharingStatus getSharingStatus(@NotNull SharedAccess sharedAccess, @NotNull Long userId) {
		final SharedAccessState state = getSharedAccessState(sharedAccess.getId(), userId);

		if (state != null) {
			return state.getAccepted() ? SharingStatus.ACCEPTED : SharingStatus.DENIED;
		}
		if (isOwner(sharedAccess, userId)) {
			return SharingStatus.CREATOR;
		}
		return SharingStatus.PENDING;
	}

	/**
	 * Returns the user's single state row for the share, or null. Hits come from the session
	 * cache, for example under 5@42 for user 5 and share 42, and misses go to the DAO.
	 */
	@Nullable
	public SharedAccessState getSharedAccessState(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long userId) {
		Objects.requireNonNull(sharedAccessId, "Cannot get shared access state. SharedAccessId is null.");
		Objects.requireNonNull(userId, "Cannot get shared access state. UserIdId is null.");

		// The key puts the user first and then the share, the reverse of the id@org keys in the
		// access cache.
		final String key = userId + "@" + sharedAccessId;

		// Cached?
		final SharedAccessState state = getStateCache().get(key);
		if (state != null) {
			return state;
		}

		// First try to read it.
		final SharedAccessState pattern = new SharedAccessState();
		pattern.setUserId(userId);
		pattern.setSharedAccessId(sharedAccessId);

		final List<SharedAccessState> result;
		try {

			result = getSharedAccessStateDao().findMatching(pattern, this.connection);

		} catch (SQLException ex) {
			throw new SharedAccessException("Cannot get list of shared access states.", ex);
		}

		// Absence is not cached, so a user with a pending decision causes a DAO query on every
		// call.
		if (result.isEmpty()) {
			return null;
		}

		// Duplicate rows would break the one-decision rule, so they are reported instead of one
		// being picked.
		if (result.size() > 1) {
			throw new SharedAccessException(
					"Found " //
							+ result.size() //
							+ " shared access state entries for shared access object '" //
							+ sharedAccessId //
							+ "' for userIdId '" //
							+ userId + "'. Must be exactly 1!");
		}

		// Caches the found row under the key, so later calls in this session skip the DAO.
		return getStateCache().put(key, result.get(0));
	}

	/**
	 * False both when no state exists (pending) and when the stored state is a denial.
	 */
	public boolean isAccepted(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long userId) {
		final SharedAccessState state = getSharedAccessState(sharedAccessId, userId);
		return state != null && ObjectUtils.isTrue(state.getAccepted());
	}

	/**
	 * Inserts one state row stamped with the current time; a DatabaseException from the insert
	 * becomes a ServiceException that names the share.
	 */
	private final void insertSharedAccessState(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long userId, //
			@NotNull
			Boolean accepted) throws ServiceException, SQLException {

		final SharedAccessState state = new SharedAccessState();
		state.setUserId(userId);
		state.setSharedAccessId(sharedAccessId);
		state.setAccepted(accepted);
		state.setDateCreated(new Date());

		try {

			getSharedAccessStateDao().insert(state, this.connection);

		} catch (DatabaseException ex) {
			throw new ServiceException("Cannot insert shared access state for shared access object '" //
					+ sharedAccessId //
					+ "': " //
					+ ex.getMessage(), ex);
		}

		// Empties the whole session state cache, not just this key, so every later
		// getSharedAccessState in the session rereads from the DAO.
		getStateCache().clearAll();
	}

	/**
	 * Lists the org's records whose refId is the user, the field isOwner checks; results are not
	 * cached.
	 */
	public List<SharedAccess> getCreatedSharedAccess(Long userId, Long orgId) throws SQLException {
		Objects.requireNonNull(userId, "Cannot get created shared access. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot get created shared access. OrgId is null.");

		final SharedAccess pattern = new SharedAccess();
		pattern.setRefId(userId);
		pattern.setOrgId(orgId);
		return getSharedAccessDao().findMatching(pattern, this.connection);
	}

	/**
	 * Served from the thread cache, so repeated calls in one thread with the same id and org reuse
	 * the first loaded object.
	 */
	@NotNull
	public SharedAccess getSharedAccess(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long orgId) {
		return getCachedSharedAccessById(sharedAccessId, orgId);
	}

	/**
	 * Uses the same thread cache as getSharedAccess but keys it by secret@org, so an object
	 * fetched by secret is cached apart from one fetched by id.
	 */
	@NotNull
	public SharedAccess getSharedAccessBySecret(
			@NotNull
			String secret, //
			@NotNull
			Long orgId) {
		return getCachedSharedAccessBySecret(secret, orgId);
	}

	/**
	 * Deletes one record after checking that it belongs to orgId and that the session user from
	 * userContext owns it. Removal runs in order: first notifications, then every user's state
	 * rows for the record, then the record itself, whose delete must affect exactly one row.
	 */
	public void deleteSharedAccess(
			@NotNull
			Long sharedAccessId, //
			@NotNull
			Long orgId
	) throws SharedAccessException, SQLException, ServiceException {
		Logger.logInfo("Deleted Shared Access object with ID " + sharedAccessId + " in org with ID '" + orgId + "'.");

		Objects.requireNonNull(sharedAccessId, "Cannot delete shared access. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot delete shared access. OrgId is null.");

		// Loaded directly through the DAO rather than through the thread cache, so the checks
		// below see the stored row.
		final SharedAccess sharedAccess = DaoFactory.getDao(SharedAccessDao.class).findById(sharedAccessId, this.connection);
		// Must be created by this org.
		if (!ObjectUtils.isEqual(sharedAccess.getOrgId(), orgId)) {
			// The org stored on the loaded record must equal the orgId argument.
			throw new SharedAccessException("Cannot delete shared access object with ID '" + sharedAccessId + "'. It belongs to a different org.");
		}

		// Only the owner may delete.
		if (!isOwner(sharedAccess, this.userContext.getUserId())) {
			// The owner is compared with the session user, so only the creator can delete through
			// this method.
			throw new SharedAccessException("Cannot delete shared access object with ID '" + sharedAccessId + "'. It belongs to a different user.");
		}

		// Remove the shared access notifications.
		final NotificationDao2 notificationDao = DaoFactory.getDao(NotificationDao2.class);
		// Notifications are keyed by resource kind plus the share id.
		notificationDao.delete(ResourceKeyFactory.create( //
				ResourceKind.SHARED_ACCESS_RESSOURCE, //
				sharedAccessId), this.connection);

		// Delete the states for this shared access.
		final SharedAccessState statePattern = new SharedAccessState();
		statePattern.setSharedAccessId(sharedAccessId);
		// Matches on the share id only, which removes the decisions of all users.
		final long stateCount = getSharedAccessStateDao().deleteMatching(statePattern, this.connection);
		Logger.logSevere("Deleted " + stateCount + " entries in SharedAccessState.");

		// Now delete the shared access object.
		final SharedAccess pattern = new SharedAccess();
		pattern.setId(sharedAccessId);
		pattern.setOrgId(orgId);
		// The id and the org together restrict the delete to this org's record.
		final long sharedAccessCount = getSharedAccessDao().deleteMatching(pattern, this.connection);

		// Safety belt.
		if (sharedAccessCount == 0L) {
			// Zero deleted rows and more than one deleted row both throw, and by then
			// notifications and states have already been removed.
			throw new SharedAccessException("Did not find shared access object with ID '" + sharedAccessId + "'.");
		} else if (sharedAccessCount != 1L) {
			throw new SharedAccessException("Deleted " + sharedAccessCount + " shared access objects with ID '" + sharedAccessId + "'. Must be exactly 1.");
		}
	}

	/**
	 * True when at least one record names this user directly on the folder in the org. Only userId
	 * is set in the pattern, so shares made to the user's groups are not counted.
	 */
	public boolean hasSharedAccessOnFolderForUser(
			@NotNull
			Long userId,
			@NotNull
			Long folderId, //
			@NotNull
			Long orgId
	) throws SQLException {
		Objects.requireNonNull(userId, "Cannot check if shared access exists on folder for user. UserIdId is null.");
		Objects.requireNonNull(folderId, "Cannot check if shared access exists on folder for user. FolderId is null.");
		Objects.requireNonNull(orgId, "Cannot check if shared access exists on folder for user. OrgId is null.");

		// Now create the pattern.
		final SharedAccess pattern = new SharedAccess();
		pattern.setUserId(userId);
		pattern.setPortalFolderId(folderId);
		pattern.setOrgId(orgId);

		// Count the entries.
		final long count = getSharedAccessDao().countMatching(pattern, this.connection);
		return count > 0L;
	}

	/**
	 * Document counterpart of hasSharedAccessOnFolderForUser, counting only records made directly
	 * to the user.
	 */
	public boolean hasSharedAccessOnDocumentForUser(
			@NotNull
			Long userId, //
			@NotNull
			Long documentId, //
			@NotNull
			Long orgId
	) throws SQLException {
		Objects.requireNonNull(userId, "Cannot check if shared access exists on document for user. UserIdId is null.");
		Objects.requireNonNull(documentId, "Cannot check if shared access exists on document for user. DocumentId is null.");
		Objects.requireNonNull(orgId, "Cannot check if shared access exists on document for user. OrgId is null.");

		// Now create the pattern.
		final SharedAccess pattern = new SharedAccess();
		pattern.setUserId(userId);
		pattern.setPortalDocumentId(documentId);
		pattern.setOrgId(orgId);

		// Count the entries.
		final long count = getSharedAccessDao().countMatching(pattern, this.connection);
		return count > 0L;
	}

	/**
	 * Counts records granted to the group on the folder; shares made to individual users are not
	 * counted.
	 */
	public boolean hasSharedAccessOnFolderForGroup(
			@NotNull
			Long groupId, //
			@NotNull
			Long folderId, //
			@NotNull
			Long orgId
	) throws SQLException {
		Objects.requireNonNull(groupId, "Cannot check if shared access exists on folder for group. GenericUserGroupId is null.");
		Objects.requireNonNull(folderId, "Cannot check if shared access exists on folder for group. DocumentId is null.");
		Objects.requireNonNull(orgId, "Cannot check if shared access exists on folder for group. OrgId is null.");

		// Now create the pattern.
		final SharedAccess pattern = new SharedAccess();
		pattern.setGenericUserGroupId(groupId);
		pattern.setPortalFolderId(folderId);
		pattern.setOrgId(orgId);

		// Count the entries.
		final long count = getSharedAccessDao().countMatching(pattern, this.connection);
		return count > 0L;
	}

	/**
	 * Document counterpart of hasSharedAccessOnFolderForGroup.
	 */
	public boolean hasSharedAccessOnDocumentForGroup(
			@NotNull
			Long groupId, //
			@NotNull
			Long documentId, //
			@NotNull
			Long orgId
	) throws SQLException {
		Objects.requireNonNull(groupId, "Cannot check if shared access exists on document for group. GenericUserGroupId is null.");
		Objects.requireNonNull(documentId, "Cannot check if shared access exists on document for group. DocumentId is null.");
		Objects.requireNonNull(orgId, "Cannot check if shared access exists on document for group. OrgId is null.");

		// Now create the pattern.
		final SharedAccess pattern = new SharedAccess();
		pattern.setGenericUserGroupId(groupId);
		pattern.setPortalDocumentId(documentId);
		pattern.setOrgId(orgId);

		// Count the entries.
		final long count = getSharedAccessDao().countMatching(pattern, this.connection);
		return count > 0L;
	}

	/**
	 * Delegates straight to the DAO; unlike acceptSharedAccess it neither checks for an existing
	 * state nor clears the session state cache.
	 */
	public void acceptSharedAccessRecord(@NotNull Long userId, @NotNull Long sharedAccessId) throws SharedAccessException, SQLException, ServiceException {
		getSharedAccessDao().acceptSharedAccessRecord(userId, sharedAccessId, this.connection);
	}

	/**
	 * Deny counterpart of acceptSharedAccessRecord, with the same DAO-only behaviour.
	 */
	public void denySharedAccessRecord(@NotNull Long userId, @NotNull Long sharedAccessId) throws SQLException, ServiceException {
		getSharedAccessDao().denySharedAccessRecord(userId, sharedAccessId, this.connection);
	}

	/**
	 * Returns a list of shared access objects on a folder.
	 */
	@NotNull
	public List<SharedAccess> getSharedAccessOnFolder(
			@NotNull
			Long folderId, //
			@NotNull
			Long orgId) throws SQLException {
		// Matches every record on the folder in the org, whoever it was granted to;
		// deleteForFolder walks this list.
		Objects.requireNonNull(folderId, "Cannot get accessible shared access on folder. FolderId is null.");
		Objects.requireNonNull(orgId, "Cannot get accessible shared access on folder. OrgId is null.");

		final SharedAccess pattern = new SharedAccess();
		pattern.setOrgId(orgId);
		pattern.setPortalFolderId(folderId);
		return getSharedAccessDao().findMatching(pattern, this.connection);
	}

	/**
	 * Returns a list of shared access objects on a document.
	 */
	@NotNull
	public List<SharedAccess> getSharedAccessOnDocument(
			@NotNull
			Long documentId, //
			@NotNull
			Long orgId) throws SQLException {
		// Document version of the folder listing; deleteForDocument walks this list.
		Objects.requireNonNull(documentId, "Cannot get accessible shared access on document. DocumentId is null.");
		Objects.requireNonNull(orgId, "Cannot get accessible shared access on document. OrgId is null.");

		final SharedAccess pattern = new SharedAccess();
		pattern.setOrgId(orgId);
		pattern.setPortalDocumentId(documentId);
		return getSharedAccessDao().findMatching(pattern, this.connection);
	}

	/**
	 * Picks the first of the user's accepted records on the folder, or null when there are none.
	 * Which record comes first depends on the order of the DAO's results.
	 */
	@Nullable
	public SharedAccess getAcceptedSharedAccess(
			@NotNull
			Long folderId, //
			@NotNull
			Long userId, //
			@NotNull
			Long orgId
	) throws SQLException, ServiceException, RestException {
		Objects.requireNonNull(folderId, "Cannot get accepted shared access. FolderId is null.");
		Objects.requireNonNull(userId, "Cannot get accepted shared access. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot get accepted shared access. OrgId is null.");

		return CollectionUtils.firstOrNull(getAcceptedSharedAccesses(folderId, userId, orgId));
	}

	/**
	 * Works like getAcceptedSharedAccess but over visible records, so a pending share also
	 * qualifies and only denied ones are excluded.
	 */
	@Nullable
	public SharedAccess getAccessibleSharedAccess(
			@NotNull
			Long folderId, //
			@NotNull
			Long userId, //
			@NotNull
			Long orgId) throws SQLException, ServiceException, RestException {
		Objects.requireNonNull(folderId, "Cannot get accepted shared access. FolderId is null.");
		Objects.requireNonNull(userId, "Cannot get accepted shared access. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot get accepted shared access. OrgId is null.");

		return CollectionUtils.firstOrNull(getVisibleSharedAccesses(folderId, userId, orgId));
	}

	/**
	 * A null folder id removes the folder restriction, giving every non-denied record of the user
	 * in the org.
	 */
	@NotNull
	public List<SharedAccess> getAccessibleSharedAccesses(
			@NotNull
			Long userId, //
			@NotNull
			Long orgId) throws SQLException, ServiceException, RestException {
		Objects.requireNonNull(userId, "Cannot get accessible shared access objects. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot get accessible shared access objects. OrgId is null.");

		return getVisibleSharedAccesses(null, userId, orgId);
	}

	/**
	 * Returns a list of shared access objects of a user.
	 * <br/>This list only contains those shared access objects the user accepted until now.
	 * <br/>This list can be refined to shared access objects for specific folders.
	 */
	@NotNull
	private final List<SharedAccess> getAcceptedSharedAccesses(
			@Nullable
			Long folderId, //
			@NotNull
			Long userId, //
			@NotNull
			Long orgId) throws ServiceException, RestException, SQLException {
		// Only userId is checked here; orgId is checked later in getSharedAccessesForUser.
		Objects.requireNonNull(userId, "Cannot get accepted shared access for user. UserIdId is null.");

		// First of all, get the states of shared access objects which were accepted by this user.
		final SharedAccessState sharedAccessStatePattern = createDefaultState(userId);
		// A single query loads all of the user's accepted state rows across shares. For example,
		// accepted states for shares 42 and 43 together with user records 42 and 44 give the
		// result [42].
		final List<SharedAccessState> sharedAccessStateList = getSharedAccessStateDao().findMatching(sharedAccessStatePattern, this.connection);

		// If there's no entry yet for this user nothing has been explicitly accepted.
		if (sharedAccessStateList.isEmpty()) {
			// Returning early skips the record query when the user has accepted nothing.
			return Collections.emptyList();
		}

		// From there get the IDs of those shared access objects.
		final Set<Long> sharedAccessIds = BaseDao.toSet(sharedAccessStateList, SharedAccessState::getSharedAccessId);

		// Get all shared access objects for the user. Additionally, restrict to files in the given folder.
		// And keep only those that have been explicitly accepted by this user.
		return getSharedAccessesForUser(folderId, userId, orgId)
				.stream()
				.filter(sharedAccess -> sharedAccessIds.contains(sharedAccess.getId()))
				.collect(Collectors.toList());
	}

	/**
	 * Returns a list of shared access objects of a user.
	 * <br/>This list only excludes only those shared access objects the user has denied.
	 * <br/>This list can be refined to shared access objects for specific folders.
	 */
	@NotNull
	private final List<SharedAccess> getVisibleSharedAccesses(
			@Nullable
			Long folderId, //
			@NotNull
			Long userId, //
			@NotNull
			Long orgId) throws ServiceException, RestException, SQLException {
		// Unlike getAcceptedSharedAccesses, records with no state row (pending) are kept, and only
		// records with a denial are dropped.
		Objects.requireNonNull(userId, "Cannot get accessible shared access for user. UserIdId is null.");

		// First of all, get the states of shared access objects which were accepted or denied by this user.
		final SharedAccessState sharedAccessStatePattern = new SharedAccessState();
		// No accepted filter is set, so both accepted and denied rows are loaded into the map.
		sharedAccessStatePattern.setUserId(userId);
		final List<SharedAccessState> sharedAccessStateList = getSharedAccessStateDao().findMatching(sharedAccessStatePattern, this.connection);
		// Collectors.toMap throws IllegalStateException when two rows share a share id, so
		// duplicate decisions fail here.
		final Map<Long, SharedAccessState> sharedAccessIdToStateMap = sharedAccessStateList
				.stream()
				.collect(Collectors.toMap(SharedAccessState::getSharedAccessId, Function.identity()));

		// For example, states {42 accepted, 43 denied} and user records 42, 43 and 44 leave 42 and
		// 44.
		return getSharedAccessesForUser(folderId, userId, orgId)
				.stream()
				.filter(sharedAccess -> !sharedAccessIdToStateMap.containsKey(sharedAccess.getId()) || sharedAccessIdToStateMap.get(sharedAccess.getId()).getAccepted())
				.collect(Collectors.toList());
	}

	/**
	 * Returns a list of shared access objects for a user.
	 * <br/>This list can be refined to shared access objects for specific folders.
	 */
	@NotNull
	private final List<SharedAccess> getSharedAccessesForUser(
			@Nullable
			Long folderId, //
			@NotNull
			Long userId, //
			@NotNull
			Long orgId) throws ServiceException, RestException, SQLException {
		// Queries the records granted to the user directly and, when patternUnion supplies group
		// patterns, also those granted through the user's groups.
		Objects.requireNonNull(userId, "Cannot get shared access for user. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot get shared access for user. OrgId is null.");

		// Create the basic pattern.
		final SharedAccess sharedAccessPattern = new SharedAccess();
		sharedAccessPattern.setUserId(userId);
		sharedAccessPattern.setOrgId(orgId);
		// The folder restriction is added only when a folder id was given; otherwise every folder
		// matches.
		if (folderId != null) {
			sharedAccessPattern.setPortalFolderId(folderId);
		}

		// If there is a union for the user, also consider the shared access objects of its groups.
		SharedAccess resultPattern = new SharedAccess();

		// For each group entry the factory builds a pattern with the org, the folder id and the
		// group taken from masterId, and returns null when masterId is null. A true result means
		// resultPattern now holds the group alternatives, so the direct-user pattern is ORed in
		// beside them; otherwise the direct pattern is used alone.
		if (patternUnion.buildUnionPattern(userId, resultPattern, (resultType, masterId, detailId) -> {
			SharedAccess caPattern = new SharedAccess();
			caPattern.setOrgId(orgId);
			caPattern.setPortalFolderId(folderId);

			if (masterId != null) {
				caPattern.setGenericUserGroupId(masterId);
			} else {
				caPattern = null;
			}

			return caPattern;
		})) {
			try {
				resultPattern.addOrPattern(sharedAccessPattern);
			} catch (DatabaseException ex) {
				// A DatabaseException from building the OR pattern is rethrown as the unchecked
				// SharedAccessException.
				throw new SharedAccessException("Cannot set union pattern for shared access : " + ex.getMessage(), ex);
			}
		} else {
			// No union found, use the basic pattern.
			resultPattern = sharedAccessPattern;
		}

		// Execute query to create list of shared access objects for the user.
		// This consists of two parts: shared access explicitly for this user, and shared access implicitly for this user through a group membership.
		final List<SharedAccess> sharedAccesses = getSharedAccessDao().findMatching(resultPattern, this.connection);

		return sharedAccesses;
	}

	/**
	 * Returns a pattern for the shared access states a user accepted.
	 */
	@NotNull
	private final SharedAccessState createDefaultState(@NotNull Long userId) {
		// Builds a pattern for the user's accepted state rows: it matches userId and accepted
		// true. It also carries a select pattern taken from a reference state with sharedAccessId
		// set, plus a table name from SharedAccessState's simple name. Callers read only
		// getSharedAccessId from the matched rows.
		final SharedAccessState referencePattern = new SharedAccessState();
		referencePattern.setSharedAccessId(1L);

		final SharedAccessState resultPattern = new SharedAccessState();
		resultPattern.setUserId(userId);
		resultPattern.setAccepted(true);
		resultPattern.setSelectPattern(referencePattern);
		resultPattern.setTableName(SharedAccessState.class.getSimpleName());

		return resultPattern;
	}

	/**
	 * Removes expired shared access objects.
	 * This can be the retention period or expiryDate.
	 */
	public static void deleteExpiredSharedAccesses(
			@NotNull
			Long orgId, //
			Connection connection) throws SQLException, ServiceException {
		// Static and run on the caller's connection, so it needs no instance or injected fields.
		Objects.requireNonNull(orgId, "Cannot check and deleted expired shared access objects. OrgId is null.");

		// A single timestamp taken up front serves both the query and the per-record checks, so
		// all the comparisons agree.
		final Date currentDate = new Date();

		final SharedAccess sharedAccessPattern = new SharedAccess();
		final SharedAccess sharedAccessPattern1;
		final SharedAccess sharedAccessPattern2;

		try {
			sharedAccessPattern1 = new SharedAccess();
			sharedAccessPattern1.setOrgId(orgId);
			sharedAccessPattern1.addCondition("retentionPeriod", 6, 0);

			sharedAccessPattern2 = new SharedAccess();
			sharedAccessPattern2.setOrgId(orgId);
			sharedAccessPattern2.addCondition("expiryDate", 8, currentDate);

			// The query ORs two conditions that are both restricted to the org, one on
			// retentionPeriod and one on expiryDate against now. The loop below decides in Java
			// which matches are actually deleted.
			sharedAccessPattern.addOrPattern(sharedAccessPattern1);
			sharedAccessPattern.addOrPattern(sharedAccessPattern2);

		} catch (DatabaseException ex) {
			throw new ServiceException("Cannot build pattern to get expired shared access objects.", ex);
		}

		final List<SharedAccess> result = getSharedAccessDao().findMatching(sharedAccessPattern, connection);
		for (final SharedAccess sharedAccess : result) {

			// Expiry is checked first. A record whose expiry date is still in the future can still
			// be removed below once its retention period has run out.
			if (sharedAccess.getExpiryDate() != null && //
					sharedAccess.getExpiryDate().getTime() < currentDate.getTime()) {

				// The expiry date is exceeded. Delete the shared access.
				Logger.logSevere("Remove shared access object with ID '" //
						+ sharedAccess.getId() //
						+ "' because it is expired. Expiry date was '" //
						+ sharedAccess.getExpiryDate() + "'.");
				getSharedAccessDao().deleteById(sharedAccess.getId(), orgId, connection);

			} else if (sharedAccess.getRetentionPeriod() != null) {

				// The expiry date is not yet exceeded. However, it is possible, that the retention period is exceeded.
				final long retentionPeriodInMs = sharedAccess.getRetentionPeriod() * 60000L;
				final Date accessCreationDate = sharedAccess.getCreatedDate();

				// Retention is counted in minutes: 30 minutes is 30 × 60000 = 1,800,000 ms, so the
				// record is removed once now is past its creation time plus that amount. A record
				// without a creation date is kept.
				if (accessCreationDate != null && accessCreationDate.getTime() + retentionPeriodInMs < currentDate.getTime()) {

					// The retention period is exceeded. Delete the shared access.
					Logger.logSevere("Remove shared access object with ID '" //
							+ sharedAccess.getId() //
							+ "' because the retention period has expired. Creation date was '" //
							+ sharedAccess.getCreatedDate() //
							+ " and retention period in minutes '" //
							+ sharedAccess.getRetentionPeriod() + "'.");
					getSharedAccessDao().deleteById(sharedAccess.getId(), orgId, connection);
				}
			}
		}
	}

	/**
	 * Removes the user's state rows and every record whose userId is the user. Neither pattern
	 * sets the org, so rows match by user alone, and orgId is only null-checked.
	 */
	public void deleteSharedAccessesOfUser(
			@NotNull
			Long userId, //
			@NotNull
			Long orgId
	) throws ServiceException, SQLException {
		Objects.requireNonNull(userId, "Cannot delete shared access objects of user. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot delete shared access objects of user. OrgId is null.");

		// Delete shared access state.
		final SharedAccessState sharedAccessStatePattern = new SharedAccessState();
		sharedAccessStatePattern.setUserId(userId);
		final long removedSharedAccessStateCount = getSharedAccessStateDao().deleteMatching(sharedAccessStatePattern, this.connection);
		Logger.logSevere("Deleted " //
				+ removedSharedAccessStateCount //
				+ " entries from SharedAccessState table for UserIdId '" //
				+ userId + "'");

		// Delete shared access.
		final SharedAccess resultPattern = new SharedAccess();
		resultPattern.setUserId(userId);
		// This pattern matches on userId, so records the user created (refId) are not included.
		final long removedCount = getSharedAccessDao().deleteMatching(resultPattern, this.connection);
		Logger.logSevere("Deleted " //
				+ removedCount //
				+ " entries from SharedAccess table for UserIdId '" //
				+ userId + "'");
	}

	/**
	 * Removes every shared access of the folder in the org, with the states of its users, e.g.
	 * before the folder itself is deleted.
	 */
	public void deleteForFolder(@NotNull Long folderId, @NotNull Long orgId) throws ServiceException, SQLException {
		// orgId is null-checked inside getSharedAccessOnFolder. Each record's notifications are
		// removed before the record itself is deleted by id and org.
		Objects.requireNonNull(folderId, "Cannot delete shared access of folder. FolderId is null.");
		for (final SharedAccess sharedAccess : getSharedAccessOnFolder(folderId, orgId)) {
			DaoFactory.getDao(NotificationDao2.class).delete(ResourceKeyFactory.create(ResourceKind.SHARED_ACCESS_RESSOURCE, sharedAccess.getId()), this.connection);
			getSharedAccessDao().deleteById(sharedAccess.getId(), orgId, this.connection);
		}
		// Cleared once after the loop, so this session's cached states for the removed shares are
		// dropped.
		getStateCache().clearAll();
	}

	/**
	 * Removes every shared access of the document in the org, with the states of its users, e.g.
	 * before the document itself is deleted.
	 */
	public void deleteForDocument(@NotNull Long documentId, @NotNull Long orgId) throws ServiceException, SQLException {
		// Document counterpart of deleteForFolder, with the same per-record order.
		Objects.requireNonNull(documentId, "Cannot delete shared access of document. DocumentId is null.");
		for (final SharedAccess sharedAccess : getSharedAccessOnDocument(documentId, orgId)) {
			DaoFactory.getDao(NotificationDao2.class).delete(ResourceKeyFactory.create(ResourceKind.SHARED_ACCESS_RESSOURCE, sharedAccess.getId()), this.connection);
			getSharedAccessDao().deleteById(sharedAccess.getId(), orgId, this.connection);
		}
		getStateCache().clearAll();
	}

	/**
	 * Wipes an org's sharing data in two steps: first the state rows whose sharedAccessId matches
	 * against a pattern over the org's SharedAccess rows, then those SharedAccess rows themselves.
	 */
	public void deletePortalSharingData(@NotNull Long orgId) throws ServiceException, SQLException, DatabaseException {
		Objects.requireNonNull(orgId, "Cannot delete portal sharing data for org.");

		final SharedAccess sourceSharedAccess = new SharedAccess();
		sourceSharedAccess.setId(1L);

		final SharedAccess targetSharedAccess = new SharedAccess();
		targetSharedAccess.setOrgId(orgId);
		targetSharedAccess.setSelectPattern(sourceSharedAccess);
		targetSharedAccess.setTableName(SharedAccess.class.getSimpleName());

		final SharedAccessState targetSharedAccessState = new SharedAccessState();
		targetSharedAccessState.addCondition("sharedAccessId", 12, targetSharedAccess);

		// The state condition depends on the org's SharedAccess rows, so states are deleted while
		// those rows still exist; deleting the records first would leave the condition matching
		// nothing.
		DaoFactory.getDao(SharedAccessStateDao.class).deleteMatching(targetSharedAccessState, this.connection);

		final SharedAccess targetSharedAccess2 = new SharedAccess();
		targetSharedAccess2.setOrgId(orgId);
		// Deletes every record of the org, matching on the org alone.
		final long rowCount = DaoFactory.getDao(SharedAccessDao.class).deleteMatching(targetSharedAccess2, this.connection);
		Logger.logInfo("Deleted " + rowCount + " entries in SharedAccess for org '" + orgId + ".");
	}

}
