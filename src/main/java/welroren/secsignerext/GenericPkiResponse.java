package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * This response stands for any type of response that does not
 * require or contain any specific response data.
 */
public class GenericPkiResponse extends SecPKIResponse {

  /**
   * Interface ID.
   */
  private static final long serialVersionUID = 100009L;

  /**
   * Creates a response instance.
   */
  public GenericPkiResponse() {
    // A response with no error set.
    super();
  }

  /**
   * Creates a response instance.
   *
   * @param a_error_code    The error code.
   * @param a_error_message The error message.
   */
  public GenericPkiResponse(int a_error_code, String a_error_message) {
    // For a failure where only code and message are returned.
    super(a_error_code, a_error_message);
  }
  
}
