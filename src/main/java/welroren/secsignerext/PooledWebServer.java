package welroren.secsignerext;

/**
 * A web server whose number of simultaneous connections is its pool size, which the subclass
 * reads from the configuration.
 */
public abstract class PooledWebServer extends WebServer {

    protected PooledWebServer(boolean https) throws ServiceException {
        super(https);
    }

    /** The number of connections served at the same time. */
    protected abstract int getPoolSize(ServerConfig config);

    @Override
    protected int getMaxConnections(ServerConfig config) {
        return getPoolSize(config);
    }
}
