package welroren.secsignerext;

/**
 * Class to signal a PDF parse error.
 */
public class PdfParseException extends PdfException {
  /**
   * Default serial version uid.
   */
  private static final long serialVersionUID = 463572992526412393L;

  /**
   * Constructs an exception with the specified detail message.
   *
   * @param message the detail message
   */
  public PdfParseException(String message) {
    super(message);
  }

  /**
   * Constructs an exception with the specified detail message and specified cause.
   *
   * @param message the detail message
   * @param cause   the cause
   */
  public PdfParseException(String message, Throwable cause) {
    super(message, cause);
  }

}
