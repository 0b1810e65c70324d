/*
 * Loads, lists and deletes portal documents and their dependent rows, with every DAO call passing
 * the one injected Connection. Listing methods build a query-by-example PortalDocument holding
 * only the filter fields, run findMatching and return the result of
 * PortalItemCounts.setDocumentCounts, so listed documents carry their counts. Single and folder
 * deletions first clear dependent data through deletePortalDocumentMetadata, then delete the
 * documents. deleteOrgPortalDocuments instead works in bulk per organisation with nested subquery
 * patterns, removing metadata, note flags, notes and documents in that order.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalNote;
import welroren.mobile.portal.bo.PortalNoteFlags;
import welroren.mobile.portal.bo.PortlDocMetadata;

@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortalDocumentService {

    /**
     * Every DAO call in this class passes this connection rather than obtaining its own.
     */
    @Injected
    private Connection connection;
    @Injected
    private PortalItemCounts portalDocumentLoader;
    @Injected
    private SharedAccessManager documentCleanupService;

    /**
     * Fetched from DaoFactory on each use rather than kept in a field.
     */
    private PortalDocumentDao getPortalDocumentDao() {
        return DaoFactory.getDao(PortalDocumentDao.class);
    }

    /**
     * Unlike the list methods, this returns the DAO result without setDocumentCounts and turns a
     * missing row into ServiceException instead of returning null.
     */
    public final @NotNull PortalDocument loadPortalDocument(@NotNull Long portalDocumentId) throws SQLException, ServiceException {
        Objects.requireNonNull(portalDocumentId, "Cannot load the portal document. DocumentId is null.");
        PortalDocument document = getPortalDocumentDao().findById(portalDocumentId, connection);
        if (document == null) {
            throw new ServiceException("Portal document '" + portalDocumentId + "' not found.");
        }
        return document;
    }

    /**
     * Deletes a portal document with the given ID. Additionally, it removes the
     * portal document from the PortalMetaData table, if it is present there.
     *
     * @param portalDocumentId ID of the PortalDocument to delete.
     * @param orgId            PortalDocument is deleted under OrgID
     * @throws ServiceException if several document instances with the same ID are found
     *                          (which should not be possible).
     * @throws SQLException     if any SQL errors occur.
     */
    public void deletePortalDocument(@NotNull Long portalDocumentId, @NotNull Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(portalDocumentId, "Cannot delete the portal document. DocumentId is null.");
        Objects.requireNonNull(portalDocumentId, "Cannot delete the portal document. OrgId is null.");

        // Dependent rows are removed before the document; this step runs on the ID even if no
        // document with that ID and org exists.
        deletePortalDocumentMetadata(portalDocumentId, orgId);

        // The example matches on ID and org together; a count of 0 passes silently, and only more
        // than 1 raises ServiceException, after the deletes have already run.
        PortalDocument qbeDocument = new PortalDocument();
        qbeDocument.setId(portalDocumentId);
        qbeDocument.setOrgId(orgId);
        long count = getPortalDocumentDao().deleteMatching(qbeDocument, connection);
        if (count > 1) {
            throw new ServiceException("Deleted " + count + " documents with ID '" + portalDocumentId + "'. Must be exactly 1!");
        }
    }

    /**
     * Removes all portal documents from the given folder.
     *
     * @param folderId folder ID of documents to be removed
     * @param orgId    ID of the org
     */
    public void deletePortalDocumentsInFolder(@NotNull Long folderId, @NotNull Long orgId) throws ServiceException, SQLException {
        Objects.requireNonNull(folderId, "Cannot delete the portal documents in folder. FolderId is null.");
        Objects.requireNonNull(orgId, "Cannot delete the portal documents in folder. OrgId is null.");

        // The folder listing, with isDeleted passed as null, supplies the IDs whose dependent rows
        // are removed one by one before the bulk delete.
        List<PortalDocument> docs = listPortalDocumentsInFolder(folderId, null);
        for (PortalDocument portalDocument : docs) {
            deletePortalDocumentMetadata(portalDocument.getId(), orgId);
        }

        // This example sets only the folder ID, unlike deletePortalDocument, which also matches
        // the org; the count is logged, not checked.
        PortalDocument qbeDocument = new PortalDocument();
        qbeDocument.setPortalFolderId(folderId);
        long count = getPortalDocumentDao().deleteMatching(qbeDocument, connection);
        Logger.logInfo("Deleted " + count + " documents in folder with ID " + folderId + ".");
    }

    /**
     * @param documentId ID of the PortalDocument to delete metadata.
     * @param orgId      PortalDocument is deleted under OrgID
     */
    private void deletePortalDocumentMetadata(@NotNull Long documentId, @NotNull Long orgId) throws ServiceException, SQLException {
        // Four removals in order: documentCleanupService entries, counts held by
        // portalDocumentLoader, DocStatus rows and PortlDocMetadata rows; only the first receives
        // the org ID, the rest use the document ID alone.
        documentCleanupService.deleteForDocument(documentId, orgId);

        portalDocumentLoader.clearDocumentCounts(documentId);

        DocStatusRepository docStatusDao = DaoFactory.getDao(DocStatusRepository.class);
        docStatusDao.deleteByDocumentId(documentId, connection);

        PortlDocMetadata qbeMetaData = new PortlDocMetadata();
        qbeMetaData.setPortalDocumentId(documentId);
        // Zero deleted rows is normal for a document without metadata and is only logged.
        long count = DaoFactory.getDao(PortlDocMetadataDao.class).deleteMatching(qbeMetaData, connection);
        Logger.logInfo("Deleted " + count + " entries in PortlDocMetadata for document '" + documentId + ".");
    }

    /**
     * isDeleted is copied into the example as given, and the returned list is whatever
     * setDocumentCounts returns for the found documents.
     */
    public @NotNull List<PortalDocument> listPortalDocumentsInFolder(@NotNull Long folderId, Boolean isDeleted) throws SQLException {
        Objects.requireNonNull(folderId, "Cannot load the portal documents from folder. FolderId is null.");

        PortalDocument document = new PortalDocument();
        document.setPortalFolderId(folderId);
        document.setDeleted(isDeleted);
        List<PortalDocument> foundDocuments = getPortalDocumentDao().findMatching(document, connection);
        return portalDocumentLoader.setDocumentCounts(foundDocuments);
    }

    public @NotNull List<PortalDocument> listPortalDocumentsInMessage(@NotNull Long messageId) throws SQLException {
        Objects.requireNonNull(messageId, "Cannot load the portal documents from message. MessageId is null.");

        PortalDocument document = new PortalDocument();
        document.setMessageId(messageId);
        List<PortalDocument> foundDocuments = getPortalDocumentDao().findMatching(document, connection);
        return portalDocumentLoader.setDocumentCounts(foundDocuments);
    }

    /**
     *
     * @param ids List of portal document IDs, that should be returned.
     * @throws ServiceException on error setting the query pattern.
     */
    public @NotNull List<PortalDocument> listPortalDocumentsByIds(Collection<Long> ids, Boolean isDeleted) throws SQLException, ServiceException {
        Objects.requireNonNull(ids, "Cannot load the portal documents for id collection. Collection is null.");
        // Empty input returns at once without a query; exactly one ID is set directly on the
        // example; larger collections use a condition on the whole collection.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        } else if (ids.size() == 1) {
            // With a size of one, firstElement yields the single ID.
            Long id = CollectionUtils.firstElement(ids);
            PortalDocument qbePortalDocument = new PortalDocument();
            qbePortalDocument.setId(id);
            qbePortalDocument.setDeleted(isDeleted);
            List<PortalDocument> foundDocuments = getPortalDocumentDao().findMatching(qbePortalDocument, connection);
            return portalDocumentLoader.setDocumentCounts(foundDocuments);
        } else {
            PortalDocument qbePortalDocument = new PortalDocument();
            try {
                // The condition on PortalDocumentId takes the whole ID collection; a
                // DatabaseException while building it is wrapped in ServiceException.
                qbePortalDocument.addCondition("PortalDocumentId", 12, ids);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot set QBE pattern for document ids: " + e.getMessage(), e);
            }
            qbePortalDocument.setDeleted(isDeleted);
            List<PortalDocument> foundDocuments = getPortalDocumentDao().findMatching(qbePortalDocument, connection);
            return portalDocumentLoader.setDocumentCounts(foundDocuments);
        }
    }

    /**
     * Deletes all PortalDocuments of a given organization together with their metadata, notes and note flags.
     * @throws DatabaseException
     * @throws SQLException
     */
    public void deleteOrgPortalDocuments(@NotNull Long orgId) throws ServiceException, SQLException, DatabaseException {
        // Order matters: metadata, then note flags, then notes, then documents, so each delete can
        // still select through the notes and documents it references before those rows are gone.
        Objects.requireNonNull(orgId, "Cannot delete portal document data for org.");
        PortlDocMetadata qbePortlDocMetadata = new PortlDocMetadata();
        qbePortlDocMetadata.setOrgId(orgId);
        long deletedRows = DaoFactory.getDao(PortlDocMetadataDao.class).deleteMatching(qbePortlDocMetadata, connection);
        Logger.logInfo("Deleted " + deletedRows + " entries in PortlDocMetadata for org '" + orgId + ".");

        // subquery1, with only its ID set, is passed to setSelectPattern below for the document
        // subquery, which is restricted to this org.
        PortalDocument subquery1 = new PortalDocument();
        subquery1.setId(1L);

        PortalDocument subquery = new PortalDocument();
        subquery.setOrgId(orgId);
        subquery.setSelectPattern(subquery1);
        subquery.setTableName("PortalDocument");

        PortalNote noteSubquery1 = new PortalNote();
        noteSubquery1.setId(1L);

        PortalNote noteSubquery = new PortalNote();
        // Notes are matched through the document subquery, so only notes whose portalDocumentId
        // belongs to this org's documents are selected.
        noteSubquery.addCondition("portalDocumentId", 12, subquery);
        noteSubquery.setTableName("PortalNote");
        noteSubquery.setSelectPattern(noteSubquery1);

        PortalNoteFlags qbePortalNoteFlags = new PortalNoteFlags();
        // Note flags are matched through the note subquery, which in turn nests the document
        // subquery.
        qbePortalNoteFlags.addCondition("portalNoteId", 12, noteSubquery);
        DaoFactory.getDao(PortalNoteFlagsDao.class).deleteMatching(qbePortalNoteFlags, connection);

        // noteSubquery is reused as the delete example for notes; it must run after the flags
        // delete, because the flag condition selects through these notes.
        DaoFactory.getDao(PortalNoteDao.class).deleteMatching(noteSubquery, connection);

        PortalDocument qbePortalDocument = new PortalDocument();
        qbePortalDocument.setOrgId(orgId);
        // Documents go last, because both subqueries above select through this org's
        // PortalDocument rows.
        long orgPortDocCount = DaoFactory.getDao(PortalDocumentDao.class).deleteMatching(qbePortalDocument, connection);
        Logger.logInfo("Deleted " + orgPortDocCount + " entries in PortalDocument for org '" + orgId + ".");
    }
}
