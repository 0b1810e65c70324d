package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Which documents of a portfolio a portfolio step may see and sign. The WorkflPfDocAccess rows of
 * a step list its documents: a row makes the document visible to the step, its signable flag lets
 * the step sign it. A step without any row is not restricted: it sees and signs every document.
 */
public final class DocAccessUtil {

    private DocAccessUtil() {
    }

    /**
     * The documents of the list the step may see (when visible is set) or sign (when signable is
     * set), in the order of the list. Without a step the list is returned unfiltered.
     */
    public static <T extends SignDocument> List<T> filterDocuments(List<? extends T> documents, WorkflPortfolio portfolio, Long stepId,
            boolean visible, boolean signable, RequestContext requestContext, Connection connection) throws SQLException {
        final List<T> result = new ArrayList<>();
        if (documents == null) {
            return result;
        }
        if (stepId == null) {
            result.addAll(documents);
            return result;
        }
        final Map<Long, Boolean> access = loadAccess(portfolio, stepId, requestContext, connection);
        for (T document : documents) {
            if (isAllowed(access, document.getId(), visible, signable)) {
                result.add(document);
            }
        }
        return result;
    }

    /**
     * The IDs of the list whose documents the step may see or sign (see filterDocuments).
     */
    public static List<Long> filterDocumentIds(WorkflPortfolio portfolio, Long stepId, List<Long> documentIds,
            boolean visible, boolean signable, RequestContext requestContext, Connection connection) throws SQLException {
        final List<Long> result = new ArrayList<>();
        if (documentIds == null) {
            return result;
        }
        if (stepId == null) {
            result.addAll(documentIds);
            return result;
        }
        final Map<Long, Boolean> access = loadAccess(portfolio, stepId, requestContext, connection);
        for (Long documentId : documentIds) {
            if (isAllowed(access, documentId, visible, signable)) {
                result.add(documentId);
            }
        }
        return result;
    }

    /**
     * The IDs of the documents listed for the step of the signer; null when the step lists none,
     * i.e. the signer is not restricted to some documents.
     */
    public static Set<Long> getSignerDocumentIds(WorkflPortfolio portfolio, WflPfStepSigner signer,
            RequestContext requestContext, Connection connection) throws SQLException {
        if (signer == null || signer.getWorkflPfStepId() == null) {
            return null;
        }
        final Map<Long, Boolean> access = loadAccess(portfolio, signer.getWorkflPfStepId(), requestContext, connection);
        return access.isEmpty() ? null : new LinkedHashSet<>(access.keySet());
    }

    /**
     * The document names of the list, in its order.
     */
    public static List<String> getDocumentNames(List<? extends SignDocument> documents) {
        final List<String> names = new ArrayList<>();
        if (documents != null) {
            for (SignDocument document : documents) {
                names.add(document.getDocumentName());
            }
        }
        return names;
    }

    /**
     * Document ID to signable flag of the access rows of the step in the portfolio.
     */
    private static Map<Long, Boolean> loadAccess(WorkflPortfolio portfolio, Long stepId, RequestContext requestContext,
            Connection connection) throws SQLException {
        final WorkflPfDocAccess pattern = new WorkflPfDocAccess();
        pattern.setWorkflPfStepId(stepId);
        if (portfolio != null) {
            pattern.setPortfolioId(portfolio.getId());
        }
        final DocAccessDao dao = DaoFactory.getDaoWithContext(DocAccessDao.class, requestContext);
        final Map<Long, Boolean> access = new HashMap<>();
        for (WorkflPfDocAccess row : dao.find(pattern, connection)) {
            if (row.getWorkflDocumentId() != null) {
                access.merge(row.getWorkflDocumentId(), Boolean.TRUE.equals(row.getSignable()), Boolean::logicalOr);
            }
        }
        return access;
    }

    private static boolean isAllowed(Map<Long, Boolean> access, Long documentId, boolean visible, boolean signable) {
        if (access.isEmpty()) {
            return visible || signable;
        }
        final Boolean canSign = access.get(documentId);
        if (canSign == null) {
            return false;
        }
        return visible || (signable && canSign.booleanValue());
    }

    /**
     * The documents of an archived portfolio as a ZIP named after the portfolio, each entry under
     * its document name; a name used twice gets the document ID in front.
     */
    public static HttpContent buildDownloadFile(ArchPortfolio portfolio, boolean replaceUnsafeFilenameChars,
            RequestContext requestContext, Connection connection) throws SQLException, RestException {
        final List<ArchDocument> documents = new ArchDocumentDao(requestContext, null)
                .listDocumentsByPortfolio(portfolio.getId(), true, false, connection);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            final Set<String> names = new LinkedHashSet<>();
            for (ArchDocument document : documents) {
                String name = fileName(document.getDocumentName(), replaceUnsafeFilenameChars);
                if (!names.add(name)) {
                    name = document.getId() + "_" + name;
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(document.getDocument() == null ? new byte[0] : document.getDocument());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new RestException("Cannot build the download of archive portfolio " + portfolio.getId(), 500, e);
        }
        final String name = portfolio.getPortfolioName() != null ? portfolio.getPortfolioName() : "archive_" + portfolio.getId();
        return new HttpContent(out.toByteArray(), fileName(name, replaceUnsafeFilenameChars) + ".zip");
    }

    /**
     * The results of a signing as a ZIP: the signed PDF documents (for the signature types that
     * sign within a PDF) and the signature files (for the other types), AUTO giving both; each entry
     * under its file name, a name used twice getting a number in front.
     */
    public static HttpContent createZipDownload(WorkflowSignatureContext signContext, boolean replaceUnsafeFilenameChars,
            SignatureType signatureType) throws RestException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            final Set<String> names = new LinkedHashSet<>();
            if (signatureType.isPdf() && signContext.getPdfDocuments() != null) {
                for (PdfDocument document : signContext.getPdfDocuments()) {
                    addToZip(zip, fileName(document.getFileName(), replaceUnsafeFilenameChars), document.getRawBytes(), null, names, true);
                }
            }
            if (signatureType != SignatureType.PADES && signContext.getSignatureFiles() != null) {
                for (HttpContent file : signContext.getSignatureFiles()) {
                    addToZip(zip, fileName(file.getFileName(), replaceUnsafeFilenameChars), file.getBytes(), null, names, true);
                }
            }
        } catch (IOException e) {
            throw new RestException("Cannot build the download of the signed documents", 500, e);
        }
        return new HttpContent(out.toByteArray(), "signed_documents.zip");
    }

    /**
     * Writes one document into a ZIP. The stream number groups the entries of one document: an
     * entry given a stream number belongs to that document, one without gets the next free number.
     * Without includeRevisionHistory only the first entry of a document is written; later ones are
     * skipped. A name already in the ZIP gets the stream number in front. The names written are
     * recorded in addedEntries.
     *
     * @return the stream number of the entry
     */
    public static Integer addToZip(ZipOutputStream zip, String name, byte[] content, Integer streamNumber,
            Set<String> addedEntries, boolean includeRevisionHistory) throws IOException {
        if (streamNumber != null && !includeRevisionHistory) {
            return streamNumber;
        }
        final Integer number = streamNumber != null ? streamNumber : Integer.valueOf(addedEntries.size() + 1);
        String entryName = String.valueOf(name);
        while (addedEntries.contains(entryName)) {
            entryName = number + "_" + entryName;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(content == null ? new byte[0] : content);
        zip.closeEntry();
        addedEntries.add(entryName);
        return number;
    }

    private static String fileName(String name, boolean replaceUnsafeChars) {
        final String fileName = String.valueOf(name).replace('/', '_').replace('\\', '_');
        return replaceUnsafeChars ? fileName.replaceAll("[^A-Za-z0-9._-]", "_") : fileName;
    }

    /**
     * The kinds of access a step has to a document: it may see it (visible) or also sign it
     * (signable), as the flags of filterDocuments.
     */
    public enum Visibility {
        VISIBLE,
        SIGNABLE
    }
}
