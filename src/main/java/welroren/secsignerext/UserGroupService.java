/*
 * Declares the user group operations: reading a group by id or name, listing a user's group ids,
 * permission checks, and turning group names into ids within an org. UserContingentManager calls
 * resolveUserGroupIds and passes the result to setUserGroupsForType or removeUserGroupsForType to
 * give or take a user type's groups.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;

public interface UserGroupService {

    UserGroup getUserGroup(@NotNull Long id, @NotNull Long orgId) throws SQLException, ServiceException;

    UserGroup getUserGroupByName(@NotNull String groupName, @NotNull Long orgId) throws SQLException, ServiceException;

    @NotNull
    Set<Long> getUserGroupIds(@NotNull Long username, @NotNull Long orgId) throws SQLException;

    public boolean isAllowed(@NotNull Long userId, @NotNull String userGroupConstant, @NotNull Long orgId,  @Nullable SessionContext sessionContext, @Nullable ClientInfo clientInfo, @Nullable InetAddress addressForLog) throws SQLException, ServiceException;

    @Nullable
    Long findUserGroupId(String userTypeName, boolean createIfNotExists, @NotNull Long orgId) throws SQLException, ServiceException;

    /**
     * Declared non-null; UserContingentManager hands the list straight to the set and remove
     * methods below.
     */
    @NotNull
    List<Long> resolveUserGroupIds(@NotNull List<String> userGroupNames, @NotNull Long orgId) throws SQLException, ServiceException;

    void setUserGroupsForType(@NotNull Long id, @NotNull List<Long> userGroupIds, @NotNull Long orgId) throws SQLException, ServiceException, MaxLengthException;

    void removeUserGroupsForType(@NotNull Long id, @NotNull List<Long> userGroupIds, @NotNull Long orgId) throws SQLException, ServiceException;
}
