package welroren.secsignerext;

import java.net.Socket;

/**
 * Connection-test server. Its pool size comes from the config, and each accepted socket gets a
 * ConnectionTestConnection.
 */
public class ConnectionTestWebServer extends PooledWebServer
{
  /** The key and certificate of this server: the dummy certificate, or the tls-alpn-01 challenge certificate of a Let's Encrypt test. */
  private final TlsAuthenticator tlsAuthenticator = new TlsAuthenticator();

  public ConnectionTestWebServer(boolean https) throws ServiceException {
    super(https);
  }

  /**
   * @return the TLS authenticator of this server.
   */
  public TlsAuthenticator getSslContext() {
    return tlsAuthenticator;
  }

  /**
   * Runs a job for this server in a daemon thread of its own, e.g. making its dummy certificate.
   */
  public void addJob(Runnable job) {
    Thread thread = new Thread(job, getServerName() + "-Job-" + ThreadNames.nextId());
    thread.setDaemon(true);
    thread.start();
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
