package welroren.secsignerext;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.forms.bo.Form;
import welroren.workflow.bo.WorkflDocument;

/**
 * Service for WorkflowDocument entity.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowDocumentService {
    /**
     * Dao for workflow document operations
     */
    @Injected
    private WorkflDocumentRepository workflowDocumentDao;
    /**
     * Service for anything concerning the upload of files
     */
    @Injected
    private UploadDocRequestService contentValidator;
    /**
     * The workflow template service
     */
    @Injected
    private WorkflowTemplateService templateService;
    /**
     * The Form Service
     */
    @Injected
    private FormService formService;
    /**
     * Config with license information
     */
    @Injected
    private ResultSupplier configService;

    /**
     * Gets all the details of workflow document (excluding the actual content).
     * 
     * @param workflowDocumentid the OID of the workflow document
     * @return the workflow document
     * @throws RestException if an error occurs
     */
    @NotNull
    public WorkflDocument getWorkflowDocument(@NotNull Long workflowDocumentid) throws RestException {
        try {
            // DAO errors become a 500.
            WorkflDocument doc = this.workflowDocumentDao.findById(workflowDocumentid);
            if (doc == null) {
                throw RestRequest.itemNotFound("workflow document", (Object) workflowDocumentid);
            }
            return doc;
        } catch (DaoException e) {
            throw new RestException("Error reading document from database", 500, e);
        }
    }

    /**
     * Gets the document from the templates table if isTemplate is set to true, otherwise from the workflows table.
     * 
     * @param docId the OID of the document/template
     * @param isTemplate indicates if it is a template
     * @return the document as {@link SignDocument}
     * @throws RestException if the document could not be found or the violation of a parameter restriction
     */
    @NotNull
    public SignDocument getDocumentOrTemplate(@NotNull Long docId, @NotNull Boolean isTemplate) throws RestException {
        Objects.requireNonNull(docId, "The docId must not be null.");
        Objects.requireNonNull(isTemplate, "The isTemplate flag must not be null.");
        // isTemplate is unboxed here, which is why it is null-checked above.
        if (isTemplate) {
            return this.templateService.getTemplateDocument(docId, true);
        } else {
            return this.getWorkflowDocument(docId);
        }
    }

    /**
     * Revokes a single document in a workflow
     *
     * @param userId userId of the revoker
     * @param workflowDocumentId the OID of the document that shall be revoked
     * @param revocationType the {@link RevocationType} defines the revocation type
     * @param reason the reason for the revocation
     * @return true if the document was revoked, false if the document does not exist
     * @throws ServiceException if Exception occurs during revocation
     */
    public boolean revokeWorkflowDocument(@NotNull Long userId, @NotNull Long workflowDocumentId, @NotNull RevocationType revocationType, @Nullable String reason) throws ServiceException {
        Objects.requireNonNull(userId, "Cannot revoke workflow document. userId must not be null");
        Objects.requireNonNull(workflowDocumentId, "Cannot revoke workflow document. workflowDocumentId must not be null");
        Objects.requireNonNull(revocationType, "Cannot revoke workflow document. revokeType must not be null");
        Optional<WorkflDocument> originalDoc;
        try {
            // A missing document is reported as false, not as an exception.
            originalDoc = Optional.ofNullable(this.workflowDocumentDao.findById(workflowDocumentId));
        } catch (DaoException e) {
            throw new ServiceException("Error reading document from database", e);
        }

        if (!originalDoc.isPresent()) {
            Logger.logInfo("No corresponding document exists.");
            return false;
        }
        // Revoking twice is refused, so the first revoker, time and reason are kept.
        if (originalDoc.get().getRevokedAt() != null) {
            throw new ServiceException("Cannot revoke workflow document. Workflow document is already revoked.");
        }

        // Only the OID is set on the condition object.
        WorkflDocument whereClause = new WorkflDocument();
        whereClause.setId(workflowDocumentId);
        WorkflDocument newValues = new WorkflDocument();
        newValues.setRevokedBy(userId);
        // The revocation time is taken from the server clock at the moment of the call; reason may
        // be null.
        newValues.setRevokedAt(new Date());
        newValues.setRevocationReason(reason);
        newValues.setRevocationType(revocationType.getDbId());
        try {
            this.workflowDocumentDao.updateMatching(whereClause, newValues);
        } catch (DaoException e) {
            throw new ServiceException("Error updating revoked document from database", e);
        }
        return true;
    }

    /**
     * Undo revokeWorkflowDocument
     *
     * @param userId userId of the revoker
     * @param workflowDocumentId the OID of the document whose revocation shall be undone
     * @return true if the revocation was undone, false if the document does not exist
     * @throws ServiceException if Exception occurs during revocation
     */
    public boolean undoRevokeWorkflowDocument(@NotNull Long userId, @NotNull Long workflowDocumentId) throws ServiceException, MaxLengthException {
        Objects.requireNonNull(userId, "Cannot undo revoke workflow document. user ID is null.");
        Objects.requireNonNull(workflowDocumentId, "Cannot undo revoke workflow document. Workflow document ID is null.");
        Optional<WorkflDocument> originalDoc;
        try {
            originalDoc = Optional.ofNullable(this.workflowDocumentDao.findById(workflowDocumentId));
        } catch (DaoException e) {
            throw new ServiceException("Error reading document from database", e);
        }

        if (originalDoc.isEmpty()) {
            Logger.logInfo("No corresponding document exists.");
            return false;
        }

        WorkflDocument doc = originalDoc.get();

        // Only a document that is revoked, and not permanently, can be restored; both other cases
        // throw.
        if (doc.getRevokedAt() == null) {
            throw new ServiceException("Cannot undo revoke workflow document. Workflow document is not revoked.");
        }

        if (doc.isPermanentlyRevoked()) {
            throw new ServiceException("Cannot undo revoke workflow document. Workflow document is permanently revoked.");
        }

        WorkflDocument newValues = new WorkflDocument();
        // This clears exactly the four fields that revokeWorkflowDocument sets.
        newValues.setNullAttributes(new String[] { "revokedBy", "revokedAt", "revocationReason", "revocationType" });
        WorkflDocument condition = new WorkflDocument();
        condition.setId(workflowDocumentId);
        try {
            this.workflowDocumentDao.updateMatching(condition, newValues);
        } catch (DaoException e) {
            throw new ServiceException("Error updating document from database", e);
        }
        return true;
    }

    /**
     * Get all workflow documents from the DB for the given org
     *
     * @param orgId the organization ID
     * @return all {@link WorkflDocument}
     * @throws SQLException if an error occurs during the query
     * @throws ServiceException if an error occurs during the query
     */
    @NotNull
    public List<WorkflDocument> listWorkflowDocuments(@NotNull Long orgId) throws SQLException, ServiceException {
        return this.workflowDocumentDao.getDocumentsByOrg(orgId);
    }

    /**
     * Validates the uploaded portfolio document and inserts it into the DB
     *
     * @param docContent the file content of the uploaded portfolio document
     * @param portfolioId the OID of the portfolio to which the document belongs
     * @return the newly created workflow document
     * @throws RestException if an error occurs during the insert
     */
    @NotNull
    public WorkflDocument createPortfolioWorkflowDocument(@NotNull HttpContent docContent, @NotNull Long orgId, @NotNull Long portfolioId) throws RestException {
        Objects.requireNonNull(docContent, "WorkflDocumentService.createWfDocumentForPortfolio: fileContent must not be null");
        Objects.requireNonNull(orgId, "WorkflDocumentService.createWfDocumentForPortfolio: orgId must not be null");
        Objects.requireNonNull(portfolioId, "WorkflDocumentService.createWfDocumentForPortfolio: portfolioId must not be null");
        // The upload is validated for the organisation before anything is built or parsed, so a
        // rejected file creates neither a form nor a row.
        this.contentValidator.checkUploadedDocument(docContent, orgId);
        WorkflDocument wfDocForDb = new WorkflDocument();
        // Set default document count to 0
        wfDocForDb.setDocumentCount(0);
        // The workflow id is set to the portfolio id
        wfDocForDb.setPortfolioId(portfolioId);
        // Set the MoveTo field to true
        wfDocForDb.setMoveTo(Boolean.TRUE);
        wfDocForDb.setFileName(docContent.getFileName());
        wfDocForDb.setDocumentName(docContent.getFileName());
        // Original and current content start as the same bytes. fileSize is the byte count, e.g. a
        // 2048-byte upload gives 2048.
        wfDocForDb.setDocumentBytes(docContent.getData());
        wfDocForDb.setContent(docContent.getData());
        wfDocForDb.setDocumentSize(Long.valueOf(docContent.getData().length));
        wfDocForDb.setVersion(1L);

        // Document has form fields and is licensed
        if (this.configService.createResult().isFormsEnabled() && StringUtil.isPdf(docContent.getData())) {
            // A form is created only with a form licence and a PDF upload, and the parsed PDF must
            // have form fields.
            try {
                PdfDocument pdf = new PdfDocument(docContent.getData());
                pdf.setFileName(docContent.getFileName());
                // Check if the document has form fields
                if (pdf.hasFormFields()) {
                    Form formForWfDoc = this.formService.createForm(pdf, Collections.emptyMap());
                    // If createForm returns null, the document is still inserted, just without a
                    // form instance id or document type.
                    if (formForWfDoc != null) {
                        wfDocForDb.setFormInstanceId(this.formService.createFormInstance(formForWfDoc).getId());
                        wfDocForDb.setDocumentType(Integer.valueOf(2));
                    }
                }
            } catch (PdfException | ParseException | ConcurrencyException | SQLException | ServiceException
                     | DaoException e) {
                // Any failure while building the form aborts before the insert, so no document row
                // is written.
                throw new RestException("Cannot insert workflow template document", e);
            }
        }

        try {
            // The insert comes last so the row already carries the form instance id when one was
            // created.
            this.workflowDocumentDao.save(wfDocForDb);
        } catch (DaoException e) {
            throw new RestException("Cannot insert workflow document", e);
        }
        return wfDocForDb;
    }
}
