/*
 * Carries an OAuth error as a numeric code, optionally with the client's redirect URI and state.
 * getErrorString maps codes 1 to 10 to the standard OAuth error names. getErrorRedirectUri appends
 * that name, and the state if present, to the redirect URI as query parameters.
 */
package welroren.secsignerext;

import java.util.Objects;

public class OAuthException extends Exception {

    private int errorCode;
    private String redirectUri;
    private String state;

    public OAuthException(final String message, final int errorCode, final String redirectUri, final String state) {
        super(message);
        this.errorCode = errorCode;
        this.redirectUri = redirectUri;
        this.state = state;
    }

    public OAuthException(final String message, final int errorCode, final String redirectUri, final String state, final Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.redirectUri = redirectUri;
        this.state = state;
    }

    /**
     * Without a redirect URI the error cannot be sent back to the client, and hasRedirectUri
     * returns false.
     */
    public OAuthException(final String message, final int errorCode) {
        this(message, errorCode, null, null);
    }

    public OAuthException(final String message, final int errorCode, final Throwable cause) {
        this(message, errorCode, null, null, cause);
    }

    public boolean hasRedirectUri() {
        return null != redirectUri;
    }

    /**
     * Throws NullPointerException if no redirect URI was given, so callers should check
     * hasRedirectUri first.
     */
    public String getErrorRedirectUri() {
        Objects.requireNonNull(redirectUri, "Cannot append OAuth error code to the redirect-URI since the redirect-URI is null.");
        String redirectUri2;
        // If the URI already has a query part, the error is appended with &; otherwise a query
        // part is started with ?. With code 3 and state s, cb?x=1 becomes
        // cb?x=1&error=access_denied&state=s. A ? at index 0 is not counted, so ? is used as the
        // separator.
        if (redirectUri.indexOf('?') > 0) {
            redirectUri2 = redirectUri + '&';
        } else {
            redirectUri2 = redirectUri + '?';
        }
        redirectUri2 += "error=" + getErrorString();

        if (null != state) {
            redirectUri2 += "&state=" + state;
        }

        return redirectUri2;
    }

    public String getErrorString() {
        switch (errorCode) {
            case 1:
                return "invalid_request";
            case 2:
                return "unauthorized_client";
            case 3:
                return "access_denied";
            case 4:
                return "unsupported_response_type";
            case 5:
                return "invalid_scope";
            case 6:
                return "server_error";
            case 7:
                return "temporarily_unavailable";
            case 8:
                return "invalid_client";
            case 9:
                return "invalid_grant";
            case 10:
                return "unsupported_grant_type";
            default:
                // Any code outside 1 to 10 makes this method throw, and so getErrorRedirectUri
                // throws as well.
                throw new IllegalArgumentException("OAuthException has error code " + errorCode);
        }
    }
}
