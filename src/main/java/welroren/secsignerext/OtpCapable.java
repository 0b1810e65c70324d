package welroren.secsignerext;

/**
 * Marks a request handler that serves a step of the login (password, one-time password, app
 * confirmation, onboarding, sign-up): it runs for a session that is not logged in yet, so the
 * request is not sent to the login page (see {@link RestRequest} and
 * {@link SecSignIdWebServerRequest}).
 */
public interface OtpCapable {
}
