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

  /** A REST call of the wizard's page (the connection test) goes to the resource of the URL table. */
  @Override
  protected WebServerRequest route(WebServerRequest request) throws Exception {
    RequestPath path = request.getRequestPath();
    Class<? extends RestRequest> type = path.isRestPath() ? RestRequestFactory.findClass(path.getPath()) : null;
    return type == null ? request : RestRequestFactory.create(type, this, request.getRequest(), path, request.getOriginHost(), null);
  }
}
