package welroren.secsignerext;

/**
 * Gives services the configuration of the server the current request runs in.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class SessionProvider {

    /** The server configuration of the current request. */
    public ServerConfig getConfig() {
        return RequestContext.current().getServerConfig();
    }

    public ServerConfig getServerConfig() {
        return getConfig();
    }
}
