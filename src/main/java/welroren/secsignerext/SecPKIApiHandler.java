/*
 * Serves SecPKI API calls sent over HTTP, either as SOAP or as a serialized Java object in the
 * request body. A SOAP request that asks for the WSDL gets a generated description instead, unless
 * WSDL is disabled. Any other request opens a database connection, parses the request, hands it to
 * the session, which checks an optional login certificate and runs it, and then sends the
 * session's response. The connection is committed on success, rolled back with a 500 error on any
 * exception, and released in every case.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;

import welroren.secpki.api.SecPKIRequest;

public abstract class SecPKIApiHandler extends SecSignIdWebServerRequest {
	
	protected SecPKIApiHandler (WebServerConnection con, IncomingHttpRequest request, RequestPath path, Long secSignServerTransId, ServerSession session) {
		super (con, request, path, secSignServerTransId, session);
	}

	protected void processRequest (boolean isSoapRequest) {
		IncomingHttpRequest request = getRequest();
		
		if (isSoapRequest && isWsdlRequest() && !ServerMode.isWsdlDisabled()) {	// requests like http://localhost:8291/SecSignIdApi/SOAP/?wsdl or http://localhost:8291/SecPKI-API/SOAP/?wsdl
			boolean cacheWithOtherRequest = true;
			boolean dontUseGzipCompression = false;
			String[] allowedSecAppServerIds = null;
			// SecAppServer is an optional comma-separated list; "a,b" limits the WSDL to the IDs a
			// and b, while no value leaves the list null.
			if (StringUtil.hasText(request.getStringParam("SecAppServer"))) {
				allowedSecAppServerIds = StringUtil.splitString(request.getStringParam("SecAppServer"), ',');
			}
			
			try {
				String wsdl = SoapRequestParser.generateWsdl(UrlBuilder.create(getBaseUrl()).appendPath("SOAP").build(), allowedSecAppServerIds);
				sendContent(200, new HttpContent(wsdl.getBytes(StandardCharsets.UTF_8), "UTF-8", "SecPKI.wsdl"), cacheWithOtherRequest, false);
			}
			catch (IOException e) {
				Logger.logStackTraceWithMessage(e, "Could not generate WSDL");
				sendErrorMessage(500, e.getMessage(), null);
			}
			return;
		}
		
		RequestContext rc = RequestContext.current();
		Connection con = null;
		try {
			con = openConnection(rc);
			handleSecPKIRequest (con, isSoapRequest);
			// The commit comes after handleSecPKIRequest has sent the response, so a failure while
			// sending also rolls back.
			rc.commit(con);
		}
		catch (Exception e) {
			rc.rollbackWithError(con, "SecPKI-API request failed", e);
			sendErrorMessage(500, e.getMessage(), null);
		}
		finally {
			rc.release(con);
		}

	}
	
	private final void handleSecPKIRequest (Connection con, boolean isSoapRequest) throws ParseException, IOException, ServiceException, ClassNotFoundException {
		SecPKIRequest secPKIRequest = null;
		
		IncomingHttpRequest request = getRequest();
		if (isSoapRequest) {
			Logger.logNotice("SOAP HTTP request URL " + getRequest().getPath());
			// If the session has a trace file, the raw headers are written to it first and the
			// body is appended after them.
			File file = getServerSession().getTraceFile ("Request");
			if (null != file) {
				FileUtil.writeBytes(file, getRequest().getHeaders());
				FileUtil.appendBytes(file, request.getRawBody());
			}
			
			secPKIRequest = request.getSoapRequest();
			if (null == secPKIRequest) {
				throw new ParseException("The SOAP request is no known SecPKI-API request.", 0);
			}
		}
		else {
			InetAddress remoteAddress = getClientAddress();
			// Serialized objects are accepted only from addresses the request context allows, and
			// getClientAddress decides whether a forwarded header is taken into account.
			if (!RequestContext.current ().isSerializedObjectClientAllowed (remoteAddress)) {
				throw new ServiceException ("The client " + remoteAddress + " is not allowed to send us serialized Java objects.");
			}
			
			Logger.logSevere ("Processing a SecPKI API HTTP POST (application/java-serialized-object)");
			Object object = ObjectUtils.deserialize(request.getRawBody());
			if (null == object) {
				throw new ParseException("The SecPKI-API request does not contain a serialized Java object.", 0);
			}
			
			if (!(object instanceof SecPKIRequest)) {
				throw new ParseException("The SecPKI-API request is of type " + object.getClass().getName(), 0);
			}
			
			secPKIRequest = (SecPKIRequest) object;
		}
		
		String requestName = secPKIRequest.getRequestName();
		String requestNameString = requestName;
		if (null != secPKIRequest.getCustomerRequestId()) {
			requestNameString += " with Customer Request Id: " + secPKIRequest.getCustomerRequestId();
		}
		
		Logger.logSevere("SecPKI-API request start: " + requestNameString);
		
		// The session keeps the parsed request, and later steps here pass it only the connection.
		getServerSession().setRequest(secPKIRequest, isSoapRequest);
		
		if (!RequestContext.current().isAllowedDuringMaintenance(getRemoteAddress())) {
			throw new ServiceException("The SecPKI server is not allowed to process SecPKI API requests from your address during maintenance mode.");
		}
		
		// errorHandled is true when the certificate check reports it or throws. In that case the
		// request is not executed, but the session's response is still sent with status 200.
		boolean errorHandled = false;
		if (getServerSession().getLoginCertificate() != null) {
			try {
				// Only the login request asks the certificate check for a nonce value.
				boolean getNonceValue = "welroren.secappserver.login".equals(requestName);
				errorHandled = getServerSession().checkLoginCertificate(secPKIRequest.getOrgShortName(), getNonceValue, con);
			}
			catch (ServiceException e) {
				errorHandled = true;
				String message = "Error with SecPKI API login certificate: " + e.getMessage();
				getServerSession().setErrorMessage(message);
				Logger.logStackTraceWithMessage(e, message);
			}
		}
		
		if (!errorHandled) {
			getServerSession().executeRequest(con);
		}
		
		try {
			sendContent(200, getServerSession().getResponse(), false, true);
		}
		catch (Exception e) {
			throw new IOException("Could not return the response via HTTP to the SecPKI API client.", e);
		}
	}
	
	private boolean isWsdlRequest() {
		// Matches both a wsdl parameter and a query string that is exactly wsdl in any letter
		// case.
		return getRequest().hasParam("wsdl") || "wsdl".equalsIgnoreCase(getRequest().getQueryString());
	}

	private String getBaseUrl() {
		return AppUrls.getBaseUrlByOrgId(getOrgId3());
	}

	@Override
	public SecPKIServerSession getServerSession() {
		// Any session that is not a SecPKIServerSession is replaced by a newly registered one,
		// which later calls reuse.
		if (!(serverSession instanceof SecPKIServerSession)) {
			setServerSession(registerSession(new SecPKIServerSession(getConnection(), getClientAddress(), getOrgId3())));
		}
		return (SecPKIServerSession) serverSession;
	}

	@Override
	protected InetAddress getClientAddress() {
		// If X-Forwarded-For is not trusted, the connection's remote address is used; otherwise
		// resolveClientAddress(false) decides.
		if (!RequestContext.current ().getServerConfig().isTrustXForwardedFor()) {
			Logger.logSevere("A possible X-Forwarded-For header in the SecPKI API HTTP POST (application/java-serialized-object) request will be ignored.");
			return getRemoteAddress ();
		}
		return resolveClientAddress(false);
	}

}
