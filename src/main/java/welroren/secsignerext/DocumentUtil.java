package welroren.secsignerext;

/**
 * Form checks on the documents of a signature step.
 */
public final class DocumentUtil {

    private DocumentUtil() {
    }

    /** The document carries a form (it has a form instance). */
    public static boolean isDocumentForm(SignDocument document) {
        return document.getFormInstanceId() != null;
    }

    /** The document carries a form the signer still has to fill in. */
    public static boolean isInputForm(SignDocument document) {
        return isDocumentForm(document) && !document.isCompleted();
    }

    /** The document is a PDF, by its MIME type or else its file name. */
    public static boolean isPdf(SignDocument document) {
        return "application/pdf".equalsIgnoreCase(document.getMimeType()) || FileNameUtils.isPdfFileName(document.getFileName());
    }

    /** The document is no PDF but an image that can be converted into one (ImagePdfBuilder). */
    public static boolean isConvertible(SignDocument document) {
        return !isPdf(document) && MimeUtil.isPreviewable(document.getFileName());
    }
}
