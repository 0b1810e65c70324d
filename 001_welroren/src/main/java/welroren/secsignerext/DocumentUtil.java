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
}
