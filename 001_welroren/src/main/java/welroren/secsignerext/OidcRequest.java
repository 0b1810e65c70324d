package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * A login at an external OIDC identity provider of an organisation, by the provider's name: builds
 * the authorization request (authorization code flow) the browser is sent to.
 */
public class OidcRequest {

    private static final String DEFAULT_SCOPE = "openid profile email";

    private final String identityProviderName;
    private final Long orgId;
    private OidcIdentityProv identityProvider;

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
