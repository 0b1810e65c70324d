package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.FolderStatusHstry;

/**
 * DAO for the status history of the portal folders (FolderStatusHstry): one row per recorded
 * change.
 */
public class FolderStatusHstryRepository extends BaseDao<FolderStatusHstry> {

	public FolderStatusHstryRepository(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected FolderStatusHstry newEntity() {
		return new FolderStatusHstry();
	}

	/**
	 * The recorded changes of the folder, oldest first.
	 */
	@NotNull
	public List<FolderStatusHstry> findHistoryByFolderId(@NotNull Long folderId, Connection connection) throws SQLException {
		Objects.requireNonNull(folderId, "Cannot get folder status history. Folder id is null.");
		FolderStatusHstry pattern = new FolderStatusHstry();
		pattern.setPortalFolderId(folderId);
		pattern.setOrderBy("statusChangeDate ASC");
		return findMatching(pattern, connection);
	}
}
