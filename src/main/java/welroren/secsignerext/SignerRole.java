/*
 * Lists the roles a signer can hold, each tied to a translation code that SignerSummary translates
 * for display.
 */
package welroren.secsignerext;

public enum SignerRole {

  SIGNER("80000123"),
  REVIEWER("81001128"),
  PLACEHOLDER("80000277"),

  ;

  private final String code;

  public String getCode() {
    return code;
  }

  SignerRole(String code) {
    this.code = code;
  }
}
