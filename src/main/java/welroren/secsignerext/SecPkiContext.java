package welroren.secsignerext;

import welroren.secpki.api.SecPkiApiOptions;

/**
 * Gives access to the components of a SecSigner context.
 */
public interface SecPkiContext {
  HttpContent getDocumentSource();
  SecPkiApiOptions getSettings();
  SecAppletContext getAppletContext();

  ProxyConfigAuthenticator getAuthenticationSource();
}
