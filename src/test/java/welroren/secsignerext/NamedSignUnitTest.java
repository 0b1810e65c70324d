/*
 * Creates one RSA key for the class and wraps it in PKCS#12 key stores written under the temporary
 * directory. NamedSignUnit instances are then built from those bytes in memory, from a
 * KeyFileSource, and from the over-signature key and certificate file properties. Every signature
 * a unit returns is checked with SHA256withRSA against the fixed document and the shared public
 * key. The last test expects ServiceException for a wrong store password, an alias missing from
 * the store, and the name argument not-the-name with the last flag true.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/** Soft-key signatures through NamedSignUnit, a sign unit whose key is a PKCS#12 key store. */
class NamedSignUnitTest {

	/**
	 * The content every test signs; verifies checks signatures over exactly these bytes.
	 */
	private static final byte[] DOCUMENT = "Sign this document".getBytes(StandardCharsets.UTF_8);

	/**
	 * Static and shared, so each key store the tests build holds the private half of the one
	 * public key that verifies uses.
	 */
	private static KeyPair key;

	@TempDir
	Path dir;

	/**
	 * Runs once before any test; the field is static, so BeforeAll can set it.
	 */
	@BeforeAll
	static void makeKey() throws Exception {
		key = TestCerts.rsaKey();
	}

	/**
	 * Returns true only for a valid SHA-256 RSA signature of DOCUMENT under the shared public key;
	 * a signature over other bytes, or made by another key, gives false.
	 */
	private static boolean verifies(byte[] signature) throws Exception {
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(key.getPublic());
		v.update(DOCUMENT);
		return v.verify(signature);
	}

	@Test
	void signsWithASoftKeyFromMemory() throws Exception {
		byte[] p12 = Files.readAllBytes(TestCerts.keyStore(dir, key, "unit-pin", "seal").toPath());
		NamedSignUnit unit = new NamedSignUnit("seal", 7L, p12, null, "Seal unit", "unit-pin", null, false);

		// Signs once from a precomputed hash with the document null, and once from the document
		// with the hash null; both results must verify as signatures over DOCUMENT.
		assertTrue(verifies(unit.sign(null, HashUtils.hash(DOCUMENT), new HashUtils(), false)));
		assertTrue(verifies(unit.sign(DOCUMENT, null, new HashUtils(), true)));
		// The subject is neither the alias nor the label given to the constructor, so it comes
		// from the certificate stored in the key store.
		assertEquals("CN=HSM key", unit.getAuthCerts()[0].getSubject().asString());
		assertTrue(unit.getKeyStore().isKeyEntry("seal"));
	}

	@Test
	void loadsTheKeyFromAKeyFileSource() throws Exception {
		String file = TestCerts.keyStore(dir, key, "unit-pin", "seal").getPath();
		SoftKeySigner.KeyFileSource source = new SoftKeySigner.KeyFileSource() {
			@Override
			public String getKeyFileName(int index) {
				// Only index 0 names a key store; every other index yields null.
				return 0 == index ? file : null;
			}

			@Override
			public String getCertFileName(int index) {
				// The source offers no separate certificate file at any index.
				return null;
			}
		};
		assertTrue(verifies(new NamedSignUnit(source, "seal", "Seal unit", "unit-pin").sign(DOCUMENT, null, new HashUtils(), false)));
		// The store holds only the alias seal, so asking for other fails already in the
		// constructor.
		assertThrows(ServiceException.class, () -> new NamedSignUnit(source, "other", "Seal unit", "unit-pin"));
	}

	@Test
	void loadsTheOverSignatureKeyAndCertificateFilesOfTheProperties() throws Exception {
		PropertyUtil props = new PropertyUtil();
		// The suffix 1 of both property names matches the index 1 passed to CertFileProvider
		// below.
		props.setProperty("oversigTimeStampServerKeyFilename1", TestCerts.keyStore(dir, key, "unit-pin", "seal").getPath());
		props.setProperty("oversigTimeStampServerCertFilename1", Files.write(dir.resolve("oversig.cer"),
				TestCerts.issue("CN=Over-signature", key.getPublic(), "CN=Over-signature", key.getPrivate(), false, 2, 10)).toString());
		NamedSignUnit unit = new NamedSignUnit(new ArchiveHashStore.CertFileProvider(new GeneralOptions(props), 1), "seal", "Seal unit", "unit-pin");

		assertTrue(verifies(unit.sign(DOCUMENT, null, new HashUtils(), false)));
		// Unlike the in-memory unit, the subject here is that of the separate certificate file, so
		// that file's certificate is the one the unit reports.
		assertEquals("CN=Over-signature", unit.getAuthCerts()[0].getSubject().asString());
	}

	@Test
	void refusesWrongPasswordsAndUnknownKeys() throws Exception {
		byte[] p12 = Files.readAllBytes(TestCerts.keyStore(dir, key, "unit-pin", "seal").toPath());
		assertThrows(ServiceException.class, () -> new NamedSignUnit("seal", 1L, p12, null, "Seal unit", "wrong", null, false));
		assertThrows(ServiceException.class, () -> new NamedSignUnit("other", 1L, p12, null, "Seal unit", "unit-pin", null, false));
		assertThrows(ServiceException.class, () -> new NamedSignUnit("seal", 1L, p12, null, "Seal unit", "unit-pin", "not-the-name", true));
	}
}
