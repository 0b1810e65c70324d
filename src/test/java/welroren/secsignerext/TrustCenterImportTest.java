package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The trust center imports of /rest/v1/TrustCenter through the route, in a user's session: a PKCS#7
 * certificate stack or a CRL arrives as a file of a multipart/form-data upload; both imports end at
 * their data right (every data right needs a licence) and store nothing; a POST with neither is
 * refused, and so is a stack URL that the allowed URLs do not list.
 */
class TrustCenterImportTest {

	/** A multipart/form-data body with the file (base64 transfer encoding) under the field name. */
	private static String upload(String field, String fileName, byte[] data) {
		return "--b1\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ Base64.getMimeEncoder().encodeToString(data) + "\r\n--b1--\r\n";
	}

	@Test
	void theUploadsArriveAndEndAtTheirRights() throws Exception {
		KeyPair root = TestCerts.rsaKey();
		byte[] rootDer = TestCerts.issue("CN=Trust Root", root.getPublic(), "CN=Trust Root", root.getPrivate(), true, 1, 365);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		byte[] p7 = cf.generateCertPath(Arrays.asList((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(rootDer))))
				.getEncoded("PKCS7");
		try (TestDatabase database = TestDatabase.create("t_pki_trustcenter_", true)) {
			RequestContext context = database.getContext();
			Connection conn = database.open();
			Long orgId = database.org(conn, "trust", null).getId();
			ServerSession session = ContingentUsersTest.loggedIn(database.user(conn, orgId, "anna", null, null), orgId);
			String multipart = "multipart/form-data; boundary=b1";

			RestRequest stack = TestRoute.route("POST", "/rest/v1/TrustCenter", multipart, upload("cert_stack_pkcs7", "stack.p7b", p7), orgId,
					session, conn);
			assertArrayEquals(p7, stack.getRequest().getFile("cert_stack_pkcs7").getBytes());
			assertEquals(403, assertThrows(RestException.class, () -> stack.execute(context, conn)).getStatus());
			assertEquals(403, assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v1/TrustCenter", multipart,
					upload("crl", "root.crl", rootDer), orgId, session, conn).execute(context, conn)).getStatus());
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v1/TrustCenter",
					"application/x-www-form-urlencoded", "name=x", orgId, session, conn).execute(context, conn)).getStatus());
			// no allowed URLs are configured, so no URL may be fetched
			assertEquals(400, assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v1/TrustCenter",
					"application/x-www-form-urlencoded", "certstackurl=http%3A%2F%2F127.0.0.1%3A9%2Fstack.p7b", orgId, session, conn)
					.execute(context, conn)).getStatus());
			assertEquals(0, new TrustedCaDao(context, null).findAll(conn).size());
		}
	}
}
