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

    public String getConnectionName() {
        return getName();
    }

    /** The requests in progress; all of them are SecSignIdWebServerRequests (see createRequest). */
    @Override
    public Collection<SecSignIdWebServerRequest> getRequests() {
        return super.getRequests().stream().map(r -> (SecSignIdWebServerRequest) r).collect(Collectors.toList());
    }
}
