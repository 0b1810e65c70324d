/*
 * A NamedSignUnit built from a generated PKCS#12 keystore seals a document. The seal is saved
 * twice through SecPkiSigningClient: once for org 42 with document and type, and once for org 43
 * with the signature only. Queries with an example SecSignature that sets only the org id then
 * find, count and delete org 42's row alone. Org 43's row stays as the only one in the table. The
 * schema is created once before the class and dropped after it.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.SecSignature;

/**
 * A seal made by a soft-key sign unit is stored as the org's SecSignature and removed with the org's signatures, in a
 * schema of its own in the database "test".
 */
class SecSignatureStoreTest {

	private static RequestContext context;
	private static TestDatabase database;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUpDatabase() throws Exception {
		database = TestDatabase.create("t_secsig_");
		context = database.getContext();
	}

	@AfterAll
	static void dropSchema() throws Exception {
		database.drop();
	}

	@Test
	void storesASealAndDeletesTheOrgsSignatures() throws Exception {
		byte[] document = "Sealed document".getBytes(StandardCharsets.UTF_8);
		byte[] p12 = Files.readAllBytes(TestCerts.keyStore(dir, TestCerts.rsaKey(), "unit-pin", "seal").toPath());
		NamedSignUnit unit = new NamedSignUnit("seal", 7L, p12, null, "Seal unit", "unit-pin", null, false);
		byte[] seal = unit.sign(document, null, new HashUtils(), false);

		Connection conn = context.acquireConnection();
		try {
			SecPkiSigningClient store = new SecPkiSigningClient(context, null);
			SecSignature stored = new SecSignature();
			stored.setDocument(document);
			stored.setSignature(seal);
			stored.setTypeId(1L);
			store.saveSignature(stored, false, 42L, conn);
			SecSignature other = new SecSignature();
			other.setSignature(seal);
			store.saveSignature(other, false, 43L, conn);
			// Committing writes both rows before they are queried through the same connection.
			conn.commit();
			// A non-null id shows that saveSignature assigned one to the entity it was given.
			assertNotNull(BaseDao.idOf(stored));

			// Only orgId is set on this probe, so the matching calls below select org 42's row and
			// ignore org 43's.
			SecSignature ofOrg = new SecSignature();
			ofOrg.setOrgId(42L);
			List<SecSignature> found = store.findMatching(ofOrg, conn);
			assertEquals(1, found.size());
			assertArrayEquals(seal, found.get(0).getSignature());
			assertArrayEquals(document, found.get(0).getDocument());

			// deleteMatching returns the number of rows removed, here 1.
			assertEquals(1, store.deleteMatching(ofOrg, conn));
			assertEquals(0, store.countMatching(ofOrg, conn));
			// findAll sees the whole table; the one remaining row is org 43's, since the schema
			// started empty.
			assertEquals(1, store.findAll(conn).size());
			conn.commit();
		} finally {
			context.release(conn);
		}
	}
}
