package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Client for the OAuth token endpoint. Requests access tokens with the client credentials, refresh token,
 * authorization code and JWT bearer grants and sends requests authenticated with a bearer token.
 */
public class OAuthClient {
	
	/**
	 * The URL of the OAuth token endpoint.
	 */
	protected String endpointUrl;

	/**
	 * The timeout to establish a connection to the OAuth token endpoint
	 * and to the API endpoint of the resource server.
	 */
	protected int connectTimeout;

	/**
	 * The read/write timeout for the requests to the token endpoint and the API endpoint of the resource server.
	 * The default value is `Integer.MAX_VALUE`.
	 */
	protected int readTimeout = Integer.MAX_VALUE;

	/**
	 * Indicate whether the HTTP requests to the token endpoint and the API endpoint shall be sent using HttpUrlConnection.
	 */
	boolean useUrlConnection;

	/**
	 * The HTTP client settings such as proxy configurations.
	 */
	protected HttpClientConfig httpConfig;

	/**
	 * The authentication credentials for the proxy server.
	 */
	private ProxyConfig authCredentials;

	/**
	 * The client ID that has also been registered with the token endpoint of the OAuth Server.
	 */
	protected String clientId;

	/**
	 * The client secret that has been issued by the token endpoint of the OAuth Server.
	 */
	protected String clientSecret;

	/**
	 * The access scope that the access token has been granted for.
	 */
	private String scope;

	/**
	 * The delegated access token.
	 */
	private String accessToken;

	/**
	 * App access token from the client credentials grant. It stays null until sendBearerRequest
	 * first needs it, then is cached for later calls.
	 */
	private String appAccessToken;

	// Whether the delegated access token is preferred over the app access token.
	private boolean useDelegatedToken = true;

	/**
	 * A refresh token can be send by the OAuth server to request more access tokens. This secret token can be used to
	 * get new access tokens from the token endpoint when the current access token has expired.
	 */
	protected String refreshToken;

	/**
	 * Redirect URI that has been originally specified in the authorization request. It is sent again with the
	 * refresh token request.
	 */
	private String redirectUri;

	/**
	 * Create new client for the OAuth token endpoint.
	 *
	 * @param tokenEndpointUrl The URL of the OAuth token endpoint where the refresh_token or client credentials can be sent to.
	 * @param httpConfig settings to configure the HTTP connection (e.g. proxies)
	 * @param proxyConfig Proxy credentials
	 * @param clientId The client ID that has also been registered with the token endpoint of the OAuth Server, or null if no refresh_token or authorization code is available.
	 * @param clientSecret The client secret that has been issued by the token endpoint of the OAuth Server, or null if no refresh_token or authorization code is available.
	 * @param scope The access scope that the access token has been granted for.
	 * @param oidcTokenResponse The delegated tokens and redirect URI, or null to use only the app access token.
	 * @param useUrlConnection Use HttpUrlConnection for the HTTP requests to the token endpoint and the API endpoint.
	 */
	public OAuthClient(String tokenEndpointUrl, HttpClientConfig httpConfig, ProxyConfig proxyConfig, String clientId, String clientSecret,
							 String scope, OidcTokenResponse oidcTokenResponse, boolean useUrlConnection) {
		this.endpointUrl =  tokenEndpointUrl;
		this.httpConfig = httpConfig;
		this.authCredentials = proxyConfig;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		// Without a token response there is no delegated token, so bearer requests start with the
		// app token.
		if (null != oidcTokenResponse) {
			this.accessToken = oidcTokenResponse.getAccessToken();
			this.refreshToken = oidcTokenResponse.getRefreshToken();
			this.redirectUri = oidcTokenResponse.getRedirectUri();
		} else {
			useDelegatedToken = false;
		}
		this.scope = scope;

		this.useUrlConnection = useUrlConnection;
		// Tokens are passed through truncateWithEllipsis with 7 before they are logged, so the
		// full token values are kept out of the log line.
		Logger.logSevere("OAuth client created for tokenEndpointUrl='" + tokenEndpointUrl
				+ "' with clientId='" + clientId + "', accessTokenDelegated='" + StringUtil.truncateWithEllipsis(accessToken, 7)
				+ "', refreshToken='" + StringUtil.truncateWithEllipsis(refreshToken, 7) + "', redirectUriDelegated='" + redirectUri
				+ "', preferDelegatedToken=" + useDelegatedToken + ", scopeDelegated='" + scope + "', useUrlConn=" + useUrlConnection);
	}

	/**
	 * Request an access token with client credentials grant. This requires that client_id and client_secret
	 * have been specified in this OAuth client instance, otherwise an exception is thrown.
	 *
	 * @param requestedScope The desired access scope for the access token. Must not be null.
	 * @return The access token that has been granted for the given scope.
	 * @throws ParseException If the response from the token endpoint is no valid JSON.
	 * @throws IOException   If the HTTP request to the OAuth token endpoint fails.
	 * @throws UnsupportedEncodingException If the response content type cannot be decoded.
	 */
	@NotNull
	public String fetchClientCredentialsToken(String requestedScope) throws ParseException, IOException, UnsupportedEncodingException {
		// Both values are needed for this grant. Checking them first means missing credentials
		// give an IOException before the scope is checked.
		if (null == clientSecret || null == clientId) {
			throw new IOException("Cannot request a new access token from " + endpointUrl
					+ " since client_id and client_secret have not been specified.");
		}
		Map<String, String> headerFields = new HashMap<>();
		headerFields.put("Accept", "application/json");

		Objects.requireNonNull(requestedScope, "Client credentials grant requires a scope.");
		final String payload = "client_id=" + StringUtil.urlEncode(clientId) + "&client_secret=" + StringUtil.urlEncode(clientSecret)
				+ "&grant_type=client_credentials&scope=" + StringUtil.urlEncode(requestedScope);
		final byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
		HttpContent response;

		try {
			response = HttpRequest.request(endpointUrl, "POST", headerFields, payloadBytes, "application/x-www-form-urlencoded",
					false, useUrlConnection, this.httpConfig, connectTimeout, readTimeout, null, false);
		} catch (Exception e) {
			throw new IOException("Could not send an OAuth client credentials grant to " + endpointUrl + " due to : " + e.getMessage(), e);
		}
		String responseMimeType = response.getContentType();
		boolean isJson = false;
		// A missing Content-Type counts as not JSON. The match is a case-insensitive prefix, so
		// "application/json; charset=utf-8" passes.
		if (null != responseMimeType) {
			isJson = responseMimeType.toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The OAuth client credentials grant response from " + endpointUrl + " is no JSON but "
					+ responseMimeType, 0);
		}

		// Parse the JSON access token response from the token endpoint:
		String responseBody = null;
		try {
			String encoding = response.getCharset();
			// The charset falls back to UTF-8 when the response names none. An unknown charset
			// name raises UnsupportedEncodingException, which the JsonException handler below does
			// not catch.
			responseBody = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);

			JsonObject json = JsonParser.parse(responseBody);
			String newAccessToken = json.getString("access_token");
			if (null == newAccessToken) {
				throw new ParseException("access_token missing in the OAuth client credentials grant response from " + endpointUrl
						+ ": " + responseBody, 0);
			}
			String expiresIn = json.getString("expires_in");
			if (null == expiresIn) {
				throw new ParseException("expires_in missing in the OAuth client credentials grant response from " + endpointUrl, 0);
			}
			try {
				// expires_in is only validated and then dropped. Expiry is never tracked, so an
				// expired token shows up as a 401 in sendBearerRequest.
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException("expires_in is no number in the OAuth client credentials grant response from " + endpointUrl
						+ ": " + e.getMessage(), 0);
			}
			// This local shadows the scope field. The received scope is only logged and the field
			// is left unchanged.
			String scope = json.getString("scope");
			if (null != scope) {
				Logger.logNotice("The scope of the received access token is: '" + scope + "'.");
			}
			// The token is returned but not stored here. sendBearerRequest keeps it in
			// appAccessToken.
			return newAccessToken;
		}
		catch (JsonException e) {
			final String msg = "Unparseable OAuth client credentials grant response from " + endpointUrl
					+ ": " + responseBody;
			Logger.logStackTraceWithMessage(e, msg);
			throw new ParseException(msg + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Fetch a new delegated access token and refresh token from the token endpoint.
	 * 'grant_type' is set to 'refresh_token'.
	 *
	 * @throws ParseException In case of a token response error.
	 * @throws IOException If sending the HTTP request fails.
	 * @throws UnsupportedEncodingException If the response content type cannot be decoded.
	 */
	private final void refreshAccessToken() throws ParseException, IOException, UnsupportedEncodingException {
		// All five values are needed for the request. A missing one ends in a
		// NullPointerException, not an IOException.
		Objects.requireNonNull(refreshToken, "Cannot request a new access token from " + endpointUrl
				+ " since no refresh token is available.");
		Objects.requireNonNull(clientId,  "Cannot request a new access token from " + endpointUrl
				+ " since clientId is null.");
		Objects.requireNonNull(scope,  "Cannot request a new access token from " + endpointUrl
				+ " since scopeDelegated is null.");
		Objects.requireNonNull(redirectUri, "Cannot request a new access token from " + endpointUrl
				+ " since redirectUriDelegated is null.");
		Objects.requireNonNull(clientSecret, "Cannot request a new access token from " + endpointUrl
				+ " since clientSecret is null.");

		// Generate the form-encoded refresh token request:
		Map<String, String> headerFields = new HashMap<>();
		headerFields.put("Accept", "application/json");
		// the client_id and all the parameters need to be URL-encoded first
		final String payload = "client_id=" + StringUtil.urlEncode(clientId) +
				"&scope=" + StringUtil.urlEncode(scope) +
				"&refresh_token=" + StringUtil.urlEncode(refreshToken) +
				"&redirect_uri=" + StringUtil.urlEncode(redirectUri) +
				"&grant_type=refresh_token"
				+ "&client_secret=" + StringUtil.urlEncode(clientSecret);
		final byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
		HttpRequest request;
		HttpContent response;

		try {
			// Always built with SecTlsHttpClient, whatever useUrlConnection says.
			request = new SecTlsHttpClient(endpointUrl, "POST", this.httpConfig,
					connectTimeout, readTimeout, null, false,
					30,
					headerFields, payloadBytes, "application/x-www-form-urlencoded", false);
			request.execute();
			response = request.getResponse(false);
		} catch (Exception e) {
			throw new IOException("Could not send an OAuth refresh token grant to " + endpointUrl + " due to : " + e.getMessage(), e);
		}
		// Only the first Content-Type value is checked.
		String[] contentTypes = request.getHeaderValues("Content-Type");
		boolean isJson = false;
		if (null != contentTypes && contentTypes.length > 0) {
			isJson = contentTypes[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The OAuth client refresh token grant response from " + endpointUrl + " is no JSON but "
					+ (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);
		}

		// Parse the JSON access token response from the token endpoint:
		String responseBody = null;
		try {
			String encoding = response.getCharset();
			responseBody = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);

			JsonObject json = JsonParser.parse(responseBody);
			// The field is assigned before the remaining checks. If a later check fails, the new
			// access token stays stored next to the old refresh token.
			accessToken = json.getString("access_token");
			if (null == accessToken) {
				throw new ParseException("access_token missing in the OAuth refresh token grant response from " + endpointUrl
						+ ": " + responseBody, 0);
			}
			String expiresIn = json.getString("expires_in");
			if (null == expiresIn) {
				throw new ParseException("expires_in missing in the OAuth refresh token grant response from " + endpointUrl, 0);
			}
			try {
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException("expires_in is no number in the OAuth refresh token grant response from " + endpointUrl
						+ ": " + e.getMessage(), 0);
			}
			// The refresh token is replaced when the response contains a new one. If the response
			// has none, the stored refresh token is kept.
			String newRefreshToken = json.getString("refresh_token");
			if (null != newRefreshToken) {
				refreshToken = newRefreshToken;
			}
			return;
		} catch (JsonException e) {
			final String msg = "Unparseable OAuth refresh token grant response from " + endpointUrl + ": " + responseBody;
			Logger.logStackTraceWithMessage(e, msg);
			throw new ParseException(msg + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Request a new access token with the refresh_token grant type for the given scopes.
	 * @param requestedScopes The scopes to request the access token for.
	 * @return The access token given by the access token endpoint.
	 * @throws ParseException the response JSON is invalid
	 * @throws IOException a HTTP error occurred
	 * @throws UnsupportedEncodingException A charset decoding error occurred.
	 */
	protected String refreshAccessTokenForScope(String requestedScopes) throws ParseException, IOException, UnsupportedEncodingException {
		// Only the refresh token is checked here. No redirect_uri is sent, unlike
		// refreshAccessToken.
		if (null == refreshToken) {
			throw new IOException("Cannot request a new access token from " + endpointUrl
					+ " since no refresh token is available.");
		}
		// Generate the form-encoded refresh token request:
		Map<String, String> headerFields = new HashMap<>();
		headerFields.put("Accept", "application/json");
		// the client_id and all the parameters need to be URL-encoded first
		final String payload = "client_id=" + StringUtil.urlEncode(clientId) +
				"&scope=" + StringUtil.urlEncode(requestedScopes) +
				"&refresh_token=" + StringUtil.urlEncode(refreshToken) +
				"&grant_type=refresh_token"
				+ "&client_secret=" + StringUtil.urlEncode(clientSecret);
		final byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
		HttpRequest request;
		HttpContent response;

		try {
			request = new SecTlsHttpClient(endpointUrl, "POST", this.httpConfig,
					connectTimeout, readTimeout, null, false,
					30,
					headerFields, payloadBytes, "application/x-www-form-urlencoded", false);
			request.execute();
			response = request.getResponse(false);
		} catch (Exception e) {
			throw new IOException("Could not send an OAuth refresh token grant to " + endpointUrl + " due to : " + e.getMessage(), e);
		}
		String[] contentTypes = request.getHeaderValues("Content-Type");
		boolean isJson = false;
		if (null != contentTypes && contentTypes.length > 0) {
			isJson = contentTypes[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The OAuth client refresh token grant response from " + endpointUrl + " is no JSON but "
					+ (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);
		}

		// Parse the JSON access token response from the token endpoint:
		String responseBody = null;
		try {
			String encoding = response.getCharset();
			responseBody = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);

			JsonObject json = JsonParser.parse(responseBody);
			String newAccessToken = json.getString("access_token");
			if (null == newAccessToken) {
				throw new ParseException("access_token missing in the OAuth refresh token grant response from " + endpointUrl
						+ ": " + responseBody, 0);
			}
			String expiresIn = json.getString("expires_in");
			if (null == expiresIn) {
				throw new ParseException("expires_in missing in the OAuth refresh token grant response from " + endpointUrl, 0);
			}
			try {
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException("expires_in is no number in the OAuth refresh token grant response from " + endpointUrl
						+ ": " + e.getMessage(), 0);
			}
			// A new refresh token overwrites the stored one, and a missing one keeps it. The
			// returned access token is not stored in accessToken.
			String newRefreshToken = json.getString("refresh_token");
			if (null != newRefreshToken) {
				refreshToken = newRefreshToken;
			}
			return newAccessToken;
		} catch (JsonException e) {
			final String msg = "Unparseable OAuth refresh token grant response from " + endpointUrl + ": " + responseBody;
			Logger.logStackTraceWithMessage(e, msg);
			throw new ParseException(msg + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Request an access token with authorization code grant. This requires that client_id and client_secret or a PKCE code
	 * verifier have been specified together with the authorization code that has been received in the response of an
	 * authorization request previously.
	 *
	 * @param code The authorization code that has been received in the authorization response (a.k.a. the 'code' attribute).
	 * @param redirect The redirect URI to which the OAuth authorization server redirected the user agent to.
	 * @param codeVerifier The code verifier to identify this authorization code. May be null, in which case the clientSecret must be present.
	 * @return The OIDC token response containing the new access token and maybe also a 'refresh_token' for the code grant.
	 * @throws ParseException If the response from the token endpoint is no valid JSON.
	 * @throws IOException   If the HTTP request to the OAuth token endpoint fails.
	 * @throws UnsupportedEncodingException If the response content type cannot be decoded.
	 */
	@NotNull
	public OidcTokenResponse exchangeAuthorizationCode(String code, String redirect, String codeVerifier)
			throws ParseException, IOException, UnsupportedEncodingException {
		if (code == null) {
			throw new IOException("Cannot request a new access token from " + endpointUrl + " via authorization code since no code is given.");
		}
		if (redirect == null) {
			throw new IOException("Cannot request a new access token from " + endpointUrl + " via authorization code since no redirectUri is given.");
		}
		// Either a client secret or a PKCE verifier must be present. Both are sent when both are
		// given.
		if (clientSecret == null && codeVerifier == null) {
			throw new IOException("Cannot request a new access token from " + endpointUrl + " via authorization code since neither client secret nor PKCE code verifier are given.");
		}
		Map<String, String> headerFields = new HashMap<>();
		headerFields.put("Accept", "application/json");

		StringBuilder payloadBuilder = new StringBuilder();
		payloadBuilder.append("client_id=");
		payloadBuilder.append(StringUtil.urlEncode(clientId));
		if (clientSecret != null) payloadBuilder.append("&client_secret=").append(StringUtil.urlEncode(clientSecret));
		if (codeVerifier != null) payloadBuilder.append("&code_verifier=").append(StringUtil.urlEncode(codeVerifier));
		payloadBuilder.append("&grant_type=authorization_code");
		// Scope is optional for this grant and only sent when configured.
		if (scope != null) payloadBuilder.append("&scope=").append(StringUtil.urlEncode(scope));
		payloadBuilder.append("&code=").append(StringUtil.urlEncode(code));
		payloadBuilder.append("&redirect_uri=").append(StringUtil.urlEncode(redirect));
		final byte[] payloadBytes = payloadBuilder.toString().getBytes(StandardCharsets.UTF_8);
		HttpRequest request;
		HttpContent response;
		try {
			// The only grant here that passes the proxy credentials (authCredentials). It does not
			// use httpConfig or the configured timeouts.
			request = new UrlConnectionHttpClient(endpointUrl, "POST", 30,
					headerFields, payloadBytes, "application/x-www-form-urlencoded", authCredentials, null);
			request.execute();
			response = request.getResponse(false);
		} catch (Exception e) {
			throw new IOException("Could not send an OAuth code authorization grant to " + endpointUrl + " due to : " + e.getMessage(), e);
		}
		String[] contentTypes = request.getHeaderValues("Content-Type");
		boolean isJson = false;
		if (null != contentTypes && contentTypes.length > 0) {
			isJson = contentTypes[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The OAuth code authorization grant response from " + endpointUrl + " is no JSON but "
					+ (contentTypes == null ? "<null>" : Arrays.asList(contentTypes)), 0);
		}

		// Parse the JSON access token response from the token endpoint:
		String responseBody = null;
		try {
			String encoding = response.getCharset();
			responseBody = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);

			JsonObject json = JsonParser.parse(responseBody);
			String newAccessToken = json.getString("access_token");
			if (null == newAccessToken) {
				throw new ParseException("access_token missing in the OAuth code authorization grant response from " + endpointUrl
						+ ": " + responseBody, 0);

			}
			// A missing refresh token is only a warning. The field is then null, so later 401s on
			// the delegated token cannot be refreshed.
			refreshToken = json.getString("refresh_token");
			if (null == refreshToken) {
				Logger.logWarning("The received response from the token endpoint " + endpointUrl
						+ " does not contain a refresh_token. API calls to the resource server will only be possible "
						+ "until the access token expires. "
						+ "In case of Microsoft Azure the value 'offline_access' must be specified in the requested scope in order to get a refresh_token.");
			}

			String expiresIn = json.getString("expires_in");
			if (null == expiresIn) {
				throw new ParseException("expires_in missing in the OAuth code authorization grant response from " + endpointUrl, 0);
			}
			try {
				Integer.parseInt(expiresIn);
			} catch (Exception e) {
				throw new ParseException("expires_in is no number in the OAuth code authorization grant response from " + endpointUrl
						+ ": " + e.getMessage(), 0);
			}
			// credentialID is optional and may be null in the result.
			String credentialId = json.getString("credentialID");
			return new OidcTokenResponse(newAccessToken, refreshToken, redirect, credentialId);
		} catch (JsonException e) {
			final String msg = "Unparseable OAuth code authorization grant response from " + endpointUrl + ": " + responseBody;
			Logger.logStackTraceWithMessage(e, msg);
			throw new ParseException(msg + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Sends a request authenticated with a bearer token, as
	 * {@link #sendBearerRequest(String, String, Map, byte[], String, boolean)}, with the header fields
	 * given as "Name: value" lines.
	 *
	 * @param headerLines HTTP header lines (except the "Authorization: Bearer" header field). May be NULL.
	 * @throws IllegalArgumentException if a header line has no name and colon.
	 */
	protected HttpContent sendBearerRequest(String requestUrl, String method, String[] headerLines, byte[] payloadBytes,
			String contentMimeType, boolean followRedirects) throws ServiceException
	{
		Map<String, String> headerFields = null;
		if (headerLines != null) {
			headerFields = new HashMap<>();
			for (String line : headerLines) {
				int colon = line.indexOf(':');
				if (colon <= 0) {
					throw new IllegalArgumentException("Not an HTTP header line: '" + line + "'");
				}
				headerFields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return sendBearerRequest(requestUrl, method, headerFields, payloadBytes, contentMimeType, followRedirects);
	}

	/**
	 * Send a request to the resource server with "Authorization: Bearer" header.
	 * This method uses either the delegated access token or the app access token, which is requested with the client
	 * credentials grant if it is not available yet.
	 * <p>
	 * In case of a HTTP status 401 (Unauthorized) response it renews the access token once (the delegated one with the
	 * refresh_token grant, the app one with the client credentials grant) and then sends the request again. Without a
	 * refresh token the delegated token is replaced by the app token.
	 * In case of HTTP status 403 it sends the request once more using the other access token.
	 * Other HTTP status codes lead to an exception.
	 *
	 * @param requestUrl The URL to which the bearer token authenticated request is sent.
	 * @param method The HTTP method (GET, HEAD, POST, etc.).
	 * @param headerFields HTTP header fields to be sent with the request (except the "Authorization: Bearer" header field). Maybe NULL.
	 * @param payloadBytes The binary payload of the HTTP request. May be NULL, in which case no content is sent to the server.
	 * @param contentMimeType The content MIME type of the payload, e.g., "application/xhtml+xml" or "application/json". May be NULL.
	 * @param followRedirects Set to 'true' to automatically follow HTTP redirects.
	 * @return Response of the resource server for the bearer authenticated request.
	 * @throws ServiceException In case of OAuth token or HTTP errors.
	 */
	protected HttpContent sendBearerRequest(String requestUrl, String method,
											 Map<String, String> headerFields, byte[] payloadBytes, String contentMimeType,
											 boolean followRedirects) throws ServiceException
	{
		HttpContent response = null;
		final TrustValidator trustValidator = null;
		final boolean doAccept404 = false;
		boolean sendAgain;

		// Each retry path is used at most once per call. At most four sends happen: delegated 401
		// then refresh, delegated 403 then switch to the cached app token, app 401 then new app
		// token, then a final attempt whose error is thrown.
		boolean requestedAppToken = false;
		boolean refreshedDelegated = false;
		boolean usedOther = false;
		// Works on a copy of the preference. Only a successful send writes it back, so a failed
		// call leaves the stored preference unchanged.
		boolean isDelegated = useDelegatedToken;
		do {
			sendAgain = false;
			Map<String, String> actualHeaderFields = new HashMap<>();
			if (headerFields != null) {
				actualHeaderFields.putAll(headerFields);
			}

			String accessToken;
			if (isDelegated) {
				accessToken = this.accessToken;
			} else {
				if (null == appAccessToken) {
					try {
						// Set before the fetch, so a 401 on a token fetched in this same call is
						// not followed by another fetch.
						requestedAppToken = true;
						appAccessToken = fetchClientCredentialsToken(GraphApiClient.graphDefaultScope);
					} catch (Exception e) {
						throw new ServiceException("Could not get the first OAuth access token for application permissions: "
								+ e.getMessage(), e);
					}
				}
				accessToken = this.appAccessToken;
			}
			// A delegated path with no token (for example, none in the token response) fails here
			// instead of sending "Bearer null".
			Objects.requireNonNull(accessToken, "Cannot send request with bearer token since the token is null. useDelegatedToken=" + isDelegated);
			actualHeaderFields.put("Authorization", "Bearer " + accessToken);
			// Overrides any Accept header the caller passed.
			actualHeaderFields.put("Accept", "application/json");
			try {
				response = HttpRequest.request(requestUrl, method, actualHeaderFields, payloadBytes, contentMimeType,
						followRedirects, useUrlConnection, this.httpConfig, connectTimeout, readTimeout, trustValidator,
						doAccept404);
			} catch (ServiceException e) {
				// A 401 renews the token of the current kind only once per call. A second 401 on
				// the same kind falls through to the exception.
				if (e.getStatusCode() == 401 && (isDelegated ? !refreshedDelegated : !requestedAppToken)) {
					Logger.logNotice("OAuth bearer token (" + (isDelegated ? "delegated" : "app") + ") not accepted by the server"
							+ " (status 401). Will request a new access token.");
					sendAgain = true;
					try {
						if (isDelegated) {
							// Without a refresh token the delegated token cannot be renewed, so
							// the app token is used instead. usedOther then blocks a later 403
							// from switching back.
							if (refreshToken != null) {
								refreshedDelegated = true;
								refreshAccessToken();
							} else {
								Logger.logNotice("OAuth bearer token (" + (isDelegated ? "delegated" : "app") + ") not accepted by the server"
										+ " (status 403). Will send the request again using the " + (isDelegated ? "app" : "delegated") + " access token.");
								usedOther = true;
								sendAgain = true;
								isDelegated = !isDelegated;
							}
						} else {
							requestedAppToken = true;
							appAccessToken = fetchClientCredentialsToken(GraphApiClient.graphDefaultScope);
						}
					} catch (Exception e2) {
						throw new ServiceException("Could not get a new OAuth access token: " + e2.getMessage(), e2);
					}
				} else if (!usedOther && e.getStatusCode() == 403) {
					Logger.logNotice("OAuth bearer token (" + (isDelegated ? "delegated" : "app") + ") not accepted by the server"
							+ " (status 403). Will send the request again using the " + (isDelegated ? "app" : "delegated") + " access token.");
					usedOther = true;
					sendAgain = true;
					isDelegated = !isDelegated;
				} else if (e.getStatusCode() == 404) {
					throw new ServiceException(e.getStatusCode(), "Failed (404) to send the request authenticated with an OAuth bearer"
							+ " token: " + e.getMessage(), e);
				} else {
					throw new ServiceException(e.getStatusCode(), "Failed to send the request authenticated with an OAuth bearer"
							+ " token: " + e.getMessage(), e);
				}
			} catch (IOException e) {
				throw new ServiceException("IO error when sending the request authenticated with an OAuth bearer token: "
						+ e.getMessage(), e);
			}
		} while (sendAgain);
		// Only reached after a successful send. Later calls start with the token kind that last
		// worked.
		this.useDelegatedToken = isDelegated;
		return response;
	}

	/**
	 * send a request to an OAuth Token Endpoint
	 * @param assertion a signed JWT to use as the grant of the request
	 * @return the access token received from the OAuth Server
	 * @throws ServiceException if an error occurs while sending the request or the response is unexpected
	 */
	public String requestJwtBearerToken(String assertion) throws ServiceException {
		String requestQuery;

		try {
			// The assertion is appended without encoding. A compact JWT consists of base64url
			// parts joined by dots, which need no form encoding.
			requestQuery = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8")
							+ "&assertion=" + assertion;
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException("Error when encoding request for OAuth Token Endpoint\': " + e.getMessage(), e);
		}
		HttpContent response;
		try {
			final String contentType = "application/x-www-form-urlencoded";
			Logger.logSevere("POST " + endpointUrl + " with signed JWT as authorization grant and content type '" + contentType + "'");
			// No Accept header is sent and the content type is not checked. Any body that fails to
			// parse becomes a ServiceException.
			response = HttpRequest.request(endpointUrl, "POST",
					null, requestQuery.getBytes(StandardCharsets.UTF_8), contentType, false, useUrlConnection, this.httpConfig,
					connectTimeout, readTimeout, null, false);
		} catch (Exception e) {
			Logger.logError("Error while getting response for " + endpointUrl);
			throw new ServiceException("Error getting response from OAuth Token Endpoint\': " + e.getMessage(), e);
		}

		JsonObject token;
		String responseBodyString = null;
		try {
			String encoding = response.getCharset();
			responseBodyString = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);
			// the body holds the access token, so it is not logged
			Logger.logSevere("Response received from OAuth Token Endpoint " + endpointUrl);
			// parse result
			token = JsonParser.parse(responseBodyString);
		} catch (Exception e) {
			Logger.logError("Unparseable OAuth token response for request on url " + endpointUrl + " : " + responseBodyString);
			throw new ServiceException("Could not parse the JSON response of the OAuth token endpoint: " + e.getMessage(), e);
		}

		String accessToken = null;
		// Covers a parse result of null, so both an empty result and a missing access_token end in
		// the same exception.
		if (null != token) {
			accessToken = token.getString("access_token");
		}
		if (null == accessToken) {
			Logger.logError("Unexpected Result From Token Endpoint. Response: " + responseBodyString);
			throw new ServiceException("Did not find an access_token in the JSON response of the OAuth token endpoint for URL: "
					+ endpointUrl + " Response: " + responseBodyString);
		}

		return accessToken;
	}

	/**
	 * Performs a request to the TokenEndpoint of the OAuth server using the Basic Authorization scheme to authorize with the server. This method is used
	 * to get access tokens using the Authorization Code grant type.
	 * @param authCode the authorization code received from the authorization request
	 * @param redirectUri the redirect uri used in the authorization request
	 * @return The parsed JSON token response of the OAuth server.
	 * @throws ServiceException if an error occurs while sending the request or the response is unexpected
	 */
	@NotNull
	public JsonObject fetchTokenWithBasicAuth( @NotNull String authCode, @NotNull String redirectUri) throws ServiceException {
		String requestQuery;
		try {
			requestQuery = "grant_type=" + "authorization_code" +
					"&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") +
					"&code=" + URLEncoder.encode(authCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException("Error when encoding request for OAuth Token Endpoint\': " + e.getMessage(), e);
		}

		Map<String, String> headerFields = new HashMap<>();
		headerFields.put("Accept", "application/json");
		try {
			// Id and secret are form-encoded before being joined with ':', so a ':' inside either
			// cannot move the split. A null clientId or clientSecret makes URLEncoder.encode throw
			// a NullPointerException.
			headerFields.put("Authorization", "Basic " + Base64Util.encode(URLEncoder.encode(clientId, "UTF-8") + ":" + URLEncoder.encode(clientSecret, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceException("Error when encoding request for OAuth Token Endpoint\': " + e.getMessage(), e);
		}

		HttpContent response;
		try {
			final String contentType = "application/x-www-form-urlencoded";
			Logger.logSevere("POST " + endpointUrl + " with Basic Auth and Auth Code as authorization grant and content type '" + contentType + "'");
			response = HttpRequest.request(endpointUrl, "POST", headerFields, requestQuery.getBytes(StandardCharsets.UTF_8), contentType, false, useUrlConnection, this.httpConfig,
					connectTimeout, readTimeout, null, false);
		} catch (Exception e) {
			Logger.logError("Error while getting response for " + endpointUrl);
			throw new ServiceException("Error getting response from OAuth Token Endpoint\': " + e.getMessage(), e);
		}

		JsonObject tokenJson;
		String responseBodyString = null;
		try {
			String encoding = response.getCharset();
			responseBodyString = new String(response.getBody(), encoding == null ? "UTF-8" : encoding);
			// the body holds the access token, so it is not logged
			Logger.logSevere("Response received from OAuth Token Endpoint " + endpointUrl);
			// parse result
			tokenJson = JsonParser.parse(responseBodyString);
		} catch (Exception e) {
			Logger.logError("Unparseable OAuth token response for request on url " + endpointUrl + " : " + responseBodyString);
			throw new ServiceException("Could not parse the JSON response of the OAuth token endpoint: " + e.getMessage(), e);
		}

		if (null == tokenJson) {
			Logger.logError("Unexpected Result From Token Endpoint. Response: " + responseBodyString);
			throw new ServiceException("Received empty response in the JSON response of the OAuth token endpoint for URL: "
					+ endpointUrl + " Response: " + responseBodyString);
		}
		// Only access_token is required. Other fields such as refresh_token or expires_in are left
		// for the caller to read from the returned object.
		if (null == tokenJson.getString("access_token")) {
			Logger.logError("Unexpected Result From Token Endpoint. Response: " + responseBodyString);
			throw new ServiceException("Did not find an access_token in the JSON response of the OAuth token endpoint for URL: "
					+ endpointUrl + " Response: " + responseBodyString);
		}

		return tokenJson;
	}
}
