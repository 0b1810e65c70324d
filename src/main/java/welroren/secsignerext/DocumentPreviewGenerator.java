/*
 * Builds a preview image for a portal document and stores the bytes on the document, memoized
 * through a session cache keyed by document ID. createPreview asks the cache and, on a miss, calls
 * generatePreview. generatePreview loads the content from document storage and picks a path by
 * file name and content: PDFs have their first page rendered to JPEG, ICO and SVG bytes pass
 * through unchanged, and other images are decoded and re-encoded. Any listed failure or
 * unsupported name ends as an empty array rather than an exception.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)
public class DocumentPreviewGenerator {

    /**
     * Session context handed to the cache manager to get the cache for the current session.
     */
    @Injected
    private SessionContext userContext;

    /**
     * Reads the document file and generates a preview image of it. The image is cached per session and set to the
     * portal document's <code>document</code> field. If no preview can be created, an empty array is set.
     *
     * @param portalDocument Portal document to generate the file preview image for.
     */
    public void createPreview(@NotNull PortalDocument portalDocument) {
        Objects.requireNonNull(portalDocument, "Cannot create preview for document. Document is null.");
        Objects.requireNonNull(portalDocument.getId(), "Cannot create preview for document. Document id is null.");

        // Cache maps document IDs to finished image bytes, so repeated previews of one document in
        // a session skip storage and rendering.
        Cache<Long, byte[]> cache = CacheManager.getInstance().getOrCreateSessionCache(userContext, Long.class, byte[].class);
        // On a miss the supplier runs generatePreview; nonNullBytes turns its null result for
        // unsupported names into an empty array, so the supplier never returns null.
        byte[] image = cache.getOrCompute(portalDocument.getId(), () -> {
            try {
                return nonNullBytes(generatePreview(portalDocument));
            } catch (IOException | SQLException | RestException | ParseException | PdfException e) {
                // Errors are only logged as warnings; the caller gets an empty preview instead of
                // an exception.
                Logger.logWarning("Cannot create document preview: " + e.getMessage());
                return new byte[0];
            }
        });
        portalDocument.setDocument(image);
    }

    private byte[] generatePreview(@NotNull PortalDocument portalDocument) throws IOException, SQLException, RestException, ParseException, PdfException {
        // Only names ending in .pdf or that MimeUtil reports as previewable are loaded; anything
        // else returns null without touching storage.
        if (FileNameUtils.hasAnyExtension(portalDocument.getName(), ".pdf") || MimeUtil.isPreviewable(portalDocument.getName())) {
            HttpContent documentContent = DocumentStorageService.getInstance().getDocumentContent(portalDocument);
            byte[] previewImage;
            // The choice rests on the actual bytes, so a file named .pdf whose content is not PDF
            // falls through to the image branches below.
            if (StringUtil.isPdf(documentContent.getBytes())) {
                PdfPageRenderer pdfPageRenderer = new PdfPageRenderer(documentContent.getBytes());
                // Only page index 0 is rendered.
                BufferedImage image = pdfPageRenderer.renderPage(0, 300);
                previewImage = Base64Codec.encodeJpeg(image);
            } else if (FileNameUtils.hasAnyExtension(portalDocument.getName(), ".ico",
                                                     ".svg")) {
                // ICO and SVG content is returned as stored, without decoding.
                previewImage = documentContent.getBytes();
            } else {
                BufferedImage previewImg = Base64Codec.toImage(documentContent.getBytes(), 300);
                // PNG keeps its format; every other decoded image is re-encoded as JPEG.
                if (FileNameUtils.hasAnyExtension(portalDocument.getName(), ".png")) {
                    previewImage = Base64Codec.encodePng(previewImg);
                } else {
                    previewImage = Base64Codec.encodeJpeg(previewImg);
                }
            }
            return previewImage;
        }
        return null;
    }

    private static byte[] nonNullBytes(byte[] bytes) {
        return bytes != null ? bytes : new byte[0];
    }
}
