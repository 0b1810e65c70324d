package welroren.secsignerext;

import java.net.InetAddress;
import java.util.function.Consumer;

/**
 * Handles one parsed request of a connection on its own thread: the connection chooses the handler
 * ({@link WebServerConnection#route}) and answers with it ({@link WebServerConnection#handle}); the
 * connection of the {@link SessionServer} routes by path (see {@link HttpResponseWriter}).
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

    @Override
    public void run() {
        WebServerRequest handler = request;
        try {
            final WebServerConnection connection = request.getConnection();
            handler = connection.route(request);
            // the connection lists the handler that does the work (its progress, its stop)
            started.accept(handler);
            handler.logStart();
            connection.handle(handler);
        } catch (Exception | Error e) {
            Logger.logStackTraceWithMessage(e, "The request '" + request.getRequestPath() + "' from " + address + " failed");
            handler.sendErrorMessage(500, "The request could not be processed.", null);
        } finally {
            handler.logFinish();
            finished.accept(handler);
        }
    }
}
