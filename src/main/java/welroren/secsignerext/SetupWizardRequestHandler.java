/*
 * Serves the setup wizard's HTTP requests without sessions, cookies or a database transaction.
 * dispatch rejects paths containing "..", logs the parameters for method codes 3 and 4, and
 * renders the installer index page for the root path. It serves the installer script with its
 * localization tags expanded and otherwise hands the path to serveStaticFile. readBody reads a
 * POST body only for a missing content type or one of the listed types.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SetupWizardRequestHandler extends SecSignIdWebServerRequest
{
	public SetupWizardRequestHandler(WebServerConnection conn)
	{
		super(conn);

	}

	@Override
	protected void dispatch()
	{
		IncomingHttpRequest request = getRequest();

		String file = requestPath.getPath();

		// Any path containing ".." is refused with 403 before the method code is examined, so no
		// branch below sees such a path.
		if (file.contains("..")) {
			sendError(403, "can't access parent-directory of serverroot-directory (" + file + ")", true);
			return;
		}
		switch (request.getMethodCode())
		{
			case 3:
			case 4:
				Logger.logInfo("SetupWizard POST total:" + request.getParamCount());
				Set x = request.getParamNames();
				Logger.logInfo("SetupWizard POST parameters:" + x);
				break;
			case 2:
				break;
			case 1:
				// An empty path, "/" and "installer_index.html" all render the same
				// JdbcDriverInfoPage.
				if ((file.isEmpty()) || (file.equals("/")) || (file.equals("installer_index.html"))) {
					JdbcDriverInfoPage page = new JdbcDriverInfoPage(this, "installer_index.html");
					sendText(page.render());
				} else if (file.equals("js/secsignid_installer.js")) {
					HttpContent httpFile;
					try {
						// The script is loaded with its tags unexpanded; a load failure is logged
						// and rethrown as an error, so no response is sent from this branch.
						httpFile = WebServer.loadHttpFile("js/secsignid_installer.js", Long.valueOf(1L), true);
					} catch (IOException e) {
						Logger.logStackTraceWithMessage(e, "Can't load js/secsignid_installer.js");

						throw new IllegalAccessError("Can't load js/secsignid_installer.js: " + e.getLocalizedMessage());
					}
					String fileContent = new String(httpFile.getData(), StandardCharsets.UTF_8);
					StringBuilder fileBuf = new StringBuilder(fileContent);
					// Tags are expanded in the request's language, and the text is re-encoded in
					// the response charset, which may differ from the UTF-8 it was read in.
					fileBuf = LocalizedMessages.expandTags(fileBuf, getLanguageCode(), null);
					byte[] content = fileBuf.toString().getBytes(getCharset());
					sendContent(200, new HttpContent(content, null, requestPath.getPath()), false, false);
				} else {
					serveStaticFile(file);
				}
				Logger.logInfo("Installer GET: " + file);
				break;
			// Any other method code is answered with 400.
			default:
				Logger.logError("BAD_REQUEST 400");
				sendError(400, "bad request: 400", true);
		}
	}

	@Override
	protected HtmlPage createHandler(Connection dbConnection)
	{
		return new JdbcDriverInfoPage(this, "installer_index.html");
	}

	@Override
	protected boolean usesDatabaseTransaction()
	{
		return false;
	}

	@Override
	protected boolean checkSecSignIdExists(String secSignId, Connection dbConnection)
	{
		return false;
	}

	@Override
	@NotNull
	protected List<SessionCookie> getCookies() {
		return Collections.emptyList();
	}

	@Override
	protected List<SessionCookie> getSessionCookies()
	{
		return Collections.emptyList();
	}

	@Override
	public ServerSession resolveServerSession()
	{
		return null;
	}

	@Override
	protected String getSessionCookieName()
	{
		return null;
	}

	@Override
	protected void readBody(IncomingHttpRequest request ,InputStream inputStream) throws IOException, ServiceException
	{
		if (!request.isPost())
			return;

		String contenttype = HttpMessage.getMimeType(request.getContentType());
		// Without a content type the body is still read; a type outside the four listed below
		// leaves the stream unread.
		if (contenttype == null) { request.readPostBody(inputStream); return; }

		if (contenttype.equals("application/x-www-form-urlencoded")) { request.readPostBody(inputStream); return; }
		if (contenttype.equals("application/xml")) { request.readPostBody(inputStream); return; }
		if (contenttype.equals("application/json")) { request.readPostBody(inputStream); return; }
		if (contenttype.equals("multipart/form-data")) { request.readPostBody(inputStream); return; }
	}
}
