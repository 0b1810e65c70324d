package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserRole;

/**
 * Widens a query on a user's rows to the rows of the user's groups: for each generic user group
 * the user belongs to, a pattern built by the caller is added to a union (OR) pattern.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PatternUnion {

	@Injected
	private Connection connection;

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
	 * The generic user groups that refer to a user group the user has a role in (the query of
	 * GenericUserGroupDao.findIdsByUserId, which does not compile yet; use it once it does).
	 */
	@NotNull
	private List<GenericUserGroup> findGroupsOfUser(@NotNull Long userId) throws DatabaseException, SQLException {
		UserRole columns = new UserRole();
		columns.setUserGroupId(1L);
		UserRole rolesOfUser = new UserRole();
		rolesOfUser.setUserIdId(userId);
		rolesOfUser.setSelectPattern(columns);
		rolesOfUser.setTableName("UserRole");
		GenericUserGroup pattern = new GenericUserGroup();
		pattern.addCondition("referenceId", 12, rolesOfUser);
		BaseDao<GenericUserGroup> groups = new BaseDao<GenericUserGroup>(RequestContext.current(), DaoConfig.getInstance()) {
			@Override
			protected GenericUserGroup newEntity() {
				return new GenericUserGroup();
			}
		};
		return groups.findMatching(pattern, this.connection);
	}
}
