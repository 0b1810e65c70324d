package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.FolderStatus;

/**
 * DAO for the current status row of each portal folder (FolderStatus).
 */
public class FolderStatusRepository extends BaseDao<FolderStatus> {

	public FolderStatusRepository(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FolderStatus newEntity() {
		return new FolderStatus();
	}

	/**
	 * Removes the status row of the given folder, e.g. when the folder itself is deleted.
	 */
	public long deleteByFolderId(@NotNull Long folderId, Connection connection) throws ServiceException, SQLException {
		FolderStatus example = new FolderStatus();
		example.setPortalFolderId(folderId);
		return deleteMatching(example, connection);
	}

}
