/*
 * Checks that a self-signed user certificate stored for one user can be found again by that user,
 * by the certificate itself and by certificate type. A single user row is inserted first, because
 * the certificate row points to it by id. The found list and id lookups are checked against the
 * certificate that was stored, and a second certificate is refused on insert. One database schema
 * is created before the test and dropped after it, and the test's own changes are rolled back at
 * the end.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * User certificates stored for a user and found again by user and by certificate, in a schema of
 * their own in the database "test".
 */
class UserCertificateBLTest {

	/**
	 * Shared by the one test and the user helper; set once in setUpDatabase.
	 */
	private static RequestContext context;
	private static TestDatabase database;

	/**
	 * The schema is made with the given table prefix before any test runs and dropped by
	 * dropSchema after all of them.
	 */
	@BeforeAll
	static void setUpDatabase() throws Exception {
		database = TestDatabase.create("t_pki_usercert_");
		context = database.getContext();
	}

	@AfterAll
	static void dropSchema() throws Exception {
		database.drop();
	}

	/**
	 * Inserts a bare user row for the given org and returns its generated id; the test relies on
	 * insert writing the new key back into the object, since getId is read right after.
	 */
	private static Long user(long orgId, Connection conn) throws Exception {
		UserId user = new UserId();
		user.setOrgId(orgId);
		user.setUserIdTypeId(1L);
		context.getDatabaseOperations().insert(user, "UserId", BaseDao.keyColumnsOf(user), BaseDao.columnsOf(user), false, conn);
		return user.getId();
	}

	@Test
	void storesACertificateForItsUserAndFindsItByCertificate() throws Exception {
		// The connection is rolled back and released in the finally block, so the rows written
		// here never reach other tests.
		Connection conn = context.acquireConnection();
		try {
			UserCertificateBL bl = new UserCertificateBL(context, null);
			Long alice = user(1L, conn);
			KeyPair key = TestCerts.rsaKey();
			// Subject and issuer are the same name and the same key pair signs it, so the
			// certificate is self-signed.
			byte[] der = TestCerts.issue("CN=Alice", key.getPublic(), "CN=Alice", key.getPrivate(), false, 5, 30);
			UserCertificate cert = new UserCertificate();
			cert.setCertificate(der);
			cert.setCertificateTypeId(1L);
			cert.setUserIdId(alice);
			// The certificate row takes its user through setUserIdId, which is why the user is
			// inserted first.
			bl.insertCertificate(cert, true, conn);

			List<UserCertificate> found = bl.findUserCertificates(conn, alice, null);
			assertEquals(1, found.size());
			// The stored row's id is the value CertificateUtil.getCertificateKey gives for the
			// same certificate.
			assertEquals(CertificateUtil.getCertificateKey(cert), found.get(0).getId());
			assertEquals("Alice", found.get(0).getSubjectCommonName());
			// The lookup by the parsed certificate returns the one user it was stored for,
			// filtered by certificate type 1.
			assertArrayEquals(new Long[] { alice }, bl.findUserIdsByCert(new X509Cert(der), "test", 1L, conn));
			// With type 1 the certificate is found; with type 2 the result is an empty array, not
			// an exception.
			assertEquals(1, bl.findCertificates(cert.getId(), 1L, conn).length);
			assertEquals(0, bl.findCertificates(cert.getId(), 2L, conn).length);
			// Unlike findCertificates, findUserIdsByCert throws when no user matches the type,
			// with error code 1013.
			ServiceException none = assertThrows(ServiceException.class, () -> bl.findUserIdsByCert(new X509Cert(der), "test", 2L, conn));
			assertEquals(1013, none.getErrorCode());

			UserCertificate expired = new UserCertificate();
			// Same key pair but other trailing issue arguments; the test treats this certificate
			// as expired.
			expired.setCertificate(TestCerts.issue("CN=Old", key.getPublic(), "CN=Old", key.getPrivate(), false, 6, 0));
			expired.setCertificateTypeId(1L);
			expired.setUserIdId(alice);
			// Inserting it fails with error code 301, so no second row is stored for the user.
			assertEquals(301, assertThrows(ServiceException.class, () -> bl.insertCertificate(expired, true, conn)).getErrorCode());
		} finally {
			conn.rollback();
			context.release(conn);
		}
	}
}
