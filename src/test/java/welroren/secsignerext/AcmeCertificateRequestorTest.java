/*
 * Runs the ACME client end to end against an in-process CA and checks what it stores and serves.
 * The test makes keys and certificates with TestCerts, writes a PKCS12 trust store and a bootstrap
 * key store, and starts the CA's HTTPS server. It then swaps the RequestContext singleton, by
 * reflection, for a context built from ACME properties, and restores it in finally. A thread
 * accepts handshakes on the server's own TLS port, which the CA calls back to validate the
 * challenge. The CA keeps state across requests, so its endpoints must be reached in protocol
 * order: account, order, authorization, challenge, finalize, certificate.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import welroren.common.PropertyUtil;

/**
 * The ACME client (J3) renews the server's TLS certificate at an ACME CA on loopback: directory,
 * nonce, account with external account binding, order, a tls-alpn-01 challenge that the stand-in
 * CA really validates against this server's TLS port (ALPN acme-tls/1), finalize with the
 * certificate request, download of the chain; then the TLS port presents the new certificate.
 * The stand-in CA (a JDK HttpsServer in this test) stands in for a public ACME CA such as
 * Let's Encrypt.
 */
class AcmeCertificateRequestorTest {

	/**
	 * The only host name requested. It is configured as hostNames, sent as SNI by handshake, and
	 * expected as the sole DNS name of the issued leaf.
	 */
	private static final String HOST = "acme-client.example.test";

	private static final String TOS = "https://ca.example.test/terms-v1.pdf";

	@Test
	void requestsStoresAndInstallsTheCertificate() throws Exception {
		Path dir = Files.createTempDirectory("acme");
		KeyPair caKey = TestCerts.rsaKey();
		// Self-signed: subject and issuer are both CN=Test ACME CA, and the CA key signs it. It
		// later becomes the second certificate of the chain the CA returns.
		byte[] caCert = TestCerts.issue("CN=Test ACME CA", caKey.getPublic(), "CN=Test ACME CA", caKey.getPrivate(), true, 1, 30);
		KeyPair tlsKey = TestCerts.rsaKey();
		// One self-signed localhost certificate serves twice: as the CA's HTTPS certificate and as
		// the bootstrap certificate of the port under test.
		byte[] tlsCert = TestCerts.issue("CN=localhost", tlsKey.getPublic(), "CN=localhost", tlsKey.getPrivate(), false, 2, 30, "localhost");

		// The trust store of outgoing connections holds the stand-in CA's TLS certificate.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		// This one entry is enough for the client's HTTPS calls, because the CA's server presents
		// exactly this self-signed certificate.
		trust.setCertificateEntry("acme-ca", cert(tlsCert));
		File trustFile = dir.resolve("trust.p12").toFile();
		try (FileOutputStream out = new FileOutputStream(trustFile)) {
			trust.store(out, "trustpw".toCharArray());
		}

		// This server's TLS port, with its configured (bootstrap) key until the ACME certificate is installed.
		KeyStore bootstrap = KeyStore.getInstance("PKCS12");
		bootstrap.load(null, null);
		bootstrap.setKeyEntry("tls", tlsKey.getPrivate(), "pw".toCharArray(), new Certificate[] { cert(tlsCert) });

		// 32 random bytes form the external account binding key. The CA gets the raw bytes, and
		// the client gets the same bytes base64url-encoded under eabKeyId kid-1, so both sides
		// verify with the same key.
		byte[] eabKey = new byte[32];
		RequestContext.getSecureRandom().nextBytes(eabKey);
		AcmeStandIn ca = new AcmeStandIn(tlsKey, tlsCert, caKey, caCert, "kid-1", eabKey);

		PropertyUtil props = new PropertyUtil();
		props.setProperty("storageDirectory", dir.toString());
		props.setProperty("keyPassword", "acme-key-password");
		props.setProperty("directoryUrl", ca.base + "/directory");
		props.setProperty("termsOfServiceUrl", TOS);
		props.setProperty("adminEmail", "admin@example.test");
		props.setProperty("eabKeyId", "kid-1");
		props.setProperty("eabKeyBase64Uri", Base64Util.encodeUrl(eabKey));
		props.setProperty("hostNames", HOST);
		// issue gives the leaf a 90-day validity starting one minute ago. With a 30-day window the
		// fresh certificate is about 60 days away from renewal, which the last assertion relies
		// on.
		props.setProperty("renewalDays", "30");
		props.setProperty("sslTrustStorePath", trustFile.getAbsolutePath());
		props.setProperty("sslTrustStorePassword", "trustpw");
		ServerConfig config = new ServerConfig(props);
		RequestContext context = new RequestContext(config);

		// The static instance field is swapped so that code reading the singleton during the test
		// gets this context. The previous value is kept for the finally block.
		Field instance = RequestContext.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object previous = instance.get(null);
		instance.set(null, context);

		TlsServerSocket port = new TlsServerSocket(new TlsConfig(3, 4, RequestContext.getSecureRandom()), 0, 5);
		// Attaches the context's authenticator, so the port uses it for incoming handshakes,
		// including the CA's acme-tls/1 handshake from validate.
		port.setTlsAuthenticator(context.getTlsAuthenticator());
		// Port 0 above lets the system pick a free port. The CA reads the actual port here, before
		// any challenge can be posted.
		ca.clientTlsPort = port.getServerSocket().getLocalPort();
		Thread acceptor = new Thread(() -> {
			while (!port.getServerSocket().isClosed()) {
				// Each connection is accepted with the bootstrap store, handshaken, and closed by
				// try-with-resources. The loop ends only once the server socket is closed in
				// finally.
				try (Socket socket = port.accept(bootstrap, "pw", false)) {
					((TlsSocket) socket).handshake();
				} catch (Exception e) {
					// a closed port ends the loop; a failed handshake shows in the assertions
				}
			}
		});
		acceptor.start();
		try {
			AcmeCertificateRequestor requestor = new AcmeCertificateRequestor(config);
			// The directory is fresh and holds no certificate yet, so a renewal must be reported
			// as due.
			assertTrue(requestor.renewCertificateIfNeeded());
			requestor.requestCertificate(null, null);

			// The two calls together must have caused exactly one challenge validation. The CA
			// keeps validAuthz across orders, so a second order for the same name finds its
			// authorization already valid.
			assertEquals(1, ca.validatedChallenges);
			File leafFile = dir.resolve("acmeTlsCert.der").toFile();
			assertTrue(dir.resolve("acmeAccountPrivKey.pkcs8").toFile().isFile());
			// The stored account URL must equal the Location header the CA sent with its 201 reply
			// to new-account.
			assertEquals(ca.base + "/acct/1", new String(Files.readAllBytes(dir.resolve("acmeAccountUrl.txt")), StandardCharsets.UTF_8));
			// The stored CA certificate must equal the second entry of the chain PEM built in
			// issue.
			assertArrayEquals(caCert, Files.readAllBytes(dir.resolve("acmeTlsCaCert.der")));
			X509Cert leaf = new X509Cert(Files.readAllBytes(leafFile.toPath()));
			assertEquals(Arrays.asList(HOST), Arrays.asList(leaf.getDnsNames()));
			assertEquals("CN=Test ACME CA", leaf.getIssuer().toX500Name().toString());

			// The TLS port now presents the certificate the CA issued.
			X509Certificate presented = handshake(ca.clientTlsPort, null);
			// The certificates must match even though the acceptor still passes the bootstrap key
			// store on every accept.
			assertArrayEquals(leaf.getEncoded(), presented.getEncoded());
			// Well before its expiry no renewal is due, and the stored account is reused.
			assertFalse(new AcmeCertificateRequestor(config).renewCertificateIfNeeded());
		} finally {
			// Closing the port makes isClosed true and accept fail, which ends the acceptor loop.
			// join waits at most five seconds for that.
			instance.set(null, previous);
			port.close();
			acceptor.join(5000);
			ca.server.stop(0);
		}
	}

	private static X509Certificate cert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static X509Certificate handshake(int port, String protocol) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// Accepts any server chain, because only the leaf received is inspected, both here and in
		// the CA's validate.
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
			SSLParameters parameters = socket.getSSLParameters();
			// SNI always carries HOST. ALPN is set only when a protocol is given, which validate
			// does with acme-tls/1.
			parameters.setServerNames(Collections.singletonList(new SNIHostName(HOST)));
			if (null != protocol)
				parameters.setApplicationProtocols(new String[] { protocol });
			socket.setSSLParameters(parameters);
			socket.startHandshake();
			return (X509Certificate) socket.getSession().getPeerCertificates()[0];
		}
	}

	/** A minimal ACME CA (RFC 8555) with tls-alpn-01 validation (RFC 8737), for this test only. */
	private static final class AcmeStandIn {

		final HttpsServer server;

		final String base;

		private final KeyPair caKey;

		private final byte[] caCert;

		private final String eabKid;

		private final byte[] eabKey;

		/**
		 * Every nonce handed out is stored here and removed on first use, so each one is accepted
		 * only once.
		 */
		private final Set<String> nonces = Collections.synchronizedSet(new HashSet<>());

		/**
		 * Set by new-account. Every later signed request is verified against it, so new-account
		 * must come first.
		 */
		private JsonObject accountJwk;

		/**
		 * Maps each authorization id to its DNS name. Ids are 1-based positions in the order's
		 * identifier list.
		 */
		private final Map<String, String> authzNames = new HashMap<>();

		private final Set<String> validAuthz = new HashSet<>();

		/**
		 * Null until finalize issues the certificate. The order status and the certificate URL
		 * depend on it.
		 */
		private byte[] chainPem;

		int clientTlsPort;

		int validatedChallenges;

		AcmeStandIn(KeyPair tlsKey, byte[] tlsCert, KeyPair caKey, byte[] caCert, String eabKid, byte[] eabKey) throws Exception {
			this.caKey = caKey;
			this.caCert = caCert;
			this.eabKid = eabKid;
			this.eabKey = eabKey;
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("tls", tlsKey.getPrivate(), "pw".toCharArray(), new Certificate[] { cert(tlsCert) });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "pw".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// Bound to loopback on port 0, so the system assigns a free port, which is read back
			// below.
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", this::handle);
			server.start();
			base = "https://localhost:" + server.getAddress().getPort();
		}

		private String nonce() {
			String nonce = Base64Util.encodeUrl(RequestContext.getSecureRandom().randomBytes(16));
			nonces.add(nonce);
			return nonce;
		}

		private void reply(HttpExchange exchange, int status, String contentType, byte[] body, String location) throws IOException {
			// Every reply, error replies included, carries a fresh nonce, so the client always has
			// one for its next signed request.
			exchange.getResponseHeaders().add("Replay-Nonce", nonce());
			if (null != location)
				exchange.getResponseHeaders().add("Location", location);
			if (null != contentType)
				exchange.getResponseHeaders().add("Content-Type", contentType);
			exchange.sendResponseHeaders(status, null == body ? -1 : body.length);
			if (null != body) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		}

		private void json(HttpExchange exchange, int status, Object body, String location) throws IOException {
			reply(exchange, status, "application/json", JsonWriter.toJson(body).getBytes(StandardCharsets.UTF_8), location);
		}

		/**
		 * synchronized serializes requests, which keeps the plain HashMap and HashSet state and
		 * the counter consistent. Any exception becomes a 400 reply whose detail is the exception
		 * text.
		 */
		private synchronized void handle(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/directory")) {
					Map<String, Object> meta = new HashMap<>();
					meta.put("termsOfService", TOS);
					meta.put("externalAccountRequired", Boolean.TRUE);
					Map<String, Object> directory = new HashMap<>();
					directory.put("newNonce", base + "/new-nonce");
					directory.put("newAccount", base + "/new-account");
					directory.put("newOrder", base + "/new-order");
					directory.put("meta", meta);
					json(exchange, 200, directory, null);
					return;
				}
				if (path.equals("/new-nonce")) {
					reply(exchange, 200, null, null, null);
					return;
				}
				// Every request past directory and new-nonce must be a JWS. Its nonce is consumed
				// and its url must equal base plus the path, so a replayed or misdirected request
				// fails before any branch runs.
				IdToken jws = new IdToken(JsonParser.parse(exchange.getRequestBody().readAllBytes()));
				JsonObject header = jws.getHeader();
				if (!nonces.remove(header.getString("nonce")) || !(base + path).equals(header.getString("url")))
					throw new IllegalStateException("bad nonce or url in " + header);
				if (path.equals("/new-account")) {
					JsonObject jwk = header.getObject("jwk");
					// New-account must be signed with its own embedded jwk. The binding inside
					// must name kid-1, verify with the shared eab key and carry the account jwk as
					// payload, and the request must agree to the terms.
					if (!jws.verifySignature(jwk, null))
						throw new IllegalStateException("bad account signature");
					IdToken eab = new IdToken(jws.getClaims().getObject("externalAccountBinding"));
					if (!eabKid.equals(eab.getHeader().getString("kid")) || !eab.verifySignature(null, eabKey)
							|| !jwk.equals(eab.getClaims()) || !Boolean.TRUE.equals(jws.getClaims().get("termsOfServiceAgreed")))
						throw new IllegalStateException("bad external account binding");
					accountJwk = jwk;
					Map<String, Object> account = new HashMap<>();
					account.put("status", "valid");
					json(exchange, 201, account, base + "/acct/1");
					return;
				}
				// From here on, a request names the account by its URL as kid and must verify with
				// the stored account key.
				if (!(base + "/acct/1").equals(header.getString("kid")) || !jws.verifySignature(accountJwk, null))
					throw new IllegalStateException("bad account signature");
				if (path.equals("/new-order")) {
					JsonArray identifiers = jws.getClaims().getArray("identifiers");
					// For one identifier, such as HOST, this yields id 1. The authorization is
					// then base/authz/1, its challenge base/chall/1 and its token token-1.
					for (int i = 0; i < identifiers.size(); i++)
						authzNames.put(String.valueOf(i + 1), identifiers.getObject(i).getString("value"));
					json(exchange, 201, order(), base + "/order/1");
				} else if (path.startsWith("/authz/")) {
					String id = path.substring("/authz/".length());
					Map<String, Object> challenge = new HashMap<>();
					challenge.put("type", "tls-alpn-01");
					challenge.put("status", validAuthz.contains(id) ? "valid" : "pending");
					challenge.put("url", base + "/chall/" + id);
					challenge.put("token", "token-" + id);
					Map<String, Object> identifier = new HashMap<>();
					identifier.put("type", "dns");
					identifier.put("value", authzNames.get(id));
					Map<String, Object> authz = new HashMap<>();
					authz.put("status", validAuthz.contains(id) ? "valid" : "pending");
					authz.put("identifier", identifier);
					authz.put("challenges", Collections.singletonList(challenge));
					json(exchange, 200, authz, null);
				} else if (path.startsWith("/chall/")) {
					String id = path.substring("/chall/".length());
					// Validation runs inside the challenge request, before the reply. So the
					// client's TLS port must already serve the challenge certificate when the
					// client posts here.
					validate(id);
					Map<String, Object> challenge = new HashMap<>();
					challenge.put("type", "tls-alpn-01");
					challenge.put("status", "valid");
					json(exchange, 200, challenge, null);
				} else if (path.equals("/order/1/finalize")) {
					// Finalize is refused until every authorization of the order has been
					// validated.
					if (validAuthz.size() != authzNames.size())
						throw new IllegalStateException("order not ready");
					issue(Base64Util.decode(jws.getClaims().getString("csr")));
					json(exchange, 200, order(), base + "/order/1");
				} else if (path.equals("/order/1")) {
					json(exchange, 200, order(), null);
				} else if (path.equals("/cert/1")) {
					reply(exchange, 200, "application/pem-certificate-chain", chainPem, null);
				} else {
					json(exchange, 404, Collections.singletonMap("type", "urn:ietf:params:acme:error:malformed"), null);
				}
			} catch (Exception e) {
				Logger.logStackTrace(e);
				json(exchange, 400, Collections.singletonMap("detail", String.valueOf(e)), null);
			}
		}

		private Map<String, Object> order() {
			List<String> authorizations = new ArrayList<>();
			for (String id : authzNames.keySet())
				authorizations.add(base + "/authz/" + id);
			Map<String, Object> order = new HashMap<>();
			// The status is valid once a chain exists, otherwise ready when every authorization is
			// valid, otherwise pending. For example, after validation but before finalize the
			// order is ready.
			order.put("status", null != chainPem ? "valid" : validAuthz.size() == authzNames.size() ? "ready" : "pending");
			order.put("authorizations", authorizations);
			order.put("finalize", base + "/order/1/finalize");
			if (null != chainPem)
				order.put("certificate", base + "/cert/1");
			return order;
		}

		/** RFC 8737, 3: the certificate at acme-tls/1 carries the digest of the key authorization. */
		private void validate(String id) throws Exception {
			// Builds the JWK thumbprint input by hand: the members e, kty and n in sorted order
			// with no whitespace. The account key must therefore be RSA.
			String thumbprintInput = "{\"e\":\"" + accountJwk.getString("e") + "\",\"kty\":\"RSA\",\"n\":\"" + accountJwk.getString("n") + "\"}";
			String keyAuthorization = "token-" + id + "." + Base64Util.encodeUrl(HashUtils.hash(thumbprintInput.getBytes(StandardCharsets.UTF_8)));
			X509Certificate presented = handshake(clientTlsPort, TlsAuthenticator.ACME_TLS_PROTOCOL);
			if (!presented.getCriticalExtensionOIDs().contains("1.3.6.1.5.5.7.1.31"))
				throw new IllegalStateException("no critical acmeIdentifier extension");
			// getExtensionValue returns a DER OCTET STRING wrapping the extension value, and that
			// value is itself an OCTET STRING holding the digest, hence the two unwraps.
			byte[] value = ASN1OctetString.getInstance(ASN1OctetString.getInstance(presented.getExtensionValue("1.3.6.1.5.5.7.1.31")).getOctets()).getOctets();
			// The SAN list must print as one entry of type 2, a DNS name, equal to the
			// authorization's name. Any other set of names fails.
			if (!Arrays.equals(HashUtils.hash(keyAuthorization.getBytes(StandardCharsets.UTF_8)), value)
					|| !String.valueOf(presented.getSubjectAlternativeNames()).equals("[[2, " + authzNames.get(id) + "]]"))
				throw new IllegalStateException("the challenge certificate does not answer the challenge");
			validAuthz.add(id);
			validatedChallenges++;
		}

		private void issue(byte[] csrDer) throws Exception {
			JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(csrDer));
			// The CSR must be signed by the key it carries.
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
				throw new IllegalStateException("bad CSR signature");
			// Subject, public key and subject alternative names come straight from the CSR, so the
			// leaf carries exactly the names the client requested.
			GeneralNames names = GeneralNames.fromExtensions(csr.getRequestedExtensions(), Extension.subjectAlternativeName);
			// Backdated one minute, so a validity check made right after issuance already passes.
			// With 90 days added, the certificate ends about 90 days from now.
			Date from = new Date(System.currentTimeMillis() - 60000);
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test ACME CA"), BigInteger.valueOf(77),
					from, new Date(from.getTime() + 90 * TestCerts.DAY), csr.getSubject(), csr.getPublicKey());
			builder.addExtension(Extension.subjectAlternativeName, false, names);
			byte[] leaf = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded();
			// The chain is the leaf followed by the CA certificate, both PEM. The test expects the
			// client to store that second certificate as acmeTlsCaCert.der.
			chainPem = (CertificateUtil.toPem(leaf) + CertificateUtil.toPem(caCert)).getBytes(StandardCharsets.US_ASCII);
		}
	}
}
