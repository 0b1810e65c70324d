package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.Group;
import welroren.user.bo.UserGroup;

/**
 * Widens a query on a user's rows to the rows of the user's groups: for each generic user group
 * the user belongs to, a pattern built by the caller is added to a union (OR) pattern.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PatternUnion {

	@Injected
	private Connection connection;
	@Injected
	private ContactDirectoryGroupService contactDirService;
	@Injected
	private ExternalUserGroupFinder externalGroupFinder;

	/**
	 * Builds the pattern of one group.
	 */
	@FunctionalInterface
	public interface GroupPatternFactory<T extends BusinessObject> {

		/**
		 * @param groupTypeId the type of the generic group (local or external)
		 * @param groupId the id of the generic user group
		 * @param referenceId the id of the group the generic group refers to
		 * @return the pattern for the group, or null to leave the group out
		 */
		T create(Long groupTypeId, Long groupId, Long referenceId);
	}

	/**
	 * Adds the group patterns of the user's generic groups to the union pattern.
	 *
	 * @return true when at least one group pattern was added, false when the user has no group (the
	 *         union pattern is then unchanged)
	 */
	public <T extends BusinessObject> boolean buildUnionPattern(@NotNull Long userId, @NotNull T unionPattern, @NotNull GroupPatternFactory<T> factory) throws ServiceException, SQLException {
		boolean added = false;
		try {
			for (GenericUserGroup group : findGroupsOfUser(userId)) {
				T pattern = factory.create(group.getTypeId(), group.getId(), group.getReferenceId());
				if (pattern != null) {
					unionPattern.addOrPattern(pattern);
					added = true;
				}
			}
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot build the group union pattern of user '" + userId + "': " + e.getMessage(), e);
		}
		return added;
	}

	/**
	 * Adds a step signer pattern for each group of the SecSign ID to the union pattern. The factory
	 * is called with exactly one of its arguments set: a user group id, a contact directory group id
	 * or a generic user group id (in this order).
	 *
	 * @return true when at least one group pattern was added; false when there is no SecSign ID or it
	 *         has no group (the union pattern is then unchanged)
	 */
	public <T extends BusinessObject> boolean addSignerGroupPatterns(@Nullable SecSignID secSignId, @NotNull T unionPattern,
			@NotNull GroupPatternFactory<T> factory) throws ServiceException, RestException, SQLException {
		if (secSignId == null) {
			return false;
		}
		return addGroupPatterns(findGroupIds(secSignId), unionPattern, factory);
	}

	/**
	 * Adds the manager patterns and the observer patterns of the groups of the SecSign ID to their
	 * union patterns, the factories called as in {@link #addSignerGroupPatterns}.
	 *
	 * @return true when at least one group pattern was added to either union pattern
	 */
	public <M extends BusinessObject, O extends BusinessObject> boolean addManagerAndObserverGroupPatterns(@Nullable SecSignID secSignId,
			@NotNull M managerUnion, @NotNull GroupPatternFactory<M> managerFactory, @NotNull O observerUnion,
			@NotNull GroupPatternFactory<O> observerFactory) throws ServiceException, RestException, SQLException {
		if (secSignId == null) {
			return false;
		}
		GroupIds groups = findGroupIds(secSignId);
		boolean managersAdded = addGroupPatterns(groups, managerUnion, managerFactory);
		boolean observersAdded = addGroupPatterns(groups, observerUnion, observerFactory);
		return managersAdded || observersAdded;
	}

	/** The ids of the groups of a SecSign ID, by kind of group. */
	private static final class GroupIds {
		final Set<Long> userGroupIds = new LinkedHashSet<>();
		final Set<Long> contactDirGroupIds = new LinkedHashSet<>();
		final Set<Long> genericGroupIds = new LinkedHashSet<>();
	}

	private <T extends BusinessObject> boolean addGroupPatterns(GroupIds groups, T unionPattern, GroupPatternFactory<T> factory) throws ServiceException {
		boolean added = false;
		try {
			for (Long id : groups.userGroupIds) {
				added |= addOrPattern(unionPattern, factory.create(id, null, null));
			}
			for (Long id : groups.contactDirGroupIds) {
				added |= addOrPattern(unionPattern, factory.create(null, id, null));
			}
			for (Long id : groups.genericGroupIds) {
				added |= addOrPattern(unionPattern, factory.create(null, null, id));
			}
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot build the group union pattern: " + e.getMessage(), e);
		}
		return added;
	}

	private static <T extends BusinessObject> boolean addOrPattern(T unionPattern, T pattern) throws DatabaseException {
		if (pattern == null) {
			return false;
		}
		unionPattern.addOrPattern(pattern);
		return true;
	}

	/**
	 * The groups of the SecSign ID: the user groups of its user (also those bound to its external
	 * groups), the contact directory groups it is an entry of and the generic user groups of its
	 * local and external groups.
	 */
	private GroupIds findGroupIds(@NotNull SecSignID secSignId) throws ServiceException, RestException, SQLException {
		GroupIds groups = new GroupIds();
		Long userIdId = secSignId.getUserIdId();
		Long orgId = secSignId.getOrgId();
		if (userIdId != null) {
			for (UserGroup group : DaoFactory.getDao(UserGroupDao.class).getUserGroups(userIdId, false, false, this.connection)) {
				groups.userGroupIds.add(group.getId());
			}
			groups.genericGroupIds.addAll(DaoFactory.getDao(GenericUserGroupDao.class).findIdsByUserId(userIdId, true, this.connection));
		}
		if (!StringUtil.isNullOrEmpty(secSignId.getUserName()) && orgId != null) {
			groups.contactDirGroupIds.addAll(this.contactDirService.getGroupIdsOfSecSignId(orgId, secSignId.getUserName()));
		}
		List<? extends DirectoryGroup> externalGroups = this.externalGroupFinder.getExternalUserGroups(secSignId, orgId);
		if (externalGroups != null) {
			for (DirectoryGroup group : externalGroups) {
				if (group.getGenericUserGroupId().isPresent()) {
					Long genericGroupId = group.getGenericUserGroupId().get();
					groups.genericGroupIds.add(genericGroupId);
					// Local user groups bound to the external group count as groups of the user too.
					if (group.isGeneric()) {
						Group resolved = DaoFactory.getDao(GenericUserGroupDao.class).resolveGroupById(genericGroupId, this.connection);
						if (resolved instanceof ExtUserGroup) {
							groups.userGroupIds.addAll(DaoFactory.getDao(UserGroupBindingDao.class).getUserGroupIds(((ExtUserGroup) resolved).getId(), this.connection));
						}
					}
				}
			}
		}
		return groups;
	}

	/**
	 * The generic user groups that refer to a user group the user has a role in.
	 */
	@NotNull
	private List<GenericUserGroup> findGroupsOfUser(@NotNull Long userId) throws DatabaseException, SQLException, ServiceException {
		GenericUserGroupDao dao = DaoFactory.getDao(GenericUserGroupDao.class);
		List<GenericUserGroup> groups = new ArrayList<>();
		for (Long id : dao.findIdsByUserId(userId, false, this.connection)) {
			groups.add(dao.findById(id, this.connection));
		}
		return groups;
	}
}
