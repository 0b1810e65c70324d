package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalNoteFlags;

/**
 * Removes the portal data of a user ID when the user is deleted: the shares granted to the user,
 * the user's read and marked flags on notes, and the user's folders with their documents.
 */
@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortalUserService {

	@Injected
	private Connection connection;

	@Injected
	private SharedAccessManager sharedAccessManager;

	@Injected
	private PortalFolderService folderService;

	public void deleteUserData(@NotNull Long userIdId, @NotNull Long orgId) throws RestException {
		Objects.requireNonNull(userIdId, "Cannot delete the portal data of a user. UserIdId is null.");
		Objects.requireNonNull(orgId, "Cannot delete the portal data of a user. OrgId is null.");
		try {
			sharedAccessManager.deleteSharedAccessesOfUser(userIdId, orgId);

			PortalNoteFlags flags = new PortalNoteFlags();
			flags.setUserId(userIdId);
			long count = DaoFactory.getDao(PortalNoteFlagsDao.class).deleteMatching(flags, connection);
			Logger.logInfo("Deleted " + count + " entries in PortalNoteFlags for user '" + userIdId + "'.");

			folderService.deleteUserFolders(userIdId, orgId);
		} catch (ServiceException | SQLException e) {
			throw new RestException("Cannot delete the portal data of user '" + userIdId + "' in org '" + orgId + "': "
					+ e.getMessage(), e);
		}
	}
}
