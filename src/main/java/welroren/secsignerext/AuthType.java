package welroren.secsignerext;

public enum AuthType {
  USERNAME_PASSWORD(0), OAUTH(1), NO_AUTH(2);

  private final Integer code;

  private AuthType(Integer code) {
    this.code = code;
  }// End of AuthType(Integer)

  public Integer getCode() {
    return code;
  }// End of getCode()

  /**
   * A null code throws NullPointerException on unboxing. Any value other than 0, 1 or 2 throws
   * IllegalArgumentException.
   */
  public static AuthType fromCode(Integer code) {
    switch (code) {
      case 0:
        return USERNAME_PASSWORD;
      case 1:
        return OAUTH;
      case 2:
        return NO_AUTH;
      default:
        throw new IllegalArgumentException("");
    }
  }// End of fromCode(Integer)
}// End of AuthType
