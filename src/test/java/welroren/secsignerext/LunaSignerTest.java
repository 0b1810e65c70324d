/*
 * Drives LunaSigner against a key store built per test in a temporary directory, which three
 * system properties point to. The constructor fails when the label or PIN it is given does not
 * match them. One test checks that the signature over the document's hash verifies as RSA-PSS with
 * the generated public key. The other checks the failures for a wrong label, a wrong PIN and an
 * unknown key alias.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signs through LunaSigner on its stand-in (stubs/), a partition kept in a PKCS#12 key store. */
class LunaSignerTest {

	private static final byte[] DOCUMENT = "Seal this document".getBytes(StandardCharsets.UTF_8);

	private static KeyPair key;

	@TempDir
	Path dir;

	@BeforeAll
	static void makeKey() throws Exception {
		// Generated once before all tests and shared by both.
		key = TestCerts.rsaKey();
	}

	@AfterEach
	void forgetPartition() {
		// Cleared after each test so the next one does not find a key store whose temporary
		// directory was made for another test.
		System.clearProperty("luna.keystore");
		System.clearProperty("luna.keystore.password");
		System.clearProperty("luna.partition.label");
	}

	private void lunaPartition(String label) throws Exception {
		System.setProperty("luna.keystore", TestCerts.keyStore(dir, key, "crypto-officer-pin", "seal").getPath());
		System.setProperty("luna.keystore.password", "crypto-officer-pin");
		System.setProperty("luna.partition.label", label);
	}

	@Test
	void lunaSignerMakesAnRsaPssSignature() throws Exception {
		lunaPartition("SecPKI-Partition");
		LunaSigner signer = new LunaSigner("SecPKI-Partition", "crypto-officer-pin");

		// The signer is handed the hash, while the verification is given the document itself.
		byte[] signature = signer.sign("seal", HashUtils.hash(DOCUMENT));
		assertTrue(TestCerts.verifiesAsPss(signature, DOCUMENT, key.getPublic()));
	}

	@Test
	void lunaSignerRejectsUnknownPartitionWrongPinAndMissingKey() throws Exception {
		lunaPartition("SecPKI-Partition");
		assertThrows(CertificateException2.class, () -> new LunaSigner("Another-Partition", "crypto-officer-pin"));
		assertThrows(CertificateException2.class, () -> new LunaSigner("SecPKI-Partition", "wrong-pin"));
		LunaSigner signer = new LunaSigner("SecPKI-Partition", "crypto-officer-pin");
		// The alias is absent from the key store, so sign throws.
		assertThrows(RuntimeException.class, () -> signer.sign("missing", new byte[32]));
	}
}
