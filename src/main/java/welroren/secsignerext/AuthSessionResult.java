package welroren.secsignerext;

/**
 * The outcome of a request for a new authentication session: the session, or the message telling
 * the user why none was started (for example because the SecSign ID has no active mobile device).
 */
public class AuthSessionResult {

    private final AuthSession authSession;
    private final String errorMessage;

    public AuthSessionResult(AuthSession authSession) {
        this.authSession = authSession;
        this.errorMessage = null;
    }

    public AuthSessionResult(String errorMessage) {
        this.authSession = null;
        this.errorMessage = errorMessage;
    }

    public AuthSession getAuthSession() {
        return authSession;
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
