package welroren.secsignerext;

import java.net.Socket;
import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The connection of the {@link SessionServer} to one client. Its requests are parsed as
 * {@link SecSignIdWebServerRequest}s, which the {@link RequestWorker} hands to the handler of
 * their path.
 */
public class HttpResponseWriter extends WebServerConnection {

    public HttpResponseWriter(@NotNull SessionServer server, @NotNull Socket socket) {
        super(server, socket);
    }

    @Override
    protected WebServerRequest createRequest() {
        return new SecSignIdWebServerRequest(this);
    }

    /**
     * A general request is handed to the handler of its path: metrics, eID, ACME, the identity
     * broker, the PKI API, the SAML login and OpenID provider paths, the REST resource of the
     * URL table, or else the pages and files of
     * {@link SecSignIdWebServerRequest}.
     */
    @Override
    protected WebServerRequest route(WebServerRequest request) throws Exception {
        if (request.getClass() != SecSignIdWebServerRequest.class) {
            return request;
        }
        final IncomingHttpRequest http = request.getRequest();
        final RequestPath path = request.getRequestPath();
        final Long orgId = request.getOriginHost();
        if (path.isMetrics()) {
            return new MetricsRequestHandler(this, http, path, orgId, null);
        }
        // the session of the request's credentials, cookies or session parameter goes on to the handler
        final ServerSession session = ((SecSignIdWebServerRequest) request).resolveServerSession();
        if (path.isEidPath()) {
            return new EidRequestHandler(this, http, path, orgId, session);
        } else if (path.isAcmePath()) {
            return new AcmeRequestHandler(this, http, path, orgId, session);
        } else if (path.isIdentityBrokerPath()) {
            return new OidcIdentityBrokerHandler(this, http, path, orgId, session);
        } else if (path.isSecPkiApi() || path.isSecSignAppApi() || path.isSoap()) {
            return new SecPkiApiRequestHandler(this, http, path, orgId, session);
        } else if (path.isSamlPath()) {
            return RestRequestFactory.create(SamlLoginRequest.class, this, http, path, orgId, session);
        } else if (path.isOpenIdAuthorize()) {
            return RestRequestFactory.create(OidcAuthorizeRequest.class, this, http, path, orgId, session);
        } else if (path.isOpenIdToken() || path.isOpenIdTokenConfig() || path.isOpenIdJwks() || path.isOpenIdUserInfo()) {
            return RestRequestFactory.create(OidcProviderRequest.class, this, http, path, orgId, session);
        } else if (path.isRestPath()) {
            final Class<? extends RestRequest> type = RestRequestFactory.findClass(path.getPath());
            if (type != null) {
                return RestRequestFactory.create(type, this, http, path, orgId, session);
            }
        }
        return request;
    }

    public String getConnectionName() {
        return getName();
    }

    /** The requests in progress; all of them are SecSignIdWebServerRequests (see createRequest). */
    @Override
    public Collection<SecSignIdWebServerRequest> getRequests() {
        return super.getRequests().stream().map(r -> (SecSignIdWebServerRequest) r).collect(Collectors.toList());
    }
}
