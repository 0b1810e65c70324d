package welroren.secsignerext;

import java.net.Socket;

public class SetupWizardConnection extends WebServerConnection
{
  public SetupWizardConnection(SetupWizardWebServer server , Socket socket)
  {

	super(server , socket);
    // Same naming scheme as the connection-test connection, with prefix "SetupWizard-Conn-".
    this.connectionId = ("SetupWizard-Conn-" + WebServerConnection.connectionCounter);
    setName(server.getName() + ">" + getConnectionId());
  }

  @Override
  protected WebServerRequest createRequest() {
    return new SetupWizardRequestHandler(this);
  }
}
