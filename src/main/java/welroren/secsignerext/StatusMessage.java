/*
 * Holds a status entry with a severity type, a code, a message and an optional value; equality and
 * hashing use the code alone. getDescription prefers the catalog text found for the offset code,
 * appending the value when one is set, and otherwise shows the message with its severity word.
 */
package welroren.secsignerext;

public class StatusMessage {

  private int type, code;
  private String message, value;

  public String getValue() {
    return value;
  }

  public boolean hasValue() {
    return value != null;
  }

  public boolean isError() {
    return type == 2;
  }

  /**
   * Type 2 maps to error, 1 to warning, and any other value to info.
   */
  private final String severityName() {
    return type == 2 ? "error" : type == 1 ? "warning" : "info";
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj instanceof StatusMessage)
      return ((StatusMessage)obj).code == code;
    else
      return false;
  }

  @Override
  public int hashCode() {
    return code;
  }

  public String getDescription() {

    if (ErrorCatalog.containsCode(20000000 + this.code))
      return ErrorCatalog.getText(20000000 + this.code) + (hasValue() ? ": " + this.value : "");

    return this.message + " (" + severityName() + ")";
  }

  @Override
  public String toString() {
    if (this.value != null)
      return "code=" + code + " msg=" + message + " value=" + value + " type=" + type + " (" + severityName() + ")";
    else
      return "code=" + code + " msg=" + message + " type=" + type + " (" + severityName() + ")";
  }
}
