/*
 * Web server named "SetupWizard" that turns every accepted socket into a SetupWizardConnection;
 * both constructor flags passed to WebServer are false.
 */
package welroren.secsignerext;

import java.net.Socket;

public class SetupWizardWebServer extends WebServer
{
	public SetupWizardWebServer() throws ServiceException
	{
		super(false , false);
	}

	@Override
	public String getServerName()
	{
		return "SetupWizard";
	}

	@Override
	protected WebServerConnection createConnection(Socket socket) {
		Logger.logTrace("Create new SetupWizardWebServer-connection-object (current active connections: " + this.getConnectionCount() + ")");
		return new SetupWizardConnection(this, socket);
	}
}
