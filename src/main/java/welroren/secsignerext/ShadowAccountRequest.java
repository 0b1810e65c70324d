package welroren.secsignerext;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.util.Map;

/**
 * Creates a shadow account at a remote signature provider: the personal data are posted as JSON
 * to the provider's account endpoint (account host and path), authenticated with the provider
 * account's user and password. A provider that refuses answers with an error code, e.g.
 * "E001.000.01/040001" when it does not support shadow accounts.
 */
public class ShadowAccountRequest {

    private final Long providerId;

    private final String url;

    private final String user;

    private final String password;

    private final byte[] certificate;

    private final String accountHost;

    private final String accountPath;

    private final String authId;

    private ShadowAccountData data;

    public ShadowAccountRequest(Long providerId, String url, String user, String password, byte[] certificate,
                                String accountHost, String accountPath, String authId) {
        this.providerId = providerId;
        this.url = url;
        this.user = user;
        this.password = password;
        this.certificate = certificate;
        this.accountHost = accountHost;
        this.accountPath = accountPath;
        this.authId = authId;
    }

    public void setData(ShadowAccountData data) {
        this.data = data;
    }

    /**
     * The account endpoint: the account host (https when it names no scheme), else the provider
     * URL, followed by the account path.
     */
    String getEndpoint() {
        String base = StringUtil.hasText(accountHost) ? accountHost : url;
        if (base == null) {
            return null;
        }
        if (!base.contains("://")) {
            base = "https://" + base;
        }
        final String path = accountPath == null ? "" : accountPath;
        return StringUtil.removeTrailing(base, "/") + (path.isEmpty() || path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Sends the request.
     *
     * @throws ShadowAccountException if the provider refuses (with its error code) or cannot be
     * reached (without a code)
     */
    public void send(ShadowAccountClient client, Connection connection) throws ShadowAccountException {
        if (data == null) {
            throw new ShadowAccountException(null, "Cannot send a shadow account request without account data.");
        }
        final String endpoint = getEndpoint();
        if (endpoint == null) {
            throw new ShadowAccountException(null, "Remote signature provider " + providerId + " has no account URL.");
        }
        final Map<String, Object> body = data.toMap();
        body.put("authId", authId);
        final HttpResponse<String> response;
        try {
            response = client.postJson(endpoint, user, password, certificate, JsonUtil.toJson(body));
        } catch (IOException | GeneralSecurityException e) {
            throw new ShadowAccountException("Cannot reach remote signature provider " + providerId + " at " + endpoint + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ShadowAccountException("Shadow account request to remote signature provider " + providerId + " interrupted.", e);
        }
        if (response.statusCode() / 100 == 2) {
            Logger.logInfo("Remote signature provider " + providerId + " accepted the shadow account request.");
            return;
        }
        String code = null;
        String message = response.body();
        try {
            final JsonObject error = JsonParser.parse(response.body());
            code = error.getString("code");
            if (error.getString("message") != null) {
                message = error.getString("message");
            }
        } catch (JsonParseException e) {
            Logger.logWarning("Remote signature provider " + providerId + " sent no JSON error: " + e.getMessage());
        }
        throw new ShadowAccountException(code, "Remote signature provider " + providerId + " refused the shadow account (HTTP "
                + response.statusCode() + "): " + message);
    }
}
