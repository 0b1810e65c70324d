package welroren.secsignerext;

/**
 * Gives access to the components of a SecSigner context.
 */
public interface SecPkiContext {
  DocumentSource getDocumentSource();
  ServerSettings getSettings();
  SecAppletContext getAppletContext();

  AuthenticationSource getAuthenticationSource();
}
