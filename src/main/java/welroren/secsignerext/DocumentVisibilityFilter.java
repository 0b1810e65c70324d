/*
 * Builds one portfolio download from the documents a step may see. The portfolio is loaded, its
 * documents are narrowed by DocAccessUtil for the step, and each remaining document adds its bytes
 * and optional signature under a unique, cleaned file name to one ordered map. The protocol is
 * appended last. The map is then returned empty as null, as its only file, or zipped under the
 * portfolio's name.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The download of a portfolio as the documents a step may see: a ZIP with the documents, their
 * signatures and the workflow protocol as the export options say.
 */
public final class DocumentVisibilityFilter {

    private DocumentVisibilityFilter() {
    }

    /**
     * Builds the download; null if it would hold no file. With singleWithoutZip a download of one
     * file is that file itself. Documents in excludedIds, and invalidated documents unless the
     * options add them, are left out. createdByStep, flipConfFlag and lastFlag are passed by the only
     * caller without a meaning it shows; they are not evaluated.
     */
    public static HttpContent createPortfolioDownload(Long portfolioId, Long stepId, Long createdByStep,
            ZipExportOptions options, boolean flipConfFlag, boolean singleWithoutZip, Set<?> excludedIds,
            boolean visible, boolean signable, boolean lastFlag, RequestContext requestContext, Connection connection)
            throws ServiceException, SQLException, RestException {
        WorkflPortfolio portfolio = new PortfolioMapper(requestContext, null).getPortfolio(portfolioId, connection);
        List<WorkflDocument> documents = DocAccessUtil.filterDocuments(
                new WorkflDocumentMapper(requestContext, null).findByPortfolioId(portfolioId, true, connection),
                portfolio, stepId, visible, signable, requestContext, connection);
        // Insertion order keeps ZIP entries in document order and makes the single-file case take
        // the first entry; keys are always checked with uniqueName for documents and signatures,
        // so equal names get suffixes instead of overwriting.
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (WorkflDocument document : documents) {
            if (excludedIds.contains(document.getId())
                    || (Boolean.TRUE.equals(document.getInvalidated()) && !options.isAddInvalidatedDocuments())) {
                continue;
            }
            if (options.isAddDocumentsToZip()) {
                files.put(uniqueName(files, fileName(document.getDocumentName(), options)), document.getDocumentBytes());
            }
            if (options.isAddSignaturesToZip() && document.getSignatureBytes() != null) {
                files.put(uniqueName(files, fileName(document.getSignatureFileName(), options)), document.getSignatureBytes());
            }
        }
        if (options.isAddWorkflowProtocol()) {
            ProtocolDocument protocol = ProtocolBuilder.buildPortfolioProtocol(portfolio,
                    ServiceLocator.getInstance().getService(WorkflowConfigService.class).getConfig(portfolio.getOrgId()),
                    ServiceLocator.getInstance().getService(ProtConfService.class).findProtConf(portfolio.getOrgId()),
                    false, false, requestContext, connection);
            files.put(protocol.getFileName(), protocol.getContent());
        }
        // Null bytes are dropped only now, after their names were reserved: two documents named
        // "a.pdf", the first without bytes, leave only "a_2.pdf".
        files.values().removeIf(data -> data == null);
        if (files.isEmpty()) {
            return null;
        }
        // Example: one document without signature or protocol yields that document's own bytes and
        // name; adding its signature yields a ZIP of two entries.
        if (singleWithoutZip && files.size() == 1) {
            Map.Entry<String, byte[]> file = files.entrySet().iterator().next();
            return new HttpContent(file.getValue(), file.getKey());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of this block writes the ZIP directory, which is
        // why toByteArray is called only after it.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new ServiceException("Cannot write the download of portfolio " + portfolioId, e);
        }
        return new HttpContent(out.toByteArray(), fileName(portfolio.getName(), options) + ".zip");
    }

    /**
     * Tries suffixes from 2 upwards on the original name until one is free: with "report.pdf" and
     * "report_2.pdf" taken, it returns "report_3.pdf". The suffix goes before the last dot only if
     * that dot is not the first character, so ".hidden" becomes ".hidden_2".
     */
    private static String uniqueName(Map<String, ?> files, String name) {
        String unique = name;
        int dot = name.lastIndexOf('.');
        for (int i = 2; files.containsKey(unique); i++) {
            unique = dot > 0 ? name.substring(0, dot) + "_" + i + name.substring(dot) : name + "_" + i;
        }
        return unique;
    }

    private static String fileName(String name, ZipExportOptions options) {
        // A null name becomes "null"; slashes and backslashes always become underscores so no
        // entry name contains a folder path. With the option, each other character outside letters
        // A–Z, digits, dot, underscore and hyphen also becomes an underscore, e.g. "Vertrag 1.pdf"
        // to "Vertrag_1.pdf".
        String fileName = String.valueOf(name).replace('/', '_').replace('\\', '_');
        return options.isReplaceUnsafeFilenameChars() ? fileName.replaceAll("[^A-Za-z0-9._-]", "_") : fileName;
    }
}
