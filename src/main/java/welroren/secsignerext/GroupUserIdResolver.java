/*
 * Turns a group name into the ids of the users bound to that group, within the session's
 * organization. It finds the group by name, collects the ids of that group's bindings, and then
 * loads the user roles whose userGroupId is in that list. One injected connection serves all three
 * lookups.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserRole;

/**
 * Implementation of GroupUserIdLookup.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class GroupUserIdResolver implements GroupUserIdLookup {

    @Injected private Connection connection;
    /**
     * Supplies the organization id that scopes both the name lookup and the binding lookup.
     */
    @Injected private SessionContext orgContext;

    /**
     * Get all users ids from the group with the given name
     */
    @NotNull
    @Override
    public Set<Long> getUserIdsByGroupName(String groupName) throws ServiceException, SQLException, RestException {

        // Get the id of the extended user group
        ExtUserGroup extUserGroup = DaoFactory.getDao(ExtUserGroupMapper.class)
                .findByName(groupName, orgContext.getOrgId(), connection);
        Long userGroupId = extUserGroup == null ? null : extUserGroup.getId();

        // An unknown name ends in a RestException carrying status 404, never in an empty set.
        if (userGroupId == null) {
            throw new RestException("No Group with the name " + groupName + " has been found", 404);
        }

        // Execute query to get all users assigned to the given group
        List<Long> userGroupIds = DaoFactory.getDao(UserGroupBindingDao.class)
                .findUserGroups(userGroupId, orgContext.getOrgId(), connection)
                .stream()
                .map(BusinessObject::getId)
                .collect(Collectors.toList());

        UserRole role =  new UserRole();
        try {
            // A failure while building this condition reaches the caller as a ServiceException.
            role.addCondition("userGroupId", 12, userGroupIds);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set pattern condition for userGroupId in table UserGroup: " + e.getMessage(), e);
        }

        // The set drops duplicate user ids when one user holds several matching roles.
        return DaoFactory.getDao(UserRoleDao.class)
                .findMatchingRoles(role, connection)
                .stream()
                .map(UserRole::getUserIdId)
                .collect(Collectors.toSet());
    }
}
