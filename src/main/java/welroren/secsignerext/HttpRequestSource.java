package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Where an HTTP request comes from: the connection thread that reads it, the request handler, or
 * the parsed request itself. Body parsers use it to name and place what they receive.
 */
public interface HttpRequestSource {

    /**
     * The name of the requestor for log lines; by default the name of the current thread.
     */
    default String getRequestorName() {
        return Thread.currentThread().getName();
    }

    /**
     * The address of the client, or null when unknown.
     */
    InetAddress getRemoteAddress();
}
