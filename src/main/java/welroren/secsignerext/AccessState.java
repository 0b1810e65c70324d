/*
 * Lists the three access states that a QR code view reports through getAccessState.
 */
package welroren.secsignerext;

public enum AccessState {
  AVAILABLE,
  REQUIRES_LOGIN,
  REQUIRES_CONFIGURATION
}
