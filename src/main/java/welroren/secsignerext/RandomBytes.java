package welroren.secsignerext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.common.PropertyUtil;
import welroren.mobile.bo.OidcClient;

/**
 * Random bytes from the process's strong generator, and the OAuth 2.0 / OpenID Connect provider
 * of this server: its token signing key, key id and token lifetime, and the authorization codes
 * and access tokens it handed out (kept in memory until they expire).
 * <p>
 * The provider settings come from the server's configuration file (system property
 * {@value RequestContext#CONFIG_FILE_PROPERTY}): {@code oidcSigningKeyFile} (encrypted PKCS#8 RSA
 * key), {@code oidcSigningKeyPassword}, {@code oidcKeyId} and {@code oidcTokenLifetimeSeconds}
 * (default 300).
 */
public final class RandomBytes {

    private static final int DEFAULT_LIFETIME_SECONDS = 300;

    private static RandomBytes instance;

    private final PropertyUtil settings;
    private EncryptedRsaKey signingKey;
    private final Map<String, OAuthSession> authCodes = new ConcurrentHashMap<>();
    private final Map<String, OAuthSession> accessTokens = new ConcurrentHashMap<>();

    private RandomBytes(PropertyUtil settings) {
        this.settings = settings;
    }

    /**
     * count random bytes.
     */
    public static byte[] generate(int count) {
        return RequestContext.getSecureRandom().randomBytes(count);
    }

    /**
     * The issuer of the tokens of the organisation's IDs: the token endpoint under the organisation's base URL, as
     * the discovery document names it.
     */
    public static String getIssuer(Long orgId) {
        return AppUrls.getBaseUrlByOrgId(orgId) + "/OpenID_Token";
    }

    /**
     * The OAuth provider of this server, its settings read on first use.
     */
    public static synchronized RandomBytes getInstance() {
        if (instance == null) {
            PropertyUtil settings = new PropertyUtil();
            File file = new File(System.getProperty(RequestContext.CONFIG_FILE_PROPERTY, RequestContext.DEFAULT_CONFIG_FILE));
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    settings.load(in);
                } catch (IOException e) {
                    Logger.logWarning("Cannot read the OAuth provider settings from " + file + ": " + e.getMessage());
                }
            }
            instance = new RandomBytes(settings);
        }
        return instance;
    }

    public static RandomBytes getConfig() {
        return getInstance();
    }

    /**
     * How long tokens and authorization codes are valid, in seconds.
     */
    public long getLifetime() {
        return settings.getInt("oidcTokenLifetimeSeconds", DEFAULT_LIFETIME_SECONDS);
    }

    public long getExpirySeconds() {
        return getLifetime();
    }

    /**
     * The id of the signing key, as named in the "kid" header of the tokens.
     */
    public String getKeyId() {
        return settings.getString("oidcKeyId", "oidc-1");
    }

    /**
     * The RSA key the server signs its tokens with.
     *
     * @throws IllegalStateException if no key is configured or it cannot be read
     */
    public synchronized EncryptedRsaKey getSigningKey() {
        if (signingKey == null) {
            String path = settings.getString("oidcSigningKeyFile", null);
            if (path == null) {
                throw new IllegalStateException("No token signing key is configured (oidcSigningKeyFile).");
            }
            try {
                signingKey = new EncryptedRsaKey(FileUtil.readBytes(path), settings.getString("oidcSigningKeyPassword", ""),
                        RequestContext.getSecureRandom());
            } catch (IOException | CryptoException e) {
                throw new IllegalStateException("Cannot read the token signing key " + path + ": " + e.getMessage(), e);
            }
        }
        return signingKey;
    }

    /**
     * Hands out an authorization code for the SecSign ID that logged in for the OIDC client; the
     * client redeems it for an access token. The session carries the SecSign ID as its id.
     *
     * @param externalId the external id of the user, for the log
     * @param ldapDirOrgId the organisation of the user's directory, for the log
     */
    public OAuthSession createAuthCode(String secSignId, String externalId, String state, String nonce, OidcClient client,
            Boolean persistent, Long ldapDirOrgId) {
        purge(authCodes);
        String code = Base64Util.encodeUrlSafe(generate(32));
        OAuthSession session = new OAuthSession(secSignId, client.getRedirectUri(), code, nonce, state, client, persistent,
                Long.valueOf(System.currentTimeMillis() + getLifetime() * 1000));
        authCodes.put(code, session);
        Logger.logInfo("Issued an authorization code to the OIDC client " + client.getClientId() + " for " + secSignId + " (external id "
                + externalId + ", directory org " + ldapDirOrgId + ").");
        return session;
    }

    /**
     * Exchanges an authorization code, once, for an access token of the same session.
     *
     * @throws OAuthException with code 9 (invalid_grant) if the code is unknown, used, expired or
     *         was issued to another client
     */
    public String redeemAuthCode(String code, String clientId) throws OAuthException {
        OAuthSession session = code == null ? null : authCodes.remove(code);
        if (session == null || isExpired(session) || !session.getOidcClient().getClientId().equals(clientId)) {
            throw new OAuthException("The authorization code is invalid or expired.", 9);
        }
        purge(accessTokens);
        String token = Base64Util.encodeUrlSafe(generate(32));
        accessTokens.put(token, new OAuthSession(session.getSessionId(), session.getRedirectUri(), null, session.getNonce(),
                session.getState(), session.getOidcClient(), session.isPersistent(),
                Long.valueOf(System.currentTimeMillis() + getLifetime() * 1000)));
        return token;
    }

    /**
     * The session of a valid access token (a bearer token of a request).
     *
     * @throws OAuthException with code 1 if the token is unknown or expired
     */
    public OAuthSession resolveAccessToken(String accessToken) throws OAuthException {
        OAuthSession session = accessToken == null ? null : accessTokens.get(accessToken);
        if (session == null || isExpired(session)) {
            throw new OAuthException("The access token is unknown or has expired.", 1);
        }
        return session;
    }

    private static boolean isExpired(OAuthSession session) {
        return session.getExpiresAt() != null && session.getExpiresAt().longValue() < System.currentTimeMillis();
    }

    private static void purge(Map<String, OAuthSession> sessions) {
        sessions.values().removeIf(RandomBytes::isExpired);
    }
}
