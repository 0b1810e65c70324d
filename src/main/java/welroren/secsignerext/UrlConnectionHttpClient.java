package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import welroren.http.TCPHostPort;

/**
 * This class handles sending HTTP requests and getting the responses. These
 * are the differences to {@link SecTlsHttpClient}:
 * <ul>
 * <li>Uses a {@link java.net.HttpURLConnection} to send the data. The
 * connection is opened directly or through the first proxy found for the
 * host.
 * <li>The response is read in a separate thread;
 * {@link #getResponse(boolean)} waits for it at most {@link #getTimeout()}
 * milliseconds.
 * <li>The HTTPS server's certificate chain is checked with the trust validator
 * instead of the JDK's default validation.
 * </ul>
 */
public class UrlConnectionHttpClient extends HttpRequest {

	/**
	 * The underlying JDK URL and HTTP connection objects.
	 */
	private URL url;
	/**
	 * Replaced by every connect(), including the one made for a 407 retry.
	 */
	private HttpURLConnection connection;

	/**
	 * Posting side of the connection to write the {@link #getBody()}.
	 */
	private OutputStream requestBody;

	/**
	 * The HTTP proxy server, if any.
	 */
	private String proxyHost;
	/**
	 * The TCP port of the HTTP proxy server's IP service. Has to be set if
	 * {@link #proxyHost} is set.
	 */
	private int proxyPort;

	/**
	 * Username and password for the HTTP proxy server if any are known.
	 */
	private String[] proxyCredentials;

	/**
	 * Number of resends still allowed after a 407. It is checked before it is decremented, so at
	 * most five resends happen.
	 */
	private int proxyAuthTrialsLeft = 5;

	/**
	 * The complete HTTP response. Is <code>null</code> in case of a streamed
	 * response.
	 */
	private byte[] responseBody;

	/**
	 * The HTTP response as a stream. Is <code>null</code> if
	 * {@link #responseBody} is not.
	 */
	private InputStream responseStream;

	/**
	 * The HTTPS server's certificate chain, or <code>null</code> if
	 * {@link #url} does not point to an HTTPS server.
	 */
	private X509Cert[] serverCertificates;

	/**
	 * The reason why the request failed. Is <code>null</code> if the request
	 * was successful or has not failed yet.
	 */
	private IOException failure;

	/**
	 * The configuration data for client authentication, if any.
	 */
	private ProxyConfig clientCredentials;

	/**
	 * Constructor that creates a new HTTP connection for a GET request. Does
	 * not yet send any data.
	 * 
	 * @param requestUrl
	 *            the document to read from
	 * @param paramTimeout
	 *            the maximum time to wait for the server's response, in
	 *            milliseconds.
	 * @param postData
	 *            any information that is to be sent to the HTTP server, or
	 *            <code>null</code> for no data.
	 * @param postContentType
	 *            A MIME type describing the post data, for example
	 *            application/xml or image/gif. Is optional and can also be
	 *            null.
	 * @param trustValidator
	 *            a {@link TrustValidator} that validates the certificate chain
	 *            of the HTTPS server
	 * @throws MalformedURLException
	 *             If <code>requestUrl</code> is invalid
	 * @throws IOException
	 *             If opening the connection fails.
	 * @throws ServiceException if initializing the SSL context fails.
	 */
	public UrlConnectionHttpClient(String requestUrl, int paramTimeout,
			Map<String, String> additionalHeaders,
			byte[] postData, String postContentType,
			TrustValidator trustValidator)
			throws MalformedURLException, IOException, ServiceException {
		// The method is fixed to "GET" here. connect() still enables output and opens the request
		// body stream when postData is not null.
		this(requestUrl, "GET", paramTimeout, additionalHeaders, postData,
				postContentType, (ProxyConfig) null, trustValidator);
	}

	/**
	 * @param credentials
	 *            the configuration for client authentication with HTTPS. May be
	 *            null.
	 */
	public UrlConnectionHttpClient(String requestUrl, String requestMethod,
			int paramTimeout, Map<String, String> additionalHeaders,
			byte[] postData, String postContentType,
			ProxyConfig credentials, TrustValidator trustValidator)
			throws MalformedURLException, IOException, ServiceException, UnknownHostException {
		super(requestUrl, requestMethod, paramTimeout, additionalHeaders,
				postData, postContentType, trustValidator);
		// Assigned before connect(), which reads it to set up TLS client authentication.
		this.clientCredentials = credentials;

		connect();
	}

	@Override
	public void disconnect() {
		// Do nothing.
	}

	/**
	 * Creates the {@link #url} from the given URL.
	 * 
	 * @throws MalformedURLException
	 *             if the URL is syntactically invalid
	 */
	@Override
	protected void applyUrl(HttpUrl url) throws MalformedURLException {
		// Only the URL is stored here. The proxy and TLS setup happen in connect().
		this.url = new URL(url.getUrl());
	}

	/**
	 * Writes the body that has been set in the constructor to the connection,
	 * if there is one. The proxy authentication is handled in
	 * {@link #getResponse(boolean)}.
	 * 
	 * @throws IOException
	 *             If sending the data to the HTTP server returns an error.
	 */
	@Override
	public void execute() throws IOException {
		byte[] postData = getBody();
		// The output stream was opened in connect(). Closing it finishes the body. Without a body
		// nothing is sent here, and the request goes out when ResponseReader calls connect() on
		// the connection.
		if (null != postData) {
			requestBody.write(postData);
			requestBody.close();
		} // if
	}

	/**
	 * Adds another HTTP header to send to the HTTP server.
	 * 
	 * @param key
	 *            the HTTP header key.
	 * @param value
	 *            the HTTP header value.
	 */
	public void addHeader(String key, String value) {
		// Works only on the connection from the latest connect(). Headers added this way are lost
		// when connect() runs again for a 407 retry.
		connection.addRequestProperty(key, value);
	} // addHeader(key,value)

	/**
	 * Sets the response fields. Used from {@link ResponseReader#run()}.
	 * 
	 * @param responseBody
	 *            the complete HTTP response, if not streamed, or
	 *            <code>null</code>.
	 * @param responseStream
	 *            the HTTP response as a stream, if streamed, or
	 *            <code>null</code>.
	 * @param serverCertificates
	 *            the HTTPS server's certificate chain, or <code>null</code> if
	 *            the connection uses plain HTTP.
	 */
	private final void setResponse(byte[] responseBody,
			InputStream responseStream, X509Cert[] serverCertificates) {
		// Called on the reader thread just before it notifies the waiting caller.
		this.responseBody = responseBody;
		this.responseStream = responseStream;
		this.serverCertificates = serverCertificates;
	}

	/**
	 * Sets {@link #failure}. Used from {@link ResponseReader#run()}.
	 * <p>
	 * Has package-internal visibility for access from
	 * {@link ResponseReader#run()}.
	 * </p>
	 * 
	 * @param failure
	 *            the new value of {@link #failure}.
	 */
	final void setFailure(IOException failure) {
		this.failure = failure;
	}

	/**
	 * Gets the response from the server. Waits at most {@link #getTimeout()}
	 * milliseconds for the reader thread.
	 * <p>
	 * Sends the request again if the HTTP return code is 407 and the proxy
	 * credentials may still be asked for.
	 * </p>
	 * 
	 * @param hugeResponse
	 *            whether the response should be returned as a stream instead
	 *            of being read into memory.
	 * @return The HTTP response of the server.
	 * @throws ServiceException
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	@Override
	public synchronized HttpContent getResponse(
			boolean hugeResponse)
			throws ServiceException, IOException, UnknownHostException, InterruptedIOException {

		// Create a thread that waits for the server to respond and then reads
		// the response and completes this request.
		ResponseReader responseReader = new ResponseReader(this, url.getHost(),
				hugeResponse);
		// getResponse holds this object's lock from start() until wait() releases it. The reader
		// notifies only inside synchronized(owner), so its notify cannot come before the wait
		// begins.
		responseReader.start();

		// Wait until the server has responded.
		try {
			// wait(0) waits without a limit. An early wakeup or an interrupt falls through, and
			// the null checks below then report a timeout.
			wait(getTimeout());
		} catch (InterruptedException e) {
			Logger.logWarning(
					"HttpClientWithURLConnection.getResponse() wait interrrupted: "
							+ e.getMessage());
		} // try interrupted
		if (null != failure) {
			// Check for HTTP 407-Proxy-Authentication-Required and re-send the
			// request with proxy credentials set.
			int responseCode = connection.getResponseCode();
			if (407 == responseCode) {
				// Proxy authentication required. Ask again for proxy
				// credentials and retry the request.
				if (proxyAuthTrialsLeft <= 0) {
					throw new ServiceException(responseCode,
							"HTTP URLConnection request error: " + responseCode
									+ ", resp msg: '"
									+ connection.getResponseMessage()
									+ "' (URL: " + url
									+ "). Giving up after five trials to send the user's password to the proxy.",
							failure);
				}
				// True once an earlier round has already obtained credentials.
				boolean maySendPassword = null != proxyCredentials;
				String authenticationDemand = connection.getHeaderField("Proxy-Authenticate");
				if (null != authenticationDemand)
					authenticationDemand = "Proxy-Authenticate: "
							+ authenticationDemand;

				// proxyHost and proxyPort are those chosen by the latest connect().
				proxyCredentials = ProxyResolver.askForProxyCredentials(proxyHost, proxyPort,
						authenticationDemand, maySendPassword);
				// connect() must come before execute(), because execute() writes to the
				// requestBody stream of the new connection. The recursive call re-enters the lock
				// this thread already holds.
				--proxyAuthTrialsLeft;

				// Try again with the new proxy credentials.
				connection.disconnect();
				connect();
				execute();
				Logger.logInfo("Sending the request to the URL: "
						+ url.toString() + " again with proxy username '"
						+ ((null == proxyCredentials || proxyCredentials.length < 2) ? "<null>"
								: proxyCredentials[0])
						+ "'.");
				return getResponse(hugeResponse);
			} else if (failure instanceof FileNotFoundException
					|| url.toString().equals(failure.getMessage())) {
				throw new ServiceException(
						responseCode,
						"HTTP URLConnection request error: " + responseCode
								+ ", resp msg: '"
								+ connection.getResponseMessage() + "' (URL: "
								+ url + ").",
						failure);
			} else
				throw new ServiceException(
						responseCode,
						"HTTP URLConnection request error: " + responseCode
								+ ", resp msg: '"
								+ connection.getResponseMessage() + "' (URL: "
								+ url + ").",
						failure);
		} // if failure
		else if (null == responseBody && null == responseStream) {
			// Either the connection to the server timed out or the reader
			// thread has terminated without filling in any of responseBody
			// and responseStream while there was no failure.
			throw new InterruptedIOException("getResponse timed out");
		} // if timed out

		// The charset is taken from the Content-Type header, for example "text/xml;
		// charset=UTF-8".
		String contentType = connection.getContentType();
		String charset = HttpMessage.getCharsetFromContentType(contentType);
		Logger.logSevere("URLConn HTTP server charset=" + charset);

		// Get the filename from the Content-Disposition header if any.
		String filename = connection.getHeaderField("Content-Disposition");
		filename = HttpMessage.getFilenameFromContentDisposition(filename);
		Logger.logSevere("URLConn HTTP server suggested filename=" + filename);

		// The reader was started with streamed equal to hugeResponse, so without a failure or
		// timeout, responseStream is set in this branch and responseBody in the other.
		if (hugeResponse) {
			Long fileTicket = null;

			// Return the input stream.
			return new DownloadableFile(responseStream,
					responseStream.available(), fileTicket, charset, filename,
					contentType, serverCertificates);
		} else {
			// Return the response held in memory.
			return new HttpContent(responseBody, null, charset,
					filename, contentType, serverCertificates);
		} // in-memory response
	} // getResponse(hugeResponse)

	/**
	 * Returns the HTTP response header information.
	 * 
	 * @param headerName
	 *            The HTTP response header name to look for
	 * @return the value(s) of the respective header, or <code>null</code> if
	 *         the requested header did not appear.
	 */
	@Override
	public String[] getHeaderValues(String headerName) {
		String value = connection.getHeaderField(headerName);
		return null == value ? null : new String[] { value };
	}

	/**
	 * Opens the HTTP URL connection. Adds the URL-specific parameters to the
	 * request.
	 * 
	 * @throws IOException
	 * @throws ServiceException
	 * @throws UnknownHostException
	 */
	protected void connect() throws UnknownHostException, IOException, ServiceException, ProtocolException {
		Logger.logSevere("Using URLConnection to connect to " + url);
		// Resolve the proxy server, if any, without connecting to it.
		TCPHostPort[] proxyServers = ProxyResolver.findProxies(url.getHost());
		if (null == proxyServers || proxyServers.length <= 0) {
			Logger.logSevere("Using URLConnection without proxy.");
		} else {
			TCPHostPort proxyServer = proxyServers[0];
			Logger.logSevere("Using URLConnection with proxy " + proxyServer);
			proxyHost = proxyServer.getHostName();
			proxyPort = proxyServer.getPort();
		}
		SSLSocketFactory sslSocketFactory = null;
		// A new SSLContext is built on every connect(). A client key is added only when
		// clientCredentials is set.
		if (isSecure()) {
			try {
				KeyManager[] keyManagers = null;
				if (null != clientCredentials) {
					Logger.logSevere("Setting the authentication key store for TLS client authentication with the URLConnection class.");
					
					KeyManagerFactory keyManagerFactory = KeyManagerFactory
							.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					keyManagerFactory.init(clientCredentials.getKeyStore(),
							clientCredentials.getPassword().toCharArray());
					keyManagers = keyManagerFactory.getKeyManagers();
				} // if clientCredentials
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// ValidatingTrustManager replaces the JDK's chain validation with the trust
				// validator.
				sslContext.init(keyManagers, new TrustManager[] { new ValidatingTrustManager() },
						null);
				sslSocketFactory = sslContext.getSocketFactory();
			} catch (Exception e) {
				throw new ServiceException(
						"Cannot init Java's SSL context: " + e.getMessage(),
						e);
			}
		} // if ssl
		
		// Proxy.NO_PROXY makes sure no system proxy setting is used when ProxyResolver found none.
		URLConnection urlConnection = null == proxyHost ? url
				.openConnection(Proxy.NO_PROXY)
				: url.openConnection(
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
								proxyHost, proxyPort)));
		if ( !(urlConnection instanceof HttpURLConnection) ) {
			throw new IOException("The URLConnection instance is of type " + urlConnection.getClass().getName()
					+ " instead of the expected java.net.URLConnection. Cannot proceed with the HTTP request to " + url);
		}
		this.connection = (HttpURLConnection) urlConnection;
		
		if (isSecure()) {
			// Set the SSL socket factory.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection)
						.setSSLSocketFactory(sslSocketFactory);
			} else {
				Logger.logWarning("The HttpURLConnection instance is of type " + connection.getClass().getName()
						+ " instead of the expected javax.net.ssl.HttpsURLConnection."
						+ " Hence, cannot disable the JDK's https certificate chain validation.");
			}
		}
		// Set HTTP basic authentication at the HTTP proxy.
		if (proxyCredentials != null) {
			String proxyUsername = proxyCredentials[0];
			String proxyPassword = proxyCredentials[1];

			// Nothing is sent only when both entries are null. For example, user "user" with
			// password "pw" gives "Basic dXNlcjpwdw==".
			if (!(proxyUsername == null && proxyPassword == null)) {
				String basicCredentials = proxyUsername + ":" + proxyPassword;
				connection.setRequestProperty("Proxy-authorization", "Basic "
						+ new String(
								Base64Util.encode(basicCredentials.getBytes(StandardCharsets.UTF_8), false), 
								StandardCharsets.UTF_8));
			}
		}
		// Set the default headers.
		addHeader("User-Agent", "WelroRen " + VersionInfo.getVersion());
		if (null != headers)
			headers.forEach(this::addHeader);

		byte[] postData = getBody();
		// Output must be enabled before getOutputStream() is called below.
		connection.setDoOutput(null != postData);
		if (null != getMethod())
			connection.setRequestMethod(getMethod());

		String postContentType = getContentType();
		if (null != postContentType) {
			connection.setRequestProperty("Content-Type", postContentType);
		}
		
		if (null != postData) {
			// Get the output stream for sending the postData.
			requestBody = connection.getOutputStream();
		} // if
	} // connect()

 	@Override
	public X509Cert[] getCertificateChain()
			throws IOException {
		if(!isSecure()){
			throw new IOException("This URL connection does not use HTTPS.");
		}
		if ( !(connection instanceof HttpsURLConnection) ) {
			throw new IOException("The HttpURLConnection instance is of type " + connection.getClass().getName()
					+ " instead of the expected javax.net.ssl.HttpsURLConnection."
					+ " Hence, cannot get the HTTPS server's certificate from it.");
		}
		HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
		try {
			// The certificates are copied through their encoded form into X509Cert objects.
			Certificate[] serverCertificatesX509 = sslConnection.getServerCertificates();
			X509Cert[] serverCertificates = new X509Cert[serverCertificatesX509.length];
			for (int i = 0; i < serverCertificatesX509.length; ++i) {
				serverCertificates[i] = new X509Cert(serverCertificatesX509[i].getEncoded());
			}
			return serverCertificates;
		} catch (Exception e) {
			throw new IOException(
				"Cannot get HTTPS server's certificate from URLConnection: " + e.getMessage(),
				e);
		}
	}

	/**
	 * Returns the HTTP response code of the connection.
	 */
	@Override
	public int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}
	
	/**
	 * This Thread is starting the request and reading the response in addition
	 * to the calling thread which is waiting for these actions or timeout.
	 */
	class ResponseReader extends Thread {

		/** The object that owns this ResponseReader */
		private UrlConnectionHttpClient owner;

		/**
		 * The host to which the {@link #owner} is connecting.
		 */
		private String host;

		/**
		 * Whether the response should be returned as a stream instead of
		 * being read into memory.
		 */
		private boolean streamed;

		/**
		 * Creates the reader for the connection as a daemon thread and clears
		 * the failure of the owner.
		 * 
		 * @param caller
		 *            The client that is calling {@link #getResponse(boolean)}.
		 * @param host
		 *            the host to which the {@link #owner} is connecting.
		 * @param streamed
		 *            whether the response should be returned as a stream.
		 */
		public ResponseReader(UrlConnectionHttpClient caller, String host,
				boolean streamed) {
			super();
			setDaemon(true);
			this.owner = caller;
			this.host = host;
			this.streamed = streamed;
			// The failure is cleared on the caller's thread before start(), so an error from an
			// earlier attempt cannot be mistaken for one from this attempt.
			failure = null;
		}

		/**
		 * Does the work of reading from the connection
		 */
		public void run() {
			try {
				// Send the request to the server.
				connection.connect();

				// Wait for the response code of the server.
				if (407 == connection.getResponseCode())
					throw new IOException("HTTP 407 proxy authentication required: "
							+ connection.getResponseMessage());

				// Get the server certificates from HTTPS connections.
				X509Cert[] serverCertificates = null;
				if (isSecure()) {
					// Read after getResponseCode(), when the handshake has already completed.
					serverCertificates = getCertificateChain();
				}

				// Get the response input stream, which is the error stream if
				// the server responded with an error.
				InputStream in = connection.getErrorStream();
				// For an error status other than 407 with a body, the error stream is read as the
				// response, and no failure is recorded.
				if (null == in) {
					in = connection.getInputStream();
				} // if error stream
				// The value is -1 when the length is unknown, and then the response is copied to
				// the end of the stream.
				int responseSizeInt = connection.getContentLength();

				if (streamed) {
					// Return the server's response as a stream.
					owner.setResponse(null, in, serverCertificates);
				} // if streamed
				else {
					// Read the entire reply into memory.
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					try {
						if (responseSizeInt >= 0)
							StreamCopier.copy(in, outputStream, responseSizeInt);
						else
							StreamCopier.copyAll(in, outputStream);
					} finally {
						in.close();
					}
					owner.setResponse(outputStream.toByteArray(), null, serverCertificates);
				} // if in-memory
			} catch (IOException e) {
				// Only an IOException is recorded. Any other exception ends this thread without a
				// notify, so the caller waits the full timeout and then reports a timeout.
				owner.setFailure(e);
			} // catch
			// The notify is reached after both success and an IOException.
			synchronized (owner) {
				owner.notify();
			} // synchronized
		} // run()
	} // class ResponseReader

	/**
	 * Accepts a chain only if the trust validator, or by default a MozillaCaListLoader, accepts it
	 * for the URL's host.
	 */
	class ValidatingTrustManager extends X509ExtendedTrustManager {

		/**
		 * Set to <code>true</code> once the server's certificate chain has
		 * been accepted; later calls of checkServerTrusted return at once.
		 */
		boolean validated;
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			checkServerTrusted(chain, authType);
		} // checkClientTrusted(chain, authType)

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType,
				Socket socket) throws CertificateException {
			checkClientTrusted(chain, authType);
		} // checkClientTrusted(chain, authTyp, socket)

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authTyp,
				SSLEngine engine) throws CertificateException {
			checkClientTrusted(chain, authTyp);
		} // checkClientTrusted(chain, authTyp, engine)

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authTyp) throws CertificateException {
			checkServerTrusted(chain, authTyp, (Socket) null);
		} // checkServerTrusted(chain, authTyp)

		@Override
		public void checkServerTrusted(X509Certificate[] javaCertificates, String authTyp, Socket socket)
				throws CertificateException {
			// Each connect() creates a new manager, so every new connection is validated at least
			// once.
			if (validated)
				return;	// Do not validate the server more than one time.
			TrustValidator validator = getTrustValidator();
			if (null == validator) {
				Logger.logSevere(
						"No HttpsCertificateValidator is set. Will use the default one.");
				validator = new MozillaCaListLoader();
			} // if no HttpsCertificateValidator is set
			X509Cert[] certs2Validate = new X509Cert[javaCertificates.length];
			for (int i = 0; i < javaCertificates.length; ++i) {
				try {
					certs2Validate[i] = new X509Cert(javaCertificates[i].getEncoded());
				} catch (Exception e) {
					throw new CertificateException(
						"Could not parse the HTTPS server's certificate: " + e.getMessage(),
						e);
				} // try JAVA Key exception
			} // for all certificates
			// This placeholder host is used only when url has not been set.
			String host = (null == url) ? "servers.hostname.is.unknown"
					: url.getHost();
			try {
				validator.checkServerCertificates(certs2Validate, host);
			} catch (IOException e) {
				// Turning the IOException into a CertificateException makes the handshake fail.
				throw new CertificateException(
					"The HTTPS server's certificate is not acceptable: " + e.getMessage(),
					e);
			} // catch
			validated = true;
		} // checkServerTrusted(javaCertificates, authTyp, socket)

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authTyp,
				SSLEngine engine) throws CertificateException {
			checkServerTrusted(chain, authTyp);
		} // checkServerTrusted(chain, authTyp, engine)

		/**
		 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// We do the complete certificate chain validation ourselves
			// according to our policy.
			return new X509Certificate[0];
		} // getAcceptedIssuers()
	}

}
