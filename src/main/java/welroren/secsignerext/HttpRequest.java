package welroren.secsignerext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Base class of HTTP requests.
 * <p>Use {@link #execute()}, then {@link #getResponse(boolean)} and {@link #getStatusCode()}.
 */
public abstract class HttpRequest {
	/** HTTP method to use in the request. */
	private String method;
	/** Whether or not the the requests goes over https:. */
	private boolean secure;
    /** Timeout in milliseconds. */
    private int timeout;
	/** Optional body bytes to send. */
	private byte[] body;
	/** MIME Content-Type of the body to send. */
	private String contentType;
	/** The HTTP headers to set, optionally. */
	protected Map<String,String> headers;
	/** Cert chain validator, possibly null. */
	private TrustValidator trustValidator;
	
	/**
	 * Constructs the object and applies the URL.
	 * @param theRequestURL the URL to request.
	 * @param httpMethod the request method to use.
	 * @param timeoutSeconds in seconds for request timeout.
	 * @param hdrs a Map of headers to set
	 * @param body the body bytes to send, or null.
	 * @param contentType the Content-Type of the body.
	 * @param validator the cert chain validator, or null.
	 * @throws MalformedURLException when the given URL is not a valid HTTP (s)
	 * 	one.  For example, it must begin with "http[s]:"
	 * @throws IOException when applying the URL fails.
	 */
	protected HttpRequest(
		String theRequestURL,
		String httpMethod,
		int timeoutSeconds,
		Map<String, String> hdrs, byte[] body, String contentType,
		TrustValidator validator)
		throws MalformedURLException, IOException {
		this.body = body;
		this.method = httpMethod;
    	// The timeout is stored in milliseconds, so 30 seconds gives 30000. Values above 2147483
    	// seconds overflow int.
    	this.timeout = timeoutSeconds * 1000;
    	this.contentType = contentType;
    	this.headers = hdrs;
    	this.trustValidator = validator;
		// setUrl runs last and calls the abstract applyUrl before any subclass constructor body or
		// field initializer has run. Implementations must not rely on subclass fields there.
		setUrl(theRequestURL);
	} // protected HttpRequest(String, String, int, Map, byte[], String, TrustValidator)

	/** Disconnects an open connection.
	 * @throws IOException
	 * */
	abstract public void disconnect() throws IOException;

	/** Validates the URL to request and applies it.*/
	protected void setUrl(String theRequestURL) throws MalformedURLException {
		if (theRequestURL == null)
			throw new MalformedURLException("URL is null.");
		// The scheme check ignores case, and anything other than http: or https: is rejected
		// before HttpUrl parses the URL.
		String lowercaseURL = theRequestURL.toLowerCase();
		if (lowercaseURL.startsWith("https:"))
			secure = true;
		else if (lowercaseURL.startsWith("http:"))
			secure = false;
		else
			throw new MalformedURLException("URL not valid: " + theRequestURL); 
		HttpUrl urlObject;
		urlObject = new HttpUrl(theRequestURL); 

		applyUrl(urlObject);
	} // void setUrl(String)

	/** Applies the validated URL to use in the next request.
	 * @param url the validated URL object to use.
	 * @throws MalformedURLException when the URL cannot be used.*/
	abstract protected void applyUrl(HttpUrl url) throws MalformedURLException;

	
	/** Gets the Content-Type of the body to send. */
	protected String getContentType() {
		return this.contentType;
	}
	
	/** Gets the HTTP method to use in the request. */
	protected String getMethod() {
		return this.method;
	} // getMethod()

	/** Sends the request in preparation for a response to come.
	 * @throws IOException for I/O errors while sending.
	 */
	abstract public void execute() throws IOException;
	
	/** Gets the response. Call this after calling {@link #execute()}.
	 * @param parse the normalizeLineBreaks flag of {@link #request}.
	 * @return contents of the returned document.
	 * @throws IOException for I/O errors while reading the returned document
	 */
	abstract public HttpContent getResponse(boolean parse) throws ServiceException, IOException;
	
	/** Gets the status code of the HTTP response. */
	abstract public int getStatusCode() throws IOException;

	/** @return a number of header values for the HTTP response according
	 * to the given header key. */
	abstract public String[] getHeaderValues(String headerKey);
	
	/** @return if the HTTP request is being sent over https:. */
	protected boolean isSecure() {
		return secure;
	}
	
	/** Gets the timeout configured in the request.
	 * @return the timeout in milliseconds.
	 */
	protected int getTimeout() {
		return timeout;
	}

	/** Gets the body array. */
	protected byte[] getBody() {
		return body;
	}

	/** Makes a GET {@link #request} without headers and body. */
	public static HttpContent get(
		String url,
		boolean workaroundPoodle,
		HttpClientConfig def, int dcTimeout, int readTimeout, boolean redirect)
		throws IOException, ServiceException {
		// A GET sends no headers, body or content type, does not normalize line breaks and passes
		// no validator.
		return request(url, "GET", null, null, null, false, workaroundPoodle, def, dcTimeout, readTimeout, null, redirect);
	} // HttpContent get(String, boolean, HttpClientConfig, int, int, boolean)

	/**
	 * Makes a request to a host and checks that its status code is 2xx.
	 * @param url the URL to request.
     * @param method The HTTP method to use to perform this request.
     * @param headers The client's HTTP headers.
     * @param body The client's HTTP body.
     * @param contentType The Content-Type of the request
	 * @param normalizeLineBreaks passed on to {@link #getResponse(boolean)}.
     * @param workaroundPoodle Whether to use the {@link UrlConnectionHttpClient} instead of the {@link SecTlsHttpClient}.
     * @param def the client configuration.
	 * @param dcTimeout a timeout for connecting.
	 * @param readTimeout a timeout for getting the response.
	 * @param validator the cert chain validator, or null.
     * @param followRedirect Setting of whether or not follow redirection
	 * @throws HttpStatusException when the status code is not 2xx.
	 */
	public static HttpContent request(
		String url, String method, Map<String, String> headers, byte[] body, String contentType,
		boolean normalizeLineBreaks, boolean workaroundPoodle,
		HttpClientConfig def, int dcTimeout, int readTimeout, TrustValidator validator, boolean followRedirect)
		throws IOException, ServiceException, MalformedURLException {
		
		Logger.fine("HTTP "+ method + " " + url);
		HttpContent resp;
		// The workaround client gets only this fixed value. dcTimeout and readTimeout reach
		// SecTlsHttpClient alone.
		final int HTTP_TIMEOUT = 10000;
		HttpRequest request;
        // followRedirect and def are passed only to SecTlsHttpClient; the UrlConnectionHttpClient
        // path does not see them.
        if (workaroundPoodle)
        	request = new UrlConnectionHttpClient(url, method, HTTP_TIMEOUT, headers, body, contentType, (ProxyConfig) null, validator);
        else
        	request = new SecTlsHttpClient(
        		url,
    			method,
    			def,
    			dcTimeout, readTimeout,
    			validator,
    			true, HTTP_TIMEOUT, headers, body, contentType, followRedirect);
        request.execute();
        // The response is read before the status check, so a failed request still carries its body
        // in the HttpStatusException.
        resp = request.getResponse(normalizeLineBreaks);
        int st = request.getStatusCode();
        // Any status outside 200 to 299 throws, including a 3xx that was not followed.
        if (st < 200 || st > 299)
            throw new HttpStatusException("The HTTP request at " + url + " failed with HTTP status code " + st + ".", st, resp);
		return resp;
	}//request(String, String, Map<String, String>, byte[], String, boolean, boolean, HttpClientConfig, int, int, TrustValidator, boolean)

	/** @return the HTTPS server certificate chain (also known as peer
	 * certificate chain) for an established HTTPS connection.
	 * @throws IOException
	 * */
	abstract public X509Cert[] getCertificateChain() throws IOException;


	/**
	 * @return the certificate chain validator, or null.  Can be used to validate the server certificate
	 * chain and/or the peer's host name.
	 */
	protected TrustValidator getTrustValidator() {
		return this.trustValidator;
	}

} // class HttpRequest
