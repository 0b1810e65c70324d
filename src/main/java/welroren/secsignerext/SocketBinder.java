package welroren.secsignerext;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listening sockets of the servers, so they are logged when bound and closed together
 * when the program stops.
 */
public final class SocketBinder {

    private static final List<ServerSocket> SOCKETS = new CopyOnWriteArrayList<>();

    private SocketBinder() {
    }

    public static void bind(ServerSocket socket) {
        bind(socket, Thread.currentThread().getName());
    }

    public static void bind(ServerSocket socket, String serverName) {
        SOCKETS.add(socket);
        Logger.logInfo(serverName + " listens on " + socket.getLocalSocketAddress());
    }

    /** Closes every registered listening socket. */
    public static void closeAll() {
        for (ServerSocket socket : SOCKETS) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.logWarning("Could not close the server socket " + socket.getLocalSocketAddress() + ": " + e.getMessage());
            }
        }
        SOCKETS.clear();
    }
}
