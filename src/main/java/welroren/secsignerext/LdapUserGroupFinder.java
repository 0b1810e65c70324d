package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * An {@link ExternalUserGroupFinder} to resolve LDAP and AzureAD user groups and retrieve users from it.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LdapUserGroupFinder implements ExternalUserGroupFinder {
	@Injected private Connection connection;
	@Injected private SessionContext orgContext;
	@Injected private ClientInfo directoryConfig;

	/**
	 * Returns the ids of the users inside external user groups (e.g. from and LDAP or AD) that the user with the
	 * given {@code signatureNr} is a member of. This list is used to resolve portfolios that are assigned to external
	 * groups.
	 *
	 * @param secSignId User's secSignId
	 * @return A {@link Set} of the ids of the users inside all groups that contain the user
	 * with the given {@code signatureNr}. If the user is not in any of the groups, an empty {@link Set} is returned.
	 */
	@Override
	public Set<Long> getExternalUserIds(SecSignID secSignId) throws ServiceException {
		// A null result, caused by a null id or a directory error, is treated like no groups and
		// yields an empty set.
		List<? extends DirectoryGroup> userGroups = getExternalUserGroups(secSignId, orgContext.getOrgId());
		Set<Long> ldapUserIds = new HashSet<>();

		if (!CollectionUtils.isEmpty(userGroups)) {

			// Check all user groups if they contain the portfolio from the mobile session
			for (DirectoryGroup userGroup : userGroups) {
					// One id is added per group, as returned by resolveId. Equal ids collapse in
					// the set.
					ldapUserIds.add(userGroup.resolveId(connection));
			}
		}

		return ldapUserIds;
	}

	/**
	 * Returns all external user groups (e.g. from an LDAP or AD) that includes the user with the given signatureNr.
	 *
	 * @param userSecSignId User's name
	 * @param orgId  ID of the organization to load config.
	 * @return A {@link List} of {@link DirectoryGroup}s, return null if the configuration cannot be read.
	 */
	@Override
	public List<? extends DirectoryGroup> getExternalUserGroups(SecSignID userSecSignId, Long orgId) {
		// With a null id, no directory query is made and null is returned.
		if (userSecSignId != null) {
			try {
				// Both LDAP and AzureAD configurations are searched, and groups from either are
				// returned together.
				return DirectoryServices.create(orgContext, directoryConfig, orgId)
						// Get groups from LDAP configurations
						.filterByType(DirectoryType.LDAP, Integer.valueOf(14))
						// Get groups from AzureAD configurations
						.filterByType(DirectoryType.AZUREAD)
						// Get all matching user groups for the given user name
						.findGroupsForUser(userSecSignId.getUserName(), null, connection, false);

			} catch (Exception e) {
				// Any exception is logged and swallowed. Callers then receive null, the same
				// result as for a null id.
				Logger.logStackTraceWithMessage(e, "Cannot get generic user group ids to check for " +
						"portfolios the user need to sign.");
			}
		}

		return null;
	}

	/**
	 * Returns the {@link DirectoryGroup} with the given {@code groupName} from the external
	 * user group system (e.g. LDAP or AD).
	 *
	 * @param orgId ID of the organization to load config.
	 * @param groupName Name of the AD or LDAP Group to be retrieved.
	 * @return the first found {@link DirectoryGroup} or null if none was found with the given name.
	 * @throws ServiceException if a directory error occurs.
	 */
	@Override
	@Nullable
	public DirectoryGroup findExternalUserGroup(Long orgId, String groupName) throws ServiceException {
		// Unlike getExternalUserGroups, this method does not catch errors from the directory; they
		// propagate to the caller.
		List<? extends DirectoryGroup> directoryGroups = DirectoryServices.create(orgContext, directoryConfig, orgId)
				.filterByType(DirectoryType.LDAP, Integer.valueOf(14))
				.filterByType(DirectoryType.AZUREAD)
				.findAllGroupsWithName(groupName, connection, false);
		if (CollectionUtils.isNotEmpty(directoryGroups)) {
			// With several matches, a warning is logged and the first element of the list is
			// returned, so the result depends on the order the directory services deliver.
			if (directoryGroups.size() > 1) {
				Logger.logWarning("Found more than one matching external user group for name '" + groupName + "'");
			}
			return directoryGroups.get(0);
		} else {
			return null;
		}
	}
}
