package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.ProcessAccess;

/**
 * Removes the user groups of organisations (OrgService.clearOrgData), with what refers to each group
 * by its id: process accesses, group attributes, SAML and OIDC client links and memberships, the same
 * steps OrgDao.deleteOrg takes for each group. The built-in groups (DefaultUserGroupName) and the
 * SysAdmin group that OrgDao.createOrgWithAdmin makes stay, because the org's first admin is added to
 * them afterwards.
 */
public final class OrgUserGroupRemover {

	private OrgUserGroupRemover() {
	}

	public static void removeForOrgs(Long[] orgIds, RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException {
		Set<String> defaultNames = DefaultUserGroupName.getDescriptions();
		UserGroupDao userGroupDao = new UserGroupDao(requestContext, null);
		ProcessAccessDao processAccessDao = new ProcessAccessDao(requestContext, null);
		UserGroupAttributeDao userGroupAttributeDao = new UserGroupAttributeDao(requestContext, null);
		SamlSPUserGroupDao samlSPUserGroupDao = new SamlSPUserGroupDao(requestContext, null);
		OidcClientAuthorizer oidcClientAuthorizer = new OidcClientAuthorizer(requestContext, null);
		UserRoleDao userRoleDao = new UserRoleDao(requestContext, null);
		for (Long orgId : orgIds) {
			UserGroup search = new UserGroup();
			search.setOrgId(orgId);
			long count = 0;
			for (UserGroup group : userGroupDao.findMatching(search, connection)) {
				if ("SysAdmin".equals(group.getName()) || defaultNames.contains(group.getName())) {
					continue;
				}
				Long groupId = group.getId();
				ProcessAccess processAccess = new ProcessAccess();
				processAccess.setUserGroupId(groupId);
				processAccess.setActive(null);
				processAccessDao.delete(processAccess, connection);
				UserGroupAttribute attribute = new UserGroupAttribute();
				attribute.setUserGroupID(groupId);
				userGroupAttributeDao.delete(attribute, connection);
				SamlSPUserGroup samlSPUserGroup = new SamlSPUserGroup();
				samlSPUserGroup.setUserGroupId(groupId);
				samlSPUserGroupDao.delete(samlSPUserGroup, connection);
				OidcClientUsrGroup oidcClientUsrGroup = new OidcClientUsrGroup();
				oidcClientUsrGroup.setUserGroupId(groupId);
				oidcClientAuthorizer.delete(oidcClientUsrGroup, connection);
				UserRole role = new UserRole();
				role.setUserGroupId(groupId);
				userRoleDao.deleteRole(role, connection);
				UserGroup toDelete = new UserGroup();
				toDelete.setId(groupId);
				count += userGroupDao.delete(toDelete, connection);
			}
			Logger.logInfo("Removed " + count + " UserGroup objects of org " + orgId);
		}
	}
}
