/*
 * Checked exception with a message, an optional cause and an integer error code; the code stays 0
 * when only the message-and-cause constructor is used.
 */
package welroren.secsignerext;

public class EmailPatternException extends Exception {

  private static final long serialVersionUID = 20210429001L;

  public EmailPatternException(String s, int errorCode) {
    super(s);
    this.errorCode = errorCode;
  }

  public EmailPatternException(String s, int errorCode, Throwable throwable) {
    // Chains to the message-and-cause constructor first, then sets the code, since only one
    // constructor call is allowed.
    this(s, throwable);
    this.errorCode = errorCode;
  }

  public EmailPatternException(String s, Throwable throwable) {
    super(s, throwable);
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  private int errorCode;
}
