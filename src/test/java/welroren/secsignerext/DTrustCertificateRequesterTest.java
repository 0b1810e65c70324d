/*
 * Runs a TLS server on a free port that requires client certificates. A daemon thread serves
 * exactly two CMP-over-HTTP exchanges: a certification request answered "waiting", then a poll
 * answered "granted" with a certificate built from the first request's template. The thread
 * records each message's body type, and whether its protection verifies under the unit's public
 * key, in seen; the trust manager records client subjects in clients. The main thread points the
 * JVM default trust store at the server's own certificate, calls the requester, restores the
 * properties, and then checks the PKCS#12 result, the recorded sequence and the client identity.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.PollReqContent;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A seal certificate over CMP: the requester authenticates with the sign unit's key over TLS, sends
 * a protected certification request, polls while the stand-in CA answers "waiting", and gets the
 * issued certificate with the CA certificate and the new key as PKCS#12.
 */
class DTrustCertificateRequesterTest {

	@TempDir
	Path dir;

	/**
	 * Parses DER certificate bytes with the JDK certificate factory.
	 */
	private static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	void requestsASealCertificate() throws Exception {
		KeyPair unitKey = TestCerts.rsaKey();
		byte[] p12 = Files.readAllBytes(TestCerts.keyStore(dir, unitKey, "unit-pin", "seal").toPath());
		// The unit's key signs the CMP protection, which the server thread verifies against
		// unitKey's public key.
		SignUnit unit = new SignUnit(7L, "seal", new NamedSignUnit("seal", 7L, p12, null, "Seal unit", "unit-pin", null, false));

		KeyPair caKey = TestCerts.rsaKey();
		byte[] caDer = TestCerts.issue("CN=Test CA", caKey.getPublic(), "CN=Test CA", caKey.getPrivate(), true, 1, 10);
		KeyPair tlsKey = TestCerts.rsaKey();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The server's TLS certificate is self-signed for CN=localhost; the same certificate later
		// becomes the client's trust anchor.
		ks.setKeyEntry("tls", tlsKey.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] {
			x509(TestCerts.issue("CN=localhost", tlsKey.getPublic(), "CN=localhost", tlsKey.getPrivate(), false, 2, 10, "localhost")) });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		List<String> clients = new ArrayList<>();
		SSLContext server = SSLContext.getInstance("TLS");
		// This trust manager throws for no chain, so the handshake never depends on who issued the
		// client certificate; it only records the leaf subject for the final assertion.
		server.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				clients.add(chain[0].getSubjectX500Principal().getName());
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);

		List<String> seen = new ArrayList<>();
		// Port 0 picks a free port, read back with getLocalPort when the URL is built.
		try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0)) {
			// With need-client-auth, the handshake fails unless the requester presents a client
			// certificate.
			listener.setNeedClientAuth(true);
			Thread ca = new Thread(() -> {
				// The template is kept across both iterations because the poll reply issues a
				// certificate for the subject and key of the first request. A poll arriving first
				// would fail on the null template and be recorded as an error.
				CertTemplate template = null;
				// Exactly two connections are served; any further request would not be answered.
				for (int n = 0; n < 2; n++) {
					try (SSLSocket s = (SSLSocket) listener.accept()) {
						InputStream in = s.getInputStream();
						int length = 0;
						// Headers are read up to the blank line. substring(15) skips the 15
						// characters of "content-length:". Without that header the length stays 0,
						// the body is empty, and decoding fails into an error entry.
						for (String l = HttpMessage.readLine(in); l != null && !l.isEmpty(); l = HttpMessage.readLine(in)) {
							if (l.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(l.substring(15).trim());
						}
						PKIMessage request = PKIMessage.getInstance(in.readNBytes(length));
						Signature v = Signature.getInstance("SHA256withRSA");
						v.initVerify(unitKey.getPublic());
						// Protection is checked as SHA256withRSA over the DER of
						// ProtectedPart(header, body). BouncyCastle numbers a certification
						// request 2 and a poll request 25, hence "2 protected" and "25 protected".
						v.update(new ProtectedPart(request.getHeader(), request.getBody()).getEncoded(ASN1Encoding.DER));
						seen.add(request.getBody().getType() + (v.verify(request.getProtection().getBytes()) ? " protected" : " unprotected"));
						CertResponse response;
						if (PKIBody.TYPE_CERT_REQ == request.getBody().getType()) {
							var msg = CertReqMessages.getInstance(request.getBody().getContent()).toCertReqMsgArray()[0];
							template = msg.getCertReq().getCertTemplate();
							for (AttributeTypeAndValue c : msg.getCertReq().getControls().toAttributeTypeAndValueArray()) {
								// Only the regToken control is recorded; the requester must send
								// the value it was given, "RN-1".
								if (CRMFObjectIdentifiers.id_regCtrl_regToken.equals(c.getType())) seen.add("regToken " + DERUTF8String.getInstance(c.getValue()).getString());
							}
							// A waiting status is what makes the requester send the poll that the
							// second iteration answers.
							response = new CertResponse(msg.getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.waiting));
						} else {
							PollReqContent poll = PollReqContent.getInstance(request.getBody().getContent());
							// Serial 10, valid from one day ago to ten days ahead, signed by the
							// CA key.
							X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.TEN,
									new Date(System.currentTimeMillis() - TestCerts.DAY), new Date(System.currentTimeMillis() + 10 * TestCerts.DAY),
									template.getSubject(), template.getPublicKey());
							Certificate issued = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).toASN1Structure();
							// The granted response takes its request id from the poll's first
							// entry.
							response = new CertResponse(poll.getCertReqIds()[0][0], new PKIStatusInfo(PKIStatus.granted),
									new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(issued))), null);
						}
						// The reply is sent from CN=Test CA to the request's sender and echoes the
						// request's transaction id.
						PKIHeader header = new PKIHeaderBuilder(PKIHeader.CMP_2000, new GeneralName(new X500Name("CN=Test CA")),
								request.getHeader().getSender()).setTransactionID(request.getHeader().getTransactionID()).build();
						// The CA certificate travels in caPubs; the result chain's second entry is
						// expected to be CN=Test CA.
						CertRepMessage rep = new CertRepMessage(new CMPCertificate[] { new CMPCertificate(Certificate.getInstance(caDer)) },
								new CertResponse[] { response });
						byte[] body = new PKIMessage(header, new PKIBody(PKIBody.TYPE_CERT_REP, rep)).getEncoded(ASN1Encoding.DER);
						OutputStream out = s.getOutputStream();
						// Each exchange closes its connection, so the poll arrives on a new
						// connection, which is why the loop accepts twice.
						out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/pkixcmp\r\nConnection: close\r\nContent-Length: " + body.length
								+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						out.write(body);
						out.flush();
					} catch (Exception e) {
						// Failures go into seen rather than dying with the thread, so they surface
						// in the final assertion on seen.
						seen.add("error " + e);
					}
				}
			});
			// A daemon thread cannot keep the JVM alive if it stays blocked in accept.
			ca.setDaemon(true);
			ca.start();

			// Without a trust validator the requester trusts the runtime's root CAs: here the stand-in's certificate.
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("ca", ks.getCertificate("tls"));
			java.io.File trustFile = dir.resolve("trust.p12").toFile();
			try (java.io.FileOutputStream out = new java.io.FileOutputStream(trustFile)) {
				trust.store(out, "pw".toCharArray());
			}
			// These system properties are JVM-wide. The old values are saved and restored in the
			// finally block, and properties that were unset are cleared again.
			String[] keys = { "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword" };
			String[] old = new String[keys.length];
			for (int i = 0; i < keys.length; i++) old[i] = System.getProperty(keys[i]);
			System.setProperty(keys[0], trustFile.getPath());
			System.setProperty(keys[1], "PKCS12");
			System.setProperty(keys[2], "pw");
			byte[] result;
			try {
				// The arguments are key size 2048, the PKCS#12 password, the profile, the subject,
				// an e-mail, DNS names, "RN-1" (seen as regToken) and "AK-1", which is not checked
				// here.
				result = new DTrustCertificateRequester("https://localhost:" + listener.getLocalPort() + "/cmp", unit)
						.requestCertificate(2048, "p12-pw", "seal-profile", new DistinguishedName(new X500Name("CN=My Seal,O=Test")),
								"seal@example.com", new String[] { "seal.example.com" }, "RN-1", "AK-1");
			} finally {
				for (int i = 0; i < keys.length; i++) {
					if (null == old[i]) System.clearProperty(keys[i]);
					else System.setProperty(keys[i], old[i]);
				}
			}
			// The join waits at most five seconds and does not fail if the thread is still
			// running.
			ca.join(5000);

			KeyStore issued = KeyStore.getInstance("PKCS12");
			issued.load(new ByteArrayInputStream(result), "p12-pw".toCharArray());
			java.security.cert.Certificate[] chain = issued.getCertificateChain("key");
			assertEquals(2, chain.length);
			// getName prints RDNs in reverse encoding order, so the requested "CN=My Seal,O=Test"
			// reads "O=Test,CN=My Seal".
			assertEquals("O=Test,CN=My Seal", ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
			assertEquals("CN=Test CA", ((X509Certificate) chain[1]).getSubjectX500Principal().getName());
			assertTrue(issued.isKeyEntry("key"));
			// The order is exact: a protected request, its registration token, then a protected
			// poll.
			assertEquals(List.of("2 protected", "regToken RN-1", "25 protected"), seen);
			assertEquals("CN=HSM key", clients.get(0));
		}
	}
}
