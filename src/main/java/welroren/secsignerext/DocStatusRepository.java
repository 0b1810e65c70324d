package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.DocStatus;

/**
 * DAO for the current status row of each portal document (DocStatus).
 */
public class DocStatusRepository extends BaseDao<DocStatus> {

	public DocStatusRepository(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocStatus newEntity() {
		return new DocStatus();
	}

	/**
	 * Removes the status row of the given document, e.g. when the document itself is deleted.
	 */
	public long deleteByDocumentId(@NotNull Long documentId, Connection connection) throws ServiceException, SQLException {
		DocStatus example = new DocStatus();
		example.setPortalDocumentId(documentId);
		return deleteMatching(example, connection);
	}

}
