package welroren.secsignerext;

/**
 * Exception thrown when there is a problem parsing a mail header.
 * 
 */
public class HeaderParseException extends Exception {

  /**
   * Keeps the message together with the exception that made parsing fail.
   */
  public HeaderParseException(String message, Exception cause) {
    super(message, cause);
  }
}
