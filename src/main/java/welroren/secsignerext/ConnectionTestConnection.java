/*
 * Connection of the connection-test web server. Each request read on it becomes a
 * ConnectionTestRequestHandler, and its thread is named after the server and the connection id.
 */
package welroren.secsignerext;

import java.net.Socket;

public class ConnectionTestConnection extends WebServerConnection
{
  public ConnectionTestConnection(ConnectionTestWebServer server , Socket socket)
  {
	super(server , socket);
    this.connectionId = ("SetupWizardConnectionTest-Conn-" + WebServerConnection.connectionCounter);
    setName(server.getName() + ">" + getConnectionId());
  }

  @Override
  protected WebServerRequest createRequest() {
    return new ConnectionTestRequestHandler(this);
  }
}
