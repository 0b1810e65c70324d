package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

/**
 * A request as the program receives it: parsed from its HTTP text, in the session given, on the host
 * of the org, and handed by HttpResponseWriter.route to the handler of its path, in a new request
 * scope. The session server is not started: it only holds the sessions.
 */
final class TestRoute {

    private static SessionServer server;

    private TestRoute() {
    }

    /** The handler that route chose for a request without a body. */
    static RestRequest route(String method, String path, Long orgId, ServerSession session, Connection conn) throws Exception {
        return route(method, path, "text/plain", "", orgId, session, conn);
    }

    /** The handler that route chose for the request with the body of the content type, set up to run on the connection. */
    static RestRequest route(String method, String path, String contentType, String body, Long orgId, ServerSession session,
            Connection conn) throws Exception {
        WebServerRequest handler = handler(method, path, contentType, body, orgId, session);
        if (!(handler instanceof RestRequest)) {
            throw new AssertionError("no REST handler for " + path + ": " + handler.getClass().getName());
        }
        ServiceLocator.getInstance().reset();
        ServiceLocator.getInstance().register(Connection.class, conn);
        ((RestRequest) handler).registerCurrentSession();
        return (RestRequest) handler;
    }

    /** The handler of any kind that route chose for the request with the body of the content type. */
    static WebServerRequest handler(String method, String path, String contentType, String body, Long orgId, ServerSession session)
            throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: "
                + contentType + "\r\nContent-Length: " + data.length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        IncomingHttpRequest request = new IncomingHttpRequest(in);
        if (data.length > 0) {
            request.readPostBody(in);
        }
        if (server == null) {
            server = new SessionServer(false) {
                @Override
                protected void bind(int port, boolean ssl) {
                }
            };
        }
        HttpResponseWriter writer = new HttpResponseWriter(server, new Socket());
        return writer.route(new SecSignIdWebServerRequest(writer, request, new RequestPath(request), orgId, session));
    }
}
