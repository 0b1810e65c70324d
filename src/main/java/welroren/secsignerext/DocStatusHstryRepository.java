package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.DocStatusHstry;

/**
 * DAO for the status history of the portal documents (DocStatusHstry): one row per recorded
 * change.
 */
public class DocStatusHstryRepository extends BaseDao<DocStatusHstry> {

	public DocStatusHstryRepository(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected DocStatusHstry newEntity() {
		return new DocStatusHstry();
	}

	/**
	 * The recorded changes of the document, oldest first.
	 */
	@NotNull
	public List<DocStatusHstry> findHistoryByDocumentId(@NotNull Long documentId, Connection connection) throws SQLException {
		Objects.requireNonNull(documentId, "Cannot get document status history. Document id is null.");
		DocStatusHstry pattern = new DocStatusHstry();
		pattern.setPortalDocumentId(documentId);
		pattern.setOrderBy("statusChangeDate ASC");
		return findMatching(pattern, connection);
	}
}
