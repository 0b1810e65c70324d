package welroren.secsignerext;

/**
 * Paths of the Microsoft Graph API (v1.0) that {@link GraphApiClient} calls, relative to the Graph
 * base URL. "{userPrincipalName}" and "{id}" are replaced by the user and the group identifier.
 */
public final class GraphPaths {

	/** All users of the tenant. */
	public static final String usersPath = "/v1.0/users";

	/** All groups of the tenant. */
	public static final String groupsPath = "/v1.0/groups";

	/** The groups and directory roles the user is a direct member of. */
	public static final String userGroupsPath = "/v1.0/users/{userPrincipalName}/memberOf";

	/** The groups the user is a member of, directly or through nested groups. */
	public static final String userMemberGroupsPath = "/v1.0/users/{userPrincipalName}/transitiveMemberOf";

	/** POST {"groupIds":[...]}: which of the groups the user is a member of, also through nesting. */
	public static final String userMemberOfCheckPath = "/v1.0/users/{userPrincipalName}/checkMemberGroups";

	/** The direct members of the group. */
	public static final String groupMembersPath = "/v1.0/groups/{id}/members";

	/** The members of the group, also those of nested groups. */
	public static final String transitiveGroupMembersPath = "/v1.0/groups/{id}/transitiveMembers";

	private GraphPaths() {
	}
}
