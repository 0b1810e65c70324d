package welroren.secsignerext;

import java.net.InetAddress;
import java.util.function.Consumer;

/**
 * Handles one parsed request of a connection on its own thread. A general request of the
 * {@link SessionServer} is handed to the handler of its path: metrics, eID, ACME, the identity
 * broker, the PKI API, the REST resource of the URL table, or else the pages and files of
 * {@link SecSignIdWebServerRequest}. Requests of the other servers handle themselves.
 */
public class RequestWorker extends Thread {

    private final WebServerRequest request;
    private final InetAddress address;
    private final Consumer<WebServerRequest> started;
    private final Consumer<WebServerRequest> finished;

    public RequestWorker(WebServerRequest request, InetAddress address, Consumer<WebServerRequest> started,
                         Consumer<WebServerRequest> finished) {
        this.request = request;
        this.address = address;
        this.started = started;
        this.finished = finished;
    }

    /** The handler of the request's path; the request itself when it is no general request. */
    static WebServerRequest route(WebServerRequest request) throws Exception {
        if (request.getClass() != SecSignIdWebServerRequest.class) {
            return request;
        }
        final WebServerConnection con = request.getConnection();
        final HttpRequest2 http = request.getRequest();
        final RequestPath path = request.getRequestPath();
        final Long orgId = request.getOriginHost();
        if (path.isMetrics()) {
            return new MetricsRequestHandler(con, http, path, orgId, null);
        } else if (path.isEidPath()) {
            return new EidRequestHandler(con, http, path, orgId, null);
        } else if (path.isAcmePath()) {
            return new AcmeRequestHandler(con, http, path, orgId, null);
        } else if (path.isIdentityBrokerPath()) {
            return new OidcIdentityBrokerHandler(con, http, path, orgId, null);
        } else if (path.isSecPkiApi() || path.isSecSignAppApi() || path.isSoap()) {
            return new SecPkiApiRequestHandler(con, http, path, orgId, null);
        } else if (path.isRestPath()) {
            final Class<? extends RestRequest> type = RestRequestFactory.findClass(path.getPath());
            if (type != null) {
                return RestRequestFactory.create(type, con, http, path, orgId, null);
            }
        }
        return request;
    }

    @Override
    public void run() {
        started.accept(request);
        WebServerRequest handler = request;
        try {
            handler = route(request);
            handler.logStart();
            if (handler instanceof RestRequest) {
                ((RestRequest) handler).handleRequest();
            } else {
                handler.dispatch();
            }
        } catch (Exception e) {
            Logger.logStackTraceWithMessage(e, "The request '" + request.getRequestPath() + "' from " + address + " failed");
            handler.sendErrorMessage(500, "The request could not be processed.", null);
        } finally {
            handler.logFinish();
            finished.accept(request);
        }
    }
}
