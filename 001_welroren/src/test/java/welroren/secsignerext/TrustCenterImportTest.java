package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;

/**
 * The trust center imports of TrustCenterHandler: a PKCS#7 certificate stack is stored under the
 * trusted CA of its root (once), then a CRL of the root marks the revoked CA certificate, in a
 * schema of its own in the database "test".
 */
class TrustCenterImportTest {

	private static RequestContext context;
	private static TestDatabase database;

	@BeforeAll
	static void setUpDatabase() throws Exception {
		database = TestDatabase.create("t_pki_trustcenter_");
		context = database.getContext();
	}

	@AfterAll
	static void dropSchema() throws Exception {
		database.drop();
	}

	@Test
	void importsAStackAndTheCrlOfItsRoot() throws Exception {
		KeyPair root = TestCerts.rsaKey();
		KeyPair sub = TestCerts.rsaKey();
		byte[] rootDer = TestCerts.issue("CN=Trust Root", root.getPublic(), "CN=Trust Root", root.getPrivate(), true, 1, 365);
		byte[] subDer = TestCerts.issue("CN=Trust Sub", sub.getPublic(), "CN=Trust Root", root.getPrivate(), true, 2, 365);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		byte[] p7 = cf.generateCertPath(Arrays.asList(
				(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(subDer)),
				(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(rootDer)))).getEncoded("PKCS7");

		X509v2CRLBuilder crl = new X509v2CRLBuilder(new X500Name("CN=Trust Root"), new Date(System.currentTimeMillis() - TestCerts.DAY));
		crl.setNextUpdate(new Date(System.currentTimeMillis() + TestCerts.DAY));
		crl.addCRLEntry(BigInteger.valueOf(2), new Date(System.currentTimeMillis() - 3600_000), CRLReason.keyCompromise);
		byte[] crlDer = crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(root.getPrivate())).getEncoded();

		Connection conn = context.acquireConnection();
		try {
			CertStackImporter stackImporter = new CertStackImporter(context, null);
			assertEquals(2, stackImporter.importStack(new HttpContent(p7, "stack.p7b"), true, 1L, null, conn));
			assertEquals(0, stackImporter.importStack(new HttpContent(p7, "stack.p7b"), true, 1L, null, conn));
			assertEquals(1, new CrlImporter(context, null).importCrl(crlDer, null, true, null, 1L, conn));
			conn.commit();

			List<TrustedCA> cas = new TrustedCaDao(context, null).findAll(conn);
			assertEquals(1, cas.size());
			assertEquals(new X509Cert(rootDer).getSubject().asString(), cas.get(0).a());
			for (TrustedCACerts caCert : new TrustedCaCertsDao(context, null).findAll(conn)) {
				assertEquals(cas.get(0).z(), caCert.getTrustedCAId());
				if ("2".equals(caCert.m())) {
					assertNotNull(caCert.i());
					assertEquals(Long.valueOf(1), caCert.j());
				} else {
					assertNull(caCert.i());
				}
			}
		} finally {
			context.release(conn);
		}
	}
}
