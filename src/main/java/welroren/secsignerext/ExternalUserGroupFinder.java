package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * An {@link ExternalUserGroupFinder} can load user groups (e.g. from an LDAP or the AzureADGraph) and resolves the
 * users within these groups.
 */
public interface ExternalUserGroupFinder {
	/**
	 * Returns the ids of the users inside external user groups (e.g. from and LDAP or AD) that the user with the
	 * given {@code signatureNr} is a member of. This list is used to resolve portfolios that are assigned to external
	 * groups.
	 *
	 * @param signatureNr SecSign userName.
	 * @return A {@link Set} of the ids of the users inside all groups that contain the user
	 * with the given {@code signatureNr}. If the user is not in any of the groups, an empty {@link Set} is returned.
	 */
	Set<Long> getExternalUserIds(SecSignID signatureNr) throws ServiceException;

	/**
	 * Returns all external user groups (e.g. from and LDAP or AD) that includes the user with the given signatureNr.
	 *
	 * @param orgId  ID of the organization to load config.
	 * @param secSignId User's secSignId
	 * @return A {@link List} of {@link DirectoryGroup}s, return null if the configuration cannot be read.
	 */
	List<? extends DirectoryGroup> getExternalUserGroups(SecSignID secSignId, Long orgId);

	/**
	 * Returns the {@link DirectoryGroup} with the given {@code adGroupName} from the external
	 * user group system (e.g. LDAP or AD).
	 *
	 * @param orgId        ID of the organization to load config.
	 * @param adGroupName Name of the AD or LDAP Group to be retrieved.
	 * @return the first found {@link DirectoryGroup} or null if none was found with the given name.
	 * @throws ServiceException if a directory error occurs.
	 */
	@Nullable
	DirectoryGroup findExternalUserGroup(Long orgId, String adGroupName) throws ServiceException;
}
