/*
 * Reads and updates archived document rows through the inherited BaseDao finders and update.
 * Listing by portfolio builds a template entity that serves as the select pattern, so the document
 * bytes, signatures and validation report are included only when asked for. The download count is
 * kept in its own column, or in an "INTERNAL" entry of the JSON signatures list while that column
 * is zero. getDownloadCount reads the count from either place; updateDocument drops that entry and
 * writes the given count to the column.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;

public class ArchDocumentDao extends BaseDao<ArchDocument> {

    public ArchDocumentDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ArchDocument newEntity() {
        return new ArchDocument();
    }

    public List<ArchDocument> listDocumentsByPortfolio(@NotNull Long archivedPortfolioId, boolean withDocument, boolean withSignatures, Connection connection) throws SQLException {
        Objects.requireNonNull(archivedPortfolioId, "archivedPortfolioId must not be null");
        ArchDocument document = new ArchDocument();
        document.setArchPortfolioId(archivedPortfolioId);
        // The pattern entity leaves the three byte fields null unless their flag is set.
        document.setSelectPattern(createDocumentTemplate(withDocument, withSignatures));

        return findMatching(document, connection);
    }

    public ArchDocument findDocument(Long id, Connection connection) {
    	try {
			// A SQLException becomes a null result, so callers cannot tell a failed query from a
			// missing document.
			return findById(id, connection);
		} catch (SQLException e) {
			return null;
		}
    }

	public static Long getDownloadCount(ArchDocument archDocument) throws JsonParseException {
		// Only a zero column value falls back to the signatures JSON; any other value is returned
		// as it is.
		if (archDocument.getDownloadCount() == 0L) {
			Map<String, Object> internalSignature = null;
			if (archDocument.getSignatures() != null) {
				// The signatures bytes are parsed as a JSON object whose "array" member lists the
				// signature entries; the first entry that has an "INTERNAL" key wins.
				List<Object> signatureList = (List<Object>) JsonParser.parse(archDocument.getSignatures()).asMap().get("array");
				for (Object signatureEntry : signatureList) {
					Map<String, Object> map = (Map) signatureEntry;
					if (map.containsKey("INTERNAL")) {
						internalSignature = map;
						break;
					}
				}
			}
			if (internalSignature != null) {
				// The stored value is cast to Long, and a missing key gives 0.
				return (Long) internalSignature.getOrDefault("documentDownloadCount", 0L);
			}
			// Example: the column is 0 and no entry has "INTERNAL", so the result is 0.
			return 0L;
		}
		return archDocument.getDownloadCount();
	}

	public void updateDocument(ArchDocument archDocument, Long downloadCount, Connection connection) throws ServiceException, SQLException, JsonParseException, MaxLengthException, ConcurrencyException {
		// The JSON is cleaned up only while the column is still zero; after that, only the column
		// changes.
		if (archDocument.getDownloadCount() == 0L) {
			List<Object> signatureList = new ArrayList<>();
			Map<String, Object> internalSignature = null;
			if (archDocument.getSignatures() != null) {
				signatureList = (List<Object>) JsonParser.parse(archDocument.getSignatures()).asMap().get("array");
				for (Object signatureEntry : signatureList) {
					Map<String, Object> map = (Map) signatureEntry;
					if (map.containsKey("INTERNAL")) {
						internalSignature = map;
						break;
					}
				}
			}
			if (internalSignature != null) {
				// The entry is removed and the remaining list is written back as UTF-8 JSON. A
				// later getDownloadCount then finds no "INTERNAL" entry, so passing 0 here makes
				// later reads return 0.
				signatureList.remove(internalSignature);
				archDocument.setSignatures(JsonWriter.write(signatureList).getBytes(StandardCharsets.UTF_8));
			}
		}
		archDocument.setDownloadCount(downloadCount);
		try {
			// An update that touches zero rows means the row is gone, which is reported as a
			// ConcurrencyException.
			if (update(archDocument, connection) == 0) {
				throw new ConcurrencyException("ArchDocument with ID " + archDocument.getId() + " no longer exists.");
			}
		} catch (DatabaseException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

    /**
     * Every field gets a placeholder value except the three byte fields, which get an empty array
     * only when their flag is set. The signatures flag covers both the signatures and the
     * validation report.
     */
    private final ArchDocument createDocumentTemplate(boolean withDocument, boolean withSignatures) {
        ArchDocument document = new ArchDocument();
        document.setArchPortfolioId(1L);
        document.setWorkflDocumentId(1L);
        document.setDocumentName("");
        document.setDocument(withDocument ? new byte[0] : null);
        document.setDownloadCount(1L);
        document.setHasSignature(true);
        document.setSignaturesValid(true);
        document.setSignatures(withSignatures ? new byte[0] : null);
        document.setValidationReportDoc(withSignatures ? new byte[0] : null);
        document.setRevokedBy(1L);
        document.setRevokedAt(new Date());
        document.setRevocationReason("");
        document.setRevocationType(1L);
        return document;
    }

}
