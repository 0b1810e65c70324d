package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends shadow account requests of this server to remote signature providers over HTTPS. The
 * server is named to the provider by its base URL (Origin header).
 */
public class ShadowAccountClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final String origin;

    private ShadowAccountClient(String origin) {
        this.origin = origin;
    }

    /**
     * A client for the server with this base URL; the origin is its scheme, host and port.
     */
    public static ShadowAccountClient fromUrl(String baseUrl) {
        final URI uri = URI.create(baseUrl);
        return new ShadowAccountClient(uri.getScheme() + "://" + uri.getRawAuthority());
    }

    /**
     * Posts the JSON body to the endpoint with HTTP basic authentication. With a certificate
     * (DER), only that server certificate is trusted; otherwise the JDK's trusted CAs.
     */
    HttpResponse<String> postJson(String endpoint, String user, String password, byte[] serverCertificate, String json)
            throws IOException, InterruptedException, GeneralSecurityException {
        final HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(TIMEOUT);
        if (serverCertificate != null && serverCertificate.length > 0) {
            builder.sslContext(trusting(serverCertificate));
        }
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        if (origin != null) {
            request.header("Origin", origin);
        }
        if (user != null) {
            final String credentials = user + ":" + (password == null ? "" : password);
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return builder.build().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static SSLContext trusting(byte[] certificate) throws GeneralSecurityException, IOException {
        final KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("provider", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)));
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }
}
