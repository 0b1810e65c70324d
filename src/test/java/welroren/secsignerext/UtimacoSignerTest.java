/*
 * Checks that UtimacoSigner, opened on a key store file with its password, signs hashes that
 * verify as RSA-PSS against the stored public key. It also checks that a wrong password, an absent
 * file, a name matching two keys and an unknown name each end in CertificateException2.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signs through UtimacoSigner on its stand-in (stubs/), which keeps the keys in a PKCS#12 key store. */
class UtimacoSignerTest {

	private static final byte[] DOCUMENT = "Seal this document".getBytes(StandardCharsets.UTF_8);

	/**
	 * Created once for the class and stored under every entry name, so one public key verifies
	 * each signature made here.
	 */
	private static KeyPair key;

	@TempDir
	Path dir;

	@BeforeAll
	static void makeKey() throws Exception {
		key = TestCerts.rsaKey();
	}

	@Test
	void utimacoSignerMakesAnRsaPssSignature() throws Exception {
		// sign("seal", null) reaches the entry stored as seal, and sign("other", 7L) reaches the
		// entry stored as other#7.
		String ks = TestCerts.keyStore(dir, key, "hsm-pass", "seal", "other#7").getPath();
		UtimacoSigner signer = new UtimacoSigner(ks, "signer", "hsm-pass");

		// The signer receives the hash, while verifiesAsPss receives the plain document, so the
		// signature is over HashUtils.hash of it.
		byte[] signature = signer.sign("seal", null, HashUtils.hash(DOCUMENT));
		assertTrue(TestCerts.verifiesAsPss(signature, DOCUMENT, key.getPublic()));
		assertTrue(TestCerts.verifiesAsPss(signer.sign("other", 7L, HashUtils.hash(DOCUMENT)), DOCUMENT, key.getPublic()));
		// The result has exactly as many bytes as were asked for.
		assertEquals(16, signer.generateRandomBytes(16).length);
	}

	@Test
	void utimacoSignerRejectsWrongPasswordMissingAndAmbiguousKeys() throws Exception {
		// Entries seal and seal#1 both match the name seal when no number is given.
		String ks = TestCerts.keyStore(dir, key, "hsm-pass", "seal", "seal#1").getPath();
		assertThrows(CertificateException2.class, () -> new UtimacoSigner(ks, "signer", "wrong"));
		assertThrows(CertificateException2.class, () -> new UtimacoSigner(dir.resolve("none.p12").toString(), "signer", "hsm-pass"));
		UtimacoSigner signer = new UtimacoSigner(ks, "signer", "hsm-pass");
		// The count of matching keys is in the cause's message, not in the message of the
		// exception itself.
		CertificateException2 ambiguous = assertThrows(CertificateException2.class, () -> signer.sign("seal", null, new byte[32]));
		assertTrue(ambiguous.getCause().getMessage().contains("Found 2 keys"), ambiguous.getCause().getMessage());
		// Given the number 1, the same name picks a single entry and signs.
		assertTrue(TestCerts.verifiesAsPss(signer.sign("seal", 1L, HashUtils.hash(DOCUMENT)), DOCUMENT, key.getPublic()));
		assertThrows(CertificateException2.class, () -> signer.sign("missing", null, new byte[32]));
	}
}
