package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.OidcClient;

/**
 * The OpenID Connect authorization endpoint (OpenID_Authorize). The authorization request of a
 * client configured in the org (client_id, state, nonce, login_hint) opens the OIDC session
 * (OidcSession) and sends the browser to the login page; the login completes the session with
 * the redirect carrying the authorization code (SecSignIdWebServerRequest.buildOidcAuthorizationRedirect).
 */
public class OidcAuthorizeRequest extends RestRequest {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_UPDATE_METHODS;
    }

    @Override
    protected boolean requiresLogin(final Connection conn) {
        return false;
    }

    @Override
    protected void handleRequest(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException {
        final String clientId = getRequestParam("client_id");
        final OidcClient client = ServiceLocator.getInstance().getService(OidcIdpConfigService.class).getIdpClients(getOrgId()).stream()
                .filter(c -> c.getClientId() != null && c.getClientId().equals(clientId)).findFirst()
                .orElseThrow(() -> new RestException("No OIDC client '" + clientId + "' is configured in this org.", 400));
        final OidcSession oidcSession = (OidcSession) openSession(null, null, 7, true);
        // as the session's readers take them (ServerSessionHandler, buildOidcAuthorizationRedirect): the login hint, the client id,
        // the nonce, the client, and the client's state, which goes back with the code to the client's redirect URI
        oidcSession.setOidcParameters(getRequestParam("login_hint"), clientId, getRequestParam("nonce"), client, getRequestParam("state"));
        result.put("sendredirect", LoginRequestFactory.getLoginPath());
    }

    @Override
    protected void handleUpdate(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException {
        handleRequest(ctx, conn);
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }
}
