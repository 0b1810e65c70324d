/*
 * Checked exception for form errors, carrying a message and optionally the underlying cause.
 */
package welroren.secsignerext;

public class PdfFormException extends Exception {

    public PdfFormException(final String msg) {
        super(msg);
    }

    public PdfFormException(final String msg, final Throwable t) {
        super(msg, t);
    }

}
