/*
 * Lists the states of a signature process, each tied to a translation code.
 */
package welroren.secsignerext;

public enum SignatureState {

  UNKNOWN("90002314"),
  IN_PROGRESS("90002315"),
  STEP_UPDATE("90002316"),
  FINISHED("90002317"),
  DENIED_ERROR("90002318"),
  DELETED("90002319"),
  ;

  private final String code;

  SignatureState(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;

  }

  /**
   * Returns the code rather than the constant name, so use name() to get the constant.
   */
  @Override
  public String toString() {
    return code;
  }
}
