/*
 * Serves the downloadable content of a workflow document and answers per-visibility download
 * settings from the workflow configuration of the session's organisation. For an invalidated
 * document, the configuration can ask for the invalidation note as a separate file rather than an
 * entry in the PDF. In that case the document and its invalidation note are packed into an
 * in-memory zip. Otherwise the stored bytes are returned under the file's own name.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

@ServiceComponent(
        type = ApplicationType.SIGNATURE_PORTAL,
        scope = ServiceScope.REQUEST,
        async = false
)
public class DocumentArchiver implements WorkflowDocumentAccess {
    @Injected
    private RequestContext documentService;
    @Injected
    private Connection connection;
    @Injected
    private WorkflowConfigService confService;
    @Injected
    private SessionContext userSession;

    public DocumentArchiver() {
    }

    @Override
    public HttpContent getSignatureStatus(WorkflDocument workflDocument) throws ServiceException, SQLException, RestException {
        WorkflowConf conf = this.confService.getConfig(this.userSession.getOrgId());
        // All four conditions must hold for the zip. Invalidated must be TRUE, with null counting
        // as not invalidated; a configuration must exist; invalidateDownloadNoteWithSingleFile
        // must be set; and invalidateEntryInPdf must not be.
        if (Boolean.TRUE.equals(workflDocument.getInvalidated())  && conf != null && conf.getBooleanValue("invalidateDownloadNoteWithSingleFile") && !conf.getBooleanValue("invalidateEntryInPdf")) {
            Map<DocumentKey, Long> documentsToDownload = new HashMap();
            // Each entry maps its content to a document ID, which createZipArchive uses to link
            // revisions. The note gets null, so it is added without a link.
            documentsToDownload.put(new DocumentKey(workflDocument.getDocumentBytes(), workflDocument.getFileName(), DocumentType.DOCUMENT), workflDocument.getId());
            WorkflRevsnDoc revisionFile = (new WorkflRevsnDocDao(this.documentService, null)).findInvalidationNote(workflDocument.getId(), this.connection);
            documentsToDownload.put(new DocumentKey(revisionFile.getContent(), revisionFile.getFileName(), (DocumentType)null), (Long)null);

            byte[] downloadableContent;
            try {
                downloadableContent = this.createZipArchive(documentsToDownload, true);
            } catch (IOException e) {
                throw new ServiceException("Error creating zip archive", e);
            }

            // For example, a document named contract.pdf is downloaded as
            // contract.pdf-invalidated-archive.zip.
            String fileName = workflDocument.getFileName() + "-invalidated-archive.zip";
            return new HttpContent(downloadableContent, fileName);
        } else {
            return new HttpContent(workflDocument.getDocumentBytes(), workflDocument.getFileName());
        }
    }

    /**
     * Writes every map entry into one zip held in memory. revisionLinkMap remembers, for each
     * document ID, the stream number that addToZip returned, so a later entry with the same ID
     * passes that number back. Entries with a null ID are added without a link. HashMap iteration
     * gives no fixed entry order.
     */
    private final byte[] createZipArchive(Map<DocumentKey, Long> sourceDocuments, boolean includeRevisionHistory) throws ServiceException, IOException {
        Logger.debug("Creating a zip archive containing " + sourceDocuments.size() + " documents.");
        ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(memoryStream);
        Set addedEntries = new HashSet();
        Map<Long, Integer> revisionLinkMap = new HashMap();
        Iterator iterator = sourceDocuments.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<DocumentKey, Long> currentDocument = (Map.Entry)iterator.next();
            Integer existingStreamNumber = null;
            if (currentDocument.getValue() != null && revisionLinkMap.get(currentDocument.getValue()) != null) {
                existingStreamNumber = revisionLinkMap.get(currentDocument.getValue());
            }
            Integer streamId = DocAccessUtil.addToZip(zipStream, currentDocument.getKey().getName(), currentDocument.getKey().getContent(), existingStreamNumber, addedEntries, includeRevisionHistory);
            if (currentDocument.getValue() != null && !Objects.equals(revisionLinkMap.get(currentDocument.getValue()), streamId)) {
                revisionLinkMap.put(currentDocument.getValue(), streamId);
            }
        }

        // The zip must be finished and closed before the bytes are taken; otherwise the archive
        // lacks its closing directory and will not open.
        zipStream.flush();
        zipStream.finish();
        zipStream.close();
        byte[] outputBytes = memoryStream.toByteArray();
        memoryStream.close();
        return outputBytes;
    }

    @Override
    public boolean canAccess(DocAccessUtil.Visibility visibilityType) throws RestException {
        // The setting name is built from the visibility constant in lower case, so a constant
        // named X_Y reads invalidateDownloadDocuments_x_y.
        String propertyName = "invalidateDownloadDocuments_" + visibilityType.name().toLowerCase();
        return this.confService.getConfig(this.userSession.getOrgId()).getBooleanValue(propertyName);
    }


    /**
     * Key for the zip source map. It does not override equals or hashCode, so two keys are equal
     * only when they are the same object. Entries with identical content and name therefore stay
     * separate.
     */
    static class DocumentKey {
        private final byte[] content;
        private final String name;
        private final DocumentType type;

        public DocumentKey(byte[] content, String name, DocumentType type) {
            this.content = content;
            this.name = name;
            this.type = type;
        }

        public byte[] getContent() { return this.content; }

        public String getName() { return this.name; }
    }
}
