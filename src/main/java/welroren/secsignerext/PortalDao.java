package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalConfig;

/**
 * Removes the portal data of an organisation when the organisation is deleted: its shares, its
 * documents with their metadata and notes, its folders and its portal settings.
 */
@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortalDao {

	@Injected
	private Connection connection;

	@Injected
	private SharedAccessManager sharedAccessManager;

	@Injected
	private PortalDocumentService documentService;

	@Injected
	private PortalFolderService folderService;

	/**
	 * The shares go first because they refer to documents and folders, the documents before the
	 * folders that hold them, the settings last.
	 */
	public void deleteByOrgId(@NotNull Long orgId) throws ServiceException, SQLException {
		Objects.requireNonNull(orgId, "Cannot delete the portal data of an org. OrgId is null.");
		try {
			sharedAccessManager.deletePortalSharingData(orgId);
			documentService.deleteOrgPortalDocuments(orgId);
			folderService.deleteOrgFolderData(orgId);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot delete the portal data of org '" + orgId + "': " + e.getMessage(), e);
		}

		PortalConfig portalConfig = new PortalConfig();
		portalConfig.setOrgId(orgId);
		long count = DaoFactory.getDao(PortalConfigDao.class).deleteMatching(portalConfig, connection);
		Logger.logInfo("Deleted " + count + " entries in PortalConfig for org '" + orgId + "'.");
	}
}
