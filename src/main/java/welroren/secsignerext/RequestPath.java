/*
 * Wraps a request's decoded path and query string and answers routing questions about the path.
 * The constructor stores both and builds a map from each path segment to the segment after it,
 * which getSegment reads. The remaining predicates compare the whole path with fixed names by
 * equality, prefix or substring, and several group those checks into families such as OpenID,
 * SAML, identity broker, eID and ACME. The prefixes assume the path has no leading slash, so
 * "/rest/x" fails isRestPath while "rest/x" passes.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper data class to encapsulate HTTP request path segments
 */
public class RequestPath {
    public static final char[] plusSpaceChars = new char[]{'+', ' '};
    public static final char[] plusSpaceCommaChars = new char[]{'+', ' ', ','};
    private final String path;
    private final String query;
    /**
     * Built once by parseSegments. A repeated segment keeps the value from its last occurrence,
     * because later puts overwrite earlier ones.
     */
    private Map<String, String> pathSegments;

    protected RequestPath(String path, String query) {
        // The path goes through StringUtil.nullToEmpty before the predicates below call equals and
        // startsWith on it. The query is kept as given and may be null, which toString handles.
        this.path = StringUtil.nullToEmpty(path);
        this.query = query;
        parseSegments();
    }

    public RequestPath(IncomingHttpRequest request) {
        this(request.getDecodedPath(), request.getQueryString());
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    protected void parseSegments() {
        // Returns early once the map exists, so a second call never re-parses or discards entries.
        if (this.pathSegments != null) {
            return;
        }
        pathSegments = new HashMap<>();
        String[] segments = StringUtil.splitString(path, '/');
        if (null != segments) {
            // every segment maps to the segment following it
            for (int i = 0; i < segments.length; i++) {
                String key = segments[i];
                String val = (i + 1 < segments.length) ? segments[i + 1] : null;
                pathSegments.put(key, val);
            }
        }
    }

    /**
     * Returns null both when the name is absent and when it is the final segment, so a caller
     * cannot tell those cases apart.
     */
    public String getSegment(String name) {
        return pathSegments.get(name);
    }

    public boolean isEmptyPath() {
        return StringUtil.isNullOrEmpty(path);
    }

    public boolean isEmptyOrRoot() {
        // A lone "/" also counts as root.
        return isEmptyPath() || "/".equals(path);
    }

    public boolean isSafePath() {
        return MimeUtil.isSafePath(path);
    }

    public boolean isRestPath() {
        return path.startsWith("rest/");
    }

    public boolean isRestPathContaining(String expr) {
        // For "rest/users/list" with expr "list" this is true. Because it is a substring test for
        // "/" plus expr, "rest/users/listing" matches as well.
        return isRestPath() && path.contains("/" + expr);
    }

    public boolean isOpenIdPath() {
        // True if any of the nine OpenID checks matches. UserInfo is the only one matched by
        // prefix, so longer paths beginning with "OpenID_UserInfo" count too.
        return isOpenIdAuthorize() || isOpenIdAuthorizeDone() || isOpenIdToken() || isOpenIdUserInfo() || isOpenIdAuthorizeCancel() ||
                isOpenIdTokenConfig() || isOpenIdJwks() || isOpenIdTokenIntrospection() || isOpenIdEndSession();
    }

    public boolean isOpenIdAuthorize() {
        return path.equals("OpenID_Authorize");
    }

    public boolean isOpenIdAuthorizeDone() {
        return path.equals("OpenID_AuthorizeDone");
    }

    public boolean isOpenIdAuthorizeCancel() {
        return path.equals("OpenID_AuthorizeCancel");
    }

    public boolean isOpenIdToken() {
        return path.equals("OpenID_Token");
    }

    public boolean isOpenIdTokenConfig() {
        return path.equals("OpenID_Token/.well-known/openid-configuration");
    }

    public boolean isOpenIdUserInfo() {
        return path.startsWith("OpenID_UserInfo");
    }

    public boolean isOpenIdJwks() {
        return path.equals("OpenID_JWKS_JSON");
    }

    public boolean isOpenIdTokenIntrospection() {
        return path.equals("OpenID_TokenIntrospection");
    }

    public boolean isOpenIdEndSession() {
        return path.equals("OpenID_EndSession");
    }

    public boolean isSamlPath() {
        // isSamlLoginPath is not part of this group; it matches REST login paths by substring
        // instead.
        return isSamlLogin() || isSamlLoginCancel() || isSamlMetaData();
    }

    public boolean isSamlLoginPath() {
        // Uses contains, so either fragment may appear anywhere in the path, not only at its
        // start.
        return path.contains("rest/login/v1/SAML/login") || path.contains("rest/v1/IdPInitiatedSAML");
    }

    public boolean isSamlLogin() {
        return path.startsWith("SAML_Login");
    }

    public boolean isSamlLoginCancel() {
        return path.equals("SAML_LoginCancel");
    }

    public boolean isSamlMetaData() {
        return path.startsWith("SAML_MetaData/");
    }

    public boolean isWebSmsCallback() {
        return path.equals("websms-at-notification-callback");
    }

    public boolean isIdentityBrokerPath() {
        // Covers the OpenID broker family plus the onboarding-done path.
        return isOpenIdBrokerPath() || isOpenIdBrokerOnBoardingDone();
    }

    public boolean isOpenIdBrokerPath() {
        return isOpenIdBrokerLogin() || isOpenIdBrokerAuthorization() || isIdentityBrokerEnrollment() || isOpenIdBrokerLogout()
                || isIdentityBrokerAuthorizeDone();
    }

    public boolean isOpenIdBrokerAuthorization() {
        return path.startsWith("OpenIDIdentityBrokerAuthorization/");
    }

    public boolean isOpenIdBrokerLogin() {
        return path.startsWith("OpenIDIdentityBrokerLogin/");
    }

    public boolean isOpenIdBrokerLogout() {
        return path.startsWith("OpenIDIdentityBrokerLogout/");
    }

    public boolean isOpenIdBrokerOnBoardingDone() {
        return path.startsWith("OpenIDIdentityBrokerOnBoardingDone");
    }

    public boolean isIdentityBrokerEnrollment() {
        return path.startsWith("IdentityBrokerEnrollment");
    }

    public boolean isIdentityBrokerAuthorizeDone() {
        return path.startsWith("IdentityBrokerAuthorizeDone");
    }

    public boolean isSamlIdentityBrokerPath() {
        return isSamlIdentityBrokerAuthorization() || isSamlIdentityBrokerLogout() || isSamlIdentityBrokerLogin();
    }

    public boolean isSamlServiceProviderMeta() {
        return path.startsWith("SamlServiceProviderMeta/");
    }

    public boolean isSamlIdentityBrokerAuthorization() {
        return path.startsWith("SamlIdentityBrokerAuthorization/");
    }

    public boolean isSamlIdentityBrokerLogin() {
        return path.startsWith("SamlIdentityBrokerLogin/");
    }

    public boolean isSamlIdentityBrokerLogout() {
        return path.startsWith("SamlIdentityBrokerLogout/");
    }

    public boolean isEidPath() {
        return isEidSamlRequest() || isEidSamlResponse() || isEidOidcResponse();
    }

    public boolean isEidSamlRequest() {
        return path.startsWith("eIdSamlRequest");
    }

    public boolean isEidSamlResponse() {
        return path.startsWith("eIdSamlResponse");
    }

    public boolean isEidOidcResponse() {
        return path.startsWith("eIdOidcResponse");
    }

    public boolean isSecSignAppApi() {
        return path.equals("SecSignAppApi");
    }

    public boolean isSecPkiApi() {
        return path.equals("SecPkiApi");
    }

    public boolean isMetrics() {
        return path.equals("metrics");
    }

    public boolean isSoap() {
        return path.equals("SOAP");
    }

    public boolean isSignaturePortal() {
        return path.startsWith("rest/signatureportal/");
    }

    public boolean isPortal() {
        return path.startsWith("rest/portal/");
    }

    public boolean isLoginOrOnboardingApi() {
        return isLoginApi() || isOnboardingApi();
    }

    public boolean isLoginApi() {
        return path.startsWith("rest/login/v1");
    }

    public boolean isOnboardingApi() {
        return path.startsWith("rest/onboarding/v1");
    }

    public boolean isAcmePath() {
        // Directory, new-nonce, new-account and new-order must match exactly. Order, authz and
        // cert match by prefix, so longer paths beginning with them are accepted.
        return isAcmeDirectory() || isAcmeNewNonce() || isAcmeNewAccount() || isAcmeNewOrder() || isAcmeOrder() || isAcmeCert() || isAcmeAuthz();
    }

    public boolean isAcmeDirectory() {
        return path.equals("acme/directory");
    }

    public boolean isAcmeNewNonce() {
        return path.equals("acme/new-nonce");
    }

    public boolean isAcmeNewAccount() {
        return path.equals("acme/new-account");
    }

    public boolean isAcmeNewOrder() {
        return path.equals("acme/new-order");
    }

    public boolean isAcmeOrder() {
        return path.startsWith("acme/order");
    }

    public boolean isAcmeAuthz() {
        return path.startsWith("acme/authz");
    }

    public boolean isAcmeCert() {
        return path.startsWith("acme/cert");
    }

    @Override
    public String toString() {
        // Appends "?query" only when the query is non-empty, so a null query prints the bare path.
        return StringUtil.isNullOrEmpty(query) ? path : path + "?" + query;
    }
}
