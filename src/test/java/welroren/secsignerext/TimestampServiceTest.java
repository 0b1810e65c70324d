/*
 * Builds a self-signed TLS key and a separate self-signed TSA key, stores each in its own PKCS#12
 * file, and points the server configuration at both files. It then starts the timestamp service
 * thread on a free loopback port and retries the TLS client until the service accepts. Over that
 * connection it sends one length-prefixed frame holding a SHA-256 request with nonce 42. The
 * framed reply must carry type byte 5 and a response that validates against the request, with
 * status granted and the same nonce.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HashSet;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.common.PropertyUtil;

/**
 * The TLS timestamp service: a client on an allowed address sends an RFC 3161 request in the
 * socket transport over TLS and gets a granted response signed with the configured key.
 */
class TimestampServiceTest {

	@TempDir
	Path dir;

	/**
	 * Writes a one-entry PKCS#12 keystore under alias "key", with "pw" as both store and entry
	 * password. The entry holds the private key and, as its one-element chain, the certificate
	 * parsed from der; the file is returned so its path can go into the configuration.
	 */
	static File pkcs12(File file, KeyPair key, byte[] der) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls initializes an empty store; setKeyEntry on a store that was never
		// loaded throws KeyStoreException.
		ks.load(null, null);
		ks.setKeyEntry("key", key.getPrivate(), "pw".toCharArray(), new Certificate[] {
			CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der)) });
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, "pw".toCharArray());
		}
		return file;
	}

	@Test
	void answersATimeStampRequest() throws Exception {
		KeyPair tlsKey = TestCerts.rsaKey();
		File tls = pkcs12(dir.resolve("tls.p12").toFile(), tlsKey,
				TestCerts.issue("CN=localhost", tlsKey.getPublic(), "CN=localhost", tlsKey.getPrivate(), false, 3, 10, "localhost"));
		KeyPair tsaKey = TestCerts.rsaKey();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test TSA"), BigInteger.valueOf(4),
				new Date(System.currentTimeMillis() - TestCerts.DAY), new Date(System.currentTimeMillis() + 10 * TestCerts.DAY),
				new X500Name("CN=Test TSA"), tsaKey.getPublic());
		// RFC 3161 expects a TSA certificate to carry the timeStamping purpose, marked critical,
		// so the signing key is set up as a time-stamping key.
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		File tsa = pkcs12(dir.resolve("tsa.p12").toFile(), tsaKey,
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(tsaKey.getPrivate())).getEncoded());

		PropertyUtil p = new PropertyUtil();
		p.setProperty("keyStorePath", tls.getPath());
		// The helper uses "pw" for both the store and the key entry, so this one password opens
		// the TLS keystore and its key.
		p.setProperty("keyPassword", "pw");
		p.setProperty("timestampKeyStorePath", tsa.getPath());
		p.setProperty("timestampKeyStorePassword", "pw");
		RequestContext context = new RequestContext(new ServerConfig(p));

		int port;
		// Port 0 lets the system choose a free port; the probe socket is closed again so the
		// service can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		HashSet<InetAddress> allowed = new HashSet<>();
		allowed.add(InetAddress.getByName("127.0.0.1"));
		TimestampServiceThread service = new TimestampServiceThread(context, new TlsConfig(3, 4, new SecureRandom()), port, 5,
				"127.0.0.1", allowed);
		// As a daemon, the service thread cannot keep the JVM running after the test ends.
		service.setDaemon(true);
		service.start();

		byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes("UTF-8"));
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		// Asks the TSA to put its signing certificate into the returned token.
		gen.setCertReq(true);
		// Nonce 42 is read back from the token's TSTInfo at the end, tying the response to this
		// request.
		TimeStampRequest request = gen.generate(TSPAlgorithms.SHA256, hash, BigInteger.valueOf(42));
		byte[] der = request.getEncoded();

		TlsSocket client = null;
		// Up to 50 attempts 100 ms apart give the service about five seconds to bind; each
		// TlsException is taken as not listening yet. If every attempt fails, client stays null
		// and the assertion below fails.
		for (int i = 0; i < 50 && null == client; i++) {
			try {
				client = new TlsSocket(new HttpClientConfig(new SecureRandom()), 2000, 10000, "127.0.0.1", port, false, null);
			} catch (TlsException e) {
				Thread.sleep(100); // the service is still binding
			}
		}
		assertNotNull(client);
		try {
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			// Frame layout: a 4-byte big-endian length that counts the type byte plus the body,
			// then type byte 0, then the DER request. A 60-byte request is sent with length 61.
			out.writeInt(der.length + 1);
			out.writeByte(0);
			out.write(der);
			out.flush();
			DataInputStream in = new DataInputStream(client.getInputStream());
			int length = in.readInt();
			// The reply uses the same framing, with type byte 5; after it come length - 1 bytes of
			// DER response.
			assertEquals(5, in.readUnsignedByte());
			byte[] answer = new byte[length - 1];
			in.readFully(answer);
			TimeStampResponse response = new TimeStampResponse(answer);
			// validate throws if the response does not match the request, for example on a
			// different message imprint or nonce.
			response.validate(request);
			// Status 0 is the PKIStatus value granted.
			assertEquals(0, response.getStatus());
			assertEquals(BigInteger.valueOf(42), response.getTimeStampToken().getTimeStampInfo().getNonce());
		} finally {
			client.close();
		}
	}
}
