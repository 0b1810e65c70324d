/*
 * Handles a connection-test request by decoding only the SECSIGNCONNECTIONTEST parameter. It
 * builds no page, uses no database transaction, session or session cookie, and reports every
 * SecSignID as absent.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class ConnectionTestRequestHandler extends SecSignIdWebServerRequest
{
	public ConnectionTestRequestHandler(WebServerConnection conn)
	{
		super(conn);
	}

	@Override
	protected void dispatch()
	{
		try
		{
			// The decoded value is not used; a validation failure is only logged as a warning, and
			// dispatch itself sends nothing.
			getRequestParamDecoded("SECSIGNCONNECTIONTEST");
		}
		catch (ValidationException ve)
		{
			Logger.logWarning("Invalid connection test parameter: " + ve.getMessage());
		}
	}

	@Override
	protected HtmlPage createHandler(Connection dbConnection)
	{
		return null;
	}

	@Override
	protected boolean usesDatabaseTransaction()
	{
		return false;
	}

	@Override
	protected String getSessionCookieName()
	{
		return null;
	}

	@Override
	protected boolean checkSecSignIdExists(String secSignId, Connection dbConnection) {
		return false;
	}

	@Override
	public ServerSession resolveServerSession()
	{
		return null;
	}

}
