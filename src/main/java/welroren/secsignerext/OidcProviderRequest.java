/*
 * Serves this server's own OpenID Connect provider endpoints without a session login. Read
 * requests are dispatched by path to the public keys, the user info or the discovery document; any
 * other path is refused. Updates serve only the token path, and deletes are always refused. The
 * token endpoint redeems a code into an access token through RandomBytes, and the user info
 * endpoint resolves that token through the same instance. Each OAuthException is wrapped with
 * oauthError, keeping it as the cause, so buildDetailedErrorResponse can answer with an OAuth
 * error body.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.OidcClient;
import welroren.secsignersigg.PublicKeysService;

/**
 * The OpenID Connect provider's endpoints beside OpenID_Authorize: the token endpoint (OpenID_Token), which
 * redeems an authorization code for an access token and the ID token of the login, the signing key
 * (OpenID_JWKS_JSON), the claims of an access token's ID (OpenID_UserInfo) and the discovery document
 * (OpenID_Token/.well-known/openid-configuration). They answer JSON; errors are OAuth error answers.
 */
public class OidcProviderRequest extends RestRequest {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_UPDATE_METHODS;
    }

    @Override
    protected boolean requiresLogin(final Connection conn) {
        // The clients prove themselves by client secret or bearer token instead of a login.
        return false;
    }

    @Override
    protected void detectResponseType() {
        // Fixed here rather than detected from the request, so every answer, including errors,
        // uses the same type.
        responseType = 1;
    }

    @Override
    protected void handleRequest(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException {
        if (requestPath.isOpenIdJwks()) {
            result = PublicKeysService.buildPublicJwks(ctx, conn);
        } else if (requestPath.isOpenIdUserInfo()) {
            final OAuthSession session;
            try {
                // An unknown or expired bearer token becomes a 401 with an OAuth error body.
                session = RandomBytes.getInstance().resolveAccessToken(getRequest().getBearerToken());
            } catch (OAuthException e) {
                throw oauthError(e, HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            // Each claim of the session's client is put under its name; a later claim with the
            // same name replaces an earlier one.
            for (final OidcTokenClaim claim : IdTokenIssuer.collectClaims(session.getOidcClient(), session.getSessionId(), getOrgId(), conn)) {
                result.put(claim.getName(), claim.getValue());
            }
        } else if (requestPath.isOpenIdTokenConfig()) {
            final String baseUrl = getBaseUrl();
            result.put("issuer", RandomBytes.getIssuer(getOrgId()));
            result.put("authorization_endpoint", baseUrl + "/OpenID_Authorize");
            result.put("token_endpoint", baseUrl + "/OpenID_Token");
            result.put("jwks_uri", baseUrl + "/OpenID_JWKS_JSON");
            result.put("userinfo_endpoint", baseUrl + "/OpenID_UserInfo");
            // Advertises only what the token endpoint does: code grants, public subjects and RS256
            // signatures.
            result.put("response_types_supported", List.of("code"));
            result.put("subject_types_supported", List.of("public"));
            result.put("id_token_signing_alg_values_supported", List.of("RS256"));
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * The token request of a client that authenticates with its secret, by Basic or the posted client_id and
     * client_secret: its authorization code (grant authorization_code) is redeemed once for an access token,
     * answered with the ID token of the code's login.
     */
    @Override
    protected void handleUpdate(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException {
        if (!requestPath.isOpenIdToken()) {
            throw methodNotAllowed();
        }
        // Basic credentials take precedence; when an auth user is present the posted client_id and
        // client_secret are ignored.
        final boolean basic = getRequest().getAuthUser() != null;
        final String clientId = basic ? getRequest().getAuthUser() : getRequestParam("client_id");
        final String secret = basic ? getRequest().getAuthPassword() : getRequestParam("client_secret");
        // First client of the organisation whose id equals the given one; a null client id matches
        // none.
        final OidcClient client = ServiceLocator.getInstance().getService(OidcIdpConfigService.class).getIdpClients(getOrgId()).stream()
                .filter(c -> c.getClientId() != null && c.getClientId().equals(clientId)).findFirst().orElse(null);
        try {
            // An unknown client and a wrong secret get the same error.
            if (client == null || secret == null || !secret.equals(client.getClientSecret())) {
                throw new OAuthException("The OIDC client '" + clientId + "' is unknown or its secret is wrong.", 8);
            }
            if (!"authorization_code".equals(getRequestParam("grant_type"))) {
                throw new OAuthException("The grant type '" + getRequestParam("grant_type") + "' is not supported.", 10);
            }
            // The posted redirect URI must equal the client's configured one exactly.
            if (!client.getRedirectUri().equals(getRequestParam("redirect_uri"))) {
                throw new OAuthException("The redirect URI is not the one of the authorization request.", 9);
            }
            // The code is redeemed for this client first; the resulting access token is then
            // resolved to reach the session's id and nonce for the ID token.
            final String accessToken = RandomBytes.getInstance().redeemAuthCode(getRequestParam("code"), clientId);
            final OAuthSession session = RandomBytes.getInstance().resolveAccessToken(accessToken);
            result.put("id_token", IdTokenIssuer.buildIdToken(session.getSessionId(), getOrgId(), null, null, System.currentTimeMillis(),
                    client, session.getNonce(), null, conn));
            result.put("access_token", accessToken);
            result.put("token_type", "Bearer");
            // Lifetime comes from the shared configuration, not from the session.
            result.put("expires_in", RandomBytes.getConfig().getLifetime());
        } catch (OAuthException e) {
            // Status by error string: "invalid_client" gives 401, "server_error" gives 500, and
            // any other error gives 400.
            throw oauthError(e, "invalid_client".equals(e.getErrorString()) ? HttpURLConnection.HTTP_UNAUTHORIZED
                    : "server_error".equals(e.getErrorString()) ? HttpURLConnection.HTTP_INTERNAL_ERROR : HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    /**
     * The OAuthException must stay the cause, since buildDetailedErrorResponse looks for it there.
     */
    private static RestException oauthError(final OAuthException e, final int status) {
        return new RestException(e.getMessage(), status, e);
    }

    /**
     * The OAuth error answer, {"error": code}, of a request that ended in an OAuthException.
     */
    @Override
    protected String buildDetailedErrorResponse(final int sc, final String message, final int errCode, final Object errEntity) {
        // Only errors caused by an OAuthException get the OAuth body; the message and status
        // passed in are not written into it.
        if (errEntity instanceof RestException && ((RestException) errEntity).getCause() instanceof OAuthException) {
            return serializeResponse(Collections.<String, Object>singletonMap("error", ((OAuthException) ((RestException) errEntity).getCause()).getErrorString()));
        }
        return super.buildDetailedErrorResponse(sc, message, errCode, errEntity);
    }
}
