package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Objects;

/**
 * This class handles sending HTTP requests and getting the responses. Its
 * features:
 * <ul>
 * <li>Sends a request over HTTP or HTTPS. Uses the given request method, or
 * GET if there is no body and POST if there is one.
 * <li>Sends "Connection: close" so that the server closes the connection after
 * the reply.
 * <li>If the HTTP reply code is 301, 302, or 303, it reads the new URL from a
 * reply line that starts with "Location:", follows the new location, does the
 * whole request and response processing again, and returns the HTTP response
 * from the new location. It follows no more than 8 HTTP redirects.
 * <li>If the proxy demands authentication (HTTP 407), it asks for the proxy
 * credentials and sends the request again, at most five times.
 * </ul>
 */
public class SecTlsHttpClient extends HttpRequest {

	/**
	 * The path to the HTTP resource on the server, including the query if
	 * there is one.
	 */
	private String path;

	/**
	 * The host name of the server or IP as read from the last set requestUrl.
	 */
	private String host;

	/**
	 * The port on which to connect. If the URL does not specify a port, assume
	 * 80 for HTTP or 443 for HTTPS.
	 */
	private int port;

	/**
	 * The complete HTTP or HTTPS request URL. Is replaced by the new location
	 * of an HTTP redirect.
	 */
	private String requestUrl;

	/**
	 * The TCP connection to the server.
	 */
	private Socket socket;

	/**
	 * The output stream for the socket. To be used in {@link #execute()}.
	 */
	private OutputStream outputStream;

	/**
	 * Username and password for the HTTP proxy server if any are known.
	 */
	private String[] proxyCredentials;

	/**
	 * Passed unchanged to every TlsSocket that connect() opens, including the new sockets opened
	 * after a redirect or a 407 retry.
	 */
	private HttpClientConfig tlsContext;

	private int certChainDepth;

	private int clientCertIndex;

	private boolean verifyPeer;

	/**
	 * If <code>false</code>, the request is sent with the "Cache-Control" and
	 * "Pragma" no-cache headers.
	 */
	private boolean streamed;

	/** Set after a 303 See Other; the new location is then fetched with GET and no body. */
	private boolean seeOtherGet;

	/** Number of HTTP redirects that may still be followed. */
	private int redirectsLeft = 8;

	/**
	 * Number of resends still allowed after a 407 from the proxy. It is checked before it is
	 * decremented, so at most five resends happen. It is never reset, so resends made after a
	 * redirect count against the same budget.
	 */
	private int proxyAuthTrialsLeft = 5;

	/** The HTTP response read by {@link #getResponse(boolean)}. */
	private HttpResponse response;

	/**
	 * Status code of the latest response read by getResponse. It stays 0 until then. After a
	 * redirect or a proxy retry, it holds the code of the final response.
	 */
	private int statusCode;

	/**
	 * When true, a 1xx, 3xx or 4xx response that is neither followed as a redirect nor retried for
	 * the proxy makes getResponse throw after its body is read. A 5xx response is returned like a
	 * 2xx.
	 */
	private boolean failOnErrorBody;

	/**
	 * Constructor that creates a new TCP socket for the HTTP transaction. Does
	 * not yet send any data.
	 * 
	 * @param requestUrl
	 *            the document to read from
	 * @param trustValidator
	 *            a {@link TrustValidator} that validates the certificate chain
	 *            of the HTTPS server
	 * @param postData
	 *            any information that is to be sent to the HTTP server, or
	 *            <code>null</code> for no data.
	 * @param postContentType
	 *            A MIME type describing the post data, for example
	 *            application/xml or image/gif. Is optional and can also be
	 *            null.
	 * @throws MalformedURLException
	 *             If <code>requestUrl</code> is invalid
	 * @throws IOException
	 *             If the URL protocol is https and connecting to the HTTPS
	 *             server fails.
	 */
	public SecTlsHttpClient(String requestUrl, HttpClientConfig tlsContext,
			int certChainDepth, int clientCertIndex,
			TrustValidator trustValidator, boolean verifyPeer,
			int connectionReadTimeout, Map<String, String> additionalHeaders,
			byte[] postData, String postContentType, boolean streamed)
			throws MalformedURLException, IOException {
		// A null request method makes execute() choose GET when there is no body and POST when
		// there is one.
		this(requestUrl, null, tlsContext, certChainDepth, clientCertIndex,
				trustValidator, verifyPeer, connectionReadTimeout,
				additionalHeaders, postData, postContentType, streamed);
	}

	/**
	 * A request whose TLS client authenticates with the key of keyStore (if the server asks for a
	 * client certificate) and that trusts the server certificates of trustStore. Without a trust
	 * store, trustValidator checks the server's chain.
	 */
	public SecTlsHttpClient(String requestUrl, String requestMethod,
			KeyStore keyStore, String keyStorePassword, KeyStore trustStore,
			TrustValidator trustValidator, boolean verifyPeer,
			int connectionReadTimeout, Map<String, String> additionalHeaders,
			byte[] postData, String postContentType, boolean streamed)
			throws MalformedURLException, IOException {
		this(requestUrl, requestMethod, HttpClientConfig.forKeyStore(keyStore, keyStorePassword), 0,
				Integer.MAX_VALUE, null == trustStore ? trustValidator : TrustedCertValidator.forKeyStore(trustStore),
				verifyPeer, connectionReadTimeout, additionalHeaders, postData, postContentType, streamed);
	}

	public SecTlsHttpClient(String requestUrl, String requestMethod,
			HttpClientConfig tlsContext, int certChainDepth,
			int clientCertIndex, TrustValidator trustValidator,
			boolean verifyPeer, int connectionReadTimeout,
			Map<String, String> additionalHeaders, byte[] postData,
			String postContentType, boolean streamed)
			throws MalformedURLException, IOException {
		// Same as the full constructor with failOnErrorBody set to true.
		this(requestUrl, requestMethod, tlsContext, certChainDepth,
				clientCertIndex, trustValidator, verifyPeer,
				connectionReadTimeout, additionalHeaders, postData,
				postContentType, streamed, true);
	}

	public SecTlsHttpClient(String requestUrl, String requestMethod,
			HttpClientConfig tlsContext, int certChainDepth,
			int clientCertIndex, TrustValidator trustValidator,
			boolean verifyPeer, int connectionReadTimeout,
			Map<String, String> additionalHeaders, byte[] postData,
			String postContentType, boolean streamed, boolean failOnErrorBody)
			throws MalformedURLException, IOException, UnknownHostException {
		super(requestUrl, requestMethod, connectionReadTimeout,
				additionalHeaders, postData, postContentType, trustValidator);
		this.tlsContext = tlsContext;
		this.verifyPeer = verifyPeer;
		this.certChainDepth = certChainDepth;
		this.clientCertIndex = clientCertIndex;
		this.streamed = streamed;
		this.failOnErrorBody = failOnErrorBody;

		// connect() runs last because it reads tlsContext, certChainDepth, clientCertIndex and
		// verifyPeer, which are assigned just above. For HTTPS, the handshake and the certificate
		// check therefore happen here, and their failures are thrown from the constructor.
		connect();
	}

	@Override
	public void disconnect() throws IOException {
		// socket is set to null, so a second call does nothing.
		if (null != socket) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * Parses the URL into host name, port and path. Sets {@link #requestUrl},
	 * {@link #host}, {@link #port} and {@link #path} accordingly.
	 */
	@Override
	protected void applyUrl(HttpUrl url) {
		requestUrl = url.getUrl();
		port = url.getPort();
		host = url.getHost();
		path = url.getPath();
		// The query is kept in path because path is the request target on direct connections.
		String query = url.getQuery();
		if (null != query) {
			path = path + "?" + query;
		}

		// Set the port for HTTPS and HTTP as usual.
		if (port == -1) {
			if (isSecure())
				port = 443;
			else
				port = 80;
		} // if default port
	}

	/**
	 * Sends the data that have been set in the constructor to the HTTP server
	 * as an HTTP request. The data is sent as arbitrary binary data.
	 * 
	 * @throws IOException
	 */
	@Override
	public void execute() throws IOException {
		String requestTarget;
		// On a ProxyResolver socket the request line carries the absolute URL, as an HTTP proxy
		// needs. Otherwise it carries only the path with its query.
		if (socket instanceof ProxyResolver) {
			requestTarget = requestUrl;
		} else {
			requestTarget = path;
		}

		// Send the request line and headers.
		byte[] postData = seeOtherGet ? null : getBody();
		// The whole request is built in memory and then written to the socket with one write.
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		String requestMethod = seeOtherGet ? "GET" : getMethod();
		if (requestMethod == null)
			requestMethod = postData == null ? "GET" : "POST";
		byteOutput.write((requestMethod + " " + requestTarget + " HTTP/1.1\r\n")
				.getBytes(StandardCharsets.UTF_8));
		{
			if (socket instanceof ProxyResolver) {
				// Sent only on ProxyResolver sockets. A null header from
				// getProxyAuthorizationHeader adds nothing.
				byte[] authHeader = ProxyResolver.getProxyAuthorizationHeader(proxyCredentials);
				if (null != authHeader)
					byteOutput.write(authHeader);
			}
		}
		if (port == (isSecure() ? 443 : 80)) {
			byteOutput.write(("Host: " + host + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		} else {
			byteOutput.write(("Host: " + host + ":" + port + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		if (!streamed) {
			byteOutput.write("Cache-Control: no-cache\r\n"
					.getBytes(StandardCharsets.UTF_8));
			byteOutput.write("Pragma: no-cache\r\n"
					.getBytes(StandardCharsets.UTF_8));
		}

		// Extra headers are written after the fixed ones. A key that repeats a fixed header, such
		// as Host, is sent twice rather than replaced.
		if (null != headers) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				byteOutput.write((entry.getKey() + ": " + entry.getValue() + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
		}
		byteOutput
				.write(("User-Agent: WelroRen " + VersionInfo.getVersion() + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
		// Every redirect or proxy retry opens a new socket through connect().
		byteOutput.write("Connection: close\r\n"
				.getBytes(StandardCharsets.UTF_8));
		String postContentType = seeOtherGet ? null : getContentType();
		if (null != postContentType) {
			byteOutput.write(("Content-Type: " + postContentType + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		// An empty postData sends "Content-Length: 0". A null postData sends no Content-Length
		// header and no body.
		if (null != postData) {
			byteOutput.write(("Content-Length: " + postData.length + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		} // if
		byteOutput.write("\r\n".getBytes(StandardCharsets.UTF_8));
		if (null != postData) {
			// We want to write postData to the socket unchanged in any case.
			// So, we do not use a Writer but a raw OutputStream.
			byteOutput.write(postData);
		} // if
		outputStream.write(byteOutput.toByteArray());
	}

	/**
	 * Gets the response from the server. Sets the socket's read timeout to the
	 * value returned by {@link #getTimeout()}. Follows HTTP redirects and
	 * sends the request again if the HTTP return code is 407 and the proxy
	 * credentials may still be asked for.
	 * 
	 * @return The HTTP response of the server.
	 */
	@Override
	public HttpContent getResponse(boolean hugeResponse)
			throws ServiceException, IOException, SocketException,
			MalformedURLException, UnknownHostException {
		InputStream responseStream = socket.getInputStream();
		// The timeout is set before the response is parsed, so a silent server ends in a socket
		// timeout instead of blocking forever.
		socket.setSoTimeout(getTimeout());

		// Get the response.
		response = new HttpResponse(responseStream);
		int responseCode = response.getStatusCode();
		statusCode = responseCode;
		// True for codes below 200 and for 300 to 499. Only these codes are eligible for the
		// redirect handling, the proxy retry and the failOnErrorBody exception.
		boolean lastTry = responseCode < 200
				|| (responseCode > 299 && responseCode < 500);
		if (lastTry) {
			// Check for HTTP redirect.
			if (responseCode == 301 || responseCode == 302
					|| responseCode == 303) {
				// The check comes before the decrement. With the initial 8, eight redirects are
				// followed and the ninth throws.
				if (redirectsLeft <= 0) {
					String message = "URL " + requestUrl
							+ " returned too many HTTP redirects.";
					Logger.logError(message);
					throw new ServiceException(responseCode, message);
				} // if out of redirects
				redirectsLeft--;
				if (responseCode == 303)
					seeOtherGet = true;
				// Follow the redirect.
				// The URL is in the HTTP response header "Location" or
				// "location".
				String[] newLocations = response.getHeaders("Location");
				if (null == newLocations)
					newLocations = response.getHeaders("location");
				if (null == newLocations) {
					String message = "URL " + requestUrl
							+ " returned a HTTP-moved code, but no new location: "
							+ response.getReasonPhrase();
					Logger.logWarning(message);
					throw new ServiceException(responseCode, message);
				}

				// Only the first Location value is used.
				String newLocation = newLocations[0];
				if (HttpUrl.isAbsolute(newLocation)) {
					// New location has absolute URL.
					this.requestUrl = newLocation;
				} else {
					Logger.logSevere(
							"HTTP server did not return an absolute URL for the new location, but only "
									+ newLocation);
					// New location is a relative URL.
					String finalLocation;
					if (newLocation.startsWith("/")) {
						// New location is a relative URL on the server. This
						// means that the prefix of the current URL
						// (proto://server:port) will be combined with the new
						// location to form an absolute URL.
						finalLocation = newLocation;
					} else {
						// New location is a relative URL in the directory hosting
						// the current page.
						String oldLocation = this.path;
						int queryPos = oldLocation.indexOf('?');
						int slashPos = queryPos < 0 ? oldLocation.lastIndexOf('/')
								: oldLocation.lastIndexOf('/', queryPos);
						// The test is 0 < slashPos, but a slash at index 0 gives the same result.
						// Path "/a/b.html" with Location "c.html" gives "/a/c.html". Path
						// "/b.html" gives "/c.html".
						if (0 < slashPos) {
							// Cut the page name from the current location.
							String currentLocation = oldLocation.substring(0, slashPos + 1);
							finalLocation = currentLocation + newLocation;
						} else {
							// There is no slash in the current location. Assume
							// that the current location is /curr to get a new
							// location /new.
							finalLocation = "/" + newLocation;
						}
					}
					this.requestUrl = (isSecure() ? "https" : "http") + "://" + host + ":"
							+ port + finalLocation;
				}
				Logger.logSevere(
						"HTTP server returned a new location: " + requestUrl);
				// The new socket, request and response all reuse this object. The recursive call
				// keeps the same redirect and proxy-retry limits, because both counters are
				// fields.
				socket.close();

				setUrl(requestUrl);
				connect();

				// Try again from the new location.
				execute();

				return getResponse(hugeResponse);
			} else if (responseCode == 407 && socket instanceof ProxyResolver) {
				// Proxy authentication required. Ask again for proxy credentials
				// and retry the request.
				if (proxyAuthTrialsLeft <= 0) {
					throw new ServiceException(statusCode,
							"HttpClientWithSecTLS request error: " + responseCode
									+ ", resp msg: '" + response.getReasonPhrase() + "' (URL: "
									+ requestUrl
									+ "). Giving up after five trials to send the user's password to the proxy.");
				}
				// True once an earlier round has already obtained credentials.
				boolean maySendPassword = null != proxyCredentials;
				// Only the first Proxy-Authenticate value is passed on, prefixed with its header
				// name. The value is null when the proxy sent no such header.
				String[] authenticationDemands = response.getHeaders("Proxy-Authenticate");
				String authenticationDemand = null;
				if (null != authenticationDemands)
					authenticationDemand = "Proxy-Authenticate: "
							+ authenticationDemands[0];

				// The result replaces proxyCredentials. execute() sends it on the next socket.
				proxyCredentials = ((ProxyResolver) socket)
						.askForCredentials(authenticationDemand, maySendPassword);

				// Try again with the new proxy credentials.
				socket.close();
				--proxyAuthTrialsLeft;
				connect();
				execute();
				return getResponse(hugeResponse);
			}
		} // if error status

		// Once a final response is being handled, any later redirect on this object throws at
		// once.
		redirectsLeft = 0;

		String filename = response.getSuggestedFilename();
		Logger.logSevere("HTTP server suggested filename=" + filename);

		String charset = response.getCharset();
		Logger.logSevere("HTTP server charset=" + charset);

		// Retrieve the content type from the response.
		String contentType = response.getContentType();
		Logger.logSevere("HTTP response content type=" + contentType);
		long contentLength = response.getContentLength();
		// The check uses only the declared length: 100 * 1024 * 1024 = 104,857,600 bytes. A length
		// of zero or below passes it.
		if (contentLength > 100 * 1024 * 1024L)
			throw new ServiceException("HTTP response is longer than 100 MB.");

		// Read the response body.
		byte[] response = null;
		// Responses with a lastTry code are always read into memory, even when hugeResponse is
		// set, so that the body can be logged or returned.
		if (!hugeResponse || lastTry) {
			ByteArrayOutputStream bo;
			// The length is known to be at most 100 MB here, so the int cast cannot overflow.
			if (contentLength <= 0L)
				bo = new ByteArrayOutputStream();
			else
				bo = new ByteArrayOutputStream((int) contentLength);
			this.response.readBody(responseStream, bo, true);
			response = bo.toByteArray();
			// An empty body is handed on as null, not as an empty array.
			if (response.length == 0)
				response = null;
		} // if response should go in memory

		if (lastTry && failOnErrorBody) {
			if (null != response && response.length > 0) {
				// Bodies longer than 10000 bytes are logged only by their length.
				Logger.logSevere("HTTP request error body: "
						+ (response.length > 10000 ? response.length + " bytes long." : new String(response, StandardCharsets.UTF_8)));
			}
			throw new ServiceException(responseCode,
					"HTTP request error: " + responseCode + this.response.getReasonPhrase()
							+ " (URL: " + requestUrl + ")");
		} // if failOnErrorBody
		// else return the HTTP error as the HTTP response but don't throw an
		// exception.

		Long fileTicket = null;
		if (hugeResponse) {
			return new DownloadableFile(responseStream,
					responseStream.available(), fileTicket, charset, filename,
					contentType,
					isSecure() ? getCertificateChain() : null);
		} else {
			// Return the response held in memory.
			return new HttpContent(response, fileTicket, charset, filename,
					contentType,
					isSecure() ? getCertificateChain() : null);
		} // in-memory response
	} // getResponse(hugeResponse)

	@Override
	public String[] getHeaderValues(String headerName) {
		// response is null until getResponse has run.
		Objects.requireNonNull(response,
				"Cannot query HTTP resonse headers since the request has not been sent to the server.");
		return response.getHeaders(headerName);
	}

	/**
	 * Creates a new TCP connection and validates the HTTPS server's
	 * certificate if the URL uses HTTPS.
	 * 
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	private final void connect() throws UnknownHostException, IOException {
		// For HTTPS, the chain is checked right after the handshake, before any request byte is
		// sent. If the check throws, the new socket is never stored in socket.
		if (isSecure()) {
			TlsSocket newSocket;
			try {
				newSocket = new TlsSocket(tlsContext, certChainDepth, clientCertIndex, host,
						port, verifyPeer, host);
			} catch (TlsException e) {
				throw new IOException("Cannot open HTTPS socket: " + e, e);
			}
			boolean validated = false;
			try {
			TrustValidator okForStatus = getTrustValidator();
			if (null != okForStatus) {
				try {
					okForStatus.checkServerCertificates(newSocket.getServerCertificates(), host);
				} catch (TlsException e) {
					throw new IOException(
							"Could not get the HTTPS server's certificate for validation: "
									+ e.getMessage(),
							e);
				}
			} else {
				// If no trust validator was given, a new MozillaCaListLoader checks the chain on
				// every connect.
				Logger.logSevere(
						"No HttpsCertificateValidator is set. Will use the default one.");
				try {
					MozillaCaListLoader validator = new MozillaCaListLoader();
					validator.checkServerCertificates(newSocket.getServerCertificates(), host);
				} catch (TlsException e) {
					throw new IOException(
							"Could not get the HTTPS server's certificate for validation: "
									+ e.getMessage(),
							e);
				}
			}
			validated = true;
			} finally {
				if (!validated)
					newSocket.close();
			}
			this.socket = newSocket;
		} // if ssl
		else
			this.socket = ProxyResolver.openSocket(host, port, false, getTimeout());
		// This is refreshed on every connect(), so execute() always writes to the newest socket.
		outputStream = socket.getOutputStream();
	} // connect()

	@Override
	public X509Cert[] getCertificateChain() throws IOException {
		X509Cert[] serverCertificates;
		if (!isSecure())
			throw new IOException("This connection does not use HTTPS.");
		// The chain comes from the socket of the latest connect(), which after a redirect is the
		// final server.
		TlsSocket newSocket = (TlsSocket) socket;
		try {
			serverCertificates = newSocket.getServerCertificates();
		} catch (Exception e) {
			throw new IOException(
					"Cannot get HTTPs server's certificate: " + e.getMessage(),
					e);
		}
		return serverCertificates;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}
}
