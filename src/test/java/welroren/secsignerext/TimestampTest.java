/*
 * Makes a self-signed TSA certificate with the critical timeStamping purpose once, and keeps it
 * both as an X509Cert and as an in-memory PKCS#12 array protected by "tsa-pass". The first test
 * signs a token over DATA with SHA-384, checks its policy, time and message imprint, and checks
 * that its serial survives a reparse of its encoded bytes. It then shows verify accepting only the
 * same data, hash algorithm and certificate. The second test covers generate refusing a missing
 * keystore or wrong password, verify refusing a look-alike certificate, and the parser refusing
 * bytes that are no token.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimestampTest {

	/**
	 * The same bytes must be given to generate and to verify, since the token holds only their
	 * digest.
	 */
	private static final byte[] DATA = "certificate to time-stamp".getBytes(StandardCharsets.UTF_8);

	private static byte[] tsaPkcs12;
	private static X509Cert tsaCert;

	@BeforeAll
	static void makeTsaKey() throws Exception {
		KeyPair kp = TestCerts.rsaKey();
		Date from = new Date(System.currentTimeMillis() - TestCerts.DAY);
		// Valid from one day ago for 30 days, so the token's generation time falls inside the
		// validity period.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Test TSA"), BigInteger.TEN, from,
				new Date(from.getTime() + 30 * TestCerts.DAY), new X500Name("CN=Test TSA"), kp.getPublic());
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		tsaCert = new X509Cert(der);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
		ks.setKeyEntry("tsa", kp.getPrivate(), "tsa-pass".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, "tsa-pass".toCharArray());
		tsaPkcs12 = out.toByteArray();
	}

	@Test
	void makesAndChecksATimestamp() throws Exception {
		HashAlgorithm alg = HashAlgorithmRegistry.lookupHashAlgorithm("SHA-384");
		TimestampToken token = TimestampFactory.generate(DATA, alg, tsaPkcs12, "tsa-pass", null);

		assertEquals(TimestampFactory.POLICY_OID, token.getPolicyOid());
		// The generation time must be within 60 seconds of the local clock.
		assertTrue(Math.abs(token.getGenTime().getTime() - System.currentTimeMillis()) < 60_000);
		// The imprint equals DigestEncoder's encoding of DATA under the same algorithm, so verify
		// must compute the digest in that same form.
		assertArrayEquals(DigestEncoder.encode(DATA, alg), token.getMessageImprint());
		// The token is rebuilt from its encoded bytes alone, so verify below runs on parsed data.
		TimestampToken parsed = new TimestampToken(token.getSignatureBytes());
		assertEquals(token.getSerial(), parsed.getSerial());
		assertTrue(parsed.verify(DATA, alg, tsaCert));
		assertFalse(parsed.verify("other data".getBytes(StandardCharsets.UTF_8), alg, tsaCert));
		// The HashUtils instance stands in place of the SHA-384 algorithm the token was made with,
		// and verify returns false.
		assertFalse(parsed.verify(DATA, new HashUtils(), tsaCert));
	}

	@Test
	void refusesMissingKeyWrongPasswordAndForeignSigner() throws Exception {
		// No keystore and no password, so generate has no key to sign with and must throw.
		assertThrows(ServiceException.class, () -> TimestampFactory.generate(DATA, new HashUtils(), null, null, null));
		assertThrows(ServiceException.class, () -> TimestampFactory.generate(DATA, new HashUtils(), tsaPkcs12, "wrong", null));
		TimestampToken token = TimestampFactory.generate(DATA, new HashUtils(), tsaPkcs12, "tsa-pass", null);
		KeyPair other = TestCerts.rsaKey();
		// Same subject "CN=Test TSA" but a different key, so a matching name alone must not make
		// verify pass.
		X509Cert foreign = new X509Cert(TestCerts.issue("CN=Test TSA", other.getPublic(), "CN=Test TSA", other.getPrivate(), false, 10, 30));
		assertFalse(token.verify(DATA, new HashUtils(), foreign));
		// DATA is not an encoded token, so the constructor throws ParseException.
		assertThrows(java.text.ParseException.class, () -> new TimestampToken(DATA));
	}
}
