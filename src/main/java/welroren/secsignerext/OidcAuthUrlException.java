package welroren.secsignerext;

/**
 * The authorization URL of an external OIDC identity provider cannot be built, because its
 * configuration lacks the authorization endpoint, the client id or the redirect URI, or cannot be
 * read.
 */
public class OidcAuthUrlException extends Exception {

    private static final long serialVersionUID = 20261217001L;

    public OidcAuthUrlException(String message) {
        super(message);
    }

    public OidcAuthUrlException(String message, Throwable cause) {
        super(message, cause);
    }
}
