package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.archive.bo.ArchDocument;
import welroren.workflow.bo.WorkflDocument;

/**
 * Coordinates the revocation or undo revocation of documents in the workflow and the archive.
 *
 * <p>This class is responsible for managing the revocation state of documents
 * across the workflow and archive systems. It updates the archive portfolio status accordingly.</p>
 *
 * <p>The class provides methods to revoke documents, undo revocation, and check
 * the revocation state of documents in a specific portfolio.</p>
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = true)
public class DocumentRevocationCoordinator {

    /**
     * The class keeps no per-call state; its only fields are the injected stores used by every
     * call.
     */
    @Injected
    private WorkflowDocumentService workflowDocumentStore;

    @Injected
    private ArchiveRevocationService archiveDocumentStore;

    @Injected
    private ArchiveService archiveStatusUpdater;


    /**
     * Revokes a workflow document and its associated archived document.
     *
     * <p>This method updates the revocation state of the workflow document and
     * of the archived document. It also updates the archive portfolio
     * to reflect the new state.</p>
     *
     * @param userId the ID of the user performing the revocation
     * @param workflDocId the ID of the workflow document to revoke
     * @param revocationType the type of revocation to apply
     * @param comment any additional comment (not mandatory)
     * @throws SQLException if the database operation fails
     * @throws ServiceException if a service error occurs or neither document exists
     */
    public void revokeDocument(@NotNull Long userId,
                               @NotNull Long workflDocId,
                               @NotNull RevocationType revocationType,
                               @Nullable String comment) throws SQLException, ServiceException {

        // Fails before any store is touched, so a null argument never leaves the document partly
        // revoked.
        Objects.requireNonNull(userId, "Cannot revoke document. userId must not be null");
        Objects.requireNonNull(workflDocId, "Cannot revoke document. workflowDocumentId must not be null");
        Objects.requireNonNull(revocationType, "Cannot revoke document. revokeType must not be null");

        // revoke workflow document
        boolean workflowDocumentFound = workflowDocumentStore.revokeWorkflowDocument(userId,
                                                                                     workflDocId,
                                                                                     revocationType,
                                                                                     comment);
        // revoke archive document
        boolean archiverDocumentFound;
        // Runs after the workflow revocation on the same document ID. A DatabaseException from the
        // archive is rewrapped as a ServiceException.
        try {
            archiverDocumentFound = archiveDocumentStore.revokeDocument(userId, workflDocId, revocationType, comment);
        } catch (DatabaseException dbe) {
            throw new ServiceException("Failed to revoke archive workflow document: " + workflDocId, dbe);
        }

        // change archive portfolio status if archive document found
        if (archiverDocumentFound) {
            // The archive document is looked up by the workflow document ID. Its portfolio then
            // takes the invalidation type mapped from the revocation type.
            ArchDocument archDoc = this.archiveDocumentStore.getArchDocument(workflDocId);
            this.archiveStatusUpdater.updatePortfolioState(archDoc.getArchPortfolioId(),
                                                           revocationType.getInvalidationType());
        }
        // Checked only after both stores have been tried, so a document that exists in just one of
        // them still counts as revoked.
        if (!workflowDocumentFound && !archiverDocumentFound) {
            throw new ServiceException("Cannot revoke workflow document. Workflow document does not exist.");
        }
    }

    /**
     * Undoes the revocation of a workflow document and its associated archived document.
     *
     * <p>This method undoes the revocation of the workflow document and of the archived
     * document. The archive portfolio status is restored when no revoked document is left
     * in the portfolio.</p>
     *
     * @param userId the ID of the user performing the undo operation
     * @param workflDocId the ID of the workflow document to restore
     * @param lastPortfolioState the last portfolio state before the revocation
     * @throws ServiceException if a service error occurs or neither document exists
     */
    public void undoRevokeDocument(@NotNull Long userId,
                                   @NotNull Long workflDocId,
                                   @NotNull PortfolioState lastPortfolioState) throws ServiceException {

        Objects.requireNonNull(userId, "Cannot undo revoke document. user must not be null");
        Objects.requireNonNull(workflDocId, "Cannot undo revoke document. workflowDocumentId must not be null");
        Objects.requireNonNull(workflDocId, "Cannot undo revoke document. lastPortfolioState must not be null");

        // undo revoke workflow document
        boolean documentFound;
        // MaxLengthException from either store is rewrapped as a ServiceException that carries the
        // document ID.
        try {
            documentFound = workflowDocumentStore.undoRevokeWorkflowDocument(userId, workflDocId);
        } catch (MaxLengthException e1) {
            throw new ServiceException("Failed to undo revocation on workflow document: " + workflDocId, e1);
        }

        // undo revoke archive document
        boolean archiverDocumentFound;
        try {
            archiverDocumentFound = archiveDocumentStore.undoRevokeDocument(workflDocId);
        } catch (MaxLengthException e) {
            throw new ServiceException("Failed to revoke archive workflow document: " + workflDocId, e);
        }

        // restore archive portfolio status if needed
        if (archiverDocumentFound) {
            ArchDocument archDoc = this.archiveDocumentStore.getArchDocument(workflDocId);
            // only restore archive portfolio status when no other revoked document is found in the portfolio
            if (!hasArchivedDocuments(archDoc.getArchPortfolioId())) {
                // The state restored is the one the caller supplies; this class does not record
                // the portfolio state that held before the revocation.
                this.archiveStatusUpdater.updatePortfolioState(archDoc.getArchPortfolioId(), lastPortfolioState);
            }
        }

        // As with revocation, it is enough for the document to be found in one store.
        if (!documentFound && !archiverDocumentFound) {
            throw new ServiceException("Cannot undo revoke workflow document. Workflow document does not exist.");
        }
    }

    /**
     * Checks if there are any revoked archived documents in a given portfolio.
     *
     * @param portfolioId the ID of the archive portfolio to check
     * @return {@code true} if there are revoked documents in the portfolio, {@code false} otherwise
     * @throws ServiceException if a service error occurs
     */
    private final boolean hasArchivedDocuments(@NotNull Long portfolioId) throws ServiceException {
        // A document counts as revoked when revokedAt is set. An empty portfolio gives false,
        // which lets undoRevokeDocument restore the status.
        Objects.requireNonNull(portfolioId, "archPortfolioId is null.");
        List<ArchDocument> archiveDocuments = this.archiveDocumentStore.getArchDocumentsByPortfolio(portfolioId);
        return archiveDocuments.stream().anyMatch(entry -> entry.getRevokedAt() != null);
    }

    /**
     * Checks if there are any permanently revoked workflow documents in a given portfolio.
     *
     * @param portfolioId the ID of the portfolio to check
     * @return {@code true} if there are permanently revoked documents in the portfolio, {@code false} otherwise
     * @throws SQLException if the database operation fails
     * @throws ServiceException if a service error occurs
     */
    public boolean hasDocumentsInPortfolio(@NotNull Long portfolioId) throws SQLException, ServiceException {
        Objects.requireNonNull(portfolioId, "portfolioId is null.");
        // An empty document list gives false.
        List<WorkflDocument> documents = this.workflowDocumentStore.listWorkflowDocuments(portfolioId);
        return documents.stream().anyMatch(doc -> Boolean.TRUE.equals(doc.isPermanentlyRevoked()));
    }
}
