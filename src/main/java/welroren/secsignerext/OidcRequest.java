package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * A login at an external OIDC identity provider of an organisation, by the provider's name: builds
 * the authorization request (authorization code flow) the browser is sent to, exchanges the code
 * the provider sends back for the tokens, and reads the user's claims from the ID token.
 */
public class OidcRequest {

    private static final String DEFAULT_SCOPE = "openid profile email";

    private final String identityProviderName;
    private final Long orgId;
    private OidcIdentityProv identityProvider;
    /** The claims of the ID token received by {@link #requestToken}, else null. */
    private JsonObject claims;

    /** Timeout of the token request, connect and read each. */
    private static final int TOKEN_REQUEST_TIMEOUT_MILLIS = 30000;

    public OidcRequest(String identityProviderName, Long orgId) {
        this.identityProviderName = identityProviderName;
        this.orgId = orgId;
    }

    /**
     * The identity provider once it has been loaded by one of the requests, else null.
     */
    public OidcIdentityProv getIdentityProvider() {
        return identityProvider;
    }

    /**
     * The URL of the identity provider's authorization endpoint with the client id, the redirect
     * URI, the scope, the prompt and the state. The state is the given one (for example the login
     * session to continue, "losp_" and its id), else a random one.
     *
     * @return null if the organisation has no active identity provider of this name
     * @throws OidcAuthUrlException if the provider's configuration lacks a needed value or cannot be read
     */
    public String buildAuthorizationUrl(String state, Connection connection) throws OidcAuthUrlException {
        OidcIdentityProv idp;
        try {
            idp = loadIdentityProvider(connection);
        } catch (SQLException e) {
            throw new OidcAuthUrlException("Cannot read the OIDC identity provider '" + identityProviderName + "': " + e.getMessage(), e);
        }
        if (idp == null) {
            Logger.logWarning("The organisation " + orgId + " has no active OIDC identity provider '" + identityProviderName + "'.");
            return null;
        }
        if (StringUtil.isEmpty(idp.getAuthorizationUrl()) || StringUtil.isEmpty(idp.getClientId()) || StringUtil.isEmpty(idp.getRedirectUri())) {
            throw new OidcAuthUrlException("The OIDC identity provider '" + identityProviderName
                    + "' needs an authorization URL, a client id and a redirect URI.");
        }
        StringBuilder url = new StringBuilder(idp.getAuthorizationUrl());
        url.append(idp.getAuthorizationUrl().indexOf('?') < 0 ? '?' : '&');
        url.append("response_type=code");
        url.append("&client_id=").append(encode(idp.getClientId()));
        url.append("&redirect_uri=").append(encode(idp.getRedirectUri()));
        url.append("&scope=").append(encode(StringUtil.isEmpty(idp.getAuthScope()) ? DEFAULT_SCOPE : idp.getAuthScope()));
        if (!StringUtil.isEmpty(idp.getAuthPrompt())) {
            url.append("&prompt=").append(encode(idp.getAuthPrompt()));
        }
        url.append("&state=").append(encode(state != null ? state : AuthService.randomToken(null, 32)));
        return url.toString();
    }

    /**
     * The logout URL of the identity provider, null if it has none or is unknown.
     */
    public String getLogoutUrl(Connection connection) {
        try {
            OidcIdentityProv idp = loadIdentityProvider(connection);
            return idp == null ? null : idp.getLogoutUrl();
        } catch (SQLException e) {
            Logger.logWarning("Cannot read the OIDC identity provider '" + identityProviderName + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Exchanges the authorization code the identity provider sent back for its tokens at the
     * provider's token endpoint (authorization code grant, with the client id and secret), and
     * keeps the claims of the ID token of the answer for {@link #getClaim}. The ID token must be
     * issued to the client and not be expired.
     *
     * @return the tokens; null if the organisation has no active identity provider of this name
     * @throws IOException if the provider cannot be read or the token endpoint cannot be reached or
     *         refuses the code
     * @throws ParseException if the answer holds no access token or no valid ID token
     */
    public OidcTokenResponse requestToken(String code, Connection connection) throws IOException, ParseException {
        OidcIdentityProv idp;
        try {
            idp = loadIdentityProvider(connection);
        } catch (SQLException e) {
            throw new IOException("Cannot read the OIDC identity provider '" + identityProviderName + "': " + e.getMessage(), e);
        }
        if (idp == null) {
            Logger.logWarning("The organisation " + orgId + " has no active OIDC identity provider '" + identityProviderName + "'.");
            return null;
        }
        if (code == null || StringUtil.isEmpty(idp.getTokenUrl())) {
            throw new IOException("Cannot request the tokens of the OIDC identity provider '" + identityProviderName
                    + "': " + (code == null ? "no authorization code is given." : "it has no token URL."));
        }
        StringBuilder body = new StringBuilder("grant_type=authorization_code");
        body.append("&code=").append(encode(code));
        if (!StringUtil.isEmpty(idp.getRedirectUri())) {
            body.append("&redirect_uri=").append(encode(idp.getRedirectUri()));
        }
        body.append("&client_id=").append(encode(idp.getClientId()));
        if (!StringUtil.isEmpty(idp.getClientSecret())) {
            body.append("&client_secret=").append(encode(idp.getClientSecret()));
        }
        String answer = post(idp.getTokenUrl(), body.toString());

        JsonObject json;
        try {
            json = JsonParser.parseObject(answer);
        } catch (JsonParseException e) {
            throw new ParseException("The token response of the OIDC identity provider '" + identityProviderName + "' is no JSON: "
                    + e.getMessage(), 0);
        }
        String accessToken = json.getString("access_token");
        if (StringUtil.isEmpty(accessToken)) {
            throw new ParseException("The token response of the OIDC identity provider '" + identityProviderName
                    + "' holds no access_token.", 0);
        }
        String idToken = json.getString("id_token");
        if (StringUtil.isEmpty(idToken)) {
            throw new ParseException("The token response of the OIDC identity provider '" + identityProviderName
                    + "' holds no id_token.", 0);
        }
        JsonObject idTokenClaims = new IdToken(idToken).getClaims();
        checkIdTokenClaims(idTokenClaims, idp);
        claims = idTokenClaims;
        Logger.logInfo("Received the tokens of the OIDC identity provider '" + identityProviderName + "' for subject '"
                + claims.getString("sub") + "'.");
        return new OidcTokenResponse(accessToken, json.getString("refresh_token"), idp.getRedirectUri(), null);
    }

    /** The ID token must be issued to the client (aud) and must not be expired (exp). */
    private void checkIdTokenClaims(JsonObject idTokenClaims, OidcIdentityProv idp) throws ParseException {
        Object audience = idTokenClaims.getRootMap().get("aud");
        boolean forClient = audience instanceof List ? ((List<?>) audience).contains(idp.getClientId())
                : idp.getClientId().equals(audience);
        if (!forClient) {
            throw new ParseException("The ID token of the OIDC identity provider '" + identityProviderName + "' is issued to "
                    + audience + ", not to the client " + idp.getClientId() + ".", 0);
        }
        if (isExpired(idTokenClaims)) {
            throw new ParseException("The ID token of the OIDC identity provider '" + identityProviderName + "' has expired.", 0);
        }
    }

    private static boolean isExpired(JsonObject tokenClaims) {
        String exp = tokenClaims.getString("exp");
        try {
            return exp != null && Long.parseLong(exp) * 1000L < System.currentTimeMillis();
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Whether the access token cannot be used: it is empty, or it is a JWT that has expired. Other
     * (opaque) tokens only the provider can judge.
     */
    public static boolean isTokenInvalid(String accessToken) {
        if (StringUtil.isEmpty(accessToken)) {
            return true;
        }
        if (accessToken.split("\\.").length != 3) {
            return false;
        }
        try {
            return isExpired(new IdToken(accessToken).getClaims());
        } catch (ParseException e) {
            // not a JWT after all: an opaque token
            return false;
        }
    }

    /**
     * The value of a claim of the ID token, null if it is missing or no token was received. An
     * array (e.g. "groups") is given comma-separated. "username" is the claim the provider names
     * as the user's identity (claimIdentity), if one is configured.
     */
    public String getClaim(String name) {
        if (claims == null) {
            return null;
        }
        String claimName = name;
        if ("username".equals(name) && identityProvider != null && !StringUtil.isEmpty(identityProvider.getClaimIdentity())) {
            claimName = identityProvider.getClaimIdentity();
        }
        Object value = claims.getRootMap().get(claimName);
        if (value instanceof List) {
            return ((List<?>) value).stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        return claims.getString(claimName);
    }

    /** The claims of the ID token received by {@link #requestToken}, null before. */
    public JsonObject getClaims() {
        return claims;
    }

    /** Whether the user's group membership is checked through the Microsoft Graph API. */
    public boolean isGraphGroupCheck() {
        return identityProvider != null && identityProvider.isGraphApiEnabled();
    }

    private String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TOKEN_REQUEST_TIMEOUT_MILLIS);
            connection.setReadTimeout(TOKEN_REQUEST_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("The token endpoint of the OIDC identity provider '" + identityProviderName + "' answered "
                        + status + ": " + answer);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private OidcIdentityProv loadIdentityProvider(Connection connection) throws SQLException {
        OidcIdentityProv filter = new OidcIdentityProv();
        filter.setName(identityProviderName);
        filter.setOrgId(orgId);
        OidcIdentityProv idp = new BaseDao<OidcIdentityProv>(RequestContext.current(), DaoConfig.getInstance()) {
            @Override
            protected OidcIdentityProv newEntity() {
                return new OidcIdentityProv();
            }
        }.findFirstMatching(filter, connection);
        identityProvider = idp != null && !Boolean.FALSE.equals(idp.getActive()) ? idp : null;
        return identityProvider;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
