package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A small OAuth client for REST services that take a bearer token: it gets an access token with
 * the resource owner password grant and reads JSON resources with it. The HTTP settings (proxy,
 * trust) come from the request context.
 */
public class OAuthTokenClient {

    private static final int TIMEOUT_MILLIS = 30000;

    private final RequestContext requestContext;

    public OAuthTokenClient(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    /**
     * Requests an access token from the token endpoint with the password grant and returns it.
     *
     * @param tokenUrl the token endpoint
     * @param username the user (resource owner) name
     * @param clientId the client id, or null to send none
     * @param password the password of the user
     */
    public String fetchToken(String tokenUrl, String username, String clientId, String password)
            throws ServiceException, RestException {
        if (StringUtil.isNullOrEmpty(tokenUrl)) {
            throw new RestException("Cannot fetch an OAuth token. The token URL is null or empty.", 500);
        }
        final StringBuilder payload = new StringBuilder("grant_type=password");
        payload.append("&username=").append(encode(username));
        payload.append("&password=").append(encode(password));
        if (clientId != null) {
            payload.append("&client_id=").append(encode(clientId));
        }
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        final JsonObject json = send(tokenUrl, "POST", headers,
                payload.toString().getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
        final String token = json == null ? null : json.getString("access_token");
        if (StringUtil.isNullOrEmpty(token)) {
            throw new ServiceException("The OAuth token response from " + tokenUrl + " holds no access_token.");
        }
        return token;
    }

    /**
     * Reads a JSON resource with the bearer token.
     *
     * @param url the resource
     * @param queryParams parameters appended to the URL, or null
     * @param accessToken the bearer token
     * @param extraHeaders further request headers, or null
     * @return the JSON object of the response, null for an empty response
     */
    public JsonObject getJson(String url, Map<String, String> queryParams, String accessToken,
                              Map<String, String> extraHeaders) throws ServiceException, RestException {
        final StringBuilder target = new StringBuilder(url);
        if (queryParams != null && !queryParams.isEmpty()) {
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                target.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                separator = '&';
            }
        }
        final Map<String, String> headers = new HashMap<>();
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + accessToken);
        return send(target.toString(), "GET", headers, null, null);
    }

    private JsonObject send(String url, String method, Map<String, String> headers, byte[] body, String contentType)
            throws ServiceException {
        final HttpContent response;
        try {
            response = HttpRequest.request(url, method, headers, body, contentType, false, false,
                    requestContext.getHttpClientConfig(), TIMEOUT_MILLIS, TIMEOUT_MILLIS, null, false);
        } catch (Exception e) {
            throw new ServiceException("The HTTP " + method + " request to " + url + " failed: " + e.getMessage(), e);
        }
        final byte[] data = response.getBody();
        if (data == null || data.length == 0) {
            return null;
        }
        final String charset = response.getCharset();
        try {
            return JsonParser.parse(new String(data, charset == null ? "UTF-8" : charset));
        } catch (Exception e) {
            throw new ServiceException("The response of " + url + " is no JSON object: " + e.getMessage(), e);
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
