package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

/**
 * The ACME client's certificate parts: a tls-alpn-01 challenge certificate built with the X509Cert
 * setters is shown by the TLS server port only to a handshake with the application protocol
 * acme-tls/1 (RFC 8737), others get the installed server certificate; the certificate request
 * is a valid PKCS#10 request with the DNS names.
 */
class AcmeTlsAlpnChallengeTest {

	private static final String PASSWORD = "test-key-password";

	private static byte[] selfSigned(String dnsName, RsaKeyPair keys, byte[] keyAuthorizationDigest) throws Exception {
		X509Cert cert = new X509Cert(new HashUtils());
		DistinguishedName name = new DistinguishedName();
		name.setCommonName(dnsName);
		cert.setSubject(name);
		cert.setIssuer(name);
		cert.setNotBefore(DateUtils.addDays(-1));
		cert.setNotAfter(DateUtils.addDays(6));
		cert.setPublicKey(keys.getPublicKey().getModulus().toByteArray(), keys.getPublicKey().getExponent().toByteArray());
		cert.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		cert.addSubjectAltNames(new SubjectAltNames(new String[] { dnsName }, (byte[][]) null, null, null));
		if (null != keyAuthorizationDigest)
			cert.addSubjectKeyIdentifier(new SubjectKeyIdentifier(keyAuthorizationDigest));
		int length = keys.getPrivateKey().getModulus().bitLength() / 8;
		cert.setSignature(ArrayUtils.padTo(keys.getPrivateKey().sign(DigestEncoder.pkcs1Pad(DigestEncoder.encodeDigestInfo(cert.getTbs()), length, (byte) 1)), length));
		return cert.encode();
	}

	private static byte[] encryptedKey(RsaKeyPair keys) throws Exception {
		return KeyParser.encryptPrivateKey(keys.getPrivateKey(), PASSWORD, new byte[8], 1 << 11);
	}

	private static X509Certificate handshake(int port, String protocol) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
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
			parameters.setServerNames(Collections.singletonList(new SNIHostName("acme.example.test")));
			if (null != protocol)
				parameters.setApplicationProtocols(new String[] { protocol });
			socket.setSSLParameters(parameters);
			socket.startHandshake();
			return (X509Certificate) socket.getSession().getPeerCertificates()[0];
		}
	}

	@Test
	void showsTheChallengeCertificateOnlyForAcmeTls() throws Exception {
		RsaKeyPair serverKeys = new RsaKeyGenerator(2048, RequestContext.getSecureRandom()).generate();
		RsaKeyPair challengeKeys = new RsaKeyGenerator(2048, RequestContext.getSecureRandom()).generate();
		byte[] serverCert = selfSigned("acme.example.test", serverKeys, null);
		byte[] digest = HashUtils.hash("token.thumbprint".getBytes(java.nio.charset.StandardCharsets.UTF_8));
		byte[] challengeCert = selfSigned("acme.example.test", challengeKeys, digest);

		TlsAuthenticator authenticator = new TlsAuthenticator();
		authenticator.installCertificate(encryptedKey(serverKeys), new byte[][] { serverCert }, PASSWORD);
		authenticator.installCertificate(encryptedKey(challengeKeys), new byte[][] { challengeCert }, PASSWORD);
		authenticator.setPendingChallenge("acme.example.test");

		TlsServerSocket server = new TlsServerSocket(new TlsConfig(2, 4, RequestContext.getSecureRandom()), 0, 5);
		server.setTlsAuthenticator(authenticator);
		Thread acceptor = new Thread(() -> {
			for (int i = 0; i < 2; i++) {
				try (Socket socket = server.accept(null, null, false)) {
					((TlsSocket) socket).handshake();
					socket.getOutputStream().flush();
				} catch (Exception e) {
					// the client's assertion shows the problem
				}
			}
		});
		acceptor.start();
		try {
			int port = server.getServerSocket().getLocalPort();
			X509Certificate validation = handshake(port, TlsAuthenticator.ACME_TLS_PROTOCOL);
			assertArrayEquals(challengeCert, validation.getEncoded());
			assertTrue(validation.getCriticalExtensionOIDs().contains("1.3.6.1.5.5.7.1.31"));
			byte[] value = ASN1OctetString.getInstance(ASN1OctetString.getInstance(validation.getExtensionValue("1.3.6.1.5.5.7.1.31")).getOctets()).getOctets();
			assertArrayEquals(digest, value);
			assertEquals("[[2, acme.example.test]]", String.valueOf(validation.getSubjectAlternativeNames()));

			X509Certificate normal = handshake(port, null);
			assertArrayEquals(serverCert, normal.getEncoded());
			assertNull(normal.getCriticalExtensionOIDs() == null ? null : normal.getExtensionValue("1.3.6.1.5.5.7.1.31"));
		} finally {
			acceptor.join(5000);
			server.close();
		}
	}

	@Test
	void buildsASignedCertificateRequest() throws Exception {
		RsaKeyPair keys = new RsaKeyGenerator(2048, RequestContext.getSecureRandom()).generate();
		DistinguishedName subject = new DistinguishedName();
		subject.setCommonName("a.example.test");
		CertificationRequestBuilder builder = new CertificationRequestBuilder(subject, new HashUtils(),
				keys.getPublicKey().getModulus().toByteArray(), keys.getPublicKey().getExponent().toByteArray(), null);
		builder.setSubjectAltNames(new SubjectAltNames(new String[] { "a.example.test", "b.example.test" }, (byte[][]) null, null, null));
		int length = keys.getPrivateKey().getModulus().bitLength() / 8;
		builder.setSignature(ArrayUtils.padTo(keys.getPrivateKey().sign(DigestEncoder.pkcs1Pad(DigestEncoder.encodeDigestInfo(builder.getDigest()), length, (byte) 1)), length));
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(builder.build());
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		assertEquals("CN=a.example.test", csr.getSubject().toString());
		assertEquals(2, org.bouncycastle.asn1.x509.GeneralNames.fromExtensions(csr.getRequestedExtensions(),
				org.bouncycastle.asn1.x509.Extension.subjectAlternativeName).getNames().length);
	}
}
