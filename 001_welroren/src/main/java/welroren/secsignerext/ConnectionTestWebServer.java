package welroren.secsignerext;

import java.net.Socket;

/**
 * Connection-test server. Its pool size comes from the config, and each accepted socket gets a
 * ConnectionTestConnection.
 */
public class ConnectionTestWebServer extends PooledWebServer
{
  public ConnectionTestWebServer(boolean https) throws ServiceException {
    super(https);
  }

  @Override
  public String getServerName() {
    return "SetupWizardConnectionTest";
  }

  @Override
  protected WebServerConnection createConnection(Socket socket) {
    Logger.logTrace("Create new InstallerConnectionTestWebServer-connection-object (current active connections: " + this.getConnectionCount() + ")");
    return new ConnectionTestConnection(this , socket);
  }
  
  @Override
  protected int getPoolSize(ServerConfig config)
  {
	  return config.getConnectionTestPoolSize();
  }
}
