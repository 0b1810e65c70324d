/*
 * Holds one OAuth authorization flow: the client, redirect URI, nonce, state, persistence flag and
 * expiry. It can also hold an authorization code, wrapped as a token that points back to this
 * session.
 */
package welroren.secsignerext;

import java.util.Objects;

import welroren.mobile.bo.OidcClient;

public class OAuthSession {

    /* identifies this session */
    private String sessionId;

    private OAuthAuthCode authCode;

    private OidcClient oidcClient;

    private String redirectUri;
    private String nonce;
    private String state;

    private Boolean persistent;
    private Long expiresAt;

    public OAuthSession(final String sessionId, final String redirectUri, final String authCode, final String nonce,
                        final String state, final OidcClient oidcClient, final Boolean persistent, final Long expiresAt) {
        this.sessionId = sessionId;
        this.redirectUri = redirectUri;
        // If no code is given, no token is created, and getAuthCode then throws.
        if (null != authCode) {
            // OAuthToken only stores the session reference, so passing this session while it is
            // still being constructed is enough here.
            this.authCode = new OAuthAuthCode(this, authCode);
        }
        this.nonce = nonce;
        this.state = state;
        this.oidcClient = oidcClient;
        // The check runs after the assignment, but a null client still makes the constructor
        // throw.
        Objects.requireNonNull(oidcClient, "oidcClient to construct a OAuthToken is null.");

        this.persistent = persistent;
        this.expiresAt = expiresAt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public OAuthAuthCode getAuthCode() {
        Objects.requireNonNull(authCode, "authCode in OAuthToken is null.");
        return authCode;
    }

    /**
     * Returns the boxed flag as given, which may be null.
     */
    public Boolean isPersistent() {
        return persistent;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getNonce() {
        return nonce;
    }

    public String getState() {
        return state;
    }

    public OidcClient getOidcClient() {
        return oidcClient;
    }
}
