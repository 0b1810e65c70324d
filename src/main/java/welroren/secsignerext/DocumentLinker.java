/*
 * Embeds a file into the PDF content of a workflow document and saves the changed document. attach
 * loads the stored bytes with PDFBox, wraps the file's data in a file specification and adds it to
 * the catalog's embedded-files name tree. It then writes the PDF back into the document, with the
 * new size, and saves it through the injected repository.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;

/**
 * Attaches a file to the PDF of a workflow document as an embedded file (PDF attachment), e.g. an invoice to the
 * expense form started for it, and stores the changed document.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class DocumentLinker {

    @Injected
    private WorkflDocumentRepository workflowDocumentDao;

    public void attach(@NotNull HttpContent file, @NotNull WorkflDocument document) throws RestException {
        try (PDDocument pdf = Loader.loadPDF(document.getContentBytes())) {
            PDEmbeddedFile embedded = new PDEmbeddedFile(pdf, new ByteArrayInputStream(file.getData()));
            embedded.setSize(file.getData().length);
            embedded.setSubtype(file.getMimeType());
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile(file.getFileName());
            spec.setFileUnicode(file.getFileName());
            spec.setEmbeddedFile(embedded);
            PDDocumentNameDictionary names = pdf.getDocumentCatalog().getNames();
            // A PDF without a names dictionary gets a new one; it is put back into the catalog
            // below in both cases.
            if (names == null) {
                names = new PDDocumentNameDictionary(pdf.getDocumentCatalog());
            }
            PDEmbeddedFilesNameTreeNode tree = names.getEmbeddedFiles();
            if (tree == null) {
                tree = new PDEmbeddedFilesNameTreeNode();
            }
            // The current names are copied into a new map, so earlier attachments stay; put
            // replaces an attachment of the same file name.
            Map<String, PDComplexFileSpecification> files = tree.getNames() == null ? new HashMap<>() : new HashMap<>(tree.getNames());
            files.put(file.getFileName(), spec);
            tree.setNames(files);
            names.setEmbeddedFiles(tree);
            pdf.getDocumentCatalog().setNames(names);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.save(out);
            document.setContent(out.toByteArray());
            // The stored size is that of the whole saved PDF, not of the attached file.
            document.setDocumentSize(Long.valueOf(out.size()));
            workflowDocumentDao.save(document);
        } catch (IOException | DaoException e) {
            throw new RestException("Cannot attach " + file.getFileName() + " to the workflow document " + document.getId(), e);
        }
    }
}
