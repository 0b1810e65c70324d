/*
 * Implements UserGroupService for one org at a time over the injected connection and
 * UserIdService. Group lookups by id or by name go through two local caches keyed without the org.
 * When a cached group belongs to another org, the lookup reads the DAO directly. isAllowed
 * resolves the user and then checks stored user roles or directory services, depending on the
 * user's id type. Adding and removing memberships write user-role rows and one audit entry per
 * change, then reprocess group visibility for the org and its tenants.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.UserGroupIpRange;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class UserGroupMembershipService implements UserGroupService {

  @Injected
  private Connection connection;

  @Injected
  private UserIdService userIdResolver;

  @Override
  public UserGroup getUserGroup(@NotNull final Long userGroupId, @NotNull final Long orgId)
      throws SQLException, ServiceException {
    Objects.requireNonNull(userGroupId, "Cannot get usergroup by id. User group id is null.");
    Objects.requireNonNull(orgId, "Cannot get usergroup by id. OrgId is null.");
    // The cache is keyed by group id alone, and orgId only reaches the DAO when an entry is
    // loaded. A cached group of another org is therefore not returned; the group is then read
    // directly.
    final UserGroup group = CacheManager.getInstance()
        .getOrCreateLocalCache(getClass(), Long.class, UserGroup.class)
        .getOrCompute(userGroupId, () -> {
          try {
            return DaoFactory.getDao(UserGroupDao.class)
                .findById(userGroupId, orgId, connection);
          } catch (SQLException exception) {
            // The cache loader lambda cannot throw the checked SQLException, so a DAO failure
            // reaches the caller unchecked.
            throw new RuntimeException("Cannot get user group by id: " + exception.getMessage(),
                exception);
          }
        });
    // A group that was not found comes back as null. Only a found group of a different org
    // triggers the direct read.
    if (group != null && !orgId.equals(group.getOrgId())) {
      return DaoFactory.getDao(UserGroupDao.class).findById(userGroupId, orgId, connection);
    }
    return group;
  }

  @Override
  public UserGroup getUserGroupByName(@NotNull final String groupName, @NotNull final Long orgId)
      throws SQLException, ServiceException {
    Objects.requireNonNull(groupName, "Cannot get usergroup. User group name is null.");
    Objects.requireNonNull(orgId, "Cannot get usergroup. OrgId is null.");
    // This is a separate String-keyed cache, keyed by group name alone. A cached group of another
    // org is not returned; the group is then read directly.
    final UserGroup group = CacheManager.getInstance()
        .getOrCreateLocalCache(getClass(), String.class, UserGroup.class)
        .getOrCompute(groupName, () -> {
          try {
            return DaoFactory.getDao(UserGroupDao.class)
                .findByName(groupName, orgId, connection);
          } catch (SQLException exception) {
            throw new RuntimeException("Cannot get user group by id: " + exception.getMessage(),
                exception);
          }
        });
    if (group != null && !orgId.equals(group.getOrgId())) {
      return DaoFactory.getDao(UserGroupDao.class).findByName(groupName, orgId, connection);
    }
    return group;
  }

  @NotNull
  @Override
  public Set<Long> getUserGroupIds(@NotNull final Long userId, @NotNull final Long orgId)
      throws SQLException {
    // Collects the group ids of the user's role rows in the org. Duplicate ids collapse in the
    // set, and a user with no roles gives an empty set.
    return DaoFactory.getDao(UserRoleDao.class).findUserRoles(userId, orgId, connection).stream()
        .map(UserRole::getUserGroupId)
        .collect(Collectors.toSet());
  }

  @Override
  public boolean isAllowed(@NotNull final Long userId, @NotNull final String groupName,
      @NotNull final Long orgId, @Nullable final SessionContext sessionContext,
      @Nullable final ClientInfo clientInfo, @Nullable final InetAddress address)
      throws SQLException, ServiceException {
    Objects.requireNonNull(userId, "Cannot check if user is member of a usergroup. UserId is null.");
    Objects.requireNonNull(groupName, "Cannot check if user is member of a usergroup. User group name is null.");
    Objects.requireNonNull(orgId, "Cannot check if user is member of a usergroup. OrgId is null.");

    // Reads the DAO directly, bypassing the name cache used by getUserGroupByName.
    final UserGroup group = DaoFactory.getDao(UserGroupDao.class)
        .findByName(groupName, orgId, connection);

    // An unknown group name denies access without resolving the user at all.
    if (group == null) {
      Logger.logSevere("No default user group with name " + groupName + " found.");
      return false;
    }

    UserId user;
    // RestException is rewrapped as ServiceException so the method keeps its declared exceptions.
    try {
      // The resolved user's id type selects the check in the return below.
      user = userIdResolver.getUserForOrg(userId, orgId);
    } catch (RestException e1) {
      throw new ServiceException(e1.getMessage(), e1);
    }

    // user id type 4 is checked against the stored user roles only
    return user.getUserIdTypeId().longValue() == 4L
        ? DaoFactory.getDao(UserRoleDao.class).isMember(userId, group.getId(), connection)
        : DirectoryServices
            .create(sessionContext, clientInfo, orgId)
            .refresh().isUserAllowed(
            userId,
            group,
            address,
            DaoFactory.getDao(UserGroupIpRangeDao.class)
                .findByExample(new UserGroupIpRange(), connection), connection, false);
  }

  @Override
  @Nullable
  public Long findUserGroupId(final String contextId, boolean exists, @NotNull final Long orgId)
      throws SQLException, ServiceException {
    // Any failure of the cached lookup, including the NullPointerException for a null contextId,
    // is only logged and treated as not found.
    UserGroup group = null;
    try {
      group = getUserGroupByName(contextId, orgId);
    } catch (Exception e) {
      Logger.logStackTrace(e);
    }
    if (group != null) {
      return group.getId();
    } else if (exists) {
      final String lowerId = contextId.toLowerCase();
      final UserGroup qbeBO = new UserGroup();
      try {
        qbeBO.addWhereFunctionPattern("name", 23);
      } catch (ConfigParseException e) {
        throw new ServiceException("Cannot set QBE pattern 'func lower' for user groups", e);
      }
      qbeBO.setName(lowerId);
      qbeBO.setOrgId(orgId);
      final List<UserGroup> userGroups = DaoFactory
          .getDao(UserGroupDao.class)
          .findByExample(qbeBO, connection);
      // Several matches are logged, and the first in DAO order is returned. No match falls through
      // to null.
      if (!userGroups.isEmpty()) {
        Logger.logSevere("Found " + userGroups.size() + " usergroups with lower case name '" + lowerId + "'");
        return userGroups.get(0).getId();
      }
    }
    return null;
  }

  @Override
  @NotNull
  public List<Long> resolveUserGroupIds(@NotNull final List<String> names, @NotNull final Long orgId) throws SQLException, ServiceException {
    Objects.requireNonNull(names, "Cannot get usergroup ids for names because the list is null");
    Objects.requireNonNull(orgId, "Cannot get usergroup ids for names because the orgId is null");

    final var userGroupDao = DaoFactory.getDao(UserGroupDao.class);
    final var ids = new LinkedList<Long>();
    // This does one lookup per name. Ids keep the input order, repeated names give repeated ids,
    // a name without a group in the org gives none, and an empty list gives an empty result.
    for (var name : names) {
      final var group = userGroupDao.findByName(name, orgId, connection);
      if (group != null) {
        ids.add(group.getId());
      }
    }
    return ids;
  }

  @Override
  public void setUserGroupsForType(@NotNull final Long userId, @NotNull final List<Long> groupIds,
      @NotNull Long orgId) throws SQLException, ServiceException, MaxLengthException {
    Objects.requireNonNull(userId, "Can't add user to groups. UserId is null.");
    Objects.requireNonNull(groupIds, "Can't add user to groups. User group ids are null.");
    Objects.requireNonNull(orgId, "Can't add user to groups. OrgId is null.");

    final var userRoleDao = DaoFactory.getDao(UserRoleDao.class);
    for (Long groupId : groupIds) {
      final UserRole userRole = new UserRole();
      userRole.setUserIdId(userId);
      userRole.setUserGroupId(groupId);
      // Counts rows that already pair this user and group. A row is inserted only when none
      // exists, so repeated calls or duplicate ids in the list add no second row.
      final long count = userRoleDao.countByExample(userRole, connection);
      if (count == 0) {
        try {
          userRoleDao.insert(userRole, connection);
        } catch (DatabaseException e) {
          // An insert failure stops the loop. Inserts and audit entries made for earlier ids stay
          // in place, and the visibility step below is skipped.
          throw new ServiceException("Cannot insert userId " + userId + " into userGroup " + groupId, e);
        }
        String message = "Inserted userId " + userId + " into userGroup " + groupId;
        // Writes one audit entry with code 2000 for each row actually inserted.
        DaoConfig.getInstance().writeAuditEntry(connection, orgId, 2000, message, userId, "userid", 0L, null);
      }
    }
    // Runs once after the loop, even when nothing was inserted or the list was empty.
    UserGroupVisibility.processOrgAndTenants(orgId);
  }

  @Override
  public void removeUserGroupsForType(@NotNull final Long userId, @NotNull final List<Long> groupIds,
      @NotNull final Long orgId) throws SQLException, ServiceException {
    Objects.requireNonNull(userId, "Can't remove user from groups. UserId is null.");
    Objects.requireNonNull(groupIds, "Can't remove user from groups. User group ids are null.");
    Objects.requireNonNull(orgId, "Can't remove user from groups. OrgId is null.");

    final var userRoleDao = DaoFactory.getDao(UserRoleDao.class);
    for (Long groupId : groupIds) {
      final UserRole userRole = new UserRole();
      userRole.setUserIdId(userId);
      userRole.setUserGroupId(groupId);
      long count = userRoleDao.countByExample(userRole, connection);
      // A row is deleted only when exactly one matches. With none, or with two or more, nothing is
      // deleted or audited for that group id.
      if (count == 1) {
        userRoleDao.deleteByExample(userRole, connection);
        String message = "Removed userId " + userId + " from userGroup " + groupId;
        // Writes one audit entry with code 2001 for each removal.
        DaoConfig.getInstance().writeAuditEntry(connection, orgId, 2001, message, userId, "userid", 0L, null);
      }
    }
    // Visibility is reprocessed once after all removals, even when nothing was removed.
    UserGroupVisibility.processOrgAndTenants(orgId);
  }
}
