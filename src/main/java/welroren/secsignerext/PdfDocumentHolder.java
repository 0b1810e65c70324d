/*
 * Holds a PdfDocument together with a boolean incremental flag; both are set once in the
 * constructor and can only be read back afterwards.
 */
package welroren.secsignerext;

public final class PdfDocumentHolder {

    private final PdfDocument document;

    private final boolean incremental;

    public PdfDocumentHolder(PdfDocument document, boolean incremental) {
        this.document = document;
        this.incremental = incremental;
    }

    public boolean getIncremental() {
        return incremental;
    }

    public PdfDocument getDocument() {
        return document;
    }
}
