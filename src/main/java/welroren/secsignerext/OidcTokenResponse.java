package welroren.secsignerext;

/**
 * The answer of an OAuth token endpoint to an authorization code grant: the access token, the
 * refresh token if the server sent one, the redirect URI the code was issued for, and the
 * credential id that remote signing services (CSC API) add.
 */
public class OidcTokenResponse {

    private final String accessToken;
    private final String refreshToken;
    private final String redirectUri;
    private final String credentialId;

    public OidcTokenResponse(String accessToken, String refreshToken, String redirectUri, String credentialId) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.redirectUri = redirectUri;
        this.credentialId = credentialId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Null when the server sent none; the access token then cannot be renewed. */
    public String getRefreshToken() {
        return refreshToken;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    /** Null unless a remote signing service named the credential. */
    public String getCredentialId() {
        return credentialId;
    }
}
