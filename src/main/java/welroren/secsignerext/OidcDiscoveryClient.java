/*
 * Ends an eID identification that ran through an OIDC provider. process, the only entry point,
 * finds the waiting session by the request's state parameter and the organisation's eID
 * configuration. It then reads the provider's discovery document, posts the code to the token
 * endpoint it names, and checks the ID token's issuer and audience. It gathers the person's
 * attributes from the ID token and then from the user info, and hands them to
 * EidSamlProcessor.finish. Missing input and every exception in the exchange end the session
 * through the same finish call, carrying an error message.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.EidConfig;

/**
 * The OIDC side of an eID identification (AusweisIdent): takes the authorization code the eID
 * provider sends back (the state is the eID session ID), finds the provider's endpoints through its
 * discovery document, exchanges the code for the tokens and reads the person from the ID token and
 * the user info.
 */
public class OidcDiscoveryClient {

    /**
     * Used by call as both the connect and the read timeout, so each of the up to three HTTP calls
     * may take up to 30 s for each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /** eID attribute names of the OIDC claims. */
    private static final String[][] CLAIMS = { { "given_name", "GivenNames" }, { "family_name", "FamilyNames" },
            { "birthdate", "DateOfBirth" }, { "place_of_birth", "PlaceOfBirth" }, { "title", "AcademicTitle" } };

    /**
     * Only the static entry point is used; no instances.
     */
    private OidcDiscoveryClient() {
    }

    public static void process(EidRequestHandler request) {
        EidServerSession session = EidSamlProcessor.findSession(request, request.getRequestParam("state"));
        if (null == session) {
            // Without a session there is nothing to finish, so the request gets no eID result at
            // all.
            return;
        }
        EidConfig config = EidSamlProcessor.loadConfig(request.getOrgId3());
        String code = request.getRequestParam("code");
        if (null == config || StringUtil.isEmpty(config.getOidcIssuerUrl()) || null == code) {
            // A missing code takes precedence: with a configuration but no code the message ends
            // with the provider's error parameter, or with "null" when there is none.
            EidSamlProcessor.finish(request, session, null, null == code ? "The eID provider sent no code: " + request.getRequestParam("error")
                    : "The organisation " + request.getOrgId3() + " has no OIDC eID configuration.");
            return;
        }
        try {
            String issuer = config.getOidcIssuerUrl().replaceAll("/+$", "");
            JsonObject discovery = JsonParser.parseObject(call(issuer + "/.well-known/openid-configuration", null, null));
            // Client id and secret go in the form body. The redirect URI is rebuilt from the
            // organisation's base URL, so it equals the one sent with the authorization request.
            String body = "grant_type=authorization_code&code=" + StringUtil.urlEncode(code) + "&redirect_uri="
                    + StringUtil.urlEncode(AppUrls.getBaseUrlByOrgId(request.getOrgId3()) + "/eIdOidcResponse") + "&client_id="
                    + StringUtil.urlEncode(config.getOidcClientId()) + "&client_secret=" + StringUtil.urlEncode(config.getOidcClientSecret());
            JsonObject tokens = JsonParser.parseObject(call(discovery.getString("token_endpoint"), body, null));
            JsonObject claims = new IdToken(tokens.getString("id_token")).getClaims();
            // aud is compared as one string with the configured client id; any mismatch is thrown
            // and ends in the catch below.
            if (!issuer.equals(claims.getString("iss").replaceAll("/+$", "")) || !config.getOidcClientId().equals(claims.getString("aud"))) {
                throw new IOException("The ID token is issued by " + claims.getString("iss") + " to " + claims.getString("aud"));
            }
            Map<String, String> attributes = new HashMap<>();
            read(claims, attributes);
            // User info is read only when the discovery document names its endpoint and the token
            // answer holds an access token. It is read after the ID token, so its values replace
            // same-named ones.
            if (discovery.has("userinfo_endpoint") && tokens.has("access_token")) {
                read(JsonParser.parseObject(call(discovery.getString("userinfo_endpoint"), null, tokens.getString("access_token"))), attributes);
            }
            EidSamlProcessor.finish(request, session, attributes, null);
        } catch (Exception e) {
            // Any failure, including a missing field in a JSON answer, ends the session with this
            // message instead of attributes.
            EidSamlProcessor.finish(request, session, null, "Cannot read the person from the OIDC eID provider: " + e.getMessage());
        }
    }

    /**
     * Copies only the mapped claims under their eID names; absent claims are skipped and existing
     * entries are overwritten.
     */
    private static void read(JsonObject claims, Map<String, String> attributes) throws JsonException {
        for (String[] claim : CLAIMS) {
            if (claims.has(claim[0])) {
                attributes.put(claim[1], claims.getString(claim[0]));
            }
        }
        if (claims.has("address")) {
            JsonObject address = claims.getObject("address");
            // All five address attributes are put once the address claim exists, with no check per
            // field.
            attributes.put("Street", address.getString("street_address"));
            attributes.put("City", address.getString("locality"));
            attributes.put("ZipCode", address.getString("postal_code"));
            attributes.put("State", address.getString("region"));
            attributes.put("Country", address.getString("country"));
        }
    }

    /** GET (no body) or form POST; with a bearer token when given. */
    private static String call(String url, String form, String bearer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (null != bearer) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            // A form makes the call a POST with a URL-encoded body; otherwise HttpURLConnection's
            // default GET is sent.
            if (null != form) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // From 400 on the body comes from the error stream, which may be null and then reads
            // as an empty answer.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = null == in ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only 200 is accepted; a 204 or a redirect status also throws, with the body read so
            // far in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + status + ": " + answer);
            }
            return answer;
        } finally {
            // Disconnects in every case, including after a failed write or status check.
            connection.disconnect();
        }
    }
}
