/*
 * Builds a TSA certificate and a PKCS#12 key file, then checks that the timestamp route refuses a
 * user without rights. It stores a registry entry through CertOcspRespDao and reads the
 * certificate back by issuer and serial. It then issues and saves a timestamp token twice with
 * TimestampFactory and checks that one row remains, holding a token that verifies against the TSA
 * certificate. The schema is shared by the class and dropped after it, while the test's connection
 * is rolled back and released at the end.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.dave.bo.CertOcspResp;
import welroren.user.bo.UserId;

/**
 * A timestamp over the certificate of a registry entry, as TimestampHandler makes it: the entry is
 * read through CertOcspRespDao, the token issued with an uploaded key and stored (replacing an
 * earlier one), in a schema of its own in the database "test".
 */
class CertOcspTimestampTest {

	private static RequestContext context;
	private static TestDatabase database;

	@BeforeAll
	static void setUpDatabase() throws Exception {
		database = TestDatabase.create("t_pki_certocsp_", true);
		context = database.getContext();
	}

	@AfterAll
	static void dropSchema() throws Exception {
		database.drop();
	}

	@Test
	void timestampsTheCertificateOfARegistryEntry() throws Exception {
		KeyPair kp = TestCerts.rsaKey();
		Date from = new Date(System.currentTimeMillis() - TestCerts.DAY);
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Registry TSA"), BigInteger.ONE, from,
				new Date(from.getTime() + 30 * TestCerts.DAY), new X500Name("CN=Registry TSA"), kp.getPublic());
		// The certificate is marked critical for time stamping, the usage a TSA signing
		// certificate carries.
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		byte[] tsaDer = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
		// An in-memory PKCS#12 store holding the key and its certificate, serialized to bytes as
		// an uploaded key file would arrive; one password protects both entry and store.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tsa", kp.getPrivate(), "tsa-pin".toCharArray(), new Certificate[] {
			CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(tsaDer)) });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "tsa-pin".toCharArray());

		Connection conn = context.acquireConnection();
		try {
			// the request reaches TimestampHandler through the route and ends at its rights check; below it, what the handler does
			UserId admin = new UserId();
			admin.setId(40L);
			// User 40 lacks the rights the handler checks, so the route ends with 403; the steps
			// below then carry out what the handler does after that check.
			RestException refused = assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/certocsp/v1/Timestamp",
					1L, new UserIdSession(admin, 1L), conn).execute(context, conn));
			assertEquals(403, refused.getStatus(), refused.getMessage());
			CertOcspRespDao dao = new CertOcspRespDao(context, null);
			CertOcspResp entry = new CertOcspResp();
			entry.setIssuerId(12L);
			entry.setSerialNumber("1f3a");
			entry.setCertificateBytes(tsaDer);
			dao.insert(entry, conn);
			CertOcspResp pattern = new CertOcspResp();
			pattern.setIssuerId(12L);
			pattern.setSerialNumber("1f3a");
			// The entry is read back by the issuer and serial it was stored with, so the
			// certificate passed on comes from the database.
			byte[] certificate = dao.findMatching(pattern, conn).get(0).getCertificateBytes();

			HashAlgorithm sha256 = HashAlgorithmRegistry.lookupHashAlgorithm("SHA-256");
			// Two rounds: the second save for the same serial and issuer must replace the first,
			// which the row check below confirms.
			for (int i = 0; i < 2; i++) {
				TimestampToken token = TimestampFactory.generate(certificate, sha256, p12.toByteArray(), "tsa-pin", conn);
				dao.saveTimestampResult(token.getGenTime(), token.getSerial(), token.getPolicyOid(), sha256.getOid(),
						token.getSignatureBytes(), "1f3a", 12L, true, conn);
			}

			try (Statement stmt = conn.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT hashalgoid, timestamptoken FROM " + database.getSchema() + ".certocsptimestamp")) {
				assertTrue(rs.next());
				// The stored algorithm is the identifier passed as sha256.getOid().
				assertEquals("2.16.840.1.101.3.4.2.1", rs.getString(1));
				// The token is rebuilt from the stored bytes and verified over the certificate
				// with the TSA certificate.
				assertTrue(new TimestampToken(rs.getBytes(2)).verify(certificate, sha256, new X509Cert(tsaDer)));
				assertTrue(!rs.next(), "the second timestamp replaces the first");
			}
		} finally {
			// Rolled back before release so the inserted rows do not stay in the shared schema.
			conn.rollback();
			context.release(conn);
		}
	}
}
