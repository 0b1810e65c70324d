/*
 * Supplies an AuthService through its single method, getSessionToken.
 */
package welroren.secsignerext;

public interface TokenProvider {

    AuthService getSessionToken();
}
