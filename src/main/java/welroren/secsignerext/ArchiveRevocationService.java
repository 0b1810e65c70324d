package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = true)
public class ArchiveRevocationService {

    @Injected
    private ArchDocumentRepository archDocumentDao;

    /**
     * Revokes {@link ArchDocument}.
     *
     * @param userId                 ID of the user who revokes the document
     * @param workflDocumentId       the corresponding id of the workfl document to be revoked
     * @param documentRevocationType the type of the document revocation
     * @param revocationReason       the reason for the document revocation
     * @return true when the document was revoked, false if no archived document exists
     * @throws ServiceException if the document is already revoked or a database error occurs
     */
    public boolean revokeDocument(@NotNull Long userId, @NotNull Long workflDocumentId, @NotNull RevocationType documentRevocationType, String revocationReason) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(userId, "Cannot revoke workflow document. User ID is null.");
        Objects.requireNonNull(workflDocumentId, "Cannot revoke workflow document. Workflow document ID is null.");
        Objects.requireNonNull(documentRevocationType, "Cannot revoke workflow document. Revocation type is null.");

        ArchDocument archDocument;
        try {
            Optional<ArchDocument> archDocumentOptional = archDocumentDao.findOptionalByDocumentId(workflDocumentId);
            if (archDocumentOptional.isPresent()) {
                archDocument = archDocumentOptional.get();
            } else {
                Logger.logInfo("No corresponding archived document exists.");
                return false;
            }
        } catch (DaoException e) {
            throw new ServiceException("Error reading document from database", e);
        }

        if (archDocument.getRevokedAt() != null) {
            throw new ServiceException("Cannot revoke workflow document. Workflow document is already revoked.");
        }
        ArchDocument update = new ArchDocument();
        update.setRevokedBy(userId);
        update.setRevokedAt(new Date());
        update.setRevocationReason(revocationReason);
        update.setRevocationType(documentRevocationType.getDbId());
        try {
            archDocumentDao.updateDocument(archDocument.getId(), update);
        } catch (DaoException e) {
            throw new ServiceException("Error updating revoked document from database", e);
        }

        return true;
    }

    /**
     * Reverts the revocation of the {@link ArchDocument} of a workflow document.
     *
     * @param workflDocumentId the corresponding id of the workfl document whose revocation is undone
     * @return true when the revocation was undone, false if no archived document exists
     * @throws ServiceException if the document is not revoked, is permanently revoked or a database error occurs.
     */
    public boolean undoRevokeDocument(@NotNull Long workflDocumentId) throws ServiceException, MaxLengthException {
        Objects.requireNonNull(workflDocumentId, "Cannot undo revoke archived workflow document. Workflow document ID is null.");

        ArchDocument archDocument;
        try {
            Optional<ArchDocument> archDocumentOptional = archDocumentDao.findOptionalByDocumentId(workflDocumentId);
            if (archDocumentOptional.isPresent()) {
                archDocument = archDocumentOptional.get();
            } else {
                Logger.logInfo("No corresponding archived document exists.");
                return false;
            }
        } catch (DaoException e) {
            throw new ServiceException("Error reading document from database", e);
        }

        if (archDocument.getRevokedAt() == null) {
            throw new ServiceException("Cannot undo revoke workflow document. Workflow document is not revoked.");
        }

        if (archDocument.isPermanentlyRevoked()) {
            throw new ServiceException("Cannot undo revoke workflow document. Workflow document is permanently revoked.");
        }
        try {
            archDocumentDao.revokeDocument(archDocument.getId());
        } catch (DaoException e) {
            throw new ServiceException("Error updating revoked document from database", e);
        }
        return true;
    }

    public ArchDocument getArchDocument(@NotNull Long workflDocumentId) throws ServiceException {
        Objects.requireNonNull(workflDocumentId, "workflDocumentId must not be null");
        try {
            return archDocumentDao.findByDocumentId(workflDocumentId);
        } catch (DaoException e) {
            throw new ServiceException("ArchDocument could not be retrieved.", e);
        }
    }

    public List<ArchDocument> getArchDocumentsByPortfolio(@NotNull Long portfolioId) throws ServiceException {
        try {
            return archDocumentDao.findByPortfolioId(portfolioId);
        } catch (DaoException e) {
            throw new ServiceException("Error retrieving documents for portfolio id", e);
        }
    }
}
