package welroren.secsignerext;

/**
 * A signature in a PDF cannot be read or processed; the code tells why.
 */
public class PdfSignatureException extends PdfException {

    private static final long serialVersionUID = 1L;

    public PdfSignatureException(String message, int code) {
        super(message, code);
    }

    public int getReason() {
        return getCode();
    }
}
